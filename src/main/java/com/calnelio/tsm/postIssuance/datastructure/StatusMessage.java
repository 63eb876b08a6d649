/*
 * Holder for the header and status of a 10-character status body; setReserved and setUnused accept
 * their parts but keep nothing, so only header and status can be read back.
 */
package com.calnelio.tsm.postIssuance.datastructure;

public class StatusMessage
{
  private String header = null;
  private String status = null;

  public final String getHeader()
  {
    return this.header;
  }

  public final void setHeader(String aText)
  {
    this.header = aText;
  }

  public final String getStatus()
  {
    return this.status;
  }

  public final void setReserved(String aText)
  {
  }

  public final void setStatus(String aText)
  {
    this.status = aText;
  }

  public final void setUnused(String aText)
  {
  }
}
