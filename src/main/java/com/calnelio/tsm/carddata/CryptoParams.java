package com.calnelio.tsm.carddata;

import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.b.currency.BcdFormatter;

public class CryptoParams implements AppletConstants {
	/**
	 * -1 marks key version and index as not yet set. Mode starts at 1.
	 */
	private int keyVersion = -1;
	private int keyIndex = -1;
	private byte[] challenge = null;
	private byte[] cryptogram = null;
	private byte[] sessionKey = null;
	private int mode = 1;

	public int getKeyVersion() {
		return this.keyVersion;
	}

	public void setKeyVersion(int keyVersion) {
		this.keyVersion = keyVersion;
	}

	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	public int getKeyIndex() {
		return this.keyIndex;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public void setCryptogram(byte[] cryptogram) {
		this.cryptogram = cryptogram;
	}

	/**
	 * The challenge is handed to the formatter even when still null.
	 */
	public String getChallengeHex() {
		return BcdFormatter.formatDate(this.challenge);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getCryptogramHex() {
		return BcdFormatter.formatTime(this.cryptogram);
	}

	public String getSessionKeyHex() {
		// Returns null when no session key has been set, instead of formatting it.
		return this.sessionKey != null ? BcdFormatter
				.formatAmount(this.sessionKey) : null;
	}

	public int getMode() {
		return this.mode;
	}
}
