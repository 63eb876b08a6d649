/*
 * Seeds the WALLET_PARAM table with configured values and copies a few of them into the WalletInfo
 * singleton. The setters fill the fields first. populateWalletParams then inserts each of 21 keys
 * only when getByName finds no row for it, so stored rows are never overwritten and a repeat run
 * adds nothing. applyToWalletInfo reads bankCode, walletIdleTimeout and jwasPasscode back from the
 * table, so it depends on those rows already existing, normally through an earlier
 * populateWalletParams call. Every DAO call opens and closes the database on its own.
 */
package com.syvovex.wallet.cache;

import com.syvovex.core.log.Logger;
import com.syvovex.wallet.object.domain.WalletInfo;

/**
 * 
 * Handler of WalletParam table population
 */
public class PopulateTables {

	private Logger log = Logger.getLogger(PopulateTables.class);

	/**
	 * Must be set before populateWalletParams or applyToWalletInfo runs, since both dereference it
	 * at every step.
	 */
	private WalletParamDao walletParamDao;
	private String bankCode;
	private String gcmSenderId;
	private String walletIdleTimeout;
	private String jwasRegisterUrl;
	private String jwasServicePreRegUrl;
	private String jwasGetActionUrl;
	private String jwasPinResetUrl;
	private String jwasPinPublicKeyUpdateUrl;
	private String tsmProvisioningUrl;
	private String tsmCounterResetUrl;
	/**
	 * vasDevId and vasDevPwd are the only values populateWalletParams checks for null; while
	 * either is unset its key is skipped and no row is written for it.
	 */
	private String vasDevId;
	private String vasDevPwd;
	private String jwasPasscode;
	private String jwasActionResultUrl;
	/**
	 * Both logger flags are kept as the configured text and stored unchanged; nothing in this
	 * class parses them.
	 */
	private String loggerFuncEnabled;
	private String loggerSeEnabled;
	private String jwasApprovalUrl;
	private String jwasServiceDownloadResultUrl;

	/**
	 * Populate WalletParamDao database values
	 */
	public void populateWalletParams() {
		log.debug("In populateWalletParam() of PopulateTables...");
		
		// Each check costs a SELECT and each add an INSERT, and each opens and closes the
		// database. A first run therefore makes 21 lookups and up to 21 inserts, while a later run
		// with every key present makes only the lookups.
		if (walletParamDao.getByName("bankCode") == null)
			walletParamDao.add("bankCode", bankCode);

		if (walletParamDao.getByName("gcmSenderId") == null)
			walletParamDao.add("gcmSenderId", gcmSenderId);

		// walletPinEnabled, isServiceDetailsSet and walletReady take fixed values rather than
		// fields; String.valueOf stores them as the text "true" or "false".
		if (walletParamDao.getByName("walletPinEnabled") == null)
			walletParamDao.add("walletPinEnabled", String.valueOf(true));

		if (walletParamDao.getByName("walletIdleTimeout") == null)
			walletParamDao.add("walletIdleTimeout", walletIdleTimeout);

		// The stored-row test comes first in the condition, so the lookup runs even when vasDevId
		// is null.
		if (walletParamDao.getByName("vasDevId") == null && vasDevId != null)
			walletParamDao.add("vasDevId", vasDevId);

		if (walletParamDao.getByName("vasDevPwd") == null && vasDevPwd != null)
			walletParamDao.add("vasDevPwd", vasDevPwd);

		if (walletParamDao.getByName("jwasPasscode") == null)
			walletParamDao.add("jwasPasscode", jwasPasscode);

		// Some keys differ from their field names: jwasRegisterUrl is stored as JWAS_GCM_REG_URL,
		// jwasServicePreRegUrl as JWAS_PRE_REG_URL and jwasPinPublicKeyUpdateUrl as
		// JWAS_KEY_UPDATE_URL, while others keep camelCase names. Readers must use these exact
		// keys; for example, the JWAS tasks look up JWAS_GET_ACTION_URL, JWAS_KEY_UPDATE_URL and
		// JWAS_PIN_RESET_URL.
		if (walletParamDao.getByName("JWAS_GCM_REG_URL") == null)
			walletParamDao.add("JWAS_GCM_REG_URL", jwasRegisterUrl);

		if (walletParamDao.getByName("JWAS_PRE_REG_URL") == null)
			walletParamDao.add("JWAS_PRE_REG_URL", jwasServicePreRegUrl);

		if (walletParamDao.getByName("JWAS_GET_ACTION_URL") == null)
			walletParamDao.add("JWAS_GET_ACTION_URL", jwasGetActionUrl);

		if (walletParamDao.getByName("JWAS_PIN_RESET_URL") == null)
			walletParamDao.add("JWAS_PIN_RESET_URL", jwasPinResetUrl);

		if (walletParamDao.getByName("jwasActionResultUrl") == null)
			walletParamDao.add("jwasActionResultUrl", jwasActionResultUrl);

		if (walletParamDao.getByName("JWAS_KEY_UPDATE_URL") == null)
			walletParamDao.add("JWAS_KEY_UPDATE_URL", jwasPinPublicKeyUpdateUrl);

		if (walletParamDao.getByName("jwasApprovalUrl") == null)
			walletParamDao.add("jwasApprovalUrl", jwasApprovalUrl);

		if (walletParamDao.getByName("jwasServiceDownloadResultUrl") == null)
			walletParamDao.add("jwasServiceDownloadResultUrl",
					jwasServiceDownloadResultUrl);

		if (walletParamDao.getByName("tsmProvisioningUrl") == null)
			walletParamDao.add("tsmProvisioningUrl", tsmProvisioningUrl);

		if (walletParamDao.getByName("tsmCounterResetUrl") == null)
			walletParamDao.add("tsmCounterResetUrl", tsmCounterResetUrl);

		if (walletParamDao.getByName("loggerFuncEnabled") == null)
			walletParamDao.add("loggerFuncEnabled", loggerFuncEnabled);

		if (walletParamDao.getByName("loggerSeEnabled") == null)
			walletParamDao.add("loggerSeEnabled", loggerSeEnabled);

		// These two flags are seeded as "false" only once; later changes must go through
		// WalletParamDao.saveWalletParam or updateByName, because this method never updates an
		// existing row.
		if (walletParamDao.getByName("isServiceDetailsSet") == null)
			walletParamDao.add("isServiceDetailsSet", String.valueOf(false));

		if (walletParamDao.getByName("walletReady") == null)
			walletParamDao.add("walletReady", String.valueOf(false));

	}

