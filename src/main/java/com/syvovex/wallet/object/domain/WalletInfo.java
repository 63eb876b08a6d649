package com.syvovex.wallet.object.domain;

import com.syvovex.util.Validator;

/**
 * Domain object for containing information about the wallet and its payment service.
 * 
 */
public class WalletInfo {

	/**
	 * Default flags
	 */
	public static final int DEFAULT_FLAGS = 0x1F | 0x01;

	/**
	 * Singleton instance.
	 */
	private static WalletInfo instance = null;

	/**
	 * Gets instance.
	 * 
	 * @return the single class instance.
	 */
	public static WalletInfo getInstance() {
		// Created on first call and shared afterwards, so every caller reads and changes the same
		// state.
		if (instance == null) {
			instance = new WalletInfo();
		}
		return instance;
	}

	/**
	 * JWAS Passcode.
	 */
	private String jwasPasscode;

	/**
	 * Hash of REG_ID stored in the SE.
	 */
	private String regIdHashFromSe;

	/**
	 * Bank code.
	 */
	private String bankCode;

	/**
	 * Bank name.
	 */
	private String bankName;

	/**
	 * To indicate is manual service termination required or not
	 */
	private boolean manualServiceTermination = false;

	/**
	 * To indicate is manual service registration supported or not
	 */
	private boolean serviceRegSupported = false;

	/**
	 * To indicate is manual wallet pin reset required or not
	 */
	private boolean manualWalletPinReset = false;

	/**
	 * To indicate is manual counter reset required or not
	 */
	private boolean manualCounterReset = false;

	/**
	 * Device IMEI
	 */
	private String imei;

	/**
	 * If a COPNI device is plugged in.
	 */
	private boolean copniPlugged;

	/**
	 * To indicate is MCVAS is supported or not.
	 */
	private boolean mcvasSupported = false;

	/**
	 * Payment timeout. Set to –1 if it has not been transmitted
	 * yet.
	 */
	private int paymentTimeout = -1;

	/**
	 * If RegID in DB and RegID in SE are same or not.
	 */
	private boolean regIdValid = false;

	/**
	 * If RegID in DB and RegID in SE are checked or not.
	 */
	private boolean regIdChecked = false;

	/**
	 * Language code
	 */
	private String language;

	/**
	 * Report email.
	 */
	private String reportEmail;

	/**
	 * SE ID of wallet.
	 */
	private String seId;

	/**
	 * SE Type
	 */
	private Integer seType;

	/**
	 * AID of selected service
	 */
	private String selectedAid = "";

	/**
	 * Idle timeout.
	 */
	private int walletIdleTimeout;

	/**
	 * Wallet PIN enabled or disabled.
	 */
	private boolean walletPinEnable;

	/**
	 * Version of wallet Pin.
	 */
	private String walletPinVersionNo;

	/**
	 * Wallet Pin is blocked or not.
	 */
	private boolean walletPinBlocked;

	/**
	 * Whether wallet is busy.
	 */
	private boolean walletBusy = false;

	/**
	 * Private Constructor.
	 */
	private WalletInfo() {

	}

	public final String getBankCode() {
		return this.bankCode;
	}

	public final String getBankName() {
		return this.bankName;
	}

	public final String getImei() {
		return this.imei;
	}

	/**
	 * @return the accessCode
	 */
	public final String getJwasPasscode() {
		return this.jwasPasscode;
	}

	public final String getLanguage() {
		return this.language;
	}

	/**
	 * @return the paymentTimeout
	 */
	public final int getPaymentTimeout() {
		// Returns -1 until a timeout is set, and again after reset(); callers must treat -1 as "no
		// value", not as a duration.
		return this.paymentTimeout;
	}

	/**
	 * @return the regIdHash
	 */
	public final String getRegIdHashFromSe() {
		return this.regIdHashFromSe;
	}

	public final String getReportEmail() {
		return this.reportEmail;
	}

	public final String getSeId() {
		return this.seId;
	}

	/**
	 * The SE type is a boxed Integer and stays null until set, so unboxing it without a check can
	 * throw.
	 */
	public final Integer getSeType() {
		return this.seType;
	}

	/**
	 * Returns an empty string until setSelectedAid is called; it can then be null if null was set.
	 */
	public final String getSelectedAid() {
		return this.selectedAid;
	}

	/**
	 * @return the walletIdleTimeout
	 */
	public final int getWalletIdleTimeout() {
		// Reads 0 until set; no unit or range is enforced here.
		return this.walletIdleTimeout;
	}

