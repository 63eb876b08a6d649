package com.calnelio.tsm.apdu.model;

import com.calnelio.tsm.emv.keys.RsaPublicKeyData;
import java.io.Serializable;

/**
 * POJO class representing the configuration of a payment applet.
 * 
 */

@SuppressWarnings("serial")
public class PaymentAppConfig implements Serializable {
	/**
	 * VMPA 1.4 payment applet type.
	 */
	public final static int TYPE_VMPA14 = 0;
	/**
	 * MPP 1.0 payment applet type.
	 */
	public final static int TYPE_MPP10 = 1;
	/**
	 * MPP 0.91 payment applet type.
	 */
	public final static int TYPE_MPP091 = 2;
	/**
	 * VMPA 1.4.2 payment applet type.
	 */
	public final static int TYPE_VMPA142 = 3;
	/**
	 * Minimum timeout value (600).
	 */
	public final static int MIN_TIMEOUT = 600;
	/**
	 * Maximum timeout value (6000).
	 */
	public final static int MAX_TIMEOUT = 6000;
	/**
	 * Default applet mode.
	 */
	public static final int MODE_DEFAULT = 0;
	/**
	 * Alternate applet mode.
	 */
	public static final int MODE_ALTERNATE = 1;
	/**
	 * type holds one of the TYPE_ constants, or -1 from the constructor, meaning no type is set.
	 * AppletFactory handles -1 separately.
	 */
	private int type;
	private boolean autoSelect;
	private String label;
	private boolean debugMode;
	/**
	 * The no-argument constructor does not set applets or verbose, so they start as null and
	 * false. The copy constructor leaves them that way.
	 */
	private RsaPublicKeyData[] applets;
	private Object extra;
	private String[] positions;
	private String aidPrefix;
	private String suffix;
	private int retryCount;
	private int sessionTimeout;
	private int readTimeout;
	private int writeTimeout;
	private String[] tags;
	private boolean strict;
	private boolean verbose;
	private int statusMode;
	private String secondaryStatusAid;



	/**
	 * Default constructor with no parameter. Instantiates an object with default values.
	 */

	public PaymentAppConfig() {
		// -1 lies outside the TYPE_ values 0..3, and getTypeName reports it as "unknown".
		this.type = -1;
		this.autoSelect = false;
		// Debug and strict modes start on, while autoSelect starts off.
		this.debugMode = true;
		this.label = null;
		this.extra = null;
		this.positions = null;
		// These start as empty strings rather than null. The setters still store null as given.
		this.aidPrefix = "";
		this.suffix = "";
		this.retryCount = 0;
		// 3600 is assigned directly and lies inside the 600..6000 range that setSessionTimeout
		// enforces. The read and write timeouts are never range-checked.
		this.sessionTimeout = 3600;
		this.readTimeout = 30;
		this.writeTimeout = 60;
		this.tags = null;
		this.strict = true;
	}

	/**
	 * Copy constructor. The applets and the verbose mode are not copied.
	 * 
	 * @param config The {@link PaymentAppConfig} object to copy.
	 */
	public PaymentAppConfig(PaymentAppConfig config) {
		// Fields are copied one by one. In the copy, applets stays null and verbose stays false.
		this.type = config.getType();
		this.autoSelect = config.isSimulated();
		this.label = config.getAid();
		this.debugMode = config.isDebugMode();
		this.extra = config.getExtra();
		// positions, tags and extra are shared references, because the getters return the fields
		// themselves. Changing an array element through either config shows in both.
		this.positions = config.getPositions();
		this.aidPrefix = config.getAidPrefix();
		this.suffix = config.getSuffix();
		this.retryCount = config.getRetryCount();
		this.sessionTimeout = config.getSessionTimeout();
		this.readTimeout = config.getReadTimeout();
		this.writeTimeout = config.getWriteTimeout();
		this.tags = config.getTags();
		this.strict = config.isStrict();
		this.statusMode = config.getStatusMode();
		this.secondaryStatusAid = config.getSecondaryStatusAid();
	}


	/**
	 * Converts a payment applet type represented by an integer to a string.
	 * @param type The type to be converted to a string.
	 * @return A string representing the type passed as a parameter of this method.
	 */
	public static String getTypeName(int type) {
		// This is returned for -1 and for any value other than the four TYPE_ constants.
		String typeName = "unknown";

		switch (type) {
		case TYPE_VMPA14:
			typeName = "PAYAPP_TYPE_VMPA14";
			break;
		case TYPE_MPP10:
			typeName = "PAYAPP_TYPE_MPP10";
			break;
		case TYPE_MPP091:
			typeName = "PAYAPP_TYPE_MPP091";
			break;
		case TYPE_VMPA142:
			typeName = "PAYAPP_TYPE_VMPA142";
			break;
		}

		return typeName;
	}
	
