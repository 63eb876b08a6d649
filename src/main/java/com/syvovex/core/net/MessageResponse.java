package com.syvovex.core.net;

/** The HTTP status and body of a reply to a posted message. */
public class MessageResponse {

	private final int statusCode;
	private final String body;

	public MessageResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}
}
