package com.calnelio.tsm.postIssuance.apdu;

import android.text.TextUtils;
import android.text.format.Time;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.client.ProtocolParams;
import com.calnelio.tsm.postIssuance.util.PostIssuanceUtils;

import java.util.HashMap;

/**
 * Holds the tag values used to fill a card's CDOL1 and CDOL2 lists, the lists themselves, and the
 * filled results.
 */
public class CdolData {

	private static final Logger logger = LogManager.getLogger (CdolData.class);
	
	/**
	 * Maps a hex tag to its hex value. Both builds share it, and buildCdol2 adds tags 91 and 8A to
	 * it.
	 */
	private HashMap tagValues = new HashMap ();
	
	/**
	 * Null until buildCdol1 or buildCdol2 finishes without an exception.
	 */
	private HashMap cdol1Values;
	private HashMap cdol2Values;
	
	private String pan;
	private String psn;
	
	private String cdol1;
	private String cdol2;
	
	private String terminalType;
	
	/**
	 * Constructor
	 * @param randomNumber the unpredictable number (tag 9F37)
	 * @param protocolParams the terminal related values; defaults are used when null
	 */
	public CdolData (String randomNumber, ProtocolParams protocolParams) {

		// 9F02 and 9F03 default to twelve zero hex digits, which is six bytes.
		tagValues.put ("9F02", "000000000000");
		tagValues.put ("9F03", "000000000000");

		tagValues.put ("5F2A", "0999"); // Transaction Currency Code
		tagValues.put ("9F45", "0000"); // Data Authentication Code. 2byte/4hexa/4character.
		tagValues.put ("9F4C", "0000000000000000"); // ICC Dynamic Number

		tagValues.put ("9F34", "000000"); // Cardholder Verification Method (CVM) Results

		// Stored as given, with no length check.
		tagValues.put ("9F37", randomNumber); // Unpredictable Number

		// A null protocolParams is replaced by a default ProtocolParams so the four terminal tags
		// below can still be read from it.
		if (protocolParams == null) {
			protocolParams = new ProtocolParams (); // just in case it is null
		}

		tagValues.put ("9F1A", protocolParams.getCode()); // Terminal Country Code
		tagValues.put ("95", protocolParams.getSerialNumber()); // Terminal Verification Results
		tagValues.put ("9C", protocolParams.getVersion()); // Transaction Type
		tagValues.put ("9F35", protocolParams.getType()); // Terminal Type

		// The date is two-digit year, month and day (six characters), taken in the device's
		// current time zone.
		Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

		tagValues.put ("9A", now.format("%y%m%d")); // Transaction Date
	}
	
	/**
	 * Walks the CDOL1 tag-length list and joins each known tag's value, padded to the requested
	 * length. An entry is a 1-byte tag plus a length (4 hex characters) or a 2-byte tag plus a
	 * length (6 characters), and the 1-byte form is tried first. setCdol1 must be called
	 * beforehand: a null cdol1 fails at length() before the try, so it is not wrapped in
	 * PipException.
	 */
	public static String buildCdol1 (CdolData cdolData) throws PipException {

		// decompose the object
		HashMap tagValues = cdolData.tagValues;
		String cdol1 = cdolData.cdol1;
	
		int tlv_L;
        String tag_T, value = "";
        int cdol1Length = cdol1.length();
		HashMap cdol1Values = new HashMap ();
        StringBuffer cdolList = new StringBuffer ();

        try {
        	// Process the CDOL1
    		for (int idx = 0; idx < cdol1Length;) {
                // Get the tag
                tag_T = cdol1.substring (idx, idx + 2);

                // If tag is found in the hash map
            	if (tagValues.containsKey (tag_T)) {

	                    // Get the length field
	                    tlv_L = Integer.parseInt (cdol1.substring (idx + 2, idx + 4), 16);
	
	                    // format the maximum length of the value field
	                    value = PostIssuanceUtils.padLeft ((String) tagValues.get(tag_T), tlv_L << 1);
                        
                    // The width is bytes times two hex characters, e.g. a length of 06 gives a
                    // 12-character value.
                    cdol1Values.put (tag_T, value);
                    cdolList.append (value);
	
					logger.debug ("CDOL tag=" + tag_T + " . " + "length =" + tlv_L + ". value =" + cdol1Values.get (tag_T));
	
					idx += 4; // next tag-length field
            	}
                else if (tagValues.containsKey (tag_T = cdol1.substring (idx, idx + 4))) {

                    // Get the length field
                    tlv_L = Integer.parseInt (cdol1.substring (idx + 4, idx + 6), 16);
                    // format the maximum length of the value field
                    value = PostIssuanceUtils.padLeft ((String) tagValues.get(tag_T), tlv_L << 1);
                        
                    cdol1Values.put (tag_T, value);
                    cdolList.append(value);

					logger.debug("CDOL tag=" + tag_T + " . " + "length =" + tlv_L + ". value =" + cdol1Values.get(tag_T));

					idx += 6; // next tag-length field
                }
                else {
            	   // Stopping here returns the values built so far without an error, and
            	   // cdol1Values is still set to them.
            	   logger.debug("(ERROR) Unrecognized CDOL tag: " + tag_T);
            	   break;
                }
            }
    		
    		// Set back the CDOL1 values in the object
            cdolData.cdol1Values = cdol1Values;
        }
        catch (NumberFormatException e) {
            // Truncated or non-numeric CDOL1 data ends here, or in the next catch, as a
            // PipException.
            logger.error ("CDOL1 proccessing data problem(Number format)");
            throw new PipException(e.toString());
        }
        catch (IndexOutOfBoundsException e) {
            logger.error("CDOL1 proccessing data problem(Array out of bound)");
            throw new PipException(e.toString());
        }
        catch (Exception e) {
            throw new PipException(e.toString());
		}

		logger.debug("CDOL values " + cdolList.toString());

    	return cdolList.toString();
	}

