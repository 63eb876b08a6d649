/*
 * Whenever this receiver fires, it reads the SIM serial number and rebroadcasts it under the
 * "SE_ID" extra with a custom action, so other components can react to the SIM change.
 */
package com.syvovex.wallet.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.syvovex.core.log.Logger;

public class SimChangedReceiver extends BroadcastReceiver {
	
	private Logger log = Logger.getLogger(SimChangedReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager telephonyMngr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// This value may be null, for example with no SIM, and is forwarded unchanged.
		String seId = telephonyMngr.getSimSerialNumber();
		log.debug("SIM Serial Number = "+seId);
		
		Intent intent2 = new Intent("com.syvovex.wallet.gcm.actions_BROARDCAST_SIM_CHANGED_DETECTED");
		intent2.putExtra("SE_ID", seId);//Passing the SE ID
		context.sendBroadcast(intent2); 
	}

}
