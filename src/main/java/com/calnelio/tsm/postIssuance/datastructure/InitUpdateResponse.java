/*
 * Plain holder for four hex string fields that parseInitUpdateResponse cuts from a response: a
 * header, a one-byte length in hex, a payload of that length and a 16-character cryptogram.
 */
package com.calnelio.tsm.postIssuance.datastructure;

public class InitUpdateResponse
{
  private String header;
  private String lengthHex;
  private String payload;
  private String cryptogram;

  public final String getHeader()
  {
    return this.header;
  }

  public final void setHeader(String aText)
  {
    this.header = aText;
  }

  public final String getLengthHex()
  {
    return this.lengthHex;
  }

  public final void setLengthHex(String aText)
  {
    this.lengthHex = aText;
  }

  public final String getPayload()
  {
    return this.payload;
  }

  public final void setPayload(String aText)
  {
    this.payload = aText;
  }

  public final String getCryptogram()
  {
    return this.cryptogram;
  }

  public final void setCryptogram(String aText)
  {
    this.cryptogram = aText;
  }
}
