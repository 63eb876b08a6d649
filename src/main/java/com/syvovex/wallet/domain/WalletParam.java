/*
 * Defines string constants, grouped as web service URL keys and settings keys, and models a single
 * parameter as an id, name and value. Three constants are String.format patterns with one %s slot
 * rather than fixed keys. A WalletParam is built with all three parts at once, since no
 * no-argument constructor exists, and its setters can later replace each part.
 */
package com.syvovex.wallet.domain;

public class WalletParam {

	/*
	 * Web service URLs
	 */
	public static final String JWAS_PRE_REG_URL = "JWAS_PRE_REG_URL";
	/**
	 * Only the value string reaches callers. This group mixes values that repeat the constant's
	 * own name, such as JWAS_GCM_REG_URL, with camelCase ones, such as jwasActionResultUrl.
	 * Editing a value changes the text callers receive, while renaming a constant does not.
	 */
	public static final String JWAS_GCM_REG_URL = "JWAS_GCM_REG_URL";
	public static final String JWAS_GET_ACTION_URL = "JWAS_GET_ACTION_URL";
	public static final String JWAS_ACTION_RESULT_URL = "jwasActionResultUrl";
	public static final String JWAS_APPROVAL_URL = "jwasApprovalUrl";
	public static final String JWAS_PIN_RESET_URL = "JWAS_PIN_RESET_URL";
	public static final String JWAS_KEY_UPDATE_URL = "JWAS_KEY_UPDATE_URL";
	public static final String JWAS_SERVICE_DOWNLOAD_RESULT_URL = "jwasServiceDownloadResultUrl";
	public static final String TSM_COUNTER_RESET_URL = "tsmCounterResetUrl";
	public static final String TSM_PROVISIONING_URL = "tsmProvisioningUrl";

    /*
     * Settings and configuration
     */
    public static final String JWAS_PASSCODE = "jwasPasscode";
    public static final String DEFAULT_CARD_AID = "defaultCardAid";
	public static final String PIN_PUBLIC_KEY_MODULUS = "pinPublicKeyModulus";
	public static final String PIN_PUBLIC_KEY_EXPONENT = "pinPublicKeyExponent";
	public static final String GCM_READY = "gcmReady";
	public static final String GCM_REG_ID = "gcmRegId";
	public static final String GCM_SENDER_ID = "gcmSenderId";
	public static final String JWAS_CERT = "jwasCert";
	public static final String WALLET_IDLE_TIMEOUT = "walletIdleTimeout";
	public static final String WALLET_PIN_ENABLED = "walletPinEnabled";
	public static final String LANGUAGE = "language";
	public static final String IMEI = "imei";
	public static final String SE_ID = "seId";
	public static final String SE_TYPE = "seType";
	public static final String BANK_CODE = "bankCode";
    public static final String LOGGER_SE_ENABLED = "loggerSeEnabled";
    public static final String LOGGER_FUNC_ENABLED = "loggerFuncEnabled";
	public static final String SERVICE_PROPERTIES_MD5 = "servicePropertiesMd5";
	public static final String WALLET_READY = "walletReady";
	/**
	 * These are formatting patterns, not keys: String.format(GCM_PENDING_ACTION_JSON_FORMAT, "2")
	 * yields "gcmPendingActionJson_2", and the timestamp and code patterns below take a suffix the
	 * same way.
	 */
	public static final String GCM_PENDING_ACTION_JSON_FORMAT = "gcmPendingActionJson_%s";
	public static final String GCM_PENDING_ACTION_TIMESTAMP_FORMAT = "gcmPendingActionTimestamp_%s";
	public static final String GCM_PENDING_ACTION_CODE_FORMAT = "gcmPendingActionCode_%s";
	public static final String HAS_PENDING_ACTION = "hasPendingAction";
	public static final String GCM_PENDING_ACTION_NUM = "gcmPendingActionNum";
	public static final String IS_AFTER_PERFORM_START_CHECK = "isAfterPerformStartCheck";
    public static final String IS_ON_FOREGROUND = "isOnForeGround";
    public static final String IS_SERVICE_DETAILS_SET = "isServiceDetailsSet";
    public static final String VAS_APP_KEY = "vasAppKey";
    public static final String VAS_DEV_PWD = "vasDevPwd";
    public static final String VAS_DEV_ID = "vasDevId";
    public static final String LAST_PAY_AID = "lastPayAid";

	/**
	 * Mutable after construction; the setters replace each part independently, so a name and a
	 * value can be changed without each other.
	 */
	private Integer paramId;
	private String paramName;
	private String paramValue;

    /**
     * The only constructor, so every instance starts with all three parts supplied; any of them
     * may be null because nothing is checked.
     */
    public WalletParam(Integer paramId, String paramName, String paramValue) {

        super();
        this.paramId = paramId;
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public Integer getParamId() {

        return paramId;
    }

    public void setParamId(Integer paramId) {

        this.paramId = paramId;
    }

    public void setParamName(String paramName) {

        this.paramName = paramName;
    }

    public String getParamName() {

        return paramName;
    }

    public void setParamValue(String paramValue) {

        this.paramValue = paramValue;
    }

    public String getParamValue() {

        return paramValue;
    }

    /**
     * Object's class@hash text comes first, then the three fields, each followed by ", ", e.g.
     * "WalletParam ( ...@hash, paramId = 1, paramName = language, paramValue = en,  )".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WalletParam ( ");
        sb.append(super.toString()).append(", ");
        sb.append("paramId = ").append(paramId).append(", ");
        sb.append("paramName = ").append(paramName).append(", ");
        sb.append("paramValue = ").append(paramValue).append(", ");
        sb.append(" )");

        return sb.toString();
    }

}