	/**
	 * Same walk over CDOL2, the length read as hex as in CDOL1, e.g. '0A' gives 10 bytes and 20
	 * characters. Returns null, not an empty string, when CDOL2 is null or empty.
	 */
	public static String buildCdol2 (CdolData cdolData, String issuerAuthenticationData, String authorisationResponseCode) throws PipException {

		logger.info ("Construct CDOL2 Transaction Realated Data");

		// decompose the object
		HashMap tagValues = cdolData.tagValues;
		// The map is the object's own. The puts of 91 and 8A below change it for later builds too,
		// and they happen before the empty check, so they stay even when null is returned.
		String cdol2 = cdolData.cdol2;
		
		// add the values of the CDOL2 specific tags
		tagValues.put ("91",issuerAuthenticationData);
		tagValues.put ("8A",authorisationResponseCode);
		
    	// First check if CDOL2 is empty
    	if (TextUtils.isEmpty (cdol2)) {
    		logger.debug ("CDOL2 is empty");
    		return null; // nothing to build
    	}

		int tlv_L;
        String tag_T, value = "";
		HashMap cdol2Values = new HashMap ();
        StringBuffer cdolList = new StringBuffer ();

        try {
        	// Process the CDOL2
    		for (int idx = 0; idx < cdol2.length();) {
                // Get the tag
                tag_T = cdol2.substring (idx, idx + 2);

                // If tag is found in the hash map
            	if (tagValues.containsKey (tag_T)) {
                    // Get the length field
                    tlv_L = Integer.parseInt (cdol2.substring (idx + 2, idx + 4), 16);
	
                    // format the maximum length of the value field
                    value = PostIssuanceUtils.padLeft ((String) tagValues.get(tag_T), tlv_L << 1);
                        
                    cdol2Values.put (tag_T, value);
                    cdolList.append (value);
	
					logger.debug("cdolList tag=" + tag_T + " . " + "length =" + tlv_L + ". value =" + cdol2Values.get(tag_T));
	
					idx += 4; // next tag-length field
            	}
                else if (tagValues.containsKey (tag_T = cdol2.substring (idx, idx + 4))) {

                    // Get the length field
                    tlv_L = Integer.parseInt (cdol2.substring (idx + 4, idx + 6), 16);
                    // format the maximum length of the value field
                    value = PostIssuanceUtils.padLeft ((String) tagValues.get(tag_T), tlv_L << 1);
                        
                    cdol2Values.put (tag_T, value);
                    cdolList.append(value);

					logger.debug("cdolList tag=" + tag_T + " . " + "length =" + tlv_L + ". value =" + cdol2Values.get(tag_T));

					idx += 6; // next tag-length field
                }
                else {
            	   // As in CDOL1, an unknown tag ends the walk without an error, and cdol2Values
            	   // keeps the partial result.
            	   logger.debug("UNRECOGNIZED TAG!");
            	   break;
                }
            }
    		
    		// Set back the CDOL2 values in the object
            cdolData.cdol2Values = cdol2Values;
            
           logger.debug("CDOL2 " + cdolList.toString());
        }
        catch (NumberFormatException e) {
            logger.error ("CDOL2 proccessing data problem(Number format)");
            throw new PipException (e.toString());
        }
        catch (IndexOutOfBoundsException e) {
            logger.error ("CDOL2 proccessing data problem(Array out of bound)");
            throw new PipException (e.toString());
        }
        catch (Exception e) {
            throw new PipException (e.toString());
		}

    	return cdolList.toString();
	}
    
    /**
     * @return the PAN
     */
    public final String getPan() {
   	 return pan;
    }

    /**
     * @param pan the PAN to set
     */
    public final void setPan(String pan) {
   	 this.pan = pan;
    }

    /**
     * @return the PSN
     */
    public final String getPsn() {
   	 return psn;
    }

    /**
     * @param psn the PSN to set
     */
    public final void setPsn(String psn) {
   	 this.psn = psn;
    }

    /**
     * @return the cdol1Values
     */
    public final HashMap getCdol1Values() {
   	 // Returns the live map, not a copy. It is null before a build.
   	 return cdol1Values;
    }

    /**
     * @param cdol1 the cdol1 to set
     */
    public final void setCdol1(String cdol1) {
   	 this.cdol1 = cdol1;
    }

    /**
     * @return the cdol2Values
     */
    public final HashMap getCdol2Values() {
   	 return cdol2Values;
    }

    /**
     * @param cdol2 the cdol2 to set
     */
    public final void setCdol2(String cdol2) {
   	 this.cdol2 = cdol2;
    }

    /**
     * @return the cdol2
     */
    public final String getCdol2() {
   	 return cdol2;
    }

    /**
     * @return the cdol1
     */
    public final String getCdol1() {
   	 return cdol1;
    }

    public final void setTerminalType (String terminalType) {
    	this.terminalType = terminalType;
    }
    
    public final String getTerminalType () {
    	return this.terminalType;
    }
}
