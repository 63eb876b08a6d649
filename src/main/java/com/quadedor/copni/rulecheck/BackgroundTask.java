package com.quadedor.copni.rulecheck;

/**
 * Started once per Copni instance by AccessControlManager.startBackgroundTask. Nothing in the
 * tree shows a job for it, so it does nothing.
 */
public class BackgroundTask implements Runnable {

	@Override
	public void run() {
	}
}
