/*
 * Callbacks fired when OTIDeviceSpecialController starts or stops its looping alert sound.
 */
package com.bea.ipay.unit.device;

public interface OTIDeviceNotifyControlListener {
	public void onNotifySoundPlay();
	public void onNotifySoundStop();
}
