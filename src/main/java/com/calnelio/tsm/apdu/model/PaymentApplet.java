package com.calnelio.tsm.apdu.model;

import com.calnelio.tsm.carddata.CardDetails;
import com.calnelio.tsm.carddata.CardInfo2;
import com.calnelio.tsm.carddata.CryptoParams;
import com.calnelio.tsm.carddata.StatusRecord;
import com.calnelio.tsm.carddata.TransactionLog2;
import com.calnelio.tsm.emv.keys.RsaPublicKeyData;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;

/**
 * This is the common interface of the payment applets AppletFactory builds, one class for each of
 * the four TYPE_ values. The current one is reached through AppletFactory.getInstance.
 */
public interface PaymentApplet {

	/**
	 * Reads the try counter of a PIN or code of the payment applet.
	 * @param ins The PIN or code type.
	 * @return The tries left.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public int getPinTryCounter(int ins)
			throws PayappException, SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException;

	/**
	 * Sends a proprietary command to the payment applet.
	 * @param ins The proprietary command.
	 * @param message The data corresponding to the proprietary command sent to the payment applet.
	 * @param length The total length of the message.
	 * @return The result of the command.
	 * @throws CertificateException2 API generated exception.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public int sendCommand(int ins, byte[] message, int length)
			throws CertificateException2, PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException, CertificateException2;

	/**
	 * Initializes the payment applet.
	 * @param debugMode Boolean value corresponding to the debug mode activation or not.
	 * @param strict Boolean value corresponding to the strict mode activation or not.
	 * @return The result of the initialization.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public int initialize(boolean debugMode, boolean strict)
			throws PayappException, SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException;

	/**
	 * Gets a cryptogram from the payment applet.
	 * @param buf The status record.
	 * @return The cryptogram.
	 * @throws SEException API generated exception.
	 * @throws PayappException API generated exception.
	 */
	public String getCryptogram(StatusRecord buf) throws PayappException,
			SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException;

	/**
	 * Opens the payment applet.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */

	public void open() throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException;

	/**
	 * Sets the ICC public key.
	 * @param applets The ICC public key.
	 * @throws CertificateException2 API generated exception.
	 */

	public void setIccPublicKey(RsaPublicKeyData applets)
			throws CertificateException2;

	/**
	 * Sets the alias.
	 * @param alias The alias value passed as a String object.
	 * @throws CertificateException2 API generated exception.
	 * @throws PayappException API generated exception.
	 */
	public void setAlias(String alias) throws PayappException,
			CertificateException2;

	/**
	 * Enables or disables the payment applet.
	 * @param enable Boolean value used to enable or disable the payment applet.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public void setEnabled(boolean enable) throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException;

	/**
	 * Verifies the signature of an incoming payment message.
	 * @param ins The incoming payment message.
	 * @param message The signature sent within the payment message.
	 * @param length The total length of the payment message.
	 * @param key Additional data passed as a byte array.
	 * @return True if the signature has been correctly verified, false else.
	 * @throws CertificateException2 API generated exception.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public boolean verifySignature(int ins, byte[] message, int length,
			byte[] key) throws CertificateException2, PayappException,
			SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException;

	/**
	 * Tells whether an issuer update is required during the payment.
	 * @param name First value checked.
	 * @param timeout Second value checked.
	 * @param enable Boolean option.
	 * @return True if an issuer update is required, false else.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public boolean isIssuerUpdateRequiredDuringPayment(String name, long timeout, boolean enable)
			throws ApplicationNotFoundException, SECommunicationException,
			SEOpenException, PayappException, SEException;

	/**
	 * Tells whether a passcode is required for an issuer update.
	 * @param enable First Boolean option.
	 * @param notify Second Boolean option.
	 * @param timeout Third option.
	 * @return True if a passcode is required, false else.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public boolean isPasscodeRequiredForIssuerUpdate(boolean enable, boolean notify, long timeout)
			throws ApplicationNotFoundException, SECommunicationException,
			SEOpenException, PayappException, SEException;

	/**
	 * Resets the try counter of a code of the payment applet.
	 * @param certificate The unblocking code provided as a byte array.
	 * @return Boolean value representing whether the reset succeeded or not.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public boolean resetCodeTryCounter(byte[] certificate) throws PayappException,
			SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException;

	/**
	 * Retrieves the payment application version.
	 * @return The payment application version.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws Exception generated exception.
	 */
	public String getVersion() throws PayappException, SEException, Exception;

