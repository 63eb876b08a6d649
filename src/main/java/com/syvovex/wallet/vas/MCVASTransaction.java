/*
 * Parses a fixed-width transaction string into offer, time, amount, merchant, terminal and trace
 * fields, with getters to read them. A null string, or one shorter than 98 characters, leaves
 * every field null.
 */
package com.syvovex.wallet.vas;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MCVASTransaction
{
	private String offerId;
	private String traceId;
	private String merchantId;
	private String terminalId;
	private String transactionTimeStr;
	private Date transactionTime;

	private String originalAmount;
	private String finalAmount;

	/**
	 * Parses twelve digits as two each for year, month, day, hour, minute and second.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");

	public MCVASTransaction()
	{
	}

	public MCVASTransaction(String data)
	{
		// Offsets after a 4-character prefix: offer 4 to 19, time 20 to 31, original amount 32 to
		// 37, final amount 38 to 43, merchant 44 to 73, terminal 74 to 89, trace 90 to 95.
		if (data != null && data.length() >= 98)
		{
			// Offer ID
			offerId = data.substring(4, 4 + 16);

			// Transaction time
			transactionTimeStr = data.substring(4 + 16, 4 + 16 + 12);

			try
			{
				transactionTime = dateFormat.parse(transactionTimeStr);
			} catch (ParseException e)
			{
				// A bad time leaves only transactionTime null; the other fields are still filled.
				e.printStackTrace();
			}

			// Transaction Amount
			originalAmount = data.substring(4 + 16 + 12, 4 + 16 + 12 + 6);
			finalAmount = data.substring(4 + 16 + 12 + 6, 4 + 16 + 12 + 6 + 6);

			// Merchant ID
			merchantId = data.substring(4 + 16 + 12 + 12, 4 + 16 + 12 + 12 + 30);

			// Terminal ID
			terminalId = data.substring(4 + 16 + 12 + 12 + 30, 4 + 16 + 12 + 12 + 30
					+ 16);

			// Trace ID
			traceId = data.substring(4 + 16 + 12 + 12 + 30 + 16, 4 + 16 + 12
					+ 12 + 30 + 16 + 6);
		}
	}

	/**
	 * Strips leading zeros while keeping at least one digit, then puts a point before the last two
	 * digits. For example, "001250" becomes "1250" and then "12.50", and "000000" becomes "0.00".
	 */
	private String formatAmount(String amountStr)
	{
		String result = "0.00";

		while (amountStr.length() > 1 && amountStr.charAt(0) == '0')
		{
			amountStr = amountStr.substring(1);
		}

		if (amountStr.length() > 2)
		{
			result = amountStr.substring(0, amountStr.length() - 2)
					+ "."
					+ amountStr.substring(amountStr.length() - 2, amountStr.length());
		}

		return result;
	}

	public String getFinalAmount()
	{
		return finalAmount;
	}

	public String getMerchantID()
	{
		return merchantId;
	}

	public String getOfferID()
	{
		return offerId;
	}

	public String getOriginalAmount()
	{
		return originalAmount;
	}

	public String getTerminalID()
	{
		return terminalId;
	}

	public String getTraceID()
	{
		return traceId;
	}

	public Date getTransactionTime()
	{
		return transactionTime;
	}

	public String getTransactionTimeStr()
	{
		return transactionTimeStr;
	}

	public void setTraceID(String theTraceID)
	{
		traceId = theTraceID;
	}

}
