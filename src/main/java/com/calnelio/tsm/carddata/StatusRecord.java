/*
 * Pairs a text value, starting as "0", with an integer code starting at 0.
 */
package com.calnelio.tsm.carddata;

public class StatusRecord {
	private String value = "0";
	private int code = 0;

	public String getValue() {
		return this.value;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getCode() {
		return this.code;
	}
}
