/*
 * Callbacks the headset receiver fires with the name, microphone and plug state taken from each
 * broadcast.
 */
package com.bea.ipay.unit.broadcastreceiver;

public interface OTIHeadsetReceiverEventListener {
	public void updateHeadsetName(String name);
	public void updateUpHeadsetMicPhone(boolean haveMicPhone);
	public void updateUpHeadsetPlugged(boolean havePlugged);
}
