package com.calnelio.tsm.agentlibrary.apdu;

/**
 * Wrapper class for APDU response.
 * 
 */
class ApduResponse
{
  private byte[] data = null;
  int length = 0;
  private boolean truncated = false;

  public byte sw1,sw2;

  /**
   * Creates APDU response and determine it's length using
   * expectedSize and status word.
   *
   * @param   responseData raw APDU response, ending with SW1 SW2
   * @param   expecteedSize size of response body
   * @param   forceTruncate when true, the whole response body is kept whatever the status and expected size
   */
  public ApduResponse(final byte[] responseData, final int expecteedSize, final boolean forceTruncate)
      throws ScriptParseException
  {
    if (responseData == null)
    {
      throw new ScriptParseException("APDU response data null.");
    }

    // Anything shorter than two bytes cannot hold SW1 SW2, so it is rejected.
    if (responseData.length < 2)
    {
      throw new ScriptParseException("APDU response data invalid.");
    }

    // last 2 bytes are SW1 and SW2
    this.sw1 = responseData[ responseData.length-2 ];
    this.sw2 = responseData[ responseData.length-1 ];

    int truncatedLen = responseData.length - 2;  // Remains after removing SW1 SW2
    this.truncated = false;
    boolean hasValidStatus = hasValidStatus();
    // The body is cut or dropped only with a nonzero expecteedSize, hasValidStatus() false and
    // forceTruncate unset; every other case keeps the whole body.
    boolean isTruncated = (expecteedSize != 0) && !hasValidStatus && !forceTruncate;

    // In the cutting path, a size above the body length keeps the whole body, and -1 keeps only
    // SW1 SW2.
    if (!isTruncated)
    {
      this.truncated = true;
    }
    else if (expecteedSize > truncatedLen)
    {
      // Data content is less that expected. There could be no remains of data.
      this.truncated = true;
    }
    else if (expecteedSize != -1)
    {
      // Either data content is equal to expected,
      // or it is truncated to expected size.
      truncatedLen = expecteedSize;
      this.truncated = true;
    }
    else
    {
      // No response to a conditional command, SW is present - do not return it
      truncatedLen = 0;
    }

    // Always return at least SW1SW2, even if they are truncating
    this.length = truncatedLen + 2;
    // E.g. 8 body bytes plus SW with expecteedSize 4 give length 6: the first four body bytes,
    // then SW1 SW2.
    this.data = new byte[ this.length ];

    // Copy body
    System.arraycopy(responseData, 0, this.data, 0, this.length-2);

    // Copy status bytes SW1 and SW2
    this.data[ this.length-2 ] = this.sw1;
    this.data[ this.length-1 ] = this.sw2;
  }

  public final byte[] getData(){ return data; }

  public final boolean hasValidStatus()
  {
    // True unless SW is 9000, SW1 is 61 or 62, or SW1 is 63 with SW2 other than 00.
    final boolean isValid = !((this.sw1 == (byte)0x90) && (this.sw2 == (byte)0x00))
                              && ((this.sw1 != (byte)0x61)
                              && (this.sw1 != (byte)0x62)
                              && !((this.sw1 == (byte)0x63) && (this.sw2 != (byte)0x00)));

    return isValid;
  }

  /**
   * Whether the response length was set from the body or the expected size.
   *
   * @return  false only when the response body was dropped
   */
  public final boolean isTruncated() {
    return this.truncated;
  }
}
