package com.quadedor.copni.link;

import com.quadedor.copni.log.CopniLogger;
import com.quadedor.log.HexUtil;

/**
 * Class to hold a data frame.
 */
public class Frame
{

	/**
	 * Payload between TPB and LRC; stays null when a parsed frame carries no data.
	 */
	public byte[] data;
	public byte tpb;
	public byte[] rawInput;
	
	// index of the TPB byte
	private static final int _START_IDX = 3;
	// offset of the LRC byte from the frame end
	private static final int _END_IDX = -2;

	private static final int _STX = 0x02;
	
	private final static int _ETX = 0x03;
	

	// parse result codes
	public final static int FRAME_PARSE_SUCCESS = 0xff00;
	/**
	 * All parse codes are 0xff00 or above, outside byte range, so describeCode cannot confuse them
	 * with STX, ETX or a TPB.
	 */
	public final static int FRAME_PARSE_EMPTY_INPUT = 0xff01;
	public final static int FRAME_PARSE_INCORRECT_LRC = 0xff06;
	public final static int FRAME_PARSE_FRAME_LENGTH_ERR = 0xff05;
	public final static int FRAME_PARSE_UNSUPPORTED_TPB = 0xff04;
	public final static int FRAME_PARSE_NULL_FRAME = 0xff02;
	
	
	public static final int FRAME_PARSE_SHORT_INPUT = 0xff03;

	public static final int FRAME_PARSE_START_FRAME_MISSING = 0xff08;

	public static final int FRAME_PARSE_END_FRAME_MISSING = 0xff07;
	
	/** Constant for 'TPB_ACK' buffer code. */
	public static final byte TPB_ACK = (byte) 0x80;
	
	/** Constant for 'TPB_WTX_RESPONSE' buffer code. */
	public static final byte TPB_WTX_RESPONSE = (byte) 0xE3;
	
	/** Constant for 'TPB_WTX_REQUEST' buffer code. */
	public static final byte TPB_WTX_REQUEST = (byte) 0xC3;
	
	/** Constant for 'TPB_RESYNCH_REQUEST' buffer code. */
	public static final byte TPB_RESYNCH_REQUEST = (byte) 0xC0;
	
	/** Constant for 'TPB_RESYNCH_RESPONSE' buffer code. */
	public static final byte TPB_RESYNCH_RESPONSE = (byte) 0xE0;
	
	/** Constant for 'TPB_ABORT_REQUEST' buffer code. */
	public static final byte TPB_ABORT_REQUEST = (byte) 0xC2;
	
	/** Constant for 'TPB_ABORT_RESPONSE' buffer code. */
	public static final byte TPB_ABORT_RESPONSE = (byte) 0xE2;
	
	/** Constant for 'TPB_NAK_STX_MISSING' buffer code. */
	public static final byte TPB_NAK_STX_MISSING = (byte) 0xA1;

	/** Constant for 'TPB_NAK_ETX_MISSING' buffer code. */
	public static final byte TPB_NAK_ETX_MISSING = (byte) 0xA2;

	/** Constant for 'TPB_NAK_INCORRECT_LRC' buffer code. */
	public static final byte TPB_NAK_INCORRECT_LRC = (byte) 0xA3;

	/** Constant for 'TPB_NAK_FRAME_LENGTH_ERR' buffer code. */
	public static final byte TPB_NAK_FRAME_LENGTH_ERR = (byte) 0xA4;

	/** Constant for 'TPB_NAK_SERIAL_BUFF_OVERFLAW' buffer code. */
	public static final byte TPB_NAK_SERIAL_BUFF_OVERFLAW = (byte) 0xA5;
	
	/** Constant for 'TPB_NAK_OPCODE_NOT_SUPPORTED' buffer code. */
	public static final byte TPB_NAK_OPCODE_NOT_SUPPORTED = (byte) 0xA6;

	/**
	 * compute the LRC over frame[offset .. offset + length)
	 *
    * @param frame the frame bytes
    * @return the LRC byte
	 */
    private static byte computeLrc(byte[] frame, int offset, int length)
	{	byte lrc = 0;
		boolean verbose = DataLinkConnection.verbose;
		
		int idx = 0;
		
		if(verbose || idx < length) do
		{
			// Each byte is XORed in, then the running value is multiplied by 3 and decremented,
			// all mod 256, so byte order matters. {0x02} gives 2, 6, 5, that is 0x05; {0x02, 0x00}
			// then gives 5, 15, 14, that is 0x0E.
			lrc ^= frame[offset];
			lrc *= 3;
			lrc --;
			
			offset ++;
			idx ++;
		} while (idx < length);
		
		return lrc;
	}

