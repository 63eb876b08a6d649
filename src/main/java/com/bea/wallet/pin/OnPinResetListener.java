/*
 * Receives whether a PIN reset succeeded; WalletListener forwards it here.
 */
package com.bea.wallet.pin;

public interface OnPinResetListener {
	public void onPinReseted(final boolean isPinResetSuccess);
}
