package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Holds the configuration parameters of a secure element connection
 * 
 * <h1>Example usage</h1>
 * Reader configuration:
 * <blockquote>
 * 
 * <pre>
 * <code>
 * {
 *     SEConfiguration configuration = new SEConfiguration();
 *     configuration.setType(mCurrentSEType);
 *     configuration.setSlot(mReaderIndex);
 *     mSEConnection = SEConnectionFactory.getInstance(configuration);
 * }
 * </code>
 * </pre>
 * 
 * </blockquote>
 * 
 */

public class SEConfiguration {
    /** Hardware interface type is not available (default type if set is not called) */
    public static final int TYPE_UNAVAILABLE = -1;
    /** No hardware interface type */
    public static final int TYPE_NONE = 0;
    /** Contact hardware interface type */
    public static final int TYPE_CONTACT = 1;
    /** Remote hardware interface type */
    public static final int TYPE_REMOTE = 2;

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_MEDIUM = 2;
    public static final int LEVEL_HIGH = 3;

    /**
     * In bits, MODE_FULL (0x05) equals MODE_SINGLE | MODE_EXTENDED and does not include
     * MODE_DOUBLE (0x02).
     */
    public static final int MODE_SINGLE = 0x01;
    public static final int MODE_DOUBLE = 0x02;
    public static final int MODE_EXTENDED = 0x04;
    public static final int MODE_FULL = 0x05;

    /**
     * ERROR_FATAL (3) has the same bits as ERROR_SOFT | ERROR_HARD, so these values overlap and
     * are told apart only by equality.
     */
    public static final int ERROR_NONE = 0x00;
    public static final int ERROR_SOFT = 0x01;
    public static final int ERROR_HARD = 0x02;
    public static final int ERROR_FATAL = 0x03;

    /** Hardware interface type */
    private int type;
    /** Contactless mode, 0 when disabled */
    private int contactlessMode;
    /** Auto reconnect enabled */
    private boolean autoReconnect;
    /** Application slot of the read SE */
    private int slot;
    /** Number of retries */
    private int retryCount;
    /** Address of the SE to connect to */
    private String seAddress;
    /** Communication protocol */
    private int apduProtocol;
    /** Application session for a shadow SE */
    private Object shadowSession;
    /** ID of the calling application */
    private String applicationId;
    /** Object used to receive async calls back */
    private Object callback;
    /** Simulation script */
    private String simulationScript;
    /** NFC APDU timeout in milliseconds, -1 by default */
    private int timeoutMs;

    /** Constructor */
    public SEConfiguration() {
        // Defaults are type unset, contactless off, auto reconnect on, slot -1 and timeout -1.
        this.type = TYPE_UNAVAILABLE;
        this.contactlessMode = 0;
        this.autoReconnect = true;
        this.slot = -1;
        this.retryCount = 0;
        this.seAddress = "";
        this.apduProtocol = 0;
        this.shadowSession = null;
        this.applicationId = "";
        this.callback = null;
        this.simulationScript = "";
        this.timeoutMs = -1;
    }

    /**
     * Throws NullPointerException on a null argument. The shadow session and callback references
     * are copied, so both configurations share those objects.
     */
    public SEConfiguration(SEConfiguration configuration) {
        this.type = configuration.getType();
        this.contactlessMode = configuration.getContactlessMode();
        this.autoReconnect = configuration.autoReconnect;
        this.slot = configuration.getSlot();
        this.retryCount = configuration.getRetryCount();
        this.seAddress = configuration.getSeAddress();
        this.apduProtocol = configuration.getApduProtocol();
        this.shadowSession = configuration.getShadowSession();
        this.applicationId = configuration.getApplicationId();
        this.callback = configuration.getCallback();
        this.simulationScript = configuration.getSimulationScript();
        this.timeoutMs = configuration.getTimeoutMs();
    }

    /**
     * @return the contactless mode
     */
    public int getContactlessMode() {
        return contactlessMode;
    }

    /**
     * @param contactlessMode the contactless mode, 0 to disable it
     */
    public void setContactlessMode(int contactlessMode) {
        this.contactlessMode = contactlessMode;
    }

    /**
     * Session for a shadow SE
     */
    public void setShadowSession(Object shadowSession) {
        this.shadowSession = shadowSession;
    }

    /**
     * Address of the SE to connect to
     */
    public void setSeAddress(String seAddress) {
        this.seAddress = seAddress;
    }

    /**
     * Auto reconnect enabled
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * @return true if contactless mode is set (non zero)
     */
    public boolean isContactlessMode() {
        // Any non-zero value counts as enabled, including negative ones, and SEConnectionFactory
        // then builds a contactless connection whatever the type.
        return this.contactlessMode != 0;
    }

    /**
     * @return application slot of the read SE
     */
    public int getSlot() {
        return slot;
    }

    /**
     * @param slot application slot of the read SE
     */
    public void setSlot(int slot) {
        // -1 is the unset value set by the constructor.
        this.slot = slot;
    }

    /**
     * @param callback object used to receive async callbacks
     */
    public void setCallback(Object callback) {
        this.callback = callback;
    }

    /**
     * @param applicationId calling application ID
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /** @return Number of retries */
    public int getRetryCount() {
        return retryCount;
    }

    /** @param numberOfRetry Number of retries */
    public void setRetryCount(int numberOfRetry) {
        this.retryCount = numberOfRetry;
    }

    /** Set script used for simulation */
    public void setSimulationScript(String simulationScript) {
        this.simulationScript = simulationScript;
    }

    /** @return Communication protocol */
    public int getApduProtocol() {
        return apduProtocol;
    }

    /** Communication protocol */
    public void setApduProtocol(int apduProtocol) {
        this.apduProtocol = apduProtocol;
    }

    /** Address of the SE to connect to */
    public String getSeAddress() {
        return seAddress;
    }

    /** Hardware interface type */
    public void setType(int type) {
        // In SEConnectionFactory.getInstance only TYPE_CONTACT or TYPE_UNAVAILABLE produce a
        // connection. Other values throw there unless contactless mode is on.
        this.type = type;
    }

    /** Application session for a shadow SE */
    public Object getShadowSession() {
        return shadowSession;
    }

    public Object getCallback() {
        return callback;
    }

    public int getType() {
        return type;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSimulationScript() {
        return simulationScript;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    /** NFC APDU timeout in milliseconds */
    public void setTimeoutMs(int timeoutMs) {
        // -1 is the constructor default.
        this.timeoutMs = timeoutMs;
    }

}