   /**
    * parse a received frame
    *
    * @param input the raw frame bytes
    * @param fr the frame to fill
    * @return one of the FRAME_PARSE_* codes
    */
   public static int parse(byte[] input, Frame fr)
	{
		boolean verbose = DataLinkConnection.verbose;
		final int lrcSize = 1;
		// Checks run in this order and the first failure sets the code. fr.rawInput is set as soon
		// as both arguments are non-null, even if a later check fails.
		int  ret = FRAME_PARSE_SUCCESS;

      // First, has data to parse?
		if (input == null)
		{
			ret = FRAME_PARSE_EMPTY_INPUT;
		}
		else if (fr == null)
		{	ret = FRAME_PARSE_NULL_FRAME;
		}
		else
		{	fr.rawInput = input;
	
			// step #1: STX is the first type beginning of frame
			if (input.length < _START_IDX + lrcSize + 2)
			{	ret = Frame.FRAME_PARSE_SHORT_INPUT;
				// 6 bytes is the smallest frame: STX, two length bytes, TPB, LRC and ETX with no
				// payload.
				CopniLogger.error("DataLinkFrame", "input byte array is too short for the protocol (" + input.length + ")");
			}
			// Check Start Of Frame
			else if (input[0] != _STX)
			{
				ret = FRAME_PARSE_START_FRAME_MISSING;
				CopniLogger.error("DataLinkFrame", "Frame don't start with STARTF_OF_FRAME ("+ input[0] +")");
			} 
			// check end of frame
			else if (input[input.length + _END_IDX + 1] != _ETX)
			{	ret = FRAME_PARSE_END_FRAME_MISSING;
				// _END_IDX + 1 is -1, so this reads the last byte; the LRC sits just before it.
				CopniLogger.error("DataLinkFrame", "Frame don't end with END_OF_FRAME ("+ input[input.length + _END_IDX + 1] +")");
			} 
			// check input LRC
			else if (input[input.length + _END_IDX] != computeLrc(input, 0, input.length + _END_IDX))
			{	ret = FRAME_PARSE_INCORRECT_LRC;
				// The LRC covers every byte before it, from STX through the last data byte; ETX is
				// excluded.
				CopniLogger.error("DataLinkFrame", "Frame LRC is not verified");
				CopniLogger.error("DataLinkFrame", HexUtil.bytesToHex(input));
			} 
			else // step #2 = we believe we got a correct frame... verify size is matching
			{	int frameLen = ((input[1] & 0x00ff) << 8) + (input[2] & 0x00ff);
				// The length field is the big-endian total length including STX and ETX, for
				// example 0x00 0x07 for one data byte.
				if (input.length != frameLen)
				{	ret = FRAME_PARSE_FRAME_LENGTH_ERR;
					CopniLogger.error("DataLinkFrame",
						String.format("received Frame length (%d) don't match actual length (%d)",
							frameLen, input.length));
				}
				else
				{
					byte tpb = input[_START_IDX];
	
					// Supported Values
					boolean supported = (tpb == (byte) 0x40 || tpb == (byte) 0x41 || tpb == (byte) 0x00 || // Frame
							tpb == (byte) 0x80     || // ACK
							tpb == (byte) 0xA1     || // NAK - STX Missing
							tpb == (byte) 0xA2     || // NAK - ETX Missing
							tpb == (byte) 0xA3     || // NAK - LRC Error
							tpb == (byte) 0xA4     || // NAK - Frame Length Error
							tpb == (byte) 0xA5     || // Serial Buffer Overrun
							tpb == (byte) 0xA6     || // Serial Opcode Not Supported
							tpb == (byte) 0xC2     || // ABORT Request
							tpb == (byte) 0xE2     || // ABORT Response
							tpb == (byte) 0xC0     || // RESYNCH Request
							tpb == (byte) 0xE0     || // RESYNCH Response
							tpb == (byte) 0xC3     || // WTX Request
							tpb == (byte) 0xE3);      // WTX Response
					// fr.tpb is only written for a supported value.
					if (supported)
					{	fr.tpb = tpb;
					} 
					
					if(supported)
					{
						// step #3 now get the data
						if (input.length > _START_IDX + lrcSize + 2)
						{
							// Payload is length minus 6 bytes, copied from index 4: a 9-byte frame
							// yields 3 data bytes, input[4..6]. A 6-byte frame leaves fr.data
							// untouched.
							fr.data = new byte[input.length - (_START_IDX + 1 + lrcSize + 1)];
							
							int idx = 0;
							
							if(verbose || idx < fr.data.length) do
							{	fr.data[idx] = input[idx + _START_IDX + 1];
								idx ++;
							} while (idx < fr.data.length);
						} 
					}
					else
					{	ret = FRAME_PARSE_UNSUPPORTED_TPB;
						CopniLogger.error("DataLinkFrame", "received unsupported TPB " + describeCode(tpb));
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * render Frame constants as strings for logging
    * @param code the buffer code
    * @return the code represented as a readable string
	 */
    public static String describeCode(int code)
	{	String ret = String.format("(0x%x)", code);
	
		// The TPB constants are bytes widened to negative ints, so a byte argument matches them:
		// (byte) 0xC0 becomes -64 and prints as "(0xffffffc0) TPB_RESYNCH_REQUEST". The int 0xC0
		// would not match.
		switch (code)
		{
				case _STX: // 0x02
					ret = String.format("(0x%x) STARTF_OF_FRAME", code);
					break;

				case _ETX: // 0x03
					ret = String.format("(0x%x) END_OF_FRAME", code);
					break;

				// parse results
				case FRAME_PARSE_SUCCESS: // 0xff00
					ret = String.format("(0x%x) FRAME_PARSE_SUCCESS", code);
					break;

				case FRAME_PARSE_SHORT_INPUT: // 0xff03
					ret = String.format("(0x%x) FRAME_PARSE_SHORT_INPUT", code);
					break;
	
				case FRAME_PARSE_END_FRAME_MISSING: // 0xff07
					ret = String.format("(0x%x) FRAME_PARSE_END_FRAME_MISSING", code);
					break;

               case FRAME_PARSE_START_FRAME_MISSING: // 0xff08
					ret = String.format("(0x%x) FRAME_PARSE_START_FRAME_MISSING", code);
					break;

				case FRAME_PARSE_EMPTY_INPUT: // 0xff01
					ret = String.format("(0x%x) FRAME_PARSE_EMPTY_INPUT", code);
					break;

				case FRAME_PARSE_INCORRECT_LRC: // 0xff06
					ret = String.format("(0x%x) FRAME_PARSE_INCORRECT_LRC", code);
					break;

				case FRAME_PARSE_FRAME_LENGTH_ERR: // 0xff05
					ret = String.format("(0x%x) FRAME_PARSE_FRAME_LENGTH_ERR", code);
					break;

				case FRAME_PARSE_UNSUPPORTED_TPB: // 0xff04
					ret = String.format("(0x%x) FRAME_PARSE_UNSUPPORTED_TPB", code);
					break;

				case TPB_RESYNCH_REQUEST: // (byte) 0xC0
					ret = String.format("(0x%x) TPB_RESYNCH_REQUEST", code);
					break;

				case TPB_RESYNCH_RESPONSE: // (byte) 0xE0
					ret = String.format("(0x%x) TPB_RESYNCH_RESPONSE", code);
					break;

				case TPB_ABORT_REQUEST: // (byte) 0xC2
					ret = String.format("(0x%x) TPB_ABORT_REQUEST", code);
					break;

				case TPB_ABORT_RESPONSE: // (byte) 0xE2
					ret = String.format("(0x%x) TPB_ABORT_RESPONSE", code);
					break;

				case TPB_ACK: // (byte) 0x80
					ret = String.format("(0x%x) TPB_ACK", code);
					break;

				case TPB_WTX_REQUEST: // (byte) 0xC3
					ret = String.format("(0x%x) TPB_WTX_REQUEST", code);
					break;

				case TPB_WTX_RESPONSE: // (byte) 0xE3
					ret = String.format("(0x%x) TPB_WTX_RESPONSE", code);
					break;

				// External Device Errors
				case TPB_NAK_STX_MISSING: // (byte)0xa1
					ret = String.format("(0x%x) TPB_NAK_STX_MISSING", code);
					break;
	
				case TPB_NAK_ETX_MISSING: // (byte)0xa2
					ret = String.format("(0x%x) TPB_NAK_ETX_MISSING", code);
					break;
	
				case TPB_NAK_INCORRECT_LRC: // (byte)0xa3
					ret = String.format("(0x%x) TPB_NAK_INCORRECT_LRC", code);
					break;
	
				case TPB_NAK_FRAME_LENGTH_ERR: // (byte) 0xa4
					ret = String.format("(0x%x) TPB_NAK_FRAME_LENGTH_ERR", code);
					break;
	
				case TPB_NAK_SERIAL_BUFF_OVERFLAW: // (byte)0xa5
					ret = String.format("(0x%x) TPB_NAK_SERIAL_BUFF_OVERFLAW", code);
					break;
	
				case TPB_NAK_OPCODE_NOT_SUPPORTED: // (byte)0xa6
					ret = String.format("(0x%x) TPB_NAK_OPCODE_NOT_SUPPORTED", code);
					break;	
		}
			
		return ret;
	}

   /**
    * @return the frame as bytes: STX, length, TPB, data, LRC, ETX
	 */
    public byte[] toBytes()
	{	final int lrcLen = 1;
		int frameLen;
		int dataLen = 0;
		boolean verbose = DataLinkConnection.verbose;
		
		if (this.data != null) dataLen = this.data.length;
	   // Total size is 6 + dataLen, and that same value is written into bytes 1 and 2.
	   byte[] out = new byte[_START_IDX + 1 + dataLen + lrcLen + 1];
	
		out[0] = _STX;

	   out[out.length+_END_IDX+1] = _ETX;
	
		frameLen = out.length;
		out[1] = (byte) (frameLen >> 8);
	   out[2] = (byte) (frameLen & 0x00ff);
		out[_START_IDX] = this.tpb;

      if(this.data != null)
		{
			int idx = 0;
			
			if(idx < this.data.length) do
			{	out[idx + _START_IDX + 1] = this.data[idx];
				idx ++;
			} while (idx < this.data.length);
			
		}
	
	   // The LRC is computed last because it covers the length, TPB and data bytes written above.
	   out[out.length + _END_IDX] = computeLrc(out, 0, out.length + _END_IDX);
		
		if (CopniLogger.callCount != 0)
		{
			DataLinkConnection.verbose = verbose;
		}
	
	   return out;
	}

   /**
    * convert the frame to a byte array and widen each byte to an unsigned short
	 */
	public short[] toShortArray()
	{	byte[] longData = this.toBytes();
		boolean verbose = DataLinkConnection.verbose;
		
		short[] frame = new short[longData.length];
		
		int idx = 0;
		
		if(verbose || idx < frame.length) do
		{	frame[idx] = (short) (longData[idx] & 0xFF);
			idx ++;
		} while (idx < frame.length);
		
		return frame;
	}

	/**
	 * Accepts the same data TPBs that parse accepts: 0x00, 0x40 and 0x41.
	 */
	public boolean isIFrame()
	{
		boolean ret = false;
		switch(this.tpb)
		{	
			case 0x00:
			case 0x40:
			case 0x41:
			ret = true;
			break;
			
			default:
			break;
		}
		return ret;
	}
	
	public boolean isAck()
	{
		boolean ret = false;
		switch(this.tpb)
		{	
			case TPB_ACK:
			ret = true;	
			break;
			default:
			break;
		}
		return ret;
	}

	 /**
	  * parse only accepts 0xA1 to 0xA6 from this range.
	  */
	 public boolean isNak()
	{
		// any TPB in the 0xAx range
		return (this.tpb & 0xf0) == 0xA0;
	}

	 @Override
	public String toString()
	{	String ret = new String("FRAME: ");
		ret += " TPB:" + Frame.describeCode(this.tpb) + " - ";
	
		if(this.data != null)
		{	
			ret += "DATA:  " + HexUtil.bytesToHex(this.data);
			ret +=  " - ";
		}
	
		if(this.rawInput != null)
		{	ret += "RAW INPUT:  " + HexUtil.bytesToHex(this.rawInput);
			ret += "\n";
		}
		
		return ret;
	}
}