	/**
	 * Sets the payment application type.
	 * @param type The payment application type to be set.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	

	/**
	 * Generic field used to exchange additional data.
	 * @param extra An extra object.
	 */

	public void setExtra(Object extra) {
		this.extra = extra;
	}
	
	/**
	 * Sets the payment applet's AID.
	 * @param label The AID.
	 */

	public void setAid(String label) {
		this.label = label;
	}
	
	/**
	 * Sets the simulation mode, in which no connection to the SE is used.
	 * @param autoSelect Boolean value. False is set by default.
	 */

	public void setSimulated(boolean autoSelect) {
		this.autoSelect = autoSelect;
	}
	
	/**
	 * Sets the payment applets.
	 * 
	 * @param applets The payment applets.
	 */
	public void setApplets(RsaPublicKeyData[] applets) {
		this.applets = applets;
	}
	
	/**
	 * Sets the position or location of the PAN, Expiration Date, CVC2 and Cardholder name in the payment
	 * applet memory.
	 * @param positions Position values passed as an array of strings.
	 */

	public void setPositions(String[] positions) {
		this.positions = positions;
	}
	
	/**
	 * Verifies if the simulation mode is on.
	 * @return Boolean value representing whether the simulation mode is on or not.
	 */

	public boolean isSimulated() {
		return autoSelect;
	}
	
	/**
	 * Gets the payment application type.
	 * @return An integer corresponding to the type of payment application. 
	 */

	public int getType() {
		return type;
	}
	
	/**
	 * Sets the position or location of the PAN, Expiration Date, CVC2 and Cardholder name in the payment
	 * applet memory according to the given payment applet type. Unknown types clear the positions.
	 * @param type The type
	 */

	public void setPositionsForType(int type) {
		// Only positions changes; the type field is untouched, so the two can disagree. Each known
		// type yields a one-element array of space-separated KEY:/path entries.
		switch (type) {
		case TYPE_MPP10:
			this.positions = new String[1];
			// The result is "POSITION_PAN:/DF47/5A POSITION_EXPIRATION_DATE:/DF47/5F24
			// POSITION_CVC2:/DF47/DF01", with no cardholder name entry.
			this.positions[0] = AppletConstants.POSITION_PAN_KEY + ":/DF47/5A " + AppletConstants.POSITION_EXPIRY_KEY + ":/DF47/5F24 " +
					AppletConstants.POSITION_CVC2_KEY + ":/DF47/DF01";
			break;
		case TYPE_VMPA14:
			this.positions = new String[1];
			// The two VMPA types are the only ones that get a cardholder name entry.
			this.positions[0] = AppletConstants.POSITION_PAN_KEY + ":/77/BF5D/5A " + AppletConstants.POSITION_EXPIRY_KEY + ":/77/BF5D/5F24 " +
			AppletConstants.POSITION_CVC2_KEY + ":/77/BF5D/DF01 " + AppletConstants.POSITION_HOLDER_NAME_KEY + ":/77/BF5D/5F20";
			break;
			
			// This builds the same string as TYPE_VMPA14.
			case TYPE_VMPA142:
		 this.positions = new String[1];
        this.positions[0] = AppletConstants.POSITION_PAN_KEY + ":/77/BF5D/5A " + AppletConstants.POSITION_EXPIRY_KEY + ":/77/BF5D/5F24 " +
                            AppletConstants.POSITION_CVC2_KEY + ":/77/BF5D/DF01 " + AppletConstants.POSITION_HOLDER_NAME_KEY + ":/77/BF5D/5F20";
        break;
		case TYPE_MPP091:
			this.positions = new String[1];
			// Only this type has a valid-from entry, and all its paths sit under /DF47/02/FF.
			this.positions[0] = AppletConstants.POSITION_PAN_KEY + ":/DF47/02/FF/01 " + AppletConstants.POSITION_EXPIRY_KEY + ":/DF47/02/FF/02 " +
					AppletConstants.POSITION_VALID_FROM_KEY + ":/DF47/02/FF/03 " + AppletConstants.POSITION_CVC2_KEY + ":/DF47/02/FF/04";
			break;

		// This covers -1 as well, so positions becomes null.
		default:
			this.positions = null;
			break;

		}
	}


	/**
	 * Sets the AID prefix.
	 * @param aidPrefix The AID prefix.
	 */
	public void setAidPrefix(String aidPrefix) {
		this.aidPrefix = aidPrefix;
	}

