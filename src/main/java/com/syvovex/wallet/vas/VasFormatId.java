package com.syvovex.wallet.vas;

/**
 * Format IDs of an offer record.
 */
public enum VasFormatId {
	/** XOR format. */
	MCVAS_FORMAT_ID_XOR,
	/**
	 * DES in Electronic Codebook mode.
	 */
	MCVAS_FORMAT_ID_DES_ECB,
	/**
	 * DES in Cipher Block Chaining mode.
	 */
	MCVAS_FORMAT_ID_DES_CBC;
}
