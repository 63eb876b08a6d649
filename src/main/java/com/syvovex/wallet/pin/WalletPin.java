/*
 * Holds an RSA public key in one lazily created shared instance, as both modulus and exponent
 * strings and a key object, along with an in-progress flag. Callers reach it through getInstance
 * and read or write each field with plain accessors. Nothing links the strings to the key object,
 * so each one must be set on its own.
 */
package com.syvovex.wallet.pin;

import java.security.interfaces.RSAPublicKey;

/**
 * Pojo for Rsa modulus and exponent. 实现了单例模式，确保系统中只有一个modules和exponent实例存在
 *
 */
public class WalletPin {

	/** Initialize the member */
	private static WalletPin instance = null;

	/** Initialize the modulus, exponent and publicKey value to null */
	private String modulus = null;
	private String exponent = null;
	private RSAPublicKey publicKey = null;
	
	/** A flag to see whether the RSA is in progress or not */
	private boolean rsaInProgress = false;

	private WalletPin() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so state set
	 * through one caller is seen by all callers.
	 */
	public static WalletPin getInstance() {
		if (instance == null)
			instance = new WalletPin();
		return instance;
	}

	public final void setModulus(String value) {
		modulus = value;
	}

	public final void setPublicKey(RSAPublicKey value) {
		publicKey = value;
	}

	public final void setRsaInProgress(boolean value) {
		rsaInProgress = value;
	}
	
	public final String getModulus() {
		return modulus;
	}
	public final void setExponent(String value) {
		exponent = value;
	}
	
	public final String getExponent() {
		return exponent;
	}

	public final RSAPublicKey getPublicKey() {
		return publicKey;
	}

	public final boolean isRsaInProgress() {
		return rsaInProgress;
	}

	@Override
	public String toString() {
		// Fields that are still null print as "null". The text includes both key strings, the key
		// object and the in-progress flag.
		StringBuilder sbCommand = new StringBuilder();
		sbCommand.append("WalletPin ( ");
		sbCommand.append(super.toString()).append(", ");
		sbCommand.append("walletPinPubicKeyExponent = ").append(exponent)
				.append(", ");
		sbCommand.append("walletPinPubicKeyModulus = ").append(modulus)
				.append(", ");
		sbCommand.append("walletPinPublicKey = ").append(publicKey)
				.append(", ");
		sbCommand.append("isRsaInProgress = ").append(rsaInProgress)
				.append(", ");
		sbCommand.append(" )");
		return sbCommand.toString();
	}
}
