/*
 * Tracks wired-headset state for the app. The constructor wires an OTIHeadsetBroadcastReceiver to
 * this object and builds a filter for headset-plug and audio-becoming-noisy broadcasts, and
 * registerOTIHeadsetReceiver attaches that receiver to an Activity. The receiver's callbacks then
 * store the headset name, microphone flag and plug flag. Those flags are static, so every instance
 * reads and writes the same values. An OTIHeadsetEventListener, when set, is told about plug
 * changes.
 */
package com.bea.ipay.unit.broadcastreceiver;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class OTIHeadsetBroadcastController implements OTIHeadsetReceiverEventListener {
	/**
	 * These fields are static, so the values persist across instances and survive until clearAll
	 * resets them.
	 */
	private static boolean haveMicroPhone=false;
	private static boolean perHaveHeadsetPlugged=false;
	private static boolean haveHeadsetPlugged=false;
	private static String headsetName="";
	
	private final String DEFAULT_OTI_NAME = "h2w";
				
	private boolean isRegister = false;
	private OTIHeadsetEventListener otiHeadsetListener = null;
	
	private OTIHeadsetBroadcastReceiver otiHeadsetReceiver=null;
	private IntentFilter otiHeadsetFilter=null;	
	
	public OTIHeadsetBroadcastController() {
		otiHeadsetReceiver=new OTIHeadsetBroadcastReceiver();
		// The receiver reports back through this object's OTIHeadsetReceiverEventListener methods,
		// which fill the static flags.
		otiHeadsetReceiver.setOTIHeadsetReceiverEventListener(this);
		
		otiHeadsetFilter=new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        otiHeadsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	}
	public void registerOTIHeadsetReceiver(Activity act) {
		// isRegister turns repeat calls into no-ops, so a register and an unregister pair up
		// one-to-one.
		if(act!=null&&!isRegister) {
			act.registerReceiver(otiHeadsetReceiver, otiHeadsetFilter);
			isRegister = true;
		}
	}
	public void unRegisterOTIHeadsetReceiver(Activity act) {
		if(act!=null&&isRegister) {
			act.unregisterReceiver(otiHeadsetReceiver);
			isRegister = false;	
		}
	}
	/**
	 * Resets the shared static flags and drops this instance's receiver, filter and listener. It
	 * does not unregister anything, so unRegisterOTIHeadsetReceiver has to come before it.
	 */
	public void clearAll() {
		isRegister = false;
		haveMicroPhone=false;
		perHaveHeadsetPlugged=false;
		haveHeadsetPlugged=false;
		headsetName="";
		otiHeadsetListener = null;		
		otiHeadsetReceiver=null;
		otiHeadsetFilter = null;		
	}
	@Override
	public void updateHeadsetName(String otiHeadsetName) {
		setHeadSetName(otiHeadsetName);		
	}
	@Override
	public void updateUpHeadsetMicPhone(boolean haveMicPhone) {
		setHaveMicroPhone(haveMicPhone);		
	}
	@Override
	public void updateUpHeadsetPlugged(boolean havePlugged) {
		if(otiHeadsetListener!=null) {
			// The listener hears only real changes. For example, with false stored and true
			// arriving, false is saved as the previous value, true is stored and true is reported;
			// a repeated true reports nothing.
			if(haveHeadsetPlugged!=havePlugged) {
				perHaveHeadsetPlugged=haveHeadsetPlugged;
				sethaveHeadsetPlugged(havePlugged);
				otiHeadsetListener.headsetPlugChange(havePlugged);
			}
		}
		// Runs even without a listener, so the plug flag stays current. perHaveHeadsetPlugged,
		// however, only moves when a listener is set.
		sethaveHeadsetPlugged(havePlugged);
	}
	
	public void setOTIHeadsetEventListener(OTIHeadsetEventListener listener) {
		otiHeadsetListener = listener;
	}
	public OTIHeadsetEventListener getOTIHeadsetEventListener() {
		return otiHeadsetListener;
	}
	public boolean isRegisterOTIHeadsetReceiver() {
		return isRegister;
	}
	public void setHeadSetName(String name) {
		headsetName=name;
	}
	public String getHeadSetName() {
		return headsetName;
	}
	public void setHaveMicroPhone(boolean haveMic) {
		haveMicroPhone=haveMic;
	}
	public boolean haveMicroPhone() {
		return haveMicroPhone;
	}
	public void sethaveHeadsetPlugged(boolean havePlugged) {
		haveHeadsetPlugged=havePlugged;
	}
	public boolean haveHeadsetPlugged() {
		return haveHeadsetPlugged;
	}
	public boolean getPerHaveHeadsetPlugged() {
		return perHaveHeadsetPlugged;
	}
}
