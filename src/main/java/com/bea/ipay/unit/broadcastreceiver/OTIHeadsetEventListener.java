/*
 * Callback fired by the headset controller, only when the plug state changes.
 */
package com.bea.ipay.unit.broadcastreceiver;

public interface OTIHeadsetEventListener {
	public void headsetPlugChange(boolean havePlugged);
}
