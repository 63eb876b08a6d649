package com.syvovex.wallet.vas;

public abstract class MCVASController {
	/**
	 * <p>Configures the MCVAS SDK with the provided devId and its devKey.</p>
	 * 
	 * @param devId Developer ID.
	 * @param devKey Generated Developer Key based on the Master Key and Developer ID.
	 * @throws IllegalArgumentException
	 */
	public static void configureDevice(byte[] devId, byte[] devKey) {
		MCVASControllerImpl.obtainInstance().configure(devId, devKey);
	}
	
	public static MCVASController getInstance() {
		return MCVASControllerImpl.obtainInstance();
	}
	
	/**
	 * <p>Activate the VAS engine.</p>
	 * @return always true
	 */
	public abstract boolean activateApplet();
	
	/**
	 * <p>
	 * This function is used to get the number of offers available in the
	 * security element.
	 * </p>
	 * 
	 * @return Number of offers available in the security element.
	 */
	public abstract int getOfferCount();
	
	/**
	 * <p>This function is to query application version.</p>
	 * @return Version of the applet.
	 */
	public abstract int getVersion();
	  
	/**
	 * <p>
	 * This function establishes a session with the security element and
	 * marks it as a user session.
	 * </p>
	 * @return whether the session was established successfully
	 */
	public abstract boolean startSession();
	
	/**
	 * Close session and channel.
	 */
	public abstract void endSession();
	
	/**
	 * Sets the suffix appended to the data of the establish session command.
	 * @param suffix Session suffix.
	 */
	public abstract void setSessionSuffix(String suffix);

	/**
	 * <p>Gets the offer ID of the value added service like voucher, ticket, etc.</p> 
	 * 
	 * <p>Currently, only one offer can be attached at a time. Use this to get which offer is attached through its ID.</p> 
	 * 
	 * @return the offer ID of 16 hex characters, or null.
	 */
	public abstract String getOfferId();
	
	/**
	 * <p>
	 * Attach offers but do not indicate offer being in use or not. Provides input into
	 * the Offer Object for verification.
	 * </p>
	 * 
	 * @param offer
	 *            - Offer Object needs to have all the field.
	 * @return whether attach offer successfully
	 * @throws VasException 
	 */
	public abstract boolean attachOffer2(OfferRecord offer) throws VasException;
	
	/**
	 * <p>
	 * Attach offers but do not indicate offer being in use or not. Provides entire
	 * offer byte as the offer string. 
	 * </p>
	 * @param offerData
	 *            - Clear text Offer in hex format to be sent to 
	 *            the Offer Object for verification.
	 * @return whether attach offer successfully
	 * @throws VasException 
	 */
	public abstract boolean attachOffer3(String offerData) throws VasException;
	
	/**
	 * <p>This function is to detach offer from the security element.</p>
	 * @param sessionId
	 * @return whether detach offer successfully
	 */
	public abstract boolean detachOffer(String sessionId);
	
	/**
	 * <p>This function resets the attached offer.</p>
	 * @return whether reset offer successfully
	 */
	public abstract boolean resetOffer();
	
	/**
	 * <p>This method reads the current offer transaction.</p>
	 * @return the transaction, or null if it could not be read.
	 */
	public abstract MCVASTransaction readOfferTransaction();
	
	/**
	 * <p>This function is used to check whether there is an offer attached.</p>
	 * @return the status of offer
	 */
	public abstract MCVASOfferStatus getOfferStatus();
	
	/**
	 * <p>Returns application version info, querying with P1P2 set to 0001.</p>
	 * @return Version of the applet.
	 */
	public abstract int getVersionAndClose();
	
	 /**
	 * <p>
	 * This function is called to get the response after using the method <code>transceive</code> 
	 * that communicate with security element.</p>
     * @return previous command response value.
     */
	public abstract String getLastResponse();
}