	/**
	 * Sets the packet mode.
	 * @param mode Value representing either the default mode or the alternate mode.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 */
	public void setMode(int mode) throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException, CertificateException2;

	/**
	 * Closes the connection to the payment applet.
	 * @param debugMode Boolean option of the closing.
	 * @throws SEException API generated exception.
	 */
	public void closeConnection(boolean debugMode) throws SEException;

	
	/**
	 * Decrypts an incoming payment message.
	 * @param ins The incoming payment message.
	 * @param message The type of payment message.
	 * @param length The total length of the payment message.
	 * @return True if the message has been successfully decrypted, False otherwise.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 */
	public boolean decrypt(int ins, byte[] message, int length)
			throws PayappException, SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException, CertificateException2;

	
	

	/**
	 * Gets the PIN entry policy of the payment applet.
	 * @return An integer corresponding to the PIN entry policy.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public int getPinEntryPolicy() throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException;

	/**
	 * Retrieves the size of object i.
	 * @param i The order of the object to be retrieved.
	 * @return The object size as an integer.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public int getLength(int i) throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException;


	/**
	 * Sets or clears a flag.
	 * @param selectionFlag - Boolean - If True then set flag, otherwise clear flag
	 * @return The result
	 */
	public int setFlag(boolean selectionFlag) throws PayappException,
			SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException;

	/**
	 * Encrypts a payment message.
	 * @param ins The code of the incoming message.
	 * @param buf The message.
	 * @param lc The number of bytes of the incoming message.
	 * @return True if the message has been successfully encrypted, False otherwise.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 */
	public boolean encrypt(int ins, byte[] buf, int lc) throws PayappException,
			SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException, CertificateException2;

	/**
	 * Retrieves the total number of objects.
	 * @return Value passed as an integer.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public int getCount() throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException;

	/**
	 * Retrieves a payment record.
	 * @param leftRight Boolean option.
	 * @return The payment record.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws TransactionException API generated exception.
	 */
	public CryptoParams getPaymentRecord(boolean leftRight)
			throws PayappException, SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException, CertificateException2,
			TransactionException;

	/**
	 * Gets the label of i.
	 * @param i The order of the object to be retrieved.
	 * @return The label as a String object.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public String getLabel(int i) throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException;

	/**
	 * Gives the issuer updates required by the payment applet.
	 * @return An integer corresponding to the issuer updates required.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public int getIssuerUpdatesRequired() throws PayappException, SEException;

	/**
	 * Gets a specific number of transaction log entries.
	 * @param nbOfRecords Number of records to be retrieved from the payment applet.
	 * @return An array of data obtained from reading the payment transaction log.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws TransactionException API generated exception.
	 */
	public TransactionLog2[] getLogEntries(int nbOfRecords)
			throws PayappException, SEException, ApplicationNotFoundException,
			SECommunicationException, SEOpenException, CertificateException2,
			TransactionException;

	/**
	 * Tells whether the issuer's approval is required.
	 * @return True if the issuer's approval is required, false else.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public boolean isIssuerApprovalRequired() throws PayappException, SEException;

	/**
	 * Verifies whether a feature is supported.
	 * @param feature The feature to be checked.
	 * @return True if the feature is supported, false else.
	 */
	public boolean isSupported(int feature);

	/**
	 * Retrieves the payment information.
	 * @return The payment information.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws TransactionException API generated exception.
	 */
	public CryptoParams getPaymentInfo() throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException, CertificateException2, TransactionException;

