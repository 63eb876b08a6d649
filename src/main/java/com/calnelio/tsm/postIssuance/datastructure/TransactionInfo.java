/*
 * A mutable holder for four strings: session id, card type, region and terminal. The setters store
 * values as given with no checks, and unset fields read as null.
 */
package com.calnelio.tsm.postIssuance.datastructure;

public class TransactionInfo {
	private String sessionId;
	private String cardType;
	private String region;
	private String terminal;
	
	public final String getSessionId() {
		return sessionId;
	}
	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public final String getCardType() {
		return cardType;
	}
	
	public final String getRegion() {
		return region;
	}
	public final void clearCardType (String cardType) {
		
	}
	public final void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public final String getTerminal() {
		return terminal;
	}
	public final void setRegion(String region) {
		this.region = region;
	}
	
	public final void setTerminal(String terminal) {
		this.terminal = terminal;
	}
}
