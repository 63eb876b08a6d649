/*
 * Keeps one shared PaymentClient and the config it was built from; initialize replaces both only
 * for a non-null config and otherwise returns the existing client, and getInstance returns null
 * until initialize has succeeded once.
 */
package com.calnelio.tsm.postIssuance.client;

import android.content.Context;

public class ClientHolder {

	private static PaymentClient instance;
	private static ClientConfig config;

	public static PaymentClient getInstance() {
		
		return instance;
	}
	
	public static PaymentClient initialize(Context context, ClientConfig config) {
		
		if (config != null) {
			ClientHolder.config = config;
			instance = new PaymentClient(context, config);
		}
		return instance;
	}
	
	public static ClientConfig getConfig(){
		return config;
	}
}
