/*
 * Holds two optional byte arrays, each length-checked when set and reset to null by its clear
 * method; the getters return null until a value is set.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import com.calnelio.tsm.postIssuance.exception.ProtocolException;

public class CardConfig
{
  private byte[] mav = null;
  private byte[] iuro = null;

  public void setMav(byte[] mav)
    throws ProtocolException
  {
    // Null or any length but 4 throws and leaves the old value in place; a valid array is kept by
    // reference, not copied.
    if ((mav == null) || (mav.length != 4)) {
      throw new ProtocolException("MAV configuration's length is not 4");
    }
    this.mav = mav;
  }

  public byte[] getMav()
  {
    return this.mav;
  }

  public void clearMav() {
    this.mav = null;
  }

  public void setIuro(byte[] iuro)
    throws ProtocolException
  {
    // Same rule as setMav, with a required length of 10.
    if ((iuro == null) || (iuro.length != 10)) {
      throw new ProtocolException("IURO's length is not 10");
    }
    this.iuro = iuro;
  }

  public byte[] getIuro()
  {
    return this.iuro;
  }

  public void clearIuro()
  {
    this.iuro = null;
  }
}
