/*
 * Result of a PIN status check: available with a status, disabled, or error with a status.
 */
package com.bea.wallet.pin;

public abstract interface OnPinStatusCheckListener {

	public abstract void onPinAvailable(final int status); //Provide PinStatus
	
	public abstract void onPinDisable();
	
	public abstract void onPinError(final int status); // Provide PinError status.
}
