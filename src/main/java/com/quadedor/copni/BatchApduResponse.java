package com.quadedor.copni;

/**
 * Container for status and response data of APDU within batch processing.
 */
public class BatchApduResponse {
    /**
     * Public fields, filled by direct assignment with no checks.
     */
    public byte[] responseData;
    public byte status;
}
