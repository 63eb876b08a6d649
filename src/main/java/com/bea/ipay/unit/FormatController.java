/*
 * Converts date strings between SimpleDateFormat patterns and formats floats through Formatter,
 * using static methods only. Each method returns an empty string instead of throwing when its
 * input is empty or can't be parsed or formatted.
 */
package com.bea.ipay.unit;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.Locale;

public class FormatController {

    /*data format string*/
    public static final String DATAFORMAT_DDMMMYYYY= "dd MMM yyyy";
    public static final String DATAFORMAT_DDMMYY= "dd/MM/yy";
    public static final String DATAFORMAT_YYDDMM="yy/dd/MM";
    
    public static final String FLOATFORMAT_FLOATTWODIG = "%.2f";
    
    private static Formatter formater = null;
    
    /**
     * @category date format static method
     */
    @SuppressLint("SimpleDateFormat")
	static public String changeDateFormat(String fromDataFormat, String toDataFormat, String dateStr){
        String _resultStr = "";
        // Example: ("dd/MM/yy", "dd MMM yyyy", "05/03/14") parses day 5, month 3 and year 14, then
        // gives "05 Mar 2014". Null or empty input skips parsing.
        if(dateStr != null && !dateStr.equals("")){
            SimpleDateFormat _fromDateFormat = new SimpleDateFormat(fromDataFormat);
            // Only the output uses Locale.US, so month names come out in English; the input
            // pattern parses with the device's default locale.
            SimpleDateFormat _toDateFormat = new SimpleDateFormat(toDataFormat,Locale.US);
            
            try {
                Date _fd = _fromDateFormat.parse(dateStr);
                _resultStr=_toDateFormat.format(_fd);
                
            } catch (ParseException e) {
                // unparsable date gives an empty result
                
            } 
        }
        return _resultStr;
    }
    /**
     * @category float number format
     */
    static public String changeFloatFormat(String fromFloatFormat, float value){
    	String _resultStr = "";
    	try{
	    	// A new Formatter is created on every call, so text from earlier calls does not build
	    	// up in the result.
	    	formater = new Formatter (Locale.US);
	    	// Example: "%.2f" with 3.14159f gives "3.14", and Locale.US keeps '.' as the decimal
	    	// point.
	    	_resultStr = formater.format(fromFloatFormat, value).toString();
    	}catch(IllegalFormatException ife){
    		//do nothing
    	}catch(FormatterClosedException fce){
    		//do nothing
    	}
        return _resultStr;
    }
    
}
