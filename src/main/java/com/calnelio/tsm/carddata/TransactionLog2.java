/*
 * Holds one transaction log entry: amount, date and time as raw byte arrays, plus integer codes
 * and merchant text. The constructor calls reset, so a new entry starts with zeroed arrays, -1
 * codes and empty merchant text. The formatted getters pass the arrays to BcdFormatter, and
 * toString builds a multi-line summary using ApduCommands name lookups.
 */
package com.calnelio.tsm.carddata;

import com.calnelio.tsm.apdu.commands.ApduCommands;
import com.calnelio.tsm.b.currency.BcdFormatter;

/**
 * holding a single transaction log entry.
 */

public class TransactionLog2 {

	/**
	 * These initial values are replaced by reset in the constructor, which allocates the arrays
	 * instead of leaving them null.
	 */
	private byte[] amount = null;
	private int currencyCode = -1;
	private byte[] date = null;
	private byte[] time = null;
	private int transactionType = -1;
	private int transactionResult = -1;
	private int transactionCounter = -1;
	private String merchantDetails = "";

	public TransactionLog2() {
		reset();
	}

	/**
	 * resets all values.
	 */
	public void reset() {
		// Sizes are 6 bytes for the amount and 3 each for date and time, all zero-filled by Java.
		this.amount = new byte[6];
		this.currencyCode = -1;
		this.date = new byte[3];
		this.time = new byte[3];
		this.transactionType = -1;
		this.transactionResult = -1;
		this.transactionCounter = -1;
		this.merchantDetails = "";
	}

	public void setTransactionResult(int transactionResult) {
		this.transactionResult = transactionResult;
	}

	public void setMerchantDetails(String merchantDetails) {
		this.merchantDetails = merchantDetails;
	}

	/**
	 * The caller's array is stored by reference, and passing null makes toString leave out the
	 * amount line.
	 */
	public void setAmount(byte[] amount) {
		this.amount = amount;
	}

	public int getTransactionResult() {
		return this.transactionResult;
	}

	public void setCurrencyCode(int currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setDate(byte[] date) {
		this.date = date;
	}

	/**
	 * The amount array is handed to BcdFormatter unchanged, even when a setter stored null.
	 */
	public String getAmountHex() {
		return BcdFormatter.formatAmount(amount);
	}

	public void setTime(byte[] time) {
		this.time = time;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public void setTransactionCounter(int transactionCounter) {
		this.transactionCounter = transactionCounter;
	}

	/**
	 * The stored array itself is returned, so changes by the caller alter this entry.
	 */
	public byte[] getAmountBytes() {
		return this.amount;
	}

	public int getCurrencyCode() {
		return this.currencyCode;
	}

	public String getDateHex() {
		return BcdFormatter.formatDate(date);
	}

	public byte[] getDateBytes() {
		return this.date;
	}

	public String getTimeHex() {
		return BcdFormatter.formatTime(time);
	}

	public int getTransactionType() {
		return this.transactionType;
	}

	public int getTransactionCounter() {
		return this.transactionCounter;
	}

	public String getMerchantDetails() {
		return this.merchantDetails;
	}

	@Override
	public final String toString() {
		// Lines follow a fixed order: type, date, time, amount, currency, result, merchant and
		// counter.
		String reqStr = "Transaction log: \n";
		reqStr += "transactionType = "
				+ ApduCommands.getTransactionTypeName(this.transactionType)
				+ "\n";
		// After reset these arrays are non-null, so a line is dropped only when a setter stored
		// null.
		if (this.date != null) {
			reqStr += "transactionDate = " + getDateHex() + "\n";
		}
		if (this.time != null) {
			reqStr += "transactionTime = " + getTimeHex() + "\n";
		}
		if (this.amount != null) {
			reqStr += "transactionAmount = " + getAmountHex() + "\n";
		}
		// Currency code and counter print as raw integers, showing -1 until set.
		reqStr += "currencyCode = " + this.currencyCode + "\n";
		reqStr += "transactionResult = "
				+ ApduCommands.getTransactionOutputName(this.transactionResult)
				+ "\n";
		reqStr += "merchantDetails = " + this.merchantDetails + "\n";
		reqStr += "transactionCounter = " + this.transactionCounter + "\n";
		return reqStr;
	}
}
