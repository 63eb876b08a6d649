/*
 * Receives an SE validity check: a start notice, then the boolean result with a REQUESTCODE
 * constant telling what prompted the check.
 */
package com.bea.wallet.listener;

public abstract interface SeValidResponseListener{
	
	public static final int REQUESTCODE_NONE = -1;
	public static final int REQUESTCODE_FROM_OTI_UNPLUGGED = 1;
	public static final int REQUESTCODE_FROM_UICC_CHANGED = 2;
	
	public abstract void seValidResponseStart();
	public abstract void seValidResponseResult(int requestCode, boolean seValidValue);
	
}
