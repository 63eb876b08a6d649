package com.syvovex.wallet.apdu;

import com.syvovex.util.HexCodec;

import java.text.ParseException;

/**
 * The command sent right after SELECT PPSE that shows (status true) or hides (false) a card's
 * AID in the PPSE directory. Its original byte format is not known; this is an ISO 7816-4 PUT DATA
 * (CLA 80, INS DA) of an application template (tag 61) holding the AID (tag 4F), with P1 = 01 to
 * show the entry and 00 to hide it.
 */
public class PutTemplateApdu {

	private final String aid;
	private final boolean status;

	public PutTemplateApdu(String aid, boolean status) {
		this.aid = aid;
		this.status = status;
	}

	public byte[] build() throws ParseException {
		byte[] aidBytes = HexCodec.hexToBytes(aid);
		byte[] apdu = new byte[9 + aidBytes.length];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xDA;
		apdu[2] = (byte) (status ? 0x01 : 0x00);
		apdu[3] = 0x61;
		apdu[4] = (byte) (aidBytes.length + 4);
		apdu[5] = 0x61;
		apdu[6] = (byte) (aidBytes.length + 2);
		apdu[7] = 0x4F;
		apdu[8] = (byte) aidBytes.length;
		System.arraycopy(aidBytes, 0, apdu, 9, aidBytes.length);
		return apdu;
	}
}
