/*
 * Holder for the four hex fields parseSelectResponse cuts from a 24-character body: a 4-character
 * header that must read 0104, a 2-character sequence, 2-character flags and a 16-character
 * payload.
 */
package com.calnelio.tsm.postIssuance.datastructure;

public class SelectResponse
{
  private String header;
  private String sequence;
  private String flags;
  private String payload;

  public final String getHeader()
  {
    return this.header;
  }

  public final void setHeader(String aText)
  {
    this.header = aText;
  }

  public final String getSequence()
  {
    return this.sequence;
  }

  public final void setSequence(String aText)
  {
    this.sequence = aText;
  }

  public final String getFlags()
  {
    return this.flags;
  }

  public final void setFlags(String aText)
  {
    this.flags = aText;
  }

  public final String getPayload()
  {
    return this.payload;
  }

  public final void setPayload(String aText)
  {
    this.payload = aText;
  }
}
