/*
 * Process-wide helper for a headset-attached device. It checks for a plugged headset with a
 * microphone whose input is quiet, plays a looping alert through a MediaPlayer, and saves and
 * restores the music-stream volume. setActivity must come first, because the volume calls and
 * MediaPlayer.create use that BaseActivity as their context. initSetUp then records the starting
 * volume, which applyOrgVolume later puts back. All state lives in the lazily created singleton,
 * and clearAll drops it so the next getInstance builds a fresh one.
 */
package com.bea.ipay.unit.device;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;

import com.bea.ipay.BaseActivity;
import com.bea.ipay.unit.broadcastreceiver.OTIHeadsetBroadcastController;
import com.bea.wallet.unit.WLog;
import com.belvelio.app.ipay.R;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class OTIDeviceSpecialController {
	private static OTIDeviceSpecialController instance = null;
	
	private final float VOLUME_ZORE = 0.0f;
	private final float VOLUME_50 = 0.5f;
	private final float VOLUME_70 = 0.7f;
	private final float VOLUME_80 = 0.8f;
	private final float VOLUME_100 = 1.0f;
	
	private boolean isInit = false;
	private boolean isSetForOTI = false;
	private boolean isUserConfirmedUseVolume = false; 
	private boolean isSoundNotifyPlayingBefore = false;
	
	private int orgVolumeValue = 0;
	
	private BaseActivity currentActivity = null;
	
	private MediaPlayer soundNotify = null;
	private OTIDeviceNotifyControlListener otiDeviceNotifyControlListener = null;
	
    public static OTIDeviceSpecialController getInstance() {
    	if(instance==null) {
    		instance = new OTIDeviceSpecialController();
    	}
    	return instance;
    }	
	public OTIDeviceSpecialController() {
		
	}
	
	public void initSetUp() {
		// Only the first call after construction or clearAll records orgVolumeValue; if no
		// activity is set yet, the recorded value is 0.
		if(!isInit) {
			isInit = true;
			isSetForOTI = false;
			isUserConfirmedUseVolume = false;
			orgVolumeValue = this.getCurrentVolumeLevel();
		}	
	}
	public void setActivity(BaseActivity aty) {
		currentActivity = aty;
	}
	/**
	 * Writes back the volume index saved by initSetUp. It returns false and changes nothing when
	 * no activity is set.
	 */
	public boolean applyOrgVolume() {
		isSetForOTI = false;
		return setVolumeValue(orgVolumeValue);
	}	
	public void setIsUserConfirmedUseVolume(boolean isOK) {
		isUserConfirmedUseVolume = isOK;
	}
	public void setOTIDeviceNotifyControlListener(OTIDeviceNotifyControlListener listener) {
		otiDeviceNotifyControlListener = listener;
	}
	public boolean isUserConfirmedUseVolume() {
		return isUserConfirmedUseVolume;
	}
	public int getCurrentVolumeLevel() {
		return this.getVolumeLevel();
	} 
	/**
	 * Resets the flags and the saved volume and drops the singleton; the MediaPlayer and the
	 * notify listener are not touched here.
	 */
	public void clearAll() {
		isInit = false;
		isSetForOTI = false;
		isUserConfirmedUseVolume = false;
		isSoundNotifyPlayingBefore = false;
		orgVolumeValue = 0;
		currentActivity = null;
		instance = null;
	}
	
	/**
	 * Returns false for null arguments, for no plugged headset or for no microphone. Otherwise it
	 * samples the microphone and returns true only when the mean level of the non-zero samples is
	 * at or below -75 dBFS. isShotMode skips the initial 500 ms wait and takes one read instead of
	 * five.
	 */
	public boolean isHeadsetForOTIDevice(Activity activity, OTIHeadsetBroadcastController otiHeadsetBroadcastController,boolean isShotMode){
		boolean _result = false;
		
		if(activity == null || otiHeadsetBroadcastController == null){
			return _result;
		}
		
		WLog.e("isHeadsetForOTIDevice: step-1");
		AudioManager _am;
		boolean _headSetPlugged;
		_am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int _currentSDKInt=Build.VERSION.SDK_INT;
		
		// On API 4 through 13 the AudioManager is asked directly. On later releases the answer is
		// the plug flag cached by the broadcast controller, which is current only while its
		// receiver is registered.
		if (_currentSDKInt>=Build.VERSION_CODES.DONUT&&_currentSDKInt<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			_headSetPlugged =_am.isWiredHeadsetOn();
		}else {
			_headSetPlugged =otiHeadsetBroadcastController.haveHeadsetPlugged();
		}

		WLog.e("isHeadsetForOTIDevice: step-2");
		if(!(_headSetPlugged&&otiHeadsetBroadcastController.haveMicroPhone())){
			return _result;
		}
		
		WLog.e("isHeadsetForOTIDevice: step-3");

		int _intSize = 0;
		// Both branches ask for the minimum buffer at 44100 Hz, mono, 16-bit PCM; releases before
		// Eclair use the older channel constant.
		if (_currentSDKInt<Build.VERSION_CODES.ECLAIR) {
			_intSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);//获取采样的大小，采样率，单声道
		}else {
			_intSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);//获取采样的大小，采样率，单声道
		}
		AudioRecord _ar;

		WLog.e("isHeadsetForOTIDevice: step-4");
		if (_currentSDKInt<Build.VERSION_CODES.ECLAIR) {
			_ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _intSize);
		}else {
			_ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, _intSize);
		}

		DescriptiveStatistics _samples = new DescriptiveStatistics();
		try {
		_ar.startRecording();//开始录制
		
		WLog.e("isHeadsetForOTIDevice: step-5");
		short[] buffer = new short[_intSize];//将采集的数据放到其中  
		if(!isShotMode){
        	try { 
        		Thread.sleep(500); 
        	} catch (InterruptedException e) { 
        		
        		WLog.e("isHeadsetForOTIDevice-->InterruptedException-E1:" + e.toString());
        	} 
        }
		
		int _sumCount = 5;
		// Shot mode takes one read; otherwise five reads are pooled into the same statistics.
		if(isShotMode){
			_sumCount = 1;
		}
		
        for (int time=0;time < _sumCount;time++) {
        	try { 
        		WLog.e("isHeadsetForOTIDevice: step-5-5=" + (_intSize/44));
        		// At 44100 samples per second there are about 44 samples per millisecond, so
        		// _intSize/44 ms is roughly the time needed to capture _intSize samples; for
        		// example, an _intSize of 3528 waits 80 ms.
        		Thread.sleep(_intSize/44); 
        	} catch (InterruptedException e) { 
        		WLog.e("isHeadsetForOTIDevice-->InterruptedException-E:" + e.toString());
        	} 
			_ar.read(buffer, 0, _intSize);
				for (short c : buffer) {
		            // Zero samples are skipped because log10 of 0 is negative infinity, which
		            // would drag the mean to negative infinity.
		            if(c != 0){
		            	_samples.addValue(toDecibel(c));
		            }		            
		        }
			}			
		} finally {
		// The recorder is stopped if it is still recording and is always released, even when a
		// read throws.
		if (_ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			_ar.stop();// 停止录制
		}
		   _ar.release();  
		}
		WLog.e("_samples.getMean():" + _samples.getMean());
		WLog.e("_samples.getPercentile(0.5):" + _samples.getPercentile(0.5));
		WLog.e("isHeadsetForOTIDevice: step-6");
        // -75 dBFS corresponds to an amplitude near 5.8 out of 32767. If no non-zero sample
        // arrived, the mean is NaN, the comparison fails and the result is true.
        if(_samples.getMean()>-75){
        	WLog.d("_samples.result():false");
        	_result = false;
        }  
        else
        {
        	WLog.d("_samples.result():true");
        	_result = true;
        }
		return _result;
	}
	private double toDecibel(short pcm) {		
		// Converts one sample to dBFS against a full scale of 32767: for example, 3277 gives about
		// -20, 32767 gives 0 and 1 gives about -90.3.
		return 20.0 * Math.log10(Math.abs(pcm)/32767.0);//short 数据类型，最大值范围是-32768~32767
	}

	public void openSoundNotify(boolean isHeadsetPluged) {
		WLog.e("OTIDeviceSpecialController-start");
		// With no headset plugged, nothing plays, but the flag still marks the alert as requested.
		if(!isHeadsetPluged) {
			isSoundNotifyPlayingBefore = true;
		} else {
			// Any existing player is released first, so only one alert loops at a time.
			if(soundNotify != null) {
				closeSoundNotify();
			}
			if(otiDeviceNotifyControlListener!=null) {
				otiDeviceNotifyControlListener.onNotifySoundPlay();
			}
			// Uses the activity from setActivity as its context. The sound loops until
			// pauseSoundNotify or closeSoundNotifyForEnd stops it.
			soundNotify = MediaPlayer.create(currentActivity,R.raw.alert_voice);
			soundNotify.setLooping(true);						
			soundNotify.start();
			
			isSoundNotifyPlayingBefore = true;
			
			WLog.e("OTIDeviceSpecialController-end");
		}
	}
	
	/**
	 * Stops playback but leaves isSoundNotifyPlayingBefore set; closeSoundNotifyForEnd also clears
	 * it.
	 */
	public void pauseSoundNotify() {
		closeSoundNotify();
	}
	public void closeSoundNotifyForEnd() {
		closeSoundNotify();
		isSoundNotifyPlayingBefore = false;
	}
	public boolean isSoundNotifyPlayingBefore() {
		return isSoundNotifyPlayingBefore;
	}
	private void closeSoundNotify() {	
		WLog.e("closeSoundNotify-start");
		// onNotifySoundStop fires only when a player existed, matching the onNotifySoundPlay sent
		// when that player was created.
		if(soundNotify != null) {
			if(soundNotify.isPlaying()) {
				soundNotify.stop();
			}
			if(otiDeviceNotifyControlListener!=null) {
				otiDeviceNotifyControlListener.onNotifySoundStop();
			}
			soundNotify.release();
			soundNotify = null;		
		}
		WLog.e("closeSoundNotify-end");
	}	
	
	private boolean setVolumeLevel(float toVolumeLeve) {
		boolean _result = false;
		if(currentActivity!= null) {			
			AudioManager _am = (AudioManager) currentActivity.getSystemService(Context.AUDIO_SERVICE);
			_am.setMode(AudioManager.MODE_NORMAL);
			// Scales a 0-to-1 fraction to the music stream's index range and truncates the result:
			// 0.7 of a 15-step maximum gives 10.
			int _vol = (int)(toVolumeLeve * 1.0f * _am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			_am.setStreamVolume(AudioManager.STREAM_MUSIC, _vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);				
			_result = true;
		}
		
		return _result;
	}	
	private boolean setVolumeValue(int toVolumeValue) {
		boolean _result = false;
		if(currentActivity!= null) {			
			AudioManager _am = (AudioManager) currentActivity.getSystemService(Context.AUDIO_SERVICE);
			_am.setMode(AudioManager.MODE_NORMAL);
			// toVolumeValue is an absolute stream index, not a fraction; the flag suppresses the
			// feedback sound and vibration.
			_am.setStreamVolume(AudioManager.STREAM_MUSIC, toVolumeValue, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);				
			_result = true;
		}	
		
		return _result;
	}
	/**
	 * Reading the volume also switches the audio mode to normal, and the method returns 0 when no
	 * activity is set.
	 */
	private int getVolumeLevel() {
		int _result = 0;
		if(currentActivity!= null) {			
			AudioManager _am = (AudioManager) currentActivity.getSystemService(Context.AUDIO_SERVICE);
			_am.setMode(AudioManager.MODE_NORMAL);
			_result = _am.getStreamVolume(AudioManager.STREAM_MUSIC);
		}	
		return _result;
	}
	
}