	/**
	 * @return the walletPinVersionNo
	 */
	public final String getWalletPinVersionNo() {
		return this.walletPinVersionNo;
	}

	/**
	 * @return the copniPlugged
	 */
	public final boolean isCopniPlugged() {
		return this.copniPlugged;
	}

	public boolean isManualCounterReset() {
		return this.manualCounterReset;
	}

	public boolean isManualServiceTermination() {
		return this.manualServiceTermination;
	}

	public boolean isManualWalletPinReset() {
		return this.manualWalletPinReset;
	}

	/**
	 * @return the mcvasSupported
	 */
	public final boolean isMcvasSupported() {
		return this.mcvasSupported;
	}

	/**
	 * @return the regIdChecked
	 */
	public final boolean isRegIdChecked() {
		return this.regIdChecked;
	}

	/**
	 * @return the regIdValid
	 */
	public final boolean isRegIdValid() {
		// regIdValid and regIdChecked are set independently; neither setter changes the other
		// flag.
		return this.regIdValid;
	}

	/**
	 * @return the serviceRegSupported
	 */
	public final boolean isServiceRegSupported() {
		return this.serviceRegSupported;
	}

	public boolean isWalletBusy() {
		return this.walletBusy;
	}

	public final boolean isWalletPinBlocked() {
		return this.walletPinBlocked;
	}

	public final boolean isWalletPinEnable() {
		return this.walletPinEnable;
	}

	/**
	 * Resets wallet info information in wallet.
	 */
	public void reset() {
		// Restores only the "not transmitted yet" marker of -1. Every other field keeps its
		// current value.
		this.paymentTimeout = -1;
	}

	/**
	 * 
	 * @param bankCode
	 */
	public final void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	/**
	 * 
	 * @param bankName
	 */
	public final void setBankName(String bankName) {
		this.bankName = bankName;
	}

	/**
	 * @param copniPlugged
	 *            the copniPlugged to set
	 */
	public final void setCopniPlugged(boolean copniPlugged) {
		this.copniPlugged = copniPlugged;
	}

	/**
	 * 
	 * @param imei
	 */
	public final void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * @param accessCode
	 *            the accessCode to set
	 */
	public final void setJwasPasscode(String accessCode) {
		this.jwasPasscode = accessCode;
	}

	/**
	 * 
	 * @param language
	 */
	public final void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @param manualCounterReset
	 *            the manualCounterReset to set
	 */
	public void setManualCounterReset(boolean manualCounterReset) {
		this.manualCounterReset = manualCounterReset;
	}

	/**
	 * @param manualServiceTermination
	 *            the manualServiceTermination to set
	 */
	public void setManualServiceTermination(boolean manualServiceTermination) {
		this.manualServiceTermination = manualServiceTermination;
	}

	/**
	 * @param manualWalletPinReset
	 *            the manualWalletPinReset to set
	 */
	public void setManualWalletPinReset(boolean manualWalletPinReset) {
		this.manualWalletPinReset = manualWalletPinReset;
	}

	/**
	 * @param mcvasSupported
	 *            the mcvasSupported to set
	 */
	public final void setMcvasSupported(boolean mcvasSupported) {
		this.mcvasSupported = mcvasSupported;
	}

	public final void setPaymentTimeout(int value) {
		// Any value is accepted. Setting -1 makes the timeout read as not transmitted again.
		this.paymentTimeout = value;
	}

	/**
	 * @param regIdChecked
	 *            the regIdChecked to set
	 */
	public final void setRegIdChecked(boolean regIdChecked) {
		this.regIdChecked = regIdChecked;
	}

	/**
	 * @param regIdHash
	 *            the regIdHash to set
	 */
	public final void setRegIdHashFromSe(String regIdHash) {
		this.regIdHashFromSe = regIdHash;
	}

	/**
	 * @param regIdValid
	 *            the regIdValid to set
	 */
	public final void setRegIdValid(boolean regIdValid) {
		this.regIdValid = regIdValid;
	}

	/**
	 * @param reportEmail
	 *            the reportEmail to set
	 */
	public final void setReportEmail(String reportEmail) {
		this.reportEmail = reportEmail;
	}

	/**
	 * 
	 * @param seId
	 */
	public final void setSeId(String seId) {
		this.seId = seId;
	}

	/**
	 * 
	 * @param seType
	 */
	public final void setSeType(Integer seType) {
		this.seType = seType;
	}

