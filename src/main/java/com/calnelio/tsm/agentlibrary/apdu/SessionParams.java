package com.calnelio.tsm.agentlibrary.apdu;

/** Parameters for a single pending session. */
class SessionParams implements AgentComponent {

	/** URL to connect to */
	public String url;
	
	/** Host */
	public String host;

	/** Domain */
	public String domain;

	/** Number of session retries */
	public long retryNumber;

	/** Delay between retries */
	public long retryDelay;

	/** Number of attempts */
	public int attempts;

	public SessionParams() {
		reset();
	}

	/** Reset all session parameters */
	public final void reset() {
		url = "";
		host = "";
		domain = "";
		retryNumber = -1;
		retryDelay = -1;
		attempts = 0;
	}

}
