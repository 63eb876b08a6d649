/*
 * Receives wallet actions from the core wallet object. Only a finished PIN reset is passed on, to
 * the one OnPinResetListener set here; custom notifications are only logged and setContext ignores
 * its argument.
 */
package com.bea.wallet.listener;

import android.content.Context;
import android.content.Intent;

import com.bea.wallet.pin.OnPinResetListener;
import com.bea.wallet.unit.WLog;
import com.syvovex.wallet.object.listener.WalletActionListener;

/*
 * The class listen the wallet actions and forwards pin reset results
 * */

public class WalletListener implements WalletActionListener{
    
	private OnPinResetListener pinResetListener = null;
	
	@Override
	public void finishedWalletPinReset(boolean isSuccess) {
		WLog.d("WalletListener finishedWalletPinReset:"+isSuccess);
		// With no listener set, or after unRegisterAllListener, the reset result is logged and
		// dropped.
		if(pinResetListener != null){
		    WLog.d("do pinResetListener onPinReseted:"+isSuccess);
		    pinResetListener.onPinReseted(isSuccess);
		}
	}

	@Override
	public void receviedCustomNotification(Intent intent) {
		WLog.d("WalletListener receviedCustomNotification:"+intent);
	}
	
	@Override
	public void setContext(Context context) {
		
	}
	
	public void setOnPinResetListener(OnPinResetListener pinResetListener){
		this.pinResetListener = pinResetListener;
	}
	
	public OnPinResetListener getOnPinResetListener(){
		return this.pinResetListener;
	}
	
	public void unRegisterAllListener(){
		this.pinResetListener = null;
	}
}