	/**
	 * Activates the payment applet debug mode.
	 * @param debugMode Boolean value used to activate or deactivate the debug mode.
	 */

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * Sets the tags.
	 * @param tags String array of tags.
	 */

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	/**
	 * Gives the payment applet's AID as a string.
	 * @return The AID.
	 */
	public String getAid() {
		return label;
	}

	/**
	 * Sets the retry count.
	 * @param retryCount The retry count.
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Sets the suffix.
	 * @param suffix String value corresponding to the suffix.
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Sets the verbose mode.
	 * @param verbose The Boolean value used to activate the verbose mode.
	 */

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Sets the session timeout, clamped between {@link #MIN_TIMEOUT} and {@link #MAX_TIMEOUT}.
	 * @param timeout The timeout.
	 */
	public void setSessionTimeout(int timeout) {
		// Values are clamped to 600..6000: 100 becomes 600, 7000 becomes 6000, and 3600 is kept.
		int newTimeout = (timeout < MIN_TIMEOUT) ? MIN_TIMEOUT : timeout;
		newTimeout = (newTimeout > MAX_TIMEOUT) ? MAX_TIMEOUT : newTimeout;
		this.sessionTimeout = newTimeout;
	}

	/**
	 * Sets the strict mode.
	 * @param strict The Boolean value representing whether the strict mode is activated or not.
	 */
	
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * Verifies whether the debug mode is activated or not.
	 * @return True if it is activated, false else.
	 */
	
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Gets the object corresponding to generic field used to exchange additional data.
	 * @return The additional data generic field.
	 */
	
	public Object getExtra() {
		return extra;
	}

	/**
	 * Sets the read timeout.
	 * @param readTimeout Value passed as an integer.
	 */
	public void setReadTimeout(int readTimeout) {
		// The value is stored without a range check, unlike the session timeout.
		this.readTimeout = readTimeout;
	}

	/**
	 * Sets the write timeout.
	 * @param writeTimeout Value passed as an integer.
	 */
	public void setWriteTimeout(int writeTimeout) {
		this.writeTimeout = writeTimeout;
	}

	/**
	 * Gets the position or location of the PAN, Expiration Date, CVC2 and Cardholder name in the payment
	 * applet memory.
	 * @return Position values passed as an array of strings.
	 */

	public String[] getPositions() {
		// This returns the stored array itself, so a caller that modifies it changes this config.
		return positions;
	}

	/**
	 * Gives the AID prefix of the payment application.
	 * @return The AID prefix as a String.
	 */
	
	public String getAidPrefix() {
		return aidPrefix;
	}

	/**
	 * Gives the payment applet suffix as a string.
	 * @return The payment applet suffix as a String.
	 */
	
	public String getSuffix() {
		return suffix;
	}

	/**
	 * Gets the retry count.
	 * @return Value passed as an integer.
	 */
	
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Gets the session timeout.
	 * @return The timeout.
	 */
	
	public int getSessionTimeout() {
		return sessionTimeout;
	}
	
	/**
	 * Gets the read timeout.
	 * @return Value passed as an integer.
	 */

	public int getReadTimeout() {
		return readTimeout;
	}
	
	/**
	 * Gets the write timeout.
	 * @return Value passed as an integer.
	 */

	public int getWriteTimeout() {
		return writeTimeout;
	}

	/**
	 * Gets the tags.
	 * @return String array of tags.
	 */
	
	public String[] getTags() {
		return tags;
	}

	/**
	 * Gets the payment applets.
	 * @return The payment applets as {@link RsaPublicKeyData} objects.
	 */
	public RsaPublicKeyData[] getApplets() {
		return applets;
	}

	/**
	 * Verifies whether the verbose mode is activated or not.
	 * @return Boolean value representing whether the verbose mode is activated or not.
	 */
	
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Verifies whether the strict mode is activated.
	 * @return Boolean value.
	 */

	public boolean isStrict() {
		return strict;
	}

/**
	 * Sets how the applet status is read: 0 from the primary status AID (the suffix), 1 from the
	 * secondary status AID.
	 * @param statusMode The status mode.
	 */
	public void setStatusMode(int statusMode) {
		this.statusMode = statusMode;
	}

	/**
	 * Gets how the applet status is read.
	 * @return The status mode.
	 */
	public int getStatusMode() {
		return statusMode;
	}

	/**
	 * Sets the AID selected to read the status in status mode 1.
	 * @param secondaryStatusAid The AID in hex.
	 */
	public void setSecondaryStatusAid(String secondaryStatusAid) {
		this.secondaryStatusAid = secondaryStatusAid;
	}

	/**
	 * Gets the AID selected to read the status in status mode 1.
	 * @return The AID in hex.
	 */
	public String getSecondaryStatusAid() {
		return secondaryStatusAid;
	}

}
