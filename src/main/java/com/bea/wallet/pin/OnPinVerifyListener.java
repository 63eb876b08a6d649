/*
 * Reports a PIN verification outcome as a success flag plus status code.
 */
package com.bea.wallet.pin;

public interface OnPinVerifyListener {
	public void onPinVerify(final boolean isVerifySuccess, int status);
}
