package com.calnelio.tsm.carddata;

import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.b.currency.BcdFormatter;

public class CryptoParams implements AppletConstants {
	/**
	 * -1 marks currency code and transaction type as not yet set. The transaction result starts at 1.
	 */
	private int currencyCode = -1;
	private int transactionType = -1;
	private byte[] date = null;
	private byte[] time = null;
	private byte[] amount = null;
	private int transactionResult = 1;

	public int getCurrencyCode() {
		return this.currencyCode;
	}

	public void setCurrencyCode(int currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setDate(byte[] date) {
		this.date = date;
	}

	public int getTransactionType() {
		return this.transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public void setTime(byte[] time) {
		this.time = time;
	}

	/**
	 * The date is handed to the formatter even when still null.
	 */
	public String getDate() {
		return BcdFormatter.formatDate(this.date);
	}

	public void setTransactionResult(int transactionResult) {
		this.transactionResult = transactionResult;
	}

	public void setAmount(byte[] amount) {
		this.amount = amount;
	}

	public String getTime() {
		return BcdFormatter.formatTime(this.time);
	}

	public String getAmount() {
		// Returns null when no amount has been set, instead of formatting it.
		return this.amount != null ? BcdFormatter
				.formatAmount(this.amount) : null;
	}

	public int getTransactionResult() {
		return this.transactionResult;
	}
}
