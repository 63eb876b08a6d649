/*
 * Reports whether a PIN apply succeeded, with a status code.
 */
package com.bea.wallet.pin;

public interface OnPinApplyListener {
	public void onPinApplyed(final boolean isSuccess, int status);
}
