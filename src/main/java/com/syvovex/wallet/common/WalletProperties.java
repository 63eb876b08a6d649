/*
 * Loads the wallet's configuration from an Android raw resource in properties format and exposes
 * it as typed fields through one process-wide instance. init builds the instance: the private
 * constructor opens the resource and loads it into a Properties object, then loadFields copies
 * each known key into a field through readProperty, which turns blank values into null. Flags
 * default to false and counts to 0 when their keys are absent, the default language is normalized
 * to one of three tags, and a list of secure-element codes is derived from four flags. getInstance
 * returns null until init or setInstance has run, and the setters change single fields afterward
 * without ever recomputing derived ones.
 */
package com.syvovex.wallet.common;

import android.content.Context;
import android.content.res.Resources;

import com.syvovex.util.Validator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WalletProperties {
	private String version;
	private String bankCode;
	private String bankName;
	private String vasDevId;
	private String vasDevPwd;
	/**
	 * Parsed with Integer.valueOf from wallet_idle_timeout, or 0 when that key is missing or
	 * blank; this class sets no unit for it.
	 */
	private int walletIdleTimeout;
	private boolean funcLoggerEnabled;
	private boolean seLoggerEnabled;
	private boolean uiccSupported;
	private boolean copniWaveSupported;
	private boolean embeddedSeSupported;
	private boolean microSdSupported;
	private boolean serviceRegistration;
	private boolean listServiceDownload;
	private boolean manualWalletPinReset;
	private boolean manualServiceTermination;
	private boolean manualCounterReset;
	/**
	 * Parsed the same way as walletIdleTimeout, from num_of_transaction_logs, with 0 for a missing
	 * or blank key.
	 */
	private int numberOfTransactionLogs;
	/**
	 * After loading this is always "en-US", "zh-TW", "zh-CN" or "", but setWalletDefaultLanguage
	 * can store any string.
	 */
	private String walletDefaultLanguage;
	private String gcmSenderId;
	/**
	 * Each String field below holds null when its key is missing or when Validator.isBlank rejects
	 * its value, so callers test for null rather than for empty text.
	 */
	private String jwasRegisterUrl;
	private String jwasServicePreRegUrl;
	private String jwasGetActionUrl;
	private String jwasActionResultUrl;
	private String jwasPinResetUrl;
	private String jwasPinPublicKeyUpdateUrl;
	private String jwasApprovalUrl;
	private String jwasServiceDownloadResultUrl;
	private String tsmProvisioningUrl;
	private String tsmCounterResetUrl;
	private String termsAndCondUrlEng;
	private String termsAndCondUrlSimChi;
	private String termsAndCondUrlTradChi;
	private String quesAndAnsUrlEng;
	private String quesAndAnsUrlSimChi;
	private String quesAndAnsUrlTradChi;
	private String contactUsUrlEng;
	private String contactUsUrlSimChi;
	private String contactUsUrlTradChi;
	private String jsonAccessCode;
	private String reportEmail;
	/**
	 * The raw key/value table read from the resource, kept after loading and returned by
	 * getProperties so keys without a field of their own stay readable. Stays null if the resource
	 * could not be opened.
	 */
	private Properties properties;
	/**
	 * Derived once in loadFields from the four supported flags; null if loading never reached
	 * loadFields.
	 */
	private List<Integer> supportedElements;
	
	/**
	 * Property key names looked up in the resource; toString prints these names, not their values,
	 * in its first section.
	 */
	private final String versionKey = "version";
	private final String bankCodeKey = "bank_code";
	private final String bankNameKey = "bank_name";
	private final String funcLoggerEnabledKey = "func_logger_enabled";
	private final String seLoggerEnabledKey = "se_logger_enabled";
	private final String defaultLanguageKey = "default_language";
	private final String numOfTransactionLogsKey = "num_of_transaction_logs";
	private final String walletIdleTimeoutKey = "wallet_idle_timeout";
	private final String uiccSupportedKey = "uicc_supported";
	private final String copniWaveSupportedKey = "copni_wave_supported";
	private final String embeddedSeSupportedKey = "embedded_se_supported";
	private final String microSdSupportedKey = "micro_sd_supported";
	private final String serviceRegistrationKey = "service_registration";
	private final String listServiceDownloadKey = "list_service_download";
	private final String manualWalletPinResetKey = "manual_wallet_pin_reset";
	private final String manualServiceTerminationKey = "manual_service_termination";
	private final String manualCounterResetKey = "manual_counter_reset";
	private final String gcmSenderIdKey = "gcm_sender_id";
	
	private final String jwasRegisterUrlKey = "jwas_register_url";
	private final String jwasServicePreRegUrlKey = "jwas_service_pre_reg_url";
	private final String jwasGetActionUrlKey = "jwas_get_action_url";
	private final String jwasActionResultUrlKey = "jwas_action_result_url";
	private final String jwasPinResetUrlKey = "jwas_pin_reset_url";
	private final String jwasPinPublicKeyUpdateUrlKey = "jwas_pin_public_key_update_url";
	private final String jwasApprovalUrlKey = "jwas_approval_url";
	private final String jwasServiceDownloadResultUrlKey = "jwas_service_download_result_url";
	
	private final String tsmProvisioningUrlKey = "tsm_provisioning_url";
	private final String tsmCounterResetUrlKey = "tsm_counter_reset_url";

	/**
	 * The localized URL keys come in threes with suffixes en_us, zh_cn and zh_tw, paralleling the
	 * three tags normalizeLanguage can return.
	 */
	private final String termsAndCondUrlEnUsKey = "terms_and_cond_url_en_us";
	private final String termsAndCondUrlZhCnKey = "terms_and_cond_url_zh_cn";;
	private final String termsAndCondUrlZhTwKey = "terms_and_cond_url_zh_tw";;

	private final String quesAndAnsUrlEnUsKey = "ques_and_ans_url_en_us";
	private final String quesAndAnsUrlZhCnKey = "ques_and_ans_url_zh_cn";
	private final String quesAndAnsUrlZhTwKey = "ques_and_ans_url_zh_tw";

	private final String contactUsUrlEnUsKey = "contact_us_url_en_us";
	private final String contactUsUrlZhCnKey = "contact_us_url_zh_cn";
	private final String contactUsUrlZhTwKey = "contact_us_url_zh_tw";

	private final String jsonAccessCodeKey = "json_access_code";
	
	private final String vasDevIdKey = "vas_dev_id";
	private final String vasDevPwdKey = "vas_dev_pwd";
	private final String reportEmailKey = "report_email";
	
	/**
	 * Shared instance, null until init or setInstance assigns it; neither method is synchronized,
	 * so the last call wins.
	 */
	private static WalletProperties instance = null;	
	
	/**
	 * Private, so instances are built only through init. Failures to find or read the resource are
	 * printed and swallowed, so a half-loaded instance is still returned. A NumberFormatException
	 * thrown by loadFields is not caught and leaves the constructor, in which case init keeps the
	 * previous instance.
	 */
	private WalletProperties(Context context, int resourceId) {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(resourceId);
	        properties = new Properties();
	        properties.load(in);
	        // loadFields reads every value from properties, so it has to run after load has filled
	        // the table.
	        loadFields();
	        
	    } catch (Resources.NotFoundException e) {
	    	// A missing resource leaves properties null and every field at its Java default: null
	    	// Strings, false flags, 0 counts and a null supportedElements.
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	// A read failure leaves properties set, possibly holding entries read before the
	    	// error, but loadFields never runs, so the typed fields stay at their defaults.
	    	e.printStackTrace();
	    } finally {
	    	// in is still null when openRawResource threw, so close is skipped; a failure while
	    	// closing is only printed.
	    	if (in != null) {
	    		try {
	    			in.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }			
	}
	
	public static final WalletProperties getInstance() {		
		// Returns whatever init or setInstance stored last, or null if neither has run; it never
		// loads anything itself.
		return instance;
	}
	
	private String readProperty(String key) {
		// getProperty gives null for a missing key, and values that Validator.isBlank rejects are
		// mapped to null as well, so every caller only has to test for null.
		String value = properties.getProperty(key);
		return Validator.isBlank(value) ? null : value;
	}

	public static final void init(Context context, int resourceId) {
		// Replaces any previous instance with one freshly loaded from the resource; context is
		// used only during construction and is not kept.
		instance = new WalletProperties(context, resourceId);			
	}
	
	public static final void setInstance(WalletProperties instance) {
		// Installs an instance built elsewhere, or null to clear it, with no loading or checking.
		WalletProperties.instance = instance;
	}
	
	/**
	 * Matches case-insensitively and returns one of three canonical spellings. Examples: "ZH-tw"
	 * gives "zh-TW", null gives "en-US", "fr-FR" gives "".
	 */
	private String normalizeLanguage(String language) {
		if(Validator.isBlank(language) || language.equalsIgnoreCase("en-US")) {
			language = "en-US";
		} else if(language.equalsIgnoreCase("zh-TW")) {
			language = "zh-TW";
		} else if(language.equalsIgnoreCase("zh-CN")) {
			language = "zh-CN";
		} else {
			// An unrecognized tag becomes the empty string instead of falling back to "en-US" as a
			// blank one does.
			language = "";
		}
		return language;
	}
	
	/**
	 * Runs only from the constructor, once properties holds the loaded table. The one ordering
	 * rule is that buildSupportedElements reads the four secure-element flags, so it comes after
	 * they are assigned.
	 */
	private void loadFields() {

		this.version = readProperty(versionKey);
		this.bankCode = readProperty(bankCodeKey);
		this.bankName = readProperty(bankNameKey);
		
		// Each flag calls readProperty twice, once for the null test and once for the value.
		// Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true while
		// "yes" or "1" gives false, and a missing key gives false.
		this.funcLoggerEnabled = readProperty(funcLoggerEnabledKey) == null ? false : Boolean.valueOf(readProperty(funcLoggerEnabledKey)).booleanValue();
		this.seLoggerEnabled = readProperty(seLoggerEnabledKey) == null ? false : Boolean.valueOf(readProperty(seLoggerEnabledKey)).booleanValue();
		this.uiccSupported = readProperty(uiccSupportedKey) == null ? false : Boolean.valueOf(readProperty(uiccSupportedKey)).booleanValue();
		this.copniWaveSupported = readProperty(copniWaveSupportedKey) == null ? false : Boolean.valueOf(readProperty(copniWaveSupportedKey)).booleanValue();
		this.embeddedSeSupported = readProperty(embeddedSeSupportedKey) == null ? false : Boolean.valueOf(readProperty(embeddedSeSupportedKey)).booleanValue();
		this.microSdSupported = readProperty(microSdSupportedKey) == null ? false : Boolean.valueOf(readProperty(microSdSupportedKey)).booleanValue();
		this.serviceRegistration = readProperty(serviceRegistrationKey) == null ? false : Boolean.valueOf(readProperty(serviceRegistrationKey)).booleanValue();
		this.listServiceDownload = readProperty(listServiceDownloadKey) == null ? false : Boolean.valueOf(readProperty(listServiceDownloadKey)).booleanValue();
		this.manualWalletPinReset = readProperty(manualWalletPinResetKey) == null ? false : Boolean.valueOf(readProperty(manualWalletPinResetKey)).booleanValue();
		this.manualServiceTermination = readProperty(manualServiceTerminationKey) == null ? false : Boolean.valueOf(readProperty(manualServiceTerminationKey)).booleanValue();
		this.manualCounterReset = readProperty(manualCounterResetKey) == null ? false : Boolean.valueOf(readProperty(manualCounterResetKey)).booleanValue();
		// Integer.valueOf throws NumberFormatException for text such as "30s"; nothing here
		// catches it, so the remaining fields stay unset and construction fails. A missing or
		// blank key gives 0.
		this.numberOfTransactionLogs = readProperty(numOfTransactionLogsKey) == null ? 0 : Integer.valueOf(readProperty(numOfTransactionLogsKey));
		this.walletIdleTimeout = readProperty(walletIdleTimeoutKey) == null ? 0 : Integer.valueOf(readProperty(walletIdleTimeoutKey));
		
		this.gcmSenderId = readProperty(gcmSenderIdKey);
		
		this.jwasRegisterUrl = readProperty(jwasRegisterUrlKey);
		this.jwasServicePreRegUrl = readProperty(jwasServicePreRegUrlKey);
		this.jwasGetActionUrl = readProperty(jwasGetActionUrlKey);
		this.jwasActionResultUrl = readProperty(jwasActionResultUrlKey);
		this.jwasPinResetUrl = readProperty(jwasPinResetUrlKey);
		this.jwasPinPublicKeyUpdateUrl = readProperty(jwasPinPublicKeyUpdateUrlKey);
		this.jwasApprovalUrl = readProperty(jwasApprovalUrlKey);
		this.jwasServiceDownloadResultUrl = readProperty(jwasServiceDownloadResultUrlKey);
		
		this.tsmProvisioningUrl = readProperty(tsmProvisioningUrlKey);
		this.tsmCounterResetUrl = readProperty(tsmCounterResetUrlKey);
		
		this.termsAndCondUrlEng = readProperty(termsAndCondUrlEnUsKey);
		this.termsAndCondUrlSimChi = readProperty(termsAndCondUrlZhCnKey);
		this.termsAndCondUrlTradChi = readProperty(termsAndCondUrlZhTwKey);
		this.quesAndAnsUrlEng = readProperty(quesAndAnsUrlEnUsKey);
		this.quesAndAnsUrlSimChi = readProperty(quesAndAnsUrlZhCnKey);
		this.quesAndAnsUrlTradChi = readProperty(quesAndAnsUrlZhTwKey);
		this.contactUsUrlEng = readProperty(contactUsUrlEnUsKey);
		this.contactUsUrlSimChi = readProperty(contactUsUrlZhCnKey);
		this.contactUsUrlTradChi = readProperty(contactUsUrlZhTwKey);
		
		this.jsonAccessCode = readProperty(jsonAccessCodeKey);
		this.vasDevId = readProperty(vasDevIdKey);
		this.vasDevPwd = readProperty(vasDevPwdKey);
		
		// Must follow the four flag assignments above; called earlier it would see them all false
		// and return an empty list.
		this.supportedElements = buildSupportedElements();
		// The raw value passes through readProperty first, so a blank or absent default_language
		// reaches normalizeLanguage as null and becomes "en-US".
		this.walletDefaultLanguage = normalizeLanguage(readProperty(defaultLanguageKey));
		this.reportEmail = readProperty(reportEmailKey);
	}

	// collects the type codes of the enabled secure elements
	private List<Integer> buildSupportedElements() {
		// Appends one fixed code per enabled flag in the order uiccSupported, copniWaveSupported,
		// embeddedSeSupported, microSdSupported, so list order follows these checks rather than
		// the codes' values. Example: uicc and copniWave true with the others false give [1, 0];
		// all four false give an empty list, not null.
		List<Integer> list = new ArrayList<Integer>();

		if (this.uiccSupported) {
			list.add(1);
		}
		
		if (this.copniWaveSupported) {
			list.add(0);
		}
		
		if (this.embeddedSeSupported) {
			list.add(2);
		}
		
		if (this.microSdSupported) {
			list.add(3);
		}
		
		return list;
	}

	/**
	 * @return the tsmCounterResetUrl
	 */
	public final String getTsmCounterResetUrl() {
		return tsmCounterResetUrl;
	}

	/**
	 * @param jwasActionResultUrl the jwasActionResultUrl to set
	 */
	public final void setJwasActionResultUrl(String jwasActionResultUrl) {
		// Like every setter here, this changes only the in-memory field; the Properties table
		// keeps the originally loaded text.
		this.jwasActionResultUrl = jwasActionResultUrl;
	}

	/**
	 * @return the terms_and_cond_url_zh_cn
	 */
	public final String getTermsAndCondUrlSimChi() {
		return termsAndCondUrlSimChi;
	}

	/**
	 * @param reportEmail the reportEmail to set
	 */
	public final void setReportEmail(String reportEmail) {
		this.reportEmail = reportEmail;
	}

	/**
	 * @return the terms_and_cond_url_zh_tw
	 */
	public final String getTermsAndCondUrlTradChi() {
		return termsAndCondUrlTradChi;
	}

	/**
	 * @param jwasApprovalUrl the jwasApprovalUrl to set
	 */
	public void setJwasApprovalUrl(String jwasApprovalUrl) {
		this.jwasApprovalUrl = jwasApprovalUrl;
	}
	
	/**
	 * @return the ques_and_ans_url_en_us
	 */
	public final String getQuesAndAnsUrlEng() {
		return quesAndAnsUrlEng;
	}

	/**
	 * @param jwasServiceDownloadResultUrl the jwasServiceDownloadResultUrl to set
	 */
	public void setJwasServiceDownloadResultUrl(String jwasServiceDownloadResultUrl) {
		this.jwasServiceDownloadResultUrl = jwasServiceDownloadResultUrl;
	}

	/**
	 * @return the ques_and_ans_url_zh_cn
	 */
	public final String getQuesAndAnsUrlSimChi() {
		return quesAndAnsUrlSimChi;
	}

	/**
	 * @return the ques_and_ans_url_zh_tw
	 */
	public final String getQuesAndAnsUrlTradChi() {
		return quesAndAnsUrlTradChi;
	}

	/**
	 * @return the contact_us_url_en_us
	 */
	public final String getContactUsUrlEng() {
		return contactUsUrlEng;
	}

	/**
	 * @return the contact_us_url_zh_cn
	 */
	public final String getContactUsUrlSimChi() {
		return contactUsUrlSimChi;
	}

	/**
	 * @return the contact_us_url_zh_tw
	 */
	public final String getContactUsUrlTradChi() {
		return contactUsUrlTradChi;
	}

	/**
	 * @return the jsonAccessCode
	 */
	public final String getJsonAccessCode() {
		return jsonAccessCode;
	}

	/**
	 * @return the vasDevId
	 */
	public final String getVasDevId() {
		return vasDevId;
	}

	/**
	 * @return the vasDevPwd
	 */
	public final String getVasDevPwd() {
		return vasDevPwd;
	}

	/**
	 * @return the walletIdleTimeout
	 */
	public final int getWalletIdleTimeout() {
		// 0 when wallet_idle_timeout was absent or blank at load time, unless setWalletIdleTimeout
		// stored another value.
		return walletIdleTimeout;
	}

	/**
	 * @return the jwasActionResultUrl
	 */
	public final String getJwasActionResultUrl() {
		return jwasActionResultUrl;
	}

	/**
	 * @return the reportEmail
	 */
	public final String getReportEmail() {
		return reportEmail;
	}

	/**
	 * @return the manualWalletPinReset
	 */
	public boolean isManualWalletPinReset() {
		// false unless manual_wallet_pin_reset held "true" in any letter case, or the setter
		// changed it.
		return manualWalletPinReset;
	}

	/**
	 * @return the manualServiceTermination
	 */
	public boolean isManualServiceTermination() {
		return manualServiceTermination;
	}

	/**
	 * @return the manualCounterReset
	 */
	public boolean isManualCounterReset() {
		return manualCounterReset;
	}

	/**
	 * @return the jwasApprovalUrl
	 */
	public String getJwasApprovalUrl() {
		return jwasApprovalUrl;
	}

	/**
	 * @return the jwasServiceDownloadResultUrl
	 */
	public String getJwasServiceDownloadResultUrl() {
		return jwasServiceDownloadResultUrl;
	}

	/**
	 * @param numberOfTransactionLogs the numberOfTransactionLogs to set
	 */
	public final void setNumberOfTransactionLogs(int numberOfTransactionLogs) {
		// Stored as given with no range check, so zero or negative values are kept.
		this.numberOfTransactionLogs = numberOfTransactionLogs;
	}

	/**
	 * @param supportedElements the supportedElements to set
	 */
	public final void setSupportedElements(List<Integer> supportedElements) {
		// Keeps the given list reference itself in place of the derived one; the flag setters
		// never rebuild it afterward.
		this.supportedElements = supportedElements;
	}

	/**
	 * @param properties the properties to set
	 */
	public final void setProperties(Properties properties) {
		// Replaces the Properties object only; the typed fields keep the values loaded from the
		// old table, since loadFields runs only during construction.
		this.properties = properties;
	}

	/**
	 * @param funcLoggerEnabled the funcLoggerEnabled to set
	 */
	public final void setFuncLoggerEnabled(boolean funcLoggerEnabled) {
		this.funcLoggerEnabled = funcLoggerEnabled;
	}

	/**
	 * @param walletIdleTimeout the walletIdleTimeout to set
	 */
	public final void setWalletIdleTimeout(int walletIdleTimeout) {
		this.walletIdleTimeout = walletIdleTimeout;
	}

	/**
	 * @param seLoggerEnabled the seLoggerEnabled to set
	 */
	public final void setSeLoggerEnabled(boolean seLoggerEnabled) {
		this.seLoggerEnabled = seLoggerEnabled;
	}

	/**
	 * @param version the version to set
	 */
	public final void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @param uiccSupported the uiccSupported to set
	 */
	public final void setUiccSupported(boolean uiccSupported) {
		// Changes the flag alone; getSupportedElements still returns the list derived at load time
		// unless setSupportedElements is also called.
		this.uiccSupported = uiccSupported;
	}

	/**
	 * @return the supportedElements
	 */
	public final List<Integer> getSupportedElements() {
		// Returns the held list itself, so any change a caller makes to it is seen by every later
		// caller; null if loading never reached loadFields.
		return supportedElements;
	}

	/**
	 * @param bankCode the bankCode to set
	 */
	public final void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	/**
	 * @param copniWaveSupported the copniWaveSupported to set
	 */
	public final void setCopniWaveSupported(boolean copniWaveSupported) {
		this.copniWaveSupported = copniWaveSupported;
	}

	/**
	 * @return the properties
	 */
	public final Properties getProperties() {
		// The live table held by this instance, or null if the resource could not be opened.
		return properties;
	}

	/**
	 * @param bankName the bankName to set
	 */
	public final void setBankName(String bankName) {
		this.bankName = bankName;
	}

	/**
	 * @param embeddedSeSupported the embeddedSeSupported to set
	 */
	public final void setEmbeddedSeSupported(boolean embeddedSeSupported) {
		this.embeddedSeSupported = embeddedSeSupported;
	}

	/**
	 * @return the version
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * @param walletDefaultLanguage the walletDefaultLanguage to set
	 */
	public final void setWalletDefaultLanguage(String walletDefaultLanguage) {
		// Stored as given, without passing through normalizeLanguage, so values outside the three
		// tags and "" can appear here.
		this.walletDefaultLanguage = walletDefaultLanguage;
	}

	/**
	 * @param microSdSupported the microSdSupported to set
	 */
	public final void setMicroSdSupported(boolean microSdSupported) {
		this.microSdSupported = microSdSupported;
	}

	/**
	 * @return the bankCode
	 */
	public final String getBankCode() {
		return bankCode;
	}

	/**
	 * @param gcmSenderId the gcmSenderId to set
	 */
	public final void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}

	/**
	 * @param serviceRegistration the serviceRegistration to set
	 */
	public final void setServiceRegistration(boolean serviceRegistration) {
		this.serviceRegistration = serviceRegistration;
	}

	/**
	 * @return the bankName
	 */
	public final String getBankName() {
		return bankName;
	}

	/**
	 * @return the gcmSenderId
	 */
	public final String getGcmSenderId() {
		return gcmSenderId;
	}

	/**
	 * @param jwasRegisterUrl the jwasRegisterUrl to set
	 */
	public final void setJwasRegisterUrl(String jwasRegisterUrl) {
		this.jwasRegisterUrl = jwasRegisterUrl;
	}

	/**
	 * @param listServiceDownload the listServiceDownload to set
	 */
	public final void setListServiceDownload(boolean listServiceDownload) {
		this.listServiceDownload = listServiceDownload;
	}

	/**
	 * @return the jwasRegisterUrl
	 */
	public final String getJwasRegisterUrl() {
		return jwasRegisterUrl;
	}

	/**
	 * @return the funcLoggerEnabled
	 */
	public final boolean isFuncLoggerEnabled() {
		return funcLoggerEnabled;
	}

	/**
	 * @param jwasServicePreRegUrl the jwasServicePreRegUrl to set
	 */
	public final void setJwasServicePreRegUrl(String jwasServicePreRegUrl) {
		this.jwasServicePreRegUrl = jwasServicePreRegUrl;
	}

	/**
	 * @param manualWalletPinReset the manualWalletPinReset to set
	 */
	public void setManualWalletPinReset(boolean manualWalletPinReset) {
		this.manualWalletPinReset = manualWalletPinReset;
	}

	/**
	 * @return the seLoggerEnabled
	 */
	public final boolean isSeLoggerEnabled() {
		return seLoggerEnabled;
	}

	/**
	 * @param jwasGetActionUrl the jwasGetActionUrl to set
	 */
	public final void setJwasGetActionUrl(String jwasGetActionUrl) {
		this.jwasGetActionUrl = jwasGetActionUrl;
	}

	/**
	 * @param manualServiceTermination the manualServiceTermination to set
	 */
	public void setManualServiceTermination(boolean manualServiceTermination) {
		this.manualServiceTermination = manualServiceTermination;
	}

	/**
	 * @return the walletDefaultLanguage
	 */
	public final String getWalletDefaultLanguage() {
		// After loading, one of "en-US", "zh-TW", "zh-CN" or "", where "" marks a configured tag
		// that normalizeLanguage did not recognize.
		return walletDefaultLanguage;
	}

	/**
	 * @param jwasPinResetUrl the jwasPinResetUrl to set
	 */
	public final void setJwasPinResetUrl(String jwasPinResetUrl) {
		this.jwasPinResetUrl = jwasPinResetUrl;
	}

	/**
	 * @param manualCounterReset the manualCounterReset to set
	 */
	public void setManualCounterReset(boolean manualCounterReset) {
		this.manualCounterReset = manualCounterReset;
	}

	/**
	 * @return the uiccSupported
	 */
	public final boolean isUiccSupported() {
		return uiccSupported;
	}

	/**
	 * @param jwasPinPublicKeyUpdateUrl the jwasPinPublicKeyUpdateUrl to set
	 */
	public final void setJwasPinPublicKeyUpdateUrl(String jwasPinPublicKeyUpdateUrl) {
		this.jwasPinPublicKeyUpdateUrl = jwasPinPublicKeyUpdateUrl;
	}

	/**
	 * @return the copniWaveSupported
	 */
	public final boolean isCopniWaveSupported() {
		return copniWaveSupported;
	}

	/**
	 * @param tsmProvisioningUrl the tsmProvisioningUrl to set
	 */
	public final void setTsmProvisioningUrl(String tsmProvisioningUrl) {
		this.tsmProvisioningUrl = tsmProvisioningUrl;
	}

	/**
	 * @return the embeddedSeSupported
	 */
	public final boolean isEmbeddedSeSupported() {
		return embeddedSeSupported;
	}

	/**
	 * @param tsmCounterResetUrl the tsmCounterResetUrl to set
	 */
	public final void setTsmCounterResetUrl(String tsmCounterResetUrl) {
		this.tsmCounterResetUrl = tsmCounterResetUrl;
	}

	/**
	 * @return the microSdSupported
	 */
	public final boolean isMicroSdSupported() {
		return microSdSupported;
	}

	/**
	 * @param termsAndCondUrlEng the termsAndCondUrlEng to set
	 */
	public final void setTermsAndCondUrlEng(String termsAndCondUrlEng) {
		this.termsAndCondUrlEng = termsAndCondUrlEng;
	}

	/**
	 * @return the serviceRegistration
	 */
	public final boolean isServiceRegistration() {
		return serviceRegistration;
	}

	/**
	 * @param termsAndCondUrlSimChi the termsAndCondUrlSimChi to set
	 */
	public final void setTermsAndCondUrlSimChi(String termsAndCondUrlSimChi) {
		this.termsAndCondUrlSimChi = termsAndCondUrlSimChi;
	}

	/**
	 * @return the listServiceDownload
	 */
	public final boolean isListServiceDownload() {
		return listServiceDownload;
	}

	/**
	 * @param termsAndCondUrlTradChi the termsAndCondUrlTradChi to set
	 */
	public final void setTermsAndCondUrlTradChi(String termsAndCondUrlTradChi) {
		this.termsAndCondUrlTradChi = termsAndCondUrlTradChi;
	}

	/**
	 * @return the numberOfTransactionLogs
	 */
	public final int getNumberOfTransactionLogs() {
		// 0 when num_of_transaction_logs was absent or blank at load time.
		return numberOfTransactionLogs;
	}

	/**
	 * @param quesAndAnsUrlEng the quesAndAnsUrlEng to set
	 */
	public final void setQuesAndAnsUrlEng(String quesAndAnsUrlEng) {
		this.quesAndAnsUrlEng = quesAndAnsUrlEng;
	}

	/**
	 * @param quesAndAnsUrlSimChi the quesAndAnsUrlSimChi to set
	 */
	public final void setQuesAndAnsUrlSimChi(String quesAndAnsUrlSimChi) {
		this.quesAndAnsUrlSimChi = quesAndAnsUrlSimChi;
	}

	/**
	 * @param quesAndAnsUrlTradChi the quesAndAnsUrlTradChi to set
	 */
	public final void setQuesAndAnsUrlTradChi(String quesAndAnsUrlTradChi) {
		this.quesAndAnsUrlTradChi = quesAndAnsUrlTradChi;
	}

	/**
	 * @param contactUsUrlEng the contactUsUrlEng to set
	 */
	public final void setContactUsUrlEng(String contactUsUrlEng) {
		this.contactUsUrlEng = contactUsUrlEng;
	}

	/**
	 * @param contactUsUrlSimChi the contactUsUrlSimChi to set
	 */
	public final void setContactUsUrlSimChi(String contactUsUrlSimChi) {
		this.contactUsUrlSimChi = contactUsUrlSimChi;
	}

	/**
	 * @param contactUsUrlTradChi the contactUsUrlTradChi to set
	 */
	public final void setContactUsUrlTradChi(String contactUsUrlTradChi) {
		this.contactUsUrlTradChi = contactUsUrlTradChi;
	}

	/**
	 * @param jsonAccessCode the jsonAccessCode to set
	 */
	public final void setJsonAccessCode(String jsonAccessCode) {
		this.jsonAccessCode = jsonAccessCode;
	}

	/**
	 * @return the termsAndCondUrlEng
	 */
	public final String getTermsAndCondUrlEng() {
		return termsAndCondUrlEng;
	}

	/**
	 * @param vasDevId the vasDevId to set
	 */
	public final void setVasDevId(String vasDevId) {
		this.vasDevId = vasDevId;
	}

	/**
	 * @return the tsmProvisioningUrl
	 */
	public final String getTsmProvisioningUrl() {
		return tsmProvisioningUrl;
	}

	/**
	 * @param vasDevPwd the vasDevPwd to set
	 */
	public final void setVasDevPwd(String vasDevPwd) {
		this.vasDevPwd = vasDevPwd;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Builds one line in two sections: first each property key name under an upper-case label,
		// then each field's current value under its own label. Some labels differ from field
		// names, for example jsonAccessCode is printed as jwasPw. Every entry, including the last,
		// ends with ", " before the closing " )".
		StringBuilder sb = new StringBuilder();
		sb.append("WalletProperties ( ");
		// Object's toString supplies the class name and identity hash, since this class does not
		// override hashCode.
		sb.append(super.toString()).append(", ");
		sb.append("BANK_CODE = ").append(this.bankCodeKey).append(", ");
		sb.append("BANK_NAME = ").append(this.bankNameKey).append(", ");
		sb.append("CONTACT_US_URL_EN_US = ").append(this.contactUsUrlEnUsKey).append(", ");
		sb.append("CONTACT_US_URL_ZH_CN = ").append(this.contactUsUrlZhCnKey).append(", ");
		sb.append("CONTACT_US_URL_ZH_TW = ").append(this.contactUsUrlZhTwKey).append(", ");
		sb.append("COPNI_WAVE_SUPPORTED = ").append(this.copniWaveSupportedKey).append(", ");
		sb.append("EMBEDDED_SE_SUPPORTED = ").append(this.embeddedSeSupportedKey).append(", ");
		sb.append("FUNC_LOGGER_ENABLED = ").append(this.funcLoggerEnabledKey).append(", ");
		sb.append("GCM_SENDER_ID = ").append(this.gcmSenderIdKey).append(", ");
		sb.append("JSON_ACCESS_CODE = ").append(this.jsonAccessCodeKey).append(", ");
		sb.append("JWAS_ACTION_RESULT_URL = ").append(this.jwasActionResultUrlKey).append(", ");
		sb.append("JWAS_APPROVAL_URL = ").append(this.jwasApprovalUrlKey).append(", ");
		sb.append("JWAS_GET_ACTION_URL = ").append(this.jwasGetActionUrlKey).append(", ");
		sb.append("JWAS_PIN_PUBLIC_KEY_UPDATE_URL = ").append(this.jwasPinPublicKeyUpdateUrlKey).append(", ");
		sb.append("JWAS_PIN_RESET_URL = ").append(this.jwasPinResetUrlKey).append(", ");
		sb.append("JWAS_REGISTER_URL = ").append(this.jwasRegisterUrlKey).append(", ");
		sb.append("JWAS_SERVICE_DOWNLOAD_RESULT_URL = ").append(this.jwasServiceDownloadResultUrlKey).append(", ");
		sb.append("JWAS_SERVICE_PRE_REG_URL = ").append(this.jwasServicePreRegUrlKey).append(", ");
		sb.append("LIST_SERVICE_DOWNLOAD = ").append(this.listServiceDownloadKey).append(", ");
		sb.append("MANUAL_COUNTER_RESET = ").append(this.manualCounterResetKey).append(", ");
		sb.append("MANUAL_SERVICE_TERMINATION = ").append(this.manualServiceTerminationKey).append(", ");
		sb.append("MANUAL_WALLET_PIN_RESET = ").append(this.manualWalletPinResetKey).append(", ");
		sb.append("MICRO_SD_SUPPORTED = ").append(this.microSdSupportedKey).append(", ");
		sb.append("NUM_OF_TXN_LOGS = ").append(this.numOfTransactionLogsKey).append(", ");
		sb.append("QUES_AND_ANS_URL_EN_US = ").append(this.quesAndAnsUrlEnUsKey).append(", ");
		sb.append("QUES_AND_ANS_URL_ZH_CN = ").append(this.quesAndAnsUrlZhCnKey).append(", ");
		sb.append("QUES_AND_ANS_URL_ZH_TW = ").append(this.quesAndAnsUrlZhTwKey).append(", ");
		sb.append("REPORT_EMAIL = ").append(this.reportEmailKey).append(", ");
		sb.append("SERVICE_REGISTRATION = ").append(this.serviceRegistrationKey).append(", ");
		sb.append("SE_LOGGER_ENABLED = ").append(this.seLoggerEnabledKey).append(", ");
		sb.append("TERMS_AND_COND_URL_EN_US = ").append(this.termsAndCondUrlEnUsKey).append(", ");
		sb.append("TERMS_AND_COND_URL_ZH_CN = ").append(this.termsAndCondUrlZhCnKey).append(", ");
		sb.append("TERMS_AND_COND_URL_ZH_TW = ").append(this.termsAndCondUrlZhTwKey).append(", ");
		sb.append("TSM_COUNTER_RESET_URL = ").append(this.tsmCounterResetUrlKey).append(", ");
		sb.append("TSM_PROVISIONING_URL = ").append(this.tsmProvisioningUrlKey).append(", ");
		sb.append("UICC_SUPPORTED = ").append(this.uiccSupportedKey).append(", ");
		sb.append("VAS_DEV_ID = ").append(this.vasDevIdKey).append(", ");
		sb.append("VAS_DEV_PWD = ").append(this.vasDevPwdKey).append(", ");
		sb.append("VERSION = ").append(this.versionKey).append(", ");
		sb.append("WALLET_DEFAULT_LANGUAGE = ").append(this.defaultLanguageKey).append(", ");
		sb.append("WALLET_IDLE_TIMEOUT = ").append(this.walletIdleTimeoutKey).append(", ");
		sb.append("bankCode = ").append(this.bankCode).append(", ");
		sb.append("bankName = ").append(this.bankName).append(", ");
		sb.append("contactUsUrlEng = ").append(this.contactUsUrlEng).append(", ");
		sb.append("contactUsUrlSimChi = ").append(this.contactUsUrlSimChi).append(", ");
		sb.append("contactUsUrlTradChi = ").append(this.contactUsUrlTradChi).append(", ");
		sb.append("copniWaveSupported = ").append(this.copniWaveSupported).append(", ");
		sb.append("embeddedSeSupported = ").append(this.embeddedSeSupported).append(", ");
		sb.append("funcLoggerEnabled = ").append(this.funcLoggerEnabled).append(", ");
		sb.append("gcmSenderId = ").append(this.gcmSenderId).append(", ");
		sb.append("jwasActionResultUrl = ").append(this.jwasActionResultUrl).append(", ");
		sb.append("jwasApprovalUrl = ").append(this.jwasApprovalUrl).append(", ");
		sb.append("jwasGetActionUrl = ").append(this.jwasGetActionUrl).append(", ");
		sb.append("jwasPinPublicKeyUpdateUrl = ").append(this.jwasPinPublicKeyUpdateUrl).append(", ");
		sb.append("jwasPinResetUrl = ").append(this.jwasPinResetUrl).append(", ");
		sb.append("jwasPw = ").append(this.jsonAccessCode).append(", ");
		sb.append("jwasRegisterUrl = ").append(this.jwasRegisterUrl).append(", ");
		sb.append("jwasServiceDownloadResultUrl = ").append(this.jwasServiceDownloadResultUrl).append(", ");
		sb.append("jwasServicePreRegUrl = ").append(this.jwasServicePreRegUrl).append(", ");
		sb.append("listServiceDownload = ").append(this.listServiceDownload).append(", ");
		sb.append("manualCounterReset = ").append(this.manualCounterReset).append(", ");
		sb.append("manualServiceTermination = ").append(this.manualServiceTermination).append(", ");
		sb.append("manualWalletPinReset = ").append(this.manualWalletPinReset).append(", ");
		sb.append("microSdSupported = ").append(this.microSdSupported).append(", ");
		sb.append("numberOfTransactionLogs = ").append(this.numberOfTransactionLogs).append(", ");
		// Appends the whole Properties table through its own toString, followed later by the
		// supportedElements list in the same way.
		sb.append("properties = ").append(this.properties).append(", ");
		sb.append("questionsAndAnswersUrlEng = ").append(this.quesAndAnsUrlEng).append(", ");
		sb.append("questionsAndAnswersUrlSimChi = ").append(this.quesAndAnsUrlSimChi).append(", ");
		sb.append("questionsAndAnswersUrlTradChi = ").append(this.quesAndAnsUrlTradChi).append(", ");
		sb.append("reportEmail = ").append(this.reportEmail).append(", ");
		sb.append("seLoggerEnabled = ").append(this.seLoggerEnabled).append(", ");
		sb.append("serviceRegistration = ").append(this.serviceRegistration).append(", ");
		sb.append("supportedSecureElements = ").append(this.supportedElements).append(", ");
		sb.append("termsAndConditionsUrlEng = ").append(this.termsAndCondUrlEng).append(", ");
		sb.append("termsAndConditionsUrlSimChi = ").append(this.termsAndCondUrlSimChi).append(", ");
		sb.append("termsAndConditionsUrlTradChi = ").append(this.termsAndCondUrlTradChi).append(", ");
		sb.append("tsmCounterResetUrl = ").append(this.tsmCounterResetUrl).append(", ");
		sb.append("tsmProvisioningUrl = ").append(this.tsmProvisioningUrl).append(", ");
		sb.append("uiccSupported = ").append(this.uiccSupported).append(", ");
		sb.append("vasDevId = ").append(this.vasDevId).append(", ");
		sb.append("vasDevPwd = ").append(this.vasDevPwd).append(", ");
		sb.append("version = ").append(this.version).append(", ");
		sb.append("walletDefaultLanguage = ").append(this.walletDefaultLanguage).append(", ");
		sb.append("walletIdleTimeout = ").append(this.walletIdleTimeout).append(", ");
		sb.append(" )");
		return sb.toString();
	}

	/**
	 * @return the jwasServicePreRegUrl
	 */
	public final String getJwasServicePreRegUrl() {
		// null when jwas_service_pre_reg_url was missing or blank at load time.
		return jwasServicePreRegUrl;
	}

	/**
	 * @return the jwasGetActionUrl
	 */
	public final String getJwasGetActionUrl() {
		return jwasGetActionUrl;
	}

	/**
	 * @return the jwasPinResetUrl
	 */
	public final String getJwasPinResetUrl() {
		return jwasPinResetUrl;
	}

	/**
	 * @return the jwasPinPublicKeyUpdateUrl
	 */
	public final String getJwasPinPublicKeyUpdateUrl() {
		// As with every String getter here, null when the key was missing or blank at load time,
		// unless a setter stored something else.
		return jwasPinPublicKeyUpdateUrl;
	}
}
