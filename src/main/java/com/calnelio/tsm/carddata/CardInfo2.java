/*
 * Holds card data as six text fields plus an array of supported AIDs, each with a plain getter and
 * setter.
 */
package com.calnelio.tsm.carddata;

public class CardInfo2 {
	/**
	 * The text fields start as empty strings, so their getters never return null unless a setter
	 * stores null.
	 */
	private String label = "";
	private String cardNumber = "";

	private String expiryDate = "";
	private String cardholderName = "";
	private String cardType = "";
	private String issuerCode = "";

	/**
	 * Unlike the text fields, this array starts as null, so callers must handle null until
	 * setSupportedAids runs.
	 */
	private String[] supportedAids = null;

	public String getCardNumber() {
		return this.cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * The array reference itself is stored, so later changes to the caller's array show through
	 * getSupportedAids.
	 */
	public void setSupportedAids(String[] supportedAids) {
		this.supportedAids = supportedAids;
	}

	public String getCardholderName() {
		return this.cardholderName;
	}

	public void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}

	public String getCardType() {
		return this.cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getExpiryDate() {
		return this.expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getIssuerCode() {
		return this.issuerCode;
	}

	public void setIssuerCode(String issuerCode) {
		this.issuerCode = issuerCode;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String[] getSupportedAids() {
		return this.supportedAids;
	}
}
