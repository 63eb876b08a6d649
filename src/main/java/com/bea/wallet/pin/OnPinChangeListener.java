/*
 * Follows a PIN change: start, cancel, or completion with success flag and status.
 */
package com.bea.wallet.pin;

public interface OnPinChangeListener {

	public abstract void onPinChangeStart();
	public abstract void onPinChangeCancel();
	public abstract void onPinChangeCompleted(boolean isSuccessPinChange, int status);

}
