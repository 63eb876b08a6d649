/*
 * Builds the PimsRequest for one counter reset. The constructor creates the request for an AID and
 * URL and attaches a retry policy, and getRequestConfig hands that request to the caller.
 */
package com.syvovex.wallet.tsm;

import android.util.Log;

import com.calnelio.tsm.postIssuance.datastructure.RetryPolicy;
import com.calnelio.tsm.postIssuance.datastructure.PimsRequest;
import com.syvovex.core.log.Logger;

public class PipRequestConfiguration {

	private PimsRequest requestConfig;
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Kept as text and parsed in the constructor; field initializers run before the constructor
	 * body, so these values are already in place there.
	 */
	private String maxRetries = "3";
	private String timeoutMillis = "32000";
	private String retryIntervalMillis = "1000";

	private static PipRequestConfiguration instance;

	public PipRequestConfiguration (String aid, String pimsUrl) throws com.calnelio.tsm.apdu.model.ApplicationNotFoundException, com.calnelio.tsm.postIssuance.exception.DataException, com.calnelio.tsm.secureElementLayer.protocol.SEException, com.calnelio.tsm.apdu.model.PayappException {
		logger.info("Initializing PipRequestConfiguration...");
		logger.info("aid=" + aid + "; url=" + pimsUrl);
		PimsRequest requestConfiguration = new PimsRequest(aid, 17, pimsUrl);
		try {
			logger.info("Getting RetryPolicy...");
			// Arguments go in the order retries, interval, timeout, i.e. 3, 1000, 32000. If
			// building the policy throws, the error is logged and the request is kept without it.
			RetryPolicy retryPolicy = new RetryPolicy(Integer.parseInt(maxRetries), Integer.parseInt(retryIntervalMillis), Integer.parseInt(timeoutMillis));
			requestConfiguration.setRetryPolicy(retryPolicy);
		} catch (Exception e) {
			logger.e(Log.getStackTraceString(e));
		}
		requestConfig = requestConfiguration;
	}

	public static PipRequestConfiguration create(String aid, String pimsUrl) throws com.calnelio.tsm.apdu.model.ApplicationNotFoundException, com.calnelio.tsm.postIssuance.exception.DataException, com.calnelio.tsm.secureElementLayer.protocol.SEException, com.calnelio.tsm.apdu.model.PayappException {
		// Each call replaces the static instance with a new object, and callers use the one
		// returned.
		instance = new PipRequestConfiguration(aid, pimsUrl);
		return instance;
	}

	public PimsRequest getRequestConfig() {
		return requestConfig;
	}

}