	/**
	 * Sets the application restriction.
	 * @param index The application restriction.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public void setApplicationRestriction(int index) throws ApplicationNotFoundException,
			SECommunicationException, SEOpenException, PayappException,
			SEException;

	/**
	 * Retrieves the card details.
	 * @return The card details as an instance of the {@link CardInfo2} class.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws TransactionException API generated exception.
	 */
	public CardInfo2 getCardDetails() throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException, CertificateException2, TransactionException;

	/**
	 * Retrieves the offline balance.
	 * @return The offline balance as a string.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 */
	public String getOfflineBalance() throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException;

	/**
	 * Retrieves the UI configuration.
	 * @return The UI configuration as an array of integers.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws TransactionException API generated exception.
	 */
	public int[] getUiConfiguration() throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException, CertificateException2, TransactionException;

	/**
	 * Retrieves the ICC public key.
	 * @return The ICC public key as an instance of {@link RsaPublicKeyData} class.
	 * @throws CertificateException2 API generated exception.
	 */
	public RsaPublicKeyData getIccPublicKey() throws CertificateException2;

	/**
	 * Resets the payment applet.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws SEException API generated exception.
	 */
	public void reset() throws ApplicationNotFoundException,
			CertificateException2, SEException;

	/**
	 * Retrieves the issuer country code.
	 * @return The issuer country code.
	 * @throws SEException API generated exception.
	 * @throws PayappException API generated exception.
	 */
	public String getIssuerCountryCode() throws SEException, PayappException;

	/**
	 * Retrieves the currency code.
	 * @return The currency code.
	 * @throws SEException API generated exception.
	 * @throws PayappException API generated exception.
	 */
	public String getCurrencyCode() throws SEException, PayappException;

	/**
	 * Provides the IURO configuration.
	 * @return The IURO configuration.
	 * @throws PayappException General payment exception.
	 * @throws SEException API generated exception.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws TransactionException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 */
	public int[] getIuroConfiguration() throws PayappException, SEException,
			ApplicationNotFoundException, SECommunicationException,
			SEOpenException, TransactionException, CertificateException2;

	/**
	 * Provides the card details that are not protected.
	 * @return The unprotected card details as a {@link CardDetails} object.
	 * @throws SEException API generated exception.
	 * @throws PayappException API generated exception.
	 * @throws CertificateException2 API generated exception.
	 * @throws TransactionException API generated exception.
	 */
	public CardDetails getUnprotectedCardDetail() throws SEException, PayappException,
			CertificateException2, TransactionException;

	/**
	 * Gets the payment applet configuration object.
	 * @return The payment applet configuration passed as a {@link PaymentAppConfig} object.
	 */
	public PaymentAppConfig getConfig();

	/**
	 * Starts the payment applet.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws PayappException API generated exception.
	 * @throws Exception General and non API-related exception.
	 */
	public void start() throws ApplicationNotFoundException,
			SECommunicationException, SEOpenException, SEException,
			PayappException, Exception;

	/**
	 * Stops the payment applet.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws SEException API generated exception.
	 * @throws PayappException API generated exception.
	 * @throws Exception General and non API-related exception.
	 */

	public void stop() throws ApplicationNotFoundException,
			SECommunicationException, SEOpenException, SEException,
			PayappException, Exception;

	/**
	 * Closes the payment applet.
	 * @throws PayappException API generated exception.
	 */

	public void close() throws PayappException;

	/**
	 * Gives the application restriction.
	 * @return The application restriction.
	 * @throws ApplicationNotFoundException API generated exception.
	 * @throws SECommunicationException API generated exception.
	 * @throws SEOpenException API generated exception.
	 * @throws PayappException API generated exception.
	 * @throws SEException API generated exception.
	 */
	public int getApplicationRestriction() throws ApplicationNotFoundException,
			SECommunicationException, SEOpenException, PayappException,
			SEException;

	/**
	 * Gets the API version.
	 *
	 * @return The version.
	 *
	 * @throws PayappException if an exception occurs
	 */
	public String getInfo() throws PayappException;
}
