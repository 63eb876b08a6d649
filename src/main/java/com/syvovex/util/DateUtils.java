package com.syvovex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {	
	/**
	 * Formats a date into a string in the specified date format.
	 * 
	 * @param d	Date to format
	 * @param format	Format of date string
	 * @return	String formatted date
	 */
	public static final String formatDate(Date d, String format) {
		// The Calendar round trip formats the same instant as d, in the default time zone.
		SimpleDateFormat df = new SimpleDateFormat(format);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return df.format(cal.getTime());
	}
	
	/**
	 * Parses a date formatted in the specified date format.
	 * 
	 * @param d	Date string
	 * @param format	Format of date string
	 * @return	Date object, or null if d could not be parsed
	 */
	public static final Date parseDate(String d, String format) {
		Date retDate = null;
		try {
			SimpleDateFormat df = new SimpleDateFormat(format);
			retDate = df.parse(d);
		}
		catch (ParseException pe) {}
		
		return retDate;
	}
}
