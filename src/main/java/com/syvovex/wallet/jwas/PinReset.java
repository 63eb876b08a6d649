/*
 * Static helpers that drive a wallet PIN reset through WalletPinManager and report failures to a
 * SyvovexCallback as a Bundle message. resetPinWithUpdateKey updates the public key first. On
 * success it derives a session id from JwasOperation's last action result and calls
 * resetPinGetData. That method fetches the reset data and passes it on to
 * JwasOperation.walletPinReset. resetPin submits the new PIN on its own and returns the manager's
 * status code.
 */
package com.syvovex.wallet.jwas;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.syvovex.core.log.Logger;
import com.syvovex.util.HexCodec;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;
import com.syvovex.wallet.pin.WalletPinManager;

import java.util.Map;

public class PinReset {

	private static Logger log = Logger.getLogger(PinReset.class);
	
	/*
	 * Reset PIN
	 */
	public static int resetPin(String newPin, String confirmPin, String sessionId, Context ctx,SyvovexCallback callback, SyvovexNotificationListener listener){
		
		log.debug("resetPin");
		
		WalletPinManager wPM = WalletPinManager.getInstance();
		int statusCode = wPM.resetWalletPin(newPin, confirmPin, sessionId);
			
		return statusCode;
	}

	/*
	 * Get Reset PIN Data
	 */
	public static void resetPinGetData(String sessionId,Context ctx,SyvovexCallback callback,SyvovexNotificationListener listener){
		
		String sw1sw2Code = "";
		String dataStr = "";
		
		log.debug("resetPinGetData with  operationId = "+sessionId);
		
		WalletPinManager wPM = WalletPinManager.getInstance();
		Map<Integer, ? extends Object> dataMap = wPM.resetPin(sessionId);
		
		// The map is keyed by status word. The first non-success key dispatches a failure and
		// returns. If several success keys appear, the data from the last one read wins.
		for(Object key : dataMap.keySet()){
			
			int sw1sw2 = (Integer) key;
			
			// 36864 (0x9000) is the success status word
			if(sw1sw2==36864){
				
				sw1sw2Code = "SW_SUCCESS";
				byte[] data = (byte[])dataMap.get(key);
				dataStr = HexCodec.toHexString(data);
				
				log.debug("reset status word = "+sw1sw2Code+" , dataStr = "+dataStr);
				
			}else{
				
				sw1sw2Code = "ResetPinGetDataFailed";
				
				// The failure bundle uses the same layout as in resetPinWithUpdateKey.
				Bundle bundle = new Bundle();
				bundle.putString("statusCode", "Exception");
				bundle.putString("Exception",sw1sw2Code);
				bundle.putInt("StatusWord", sw1sw2);
				bundle.putInt("Process", 4);
				
				Message message = new Message();
				message.setData(bundle);
				
				callback.dispatchMessage(message);
				
				return;
			}
		}
		
		// If there was no success data, nothing is forwarded and no callback fires. For example,
		// "01A2B3" is sent as "01" plus "A2B3".
		if(dataStr.length() > 0){
			JwasOperation.walletPinReset(ctx,dataStr.substring(0,2),dataStr.substring(2,dataStr.length()), callback);
		}
	}
	
	/*
	 * Reset PIN with update key
	 */
	public static boolean resetPinWithUpdateKey(String newPublicKey, String mId, Context ctx, SyvovexCallback callback, SyvovexNotificationListener listener){
		String sw1sw2Code = "";
		boolean result = false;
		
		log.debug("resetPinWithUpdateKey");
	
		WalletPinManager wPM = WalletPinManager.getInstance();
		int sw1sw2 = wPM.updatePublicKey(newPublicKey, mId);
		
		if(sw1sw2==36864){
			
			// This takes characters 3 to 12 of the result, which throws if the string is shorter
			// than 13. Their bytes are then hex-encoded, so "0123456789" becomes
			// "30313233343536373839".
			mId = JwasOperation.getActionResult().substring(3,13);
			String hexStr = HexCodec.toHexString(mId.getBytes());
			
			resetPinGetData(hexStr, ctx,callback,listener);
			
			// true reflects only the key update, not whether resetPinGetData succeeded.
			result = true;
		}else{
			sw1sw2Code = "ResetPinUpdateKeyFailed";
			
			Bundle bundle = new Bundle();
			bundle.putString("statusCode", "Exception");
			bundle.putString("Exception",sw1sw2Code);
			bundle.putInt("StatusWord", sw1sw2);
			bundle.putInt("Process", 4);
	
			Message message = new Message();
			message.setData(bundle);
			
			callback.dispatchMessage(message);
			
			result = false;
		}
		
		return result;
	}
}
