package com.syvovex.core.tlv;

import com.calnelio.tsm.tlv.BerTlvReader;
import com.syvovex.util.HexCodec;

import java.util.Hashtable;

/**
 * Reads the BER-TLV objects of one level (templates are not opened) into a map from the tag in
 * upper-case hex ("DF51", "5F24") to the value in upper-case hex. A response APDU may be passed
 * whole: its trailing status word 90 00 is not read as an object. Reading stops at the first
 * object that is cut short.
 */
public class TlvParser {

	public Hashtable<String, String> parse(byte[] data) {
		Hashtable<String, String> tags = new Hashtable<String, String>();
		if (data == null) {
			return tags;
		}
		BerTlvReader reader = new BerTlvReader(data);
		while (reader.getPosition() < reader.getLength()) {
			int position = reader.getPosition();
			if (position == reader.getLength() - 2 && data[position] == (byte) 0x90 && data[position + 1] == 0x00) {
				break;
			}
			int tag = reader.readUnsignedByte();
			int length = reader.readNextByte();
			byte[] value = length < 0 ? null : reader.readBytes(length);
			if (tag < 0 || value == null) {
				break;
			}
			String tagHex = Integer.toHexString(tag).toUpperCase();
			if (tagHex.length() % 2 != 0) {
				tagHex = "0" + tagHex;
			}
			tags.put(tagHex, HexCodec.toHexString(value));
		}
		return tags;
	}
}
