/*
 * Holder filled by parseIssuerScripts: the raw 91 value and the 71 and 72 elements rebuilt as TLV;
 * each stays null when its tag is absent from the input.
 */
package com.calnelio.tsm.postIssuance.datastructure;

public class ScriptResponse
{
  private String issuerAuthData;
  private String script1;
  private String script2;

  public final String getIssuerAuthData()
  {
    return this.issuerAuthData;
  }

  public final void setIssuerAuthData(String aText)
  {
    this.issuerAuthData = aText;
  }

  public final String getScript1()
  {
    return this.script1;
  }

  public final void setScript1(String aText)
  {
    this.script1 = aText;
  }

  public final String getScript2()
  {
    return this.script2;
  }

  public final void setScript2(String aText)
  {
    this.script2 = aText;
  }
}
