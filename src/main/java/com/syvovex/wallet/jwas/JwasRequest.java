package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;
import com.syvovex.crypto.BcCryptoProvider;

/**
 * Base class of request
 */
public abstract class JwasRequest {


	/**
	 * Timestamp
	 */
	@SerializedName("timestamp")
	protected String timestamp;

	/**
	 * MAC
	 */
	@SerializedName("mac")
	protected String mac;

	/**
	 * Raw payload
	 */
	protected transient String rawPayload;

	/**
	 * @return timestamp
	 */
	public String getTimestamp() {
		return this.timestamp;
	}

	/**
	 * @param timestamp
	 *            timestamp
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return mac
	 */
	public String getMac() {
		return this.mac;
	}

	/**
	 * @param mac
	 *            mac
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * @return raw payload
	 */
	public String getRawPayload() {
		return this.rawPayload;
	}

	/**
	 * @param rawPayload
	 *            raw payload
	 */
	public void setRawPayload(String rawPayload) {
		// rawPayload is transient, so Gson leaves it out of the JSON; it only feeds
		// computeSignature.
		this.rawPayload = rawPayload;
	}

	/**
	 * The signature covers exactly the string returned here, so its field order is part of the
	 * contract.
	 */
	protected abstract String buildSigningPrefix();

	/**
	 * @return signature
	 * @throws Exception
	 *             exception
	 */
	public String computeSignature() throws Exception {
		// rawPayload must be set first. The digest is taken over its Base64-decoded bytes. The
		// prefix followed by that digest text is then decoded and digested again, and the result
		// is the MAC.
		BcCryptoProvider cryptoProvider = new BcCryptoProvider();
		String b64HashRawPayload = new String(
				cryptoProvider.computeDigest(cryptoProvider
						.decodeBase64(this.rawPayload.getBytes())));
		StringBuffer b = new StringBuffer().append(buildSigningPrefix()).append(
				b64HashRawPayload);

		return new String(cryptoProvider.computeDigest(cryptoProvider
				.decodeBase64(b.toString().getBytes())));
	}

}
