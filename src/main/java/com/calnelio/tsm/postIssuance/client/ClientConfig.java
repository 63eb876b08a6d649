/*
 * Holds the settings a payment client and its session manager are built with: timeout, mode,
 * session id, debug flag, protocol parameters and a retry policy.
 */
package com.calnelio.tsm.postIssuance.client;

import com.calnelio.tsm.postIssuance.datastructure.RetryPolicy;

public class ClientConfig{
	
	private int timeout = 10000;
	private static int DEFAULT_RETRY_DELAY = 1000;
	private static int DEFAULT_RETRY_COUNT = 2;

	private int mode = 1;
	private int sessionId = 0;
	private boolean debug = false;

	private ProtocolParams info;
	/**
	 * Field initializers run top to bottom, so timeout is already 10000 here; the default policy
	 * gets count 2, delay 1000 and that timeout.
	 */
	private RetryPolicy retryPolicy = new RetryPolicy(DEFAULT_RETRY_COUNT, DEFAULT_RETRY_DELAY, timeout);

	public int getTimeout() {
		return timeout;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setInfo(ProtocolParams info) {
		this.info = info;
	}

	/**
	 * A null argument is ignored, so getRetryPolicy never returns null.
	 */
	public void setRetryPolicy(RetryPolicy polocy) {
		if(polocy != null){
			this.retryPolicy = polocy;
		}
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getMode() {
		return mode;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public int getSessionId() {
		return sessionId;
	}

	public boolean isDebug() {
		return debug;
	}

	public ProtocolParams getInfo() {
		return info;
	}

	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}
}
