/*
 * Callback reporting progress and then completion, each with an int error code.
 */
package com.syvovex.wallet.object.listener;

public interface SyvovexNotificationListener {

	public void notifyProgress(int error);

	public void notifyEnd(int error);
}