	// Getters and Setters

	public final void setWalletParamDao(WalletParamDao walletParamDao) {
		this.walletParamDao = walletParamDao;
	}

	public final void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	/**
	 * Copies three stored values into the WalletInfo singleton, taking them from the table rather
	 * than from this object's fields, so values already in the database win over newly configured
	 * ones. Each of the three rows must exist, and walletIdleTimeout must hold a decimal integer:
	 * "300" becomes 300, while non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void applyToWalletInfo() {
		WalletInfo walletInfo = WalletInfo.getInstance();
		walletInfo.setBankCode(walletParamDao.getByName("bankCode")
				.getParamValue());
		walletInfo.setWalletIdleTimeout(Integer.parseInt(walletParamDao
				.getByName("walletIdleTimeout").getParamValue()));
		walletInfo.setJwasPasscode(walletParamDao.getByName("jwasPasscode")
				.getParamValue());
	}

	public final void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}

	public final String getBankCode() {
		return bankCode;
	}

	public final void setWalletIdleTimeout(String walletIdleTimeout) {
		this.walletIdleTimeout = walletIdleTimeout;
	}

	public final String getGcmSenderId() {
		return gcmSenderId;
	}

	public final void setJwasRegisterUrl(String jwasRegisterUrl) {
		this.jwasRegisterUrl = jwasRegisterUrl;
	}

	public final String getWalletIdleTimeout() {
		return walletIdleTimeout;
	}

	public final void setJwasServicePreRegUrl(String jwasServicePreRegUrl) {
		this.jwasServicePreRegUrl = jwasServicePreRegUrl;
	}

	public final String getJwasRegisterUrl() {
		return jwasRegisterUrl;
	}

	public final void setJwasGetActionUrl(String jwasGetActionUrl) {
		this.jwasGetActionUrl = jwasGetActionUrl;
	}

	public final String getJwasServicePreRegUrl() {
		return jwasServicePreRegUrl;
	}

	public final void setJwasPinResetUrl(String jwasPinResetUrl) {
		this.jwasPinResetUrl = jwasPinResetUrl;
	}

	public final String getJwasGetActionUrl() {
		return jwasGetActionUrl;
	}

	public final void setJwasPinPublicKeyUpdateUrl(
			String jwasPinPublicKeyUpdateUrl) {
		this.jwasPinPublicKeyUpdateUrl = jwasPinPublicKeyUpdateUrl;
	}

	public final String getJwasPinResetUrl() {
		return jwasPinResetUrl;
	}

	public final void setTsmProvisioningUrl(String tsmProvisioningUrl) {
		this.tsmProvisioningUrl = tsmProvisioningUrl;
	}

	public final String getJwasPinPublicKeyUpdateUrl() {
		return jwasPinPublicKeyUpdateUrl;
	}

	public final void setTsmCounterResetUrl(String tsmCounterResetUrl) {
		this.tsmCounterResetUrl = tsmCounterResetUrl;
	}

	public final String getTsmProvisioningUrl() {
		return tsmProvisioningUrl;
	}

	public final void setVasDevId(String vasDevId) {
		this.vasDevId = vasDevId;
	}

	public final String getTsmCounterResetUrl() {
		return tsmCounterResetUrl;
	}

	public final void setVasDevPwd(String vasDevPwd) {
		this.vasDevPwd = vasDevPwd;
	}

	public final String getVasDevId() {
		return vasDevId;
	}

	public final void setJwasPasscode(String jwasPasscode) {
		this.jwasPasscode = jwasPasscode;
	}

	public final String getVasDevPwd() {
		return vasDevPwd;
	}

	public final void setJwasActionResultUrl(String jwasActionResultUrl) {
		this.jwasActionResultUrl = jwasActionResultUrl;
	}

	public final String getJwasPasscode() {
		return jwasPasscode;
	}

	public final void setLoggerFuncEnabled(String loggerFuncEnabled) {
		this.loggerFuncEnabled = loggerFuncEnabled;
	}

	public final String getJwasActionResultUrl() {
		return jwasActionResultUrl;
	}

	public final void setLoggerSeEnabled(String loggerSeEnabled) {
		this.loggerSeEnabled = loggerSeEnabled;
	}

	public final String getLoggerFuncEnabled() {
		return loggerFuncEnabled;
	}

	public void setJwasApprovalUrl(String jwasApprovalUrl) {
		this.jwasApprovalUrl = jwasApprovalUrl;
	}

	public final String getLoggerSeEnabled() {
		return loggerSeEnabled;
	}

	public void setJwasServiceDownloadResultUrl(
			String jwasServiceDownloadResultUrl) {
		this.jwasServiceDownloadResultUrl = jwasServiceDownloadResultUrl;
	}

	public String getJwasApprovalUrl() {
		return jwasApprovalUrl;
	}

	public String getJwasServiceDownloadResultUrl() {
		return jwasServiceDownloadResultUrl;
	}

	@Override
	public String toString() {
		// Lists every field in alphabetical order after super.toString(), including the logger and
		// the DAO; the last field keeps its ", " separator, so the text ends in ",  )".
		StringBuilder b = new StringBuilder();
		b.append("PopulateTables ( ");
		b.append(super.toString()).append(", ");
		b.append("bankCode = ").append(this.bankCode).append(", ");
		b.append("gcmSenderId = ").append(this.gcmSenderId).append(", ");
		b.append("jwasActionResultUrl = ").append(this.jwasActionResultUrl)
				.append(", ");
		b.append("jwasApprovalUrl = ").append(this.jwasApprovalUrl).append(", ");
		b.append("jwasGetActionUrl = ").append(this.jwasGetActionUrl)
				.append(", ");
		b.append("jwasPasscode = ").append(this.jwasPasscode).append(", ");
		b.append("jwasPinPublicKeyUpdateUrl = ")
				.append(this.jwasPinPublicKeyUpdateUrl).append(", ");
		b.append("jwasPinResetUrl = ").append(this.jwasPinResetUrl)
				.append(", ");
		b.append("jwasRegisterUrl = ").append(this.jwasRegisterUrl)
				.append(", ");
		b.append("jwasServiceDownloadResultUrl = ")
				.append(this.jwasServiceDownloadResultUrl).append(", ");
		b.append("jwasServicePreRegUrl = ").append(this.jwasServicePreRegUrl)
				.append(", ");
		b.append("log = ").append(this.log).append(", ");
		b.append("loggerFuncEnabled = ").append(this.loggerFuncEnabled)
				.append(", ");
		b.append("loggerSeEnabled = ").append(this.loggerSeEnabled).append(", ");
		b.append("tsmCounterResetUrl = ").append(this.tsmCounterResetUrl)
				.append(", ");
		b.append("tsmProvisioningUrl = ").append(this.tsmProvisioningUrl)
				.append(", ");
		b.append("vasDevId = ").append(this.vasDevId).append(", ");
		b.append("vasDevPwd = ").append(this.vasDevPwd).append(", ");
		b.append("walletIdleTimeout = ").append(this.walletIdleTimeout)
				.append(", ");
		b.append("walletParamDao = ").append(this.walletParamDao).append(", ");
		b.append(" )");
		return b.toString();
	}

}
