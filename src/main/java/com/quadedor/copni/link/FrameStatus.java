/*
 * Link-layer outcomes, each tied to a one-byte code. The codes 0xA1 to 0xA4 equal the NAK block
 * bytes, so a NAK's status byte maps straight to a status.
 */
package com.quadedor.copni.link;

import com.quadedor.copni.log.CopniLogger;

/**
 * Link layer transmit status codes.
 */
public enum FrameStatus
{
	UNKNOWN_STATUS(                   (byte) 0xFF),
	TRANSMIT_OK(                      (byte) 0x00),
	TRANSMIT_TIMEOUT(                 (byte) 0x01),
	RESPONSE_TIMEOUT(                 (byte) 0x02),
	NO_STX(                           (byte) 0xA1),
	NO_ETX(                           (byte) 0xA2),
	INCORRECT_LRC(                    (byte) 0xA3),
	FRAME_LENGTH_ERROR(               (byte) 0xA4),
	WRONG_BLOCK_NUMBER(               (byte) 0x11),
	NO_ACK(                           (byte) 0x03),
	NO_DEVICE(                        (byte) 0x21);

    public byte Value;

    FrameStatus(byte value) { this.Value = value; }

    /**
     * Scans in declaration order and returns the first match. A byte with no match, such as 0xA5,
     * is logged and gives UNKNOWN_STATUS.
     */
    public static FrameStatus getValue(byte num)
    {
    	if(DataLinkConnection.verbose) for (FrameStatus fs : values()) { if(num==fs.Value) { return fs; }}
    	else for(int i = 0; i < values().length; i ++)
    	{	FrameStatus fs = values()[i];
    		if(num==fs.Value) { return fs; }
    	}
   		CopniLogger.verbose("DL Status", "Unknown status:"+ num);
        return UNKNOWN_STATUS;
    }


}
