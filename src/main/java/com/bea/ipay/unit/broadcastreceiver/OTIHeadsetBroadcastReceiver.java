/*
 * Turns headset broadcasts into boolean callbacks on an OTIHeadsetReceiverEventListener. For
 * ACTION_HEADSET_PLUG it reads the state, name and microphone extras, then reports the name, the
 * microphone flag and the plug state, in that order. For ACTION_AUDIO_BECOMING_NOISY it reports
 * only an unplug. With no listener set, a broadcast is logged and nothing else happens.
 */
package com.bea.ipay.unit.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.bea.wallet.unit.WLog;

public class OTIHeadsetBroadcastReceiver extends BroadcastReceiver {
	
	protected final String HEADSET_ATTRIBUTE_STATE = "state";
	protected final String HEADSET_ATTRIBUTE_NAME = "name";
	protected final String HEADSET_ATTRIBUTE_MICOPHONE = "microphone";
	
	protected final int HEADSET_STATE_PLUGGED = 1;
	protected final int HEADSET_STATE_UNPLUGGED = 0;	
	
	protected final int HEADSET_HAVE_MICOPHONE = 1;
	protected final int HEADSET_HAVENOT_MICOPHONE = 0;
	
	
	protected OTIHeadsetReceiverEventListener listener = null;
	
	public OTIHeadsetBroadcastReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WLog.d("com.bea.ipay.unit.broadcastreceiver HEADSET_PLUG : onReceive");
		if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
			
			// A missing state extra defaults to -1, which matches neither constant and so is
			// reported as unplugged. The name is null when its extra is absent.
			int _state = intent.getIntExtra(this.HEADSET_ATTRIBUTE_STATE, -1);
			String _name = intent.getStringExtra(this.HEADSET_ATTRIBUTE_NAME);
			int _haveMic = intent.getIntExtra(this.HEADSET_ATTRIBUTE_MICOPHONE,HEADSET_HAVENOT_MICOPHONE);
			
			setUpHeadsetName(_name);
			setUpHeadsetMicPhone(_haveMic);
			// Plug state goes last, so the controller already holds the new name and microphone
			// flag when it notifies its own listener.
			setUpHeadsetPlugged(_state);
		}else if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){			
			// Audio becoming noisy is treated as an unplug; the name and microphone flag are left
			// unchanged.
			setUpHeadsetPlugged(HEADSET_STATE_UNPLUGGED);
		}
	}
	
	public void setOTIHeadsetReceiverEventListener(OTIHeadsetReceiverEventListener listener) {
		this.listener = listener;
	}
	private void setUpHeadsetName(String name) {
		if(this.listener!=null) {
			this.listener.updateHeadsetName(name);
		}
	}
	private void setUpHeadsetMicPhone(int haveMic) {
		if(this.listener!=null) {
			boolean _haveMic = false;
			// Any value other than 1, including unexpected codes, ends up as false.
			if(haveMic == HEADSET_HAVE_MICOPHONE) {
				_haveMic = true;
			}else if(haveMic == HEADSET_HAVENOT_MICOPHONE) {
				_haveMic = false;
			}
			this.listener.updateUpHeadsetMicPhone(_haveMic);
		}
	}
	private void setUpHeadsetPlugged(int plugged) {
		if(this.listener!=null) {
			boolean _havePlugged = false;
			// Any value other than 1, such as the -1 default, is reported as unplugged.
			if(plugged == HEADSET_STATE_PLUGGED) {
				_havePlugged = true;
			}else if(plugged == HEADSET_STATE_UNPLUGGED) {
				_havePlugged = false;
			}
			this.listener.updateUpHeadsetPlugged(_havePlugged);
		}
	}
	
	
}
