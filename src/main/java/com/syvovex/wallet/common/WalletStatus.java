/*
 * Answers runtime questions about the wallet's environment and stored state through one lazily
 * created instance tied to the Context of its first caller. It checks GCM registration, network
 * connectivity and NFC availability, and reads or writes wallet parameters through WalletParamDao.
 * restoreSeInfo copies saved seType and seId rows into the WalletInfo singleton, and
 * initWalletState marks walletReady as true in storage and mirrors walletPinEnabled into
 * WalletInfo.
 */
package com.syvovex.wallet.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.google.android.gcm.GCMRegistrar;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.domain.WalletParam;
import com.syvovex.wallet.object.constant.SyvovexConstants;
import com.syvovex.wallet.object.domain.WalletInfo;

public class WalletStatus implements SyvovexConstants {
	
	private static WalletStatus instance = null;
	private Context context = null;
	
	private WalletStatus(Context context) {
		this.context = context;
	}
	
	public static WalletStatus getInstance(Context context) {
		// Not synchronized; the first caller's Context is kept for the process's life and later
		// arguments are ignored.
		if(instance == null) {
			instance = new WalletStatus(context);
		}
		return instance;
	}
	
	public boolean isGcmRegistered() {
		String gcmRegID = GCMRegistrar.getRegistrationId(context);
		return GCMRegistrar.isRegisteredOnServer(context) &&  !Validator.isBlank(gcmRegID);
	}
	
	public boolean restoreSeInfo() {
		WalletParamDao param = WalletParamDao.getInstance(context);
		WalletParam seTypeValue = param.getByName("seType");
		WalletParam seIdValue = param.getByName("seId");
		boolean isSavedSeTypeData =  true;
		
		if(seTypeValue == null) {
			isSavedSeTypeData =  false;
		} else {
			WalletInfo walletInfo= WalletInfo.getInstance();
			// Integer.parseInt throws NumberFormatException if the stored seType is not a decimal
			// integer; a missing seId leaves WalletInfo's value unchanged.
			walletInfo.setSeType(Integer.parseInt(seTypeValue.getParamValue()));
			if(seIdValue != null) {
				walletInfo.setSeId(seIdValue.getParamValue());
			}
		}
		
		return isSavedSeTypeData;
	}	
	
	public boolean isNetworkConnected() {
		boolean isConnected = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			isConnected = true;
		}
		return isConnected;
	}
	
	public boolean isNfcEnabled() {
		boolean isEnabled = false;		
		NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
		NfcAdapter adapter = manager.getDefaultAdapter();
		
		if(adapter != null && adapter.isEnabled()) {
			isEnabled = true;
		}
		return isEnabled;
	}
	
	public void initWalletState() {
		WalletParamDao walletParamDao = new WalletParamDao(context);
		walletParamDao.updateByName("walletReady", String.valueOf(true));
		// The walletPinEnabled row is read without a null check, so it must already exist; only
		// the exact text "true" enables the PIN.
		Boolean isSetWalletPin =  walletParamDao.getByName("walletPinEnabled").getParamValue().equals("true") ? true : false;
		WalletInfo.getInstance().setWalletPinEnable(isSetWalletPin);
	}
	
	public boolean isWalletReady() {	
		WalletParamDao walletParamDao = new WalletParamDao(context);
		// Also expects the walletReady row to exist; any text other than exactly "true", such as
		// "TRUE", reads as not ready.
		return (walletParamDao.getByName("walletReady").getParamValue().equals("true") ? true : false);
	}
}
