package com.bea.wallet.se;

/**
 * One callback per failed start up check; each one receives that check's result code.
 */
public interface SEStartUpErrorActionListener{
	
	/**
	 * Callback when nfc not enable
	 */
	public void nfcNotEnableHandleAction(int resultCode);
	
	/**
	 * Callback when payment device(OTI) not plugged
	 */
	public void otiNotPuggedHandleAction(int resultCode);
	
	/**
	 * Callback when network connectivity check return false
	 */
	public void networkNotConnectHandleAction(int resultCode);
	
	/**
	 * Callback when not change payment device(OTI) to loud, which cause can not payment
	 */
	public void otiVolumeChangeHandleAction(int resultCode);
	
	/**
	 * Callback when SE(trsm) initialization result come
	 */
	public void seInitializationHandleAction(int resultCode);
	
}
