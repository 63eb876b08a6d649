package com.calnelio.tsm.postIssuance.apdu;

class TlvUtils {

	// number of bytes of the BER length field that follows the one-byte tag at offset
	public static int getTlvLength (byte[] buffer, int offset) {
		// E.g. length byte 0x82 gives 3 (itself plus two bytes); a byte below 0x80 gives 1.
		int tlvLength = 1;
		if ((buffer [offset + 1] & 0x80) != 0) {
			tlvLength = buffer [offset + 1] & 0x7F;
			tlvLength += 1;
		}
		return tlvLength;
	}
	
	public static byte[] copyRange (byte[] array, int offset, int length) {
		byte[] copy = new byte [length];
		System.arraycopy (array, offset, copy, 0, length);
		return copy;		
	}
}
