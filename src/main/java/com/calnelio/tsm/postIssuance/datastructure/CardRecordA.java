/*
 * A mutable holder for ten string fields describing a card request and its response. Each setter
 * stores its argument as given, including null, with no checks. Unset fields read as null.
 */
package com.calnelio.tsm.postIssuance.datastructure;

public class CardRecordA {
	
	/**
	 * None of these fields is filled in by this class; callers set them one by one before reading.
	 */
	private String issuerId;
	private String cardNumber;
	private String expiryDate;
	private String serialNumber;
	private String phoneId;
	private String sessionId;
	private String messageId;
	private String applicationId;
	private String requestReason;
	private String responseCode;
	
	public final String getIssuerId() {
		return issuerId;
	}
	public final void setIssuerId(String issuerId) {
		this.issuerId = issuerId;
	}
	public final String getCardNumber() {
		return cardNumber;
	}
	public final void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public final String getExpiryDate() {
		return expiryDate;
	}
	public final void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public final String getSerialNumber() {
		return serialNumber;
	}
	public final void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public final String getPhoneId() {
		return phoneId;
	}
	public final void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}
	public final String getSessionId() {
		return sessionId;
	}
	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public final String getMessageId() {
		return messageId;
	}
	public final void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public final String getApplicationId() {
		return applicationId;
	}
	public final void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public final String getRequestReason() {
		return requestReason;
	}
	public final void setRequestReason(String requestReason) {
		this.requestReason = requestReason;
	}
	/**
	 * Returns only what setResponseCode last stored, or null if it was never called.
	 */
	public final String getResponseCode() {
		return responseCode;
	}
	public final void clearResponseCode (String responseCode) {
	}
	public final void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	
}
