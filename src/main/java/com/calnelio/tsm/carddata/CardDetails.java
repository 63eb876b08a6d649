/*
 * Holds ten text fields of card data, each read and written only through its own getter and
 * setter, with no checks or conversion.
 */
package com.calnelio.tsm.carddata;

/**
 * Data class holding card information.
 */
public class CardDetails {

	/**
	 * No field has an initializer, so each getter returns null until its setter has run.
	 */
	private String aid;
	private String label;
	private String pan;
	private String expiry;
	private String holderName;
	private String bankCode;
	private String currency;
	private String language;
	private String serialNumber;
	private String issuerName;

	public String getAid() {
		return this.aid;
	}

	/**
	 * Setters store the value as given, null or empty included, and a later call overwrites the
	 * earlier value.
	 */
	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPan() {
		return this.pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getExpiry() {
		return this.expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public String getHolderName() {
		return this.holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getBankCode() {
		return this.bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getCurrency() {
		return this.currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getIssuerName() {
		return this.issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

}
