/*
 * Stores and reads the last register timeout, in milliseconds, in the app's shared preferences
 * file named by PREFS_NAME, usually through the shared instance from getInstance. setActivity must
 * be called first: until an activity is set, openShareDataStore opens nothing, so the setter
 * returns false and the getter returns 0. Once opened, the preferences handle is kept for every
 * later call.
 */
package com.bea.ipay.unit;

import android.app.Activity;
import android.content.SharedPreferences;

import com.bea.wallet.unit.WLog;

public class AppSharedPreferencesController {
	
	public static final String PREFS_NAME="BEAIPAY";
	final public String KEY_TIMEOUT_REGISTER = "KEY_TIMEOUT_REGISTER";
	
	private static AppSharedPreferencesController instance = null;
	
	public AppSharedPreferencesController(){
		
	}

	private SharedPreferences shareDataStore = null;
	private Activity currentActicity = null;
	
	public static AppSharedPreferencesController getInstance(){
		if(instance==null){
			instance = new AppSharedPreferencesController();
		}
		return instance;
	}
	
	public void clearDataWhenExitApp(){
	}
	
	public void setActivity(Activity activity){
		currentActicity = activity;
	}
	
	public boolean setLastRegisterTimeoutMillisecond(long millisecond){
		WLog.d("do setLastRegisterTimeoutMillisecond-(ms):"+millisecond);
		boolean _result = false;
		if(openShareDataStore()){
			SharedPreferences.Editor _editor = shareDataStore.edit();
			_editor.putLong(KEY_TIMEOUT_REGISTER, millisecond);
			_editor.commit();
			_result = true;
		}
		return _result;
	}
	
	public long getLastRegisterTimeoutMillisecond(){
		WLog.d("do getLastRegisterTimeoutMillisecond");
		long _result = 0;
		if(openShareDataStore()){
			// 0 is also returned when the key has never been written.
			_result = shareDataStore.getLong(KEY_TIMEOUT_REGISTER, _result);
			WLog.d("do _result(ms):"+_result);
		}
		return _result;
	}

	/**
	 * lazily opens the shared preferences through the current activity
	 */
	private boolean openShareDataStore(){
		if(currentActicity!=null){
			if(shareDataStore == null){
				// Mode 0 is private mode; setting a different activity later does not replace a
				// handle that is already open.
				shareDataStore = currentActicity.getSharedPreferences(PREFS_NAME, 0);
			}
		}
		return shareDataStore==null? false : true;
	}
	
}