	public final void setSelectedAid(String aid) {
		this.selectedAid = aid;
	}

	/**
	 * @param serviceRegSupported
	 *            the serviceRegSupported to set
	 */
	public final void setServiceRegSupported(boolean serviceRegSupported) {
		this.serviceRegSupported = serviceRegSupported;
	}

	public void setWalletBusy(boolean walletBusy) {
		this.walletBusy = walletBusy;
	}

	/**
	 * @param walletIdleTimeout
	 *            the walletIdleTimeout to set
	 */
	public final void setWalletIdleTimeout(int walletIdleTimeout) {
		this.walletIdleTimeout = walletIdleTimeout;
	}

	public final void setWalletPinBlocked(boolean walletPinBlocked) {
		this.walletPinBlocked = walletPinBlocked;
	}

	/**
	 * @param walletPinEnable
	 *            the walletPinEnable to set
	 */
	public final void setWalletPinEnable(boolean walletPinEnable) {
		this.walletPinEnable = walletPinEnable;
	}

	/**
	 * @param walletPinVersionNo
	 *            the walletPinVersionNo to set
	 */
	public final void setWalletPinVersionNo(String walletPinVersionNo) {
		this.walletPinVersionNo = walletPinVersionNo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		// Replace the first two and last two characters of the passcode with '*'
		String maskJwasPasscode = "";
		if (!Validator.isBlank(this.jwasPasscode)) {
			// Masks the first two and last two characters and keeps the middle. For example,
			// "12345678" gives "**3456**", while any passcode of four characters or fewer, such as
			// "abc", becomes all stars ("***"). A blank passcode prints as an empty string.
			for (int i = 0; i < this.jwasPasscode.length(); i++) {
				if (i < 2 || i >= this.jwasPasscode.length() - 2) {
					maskJwasPasscode = maskJwasPasscode + "*";
				} else {
					maskJwasPasscode = maskJwasPasscode
							+ this.jwasPasscode.charAt(i);
				}
			}
		}

		final StringBuilder buffer = new StringBuilder();
		// super.toString() adds the class name and identity hash code of the singleton.
		buffer.append("WalletInfo ( ").append(super.toString()).append(", ");
		// The same masked value is printed under both accessCode and jwasPasscode; the raw
		// passcode is never appended.
		buffer.append("accessCode = ").append(maskJwasPasscode).append(", ");
		buffer.append("bankCode = ").append(this.bankCode).append(", ");
		buffer.append("bankName = ").append(this.bankName).append(", ");
		buffer.append("imei = ").append(this.imei).append(", ");
		buffer.append("isCopniPlugged = ").append(this.copniPlugged)
				.append(", ");
		buffer.append("isRegIdChecked = ").append(this.regIdChecked)
				.append(", ");
		buffer.append("isRegIdValid = ").append(this.regIdValid).append(", ");
		buffer.append("isWalletPinBlocked = ").append(this.walletPinBlocked)
				.append(", ");
		buffer.append("jwasPasscode = ").append(maskJwasPasscode).append(", ");
		buffer.append("language = ").append(this.language).append(", ");
		buffer.append("manualCounterReset = ").append(this.manualCounterReset)
				.append(", ");
		buffer.append("manualServiceTermination = ")
				.append(this.manualServiceTermination).append(", ");
		buffer.append("manualWalletPinReset = ")
				.append(this.manualWalletPinReset).append(", ");
		buffer.append("mcvasSupported = ").append(this.mcvasSupported)
				.append(", ");
		buffer.append("paymentTimeout = ").append(this.paymentTimeout)
				.append(", ");
		buffer.append("regIdHashFromSe = ").append(this.regIdHashFromSe)
				.append(", ");
		buffer.append("reportEmail = ").append(this.reportEmail).append(", ");
		buffer.append("seId = ").append(this.seId).append(", ");
		buffer.append("seType = ").append(this.seType).append(", ");
		buffer.append("selectedAid = ").append(this.selectedAid).append(", ");
		buffer.append("serviceRegSupported = ")
				.append(this.serviceRegSupported).append(", ");
		buffer.append("walletBusy = ").append(this.walletBusy).append(", ");
		buffer.append("walletIdleTimeout = ").append(this.walletIdleTimeout)
				.append(", ");
		buffer.append("walletPinEnable = ").append(this.walletPinEnable)
				.append(", ");
		buffer.append("walletPinVersionNo = ").append(this.walletPinVersionNo)
				.append(", ");
		buffer.append(" )");

		return buffer.toString();

	}
}
