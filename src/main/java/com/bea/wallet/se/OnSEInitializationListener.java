/*
 * Follows SE initialization: start, cancel, a success flag, or a pre-check error type.
 */
package com.bea.wallet.se;

public abstract interface OnSEInitializationListener {

	public void seInitializationStart();
	public void seInitializationCancel();
	public void seInitializationResult(boolean isSuccess);
	public void seInitializationPreCheckError(int errorType);

}
