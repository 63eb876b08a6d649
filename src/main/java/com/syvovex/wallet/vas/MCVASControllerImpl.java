package com.syvovex.wallet.vas;

import com.syvovex.util.HexCodec;
import com.syvovex.core.log.Logger;
import com.syvovex.wallet.secureelement.SeManager;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Random;

/**
 * MCVAS application query class.
 */
public class MCVASControllerImpl extends MCVASController {
	/** Applet AID. */
	private static final String appletAid = "A0000000044D43564153";
	/** The singleton object. */
	private static MCVASControllerImpl instance = null;
	/** Length of the complete offer. */
	private static short offerLength = (short) 146;
	/** Minimum expected length of transaction response. */
	private static short transactionMinLength = (short) 102;
	/** Length of the Developer Id and Key. */
	private static short developerIdLength = (short) 5;
	private static short developerKeyLength = (short) 8;
	/** Logger */
	private Logger log = Logger.getLogger(getClass());
	/** Developer Id. */
	private byte[] developerId = null;
	/** Generated Key based on the Developer Id.*/
	private byte[] developerKey = null;
	/** To check if session is established or not */
	private boolean sessionEstablished = false;
	/** To indicate a user has used start/end session function */
	private boolean userSession = false;
	/** Initialize random number. */
	Random random = null;
	/** Generated external authentication session key. */
	private byte[] sessionKey = new byte[8];
	/** Command CLA, INS, P1P2 and Lc */
	private String cla = "80";
	private String ins = "";
	private String p1 = "";
	private String p2 = "";
	/** Command data */
	private String data = "";
	/** Expected length of returned data */
	private String le = "";
	/** Flag to indicate whether the command needs verification of session key */
	private boolean needsSession = false;
	/** Command name */
	private String commandName = "";
	/** Command response from SE */
	private String response = "";
	/** Session suffix if required */
	private String sessionSuffix = "";
	/** Instance of SE manager to process commands */
	private SeManager seManager;
	
	/**
	 * Initialize this object.
	 */
	private MCVASControllerImpl() {
		random = new SecureRandom();
		seManager = SeManager.getInstance();
	}
	
	// TODO: check why int?
	/**
	 * Queries the applet version.
	 * 
	 * @param bIsUserSession
	 *            Whether the command is sent with P1P2 set to 0001.
	 * @return version value from SE, or 255 if the command failed.
	 */
	private int queryVersion(boolean bIsUserSession) {
		//Build command structure with data field
		resetCommandFields();
		ins = "34";
		le = "01";
		if (bIsUserSession) p1 = "0001";
		commandName = "GetVersion";					
		//transceive command				
		if(transmit(!this.userSession)){
			int value=parseReturnCode();
			return value;
		}
		return 255;
	}

	/**
     * The procedure to transmit the Command APDU to the SE.
     * 
     * @param bIsUserSession Whether the session is closed after transmission.
     * 
     * @return True if SE returns Response APDU with a status code of 0x9000
     * and false otherwise.
     * 
     */
	private boolean transmit(boolean bIsUserSession){
		boolean isOk = false;
		
		//Build command
		String cmd = cla + ins + p1;
		if(!KeyUtils.isBlank(p2)){
			cmd += p2 + data;			
		}else if(!KeyUtils.isBlank(data)){
			cmd += String.format("%02X", data.length() / 2) + data;
		}
		if(!KeyUtils.isBlank(le)){
			cmd += le;			
		}else{
			cmd += "00";
		}
		System.out.println("MCVAS: Transmit " + commandName + ": " + cmd);	
		try{
			//Check if command needs to verify with key
	    	if(this.needsSession && !this.sessionEstablished){
	    		log.debug("Required session and not yet create session");
	    		//Create session
	    		if(!startSession()){
	    			return false;
	    		}
	    	}
	    		
	    	//Transceive command	    	
	    	this.response = transceive(cmd);
	    	log.debug("this.m_cmdResponse = " + this.response);
	    	
	    	if(this.response != null){
	    		if(response.endsWith("9000")){
	    	    	VasLog.debug("MCVAS", this.commandName + " value: " + this.response);
	    	    	isOk = true;	            	
				
				}
	    	}
		} catch (Exception ex) {
			VasLog.error("MCVAS", this.commandName + " ERROR: " + ex.getMessage());
			ex.printStackTrace();
		} finally{
			if(bIsUserSession){//Terminate if session terminate requires
				log.debug("need to close session");
				closeChannel();
			}
		}
		return isOk;
	}
	
	private String transceive(String cmd) throws Exception {
		byte[] value = KeyUtils.hexToBytes(cmd);
		String response = "";
		boolean tryAgain = false;
		// Retries once after re-establishing the session when the SE answers 6901
		do {
			response = KeyUtils.bytesToHex(seManager.transceive(value));
			if (!tryAgain && response.equalsIgnoreCase("6901") && startSession()) {
				tryAgain = true;
			} else {
				break;
			}
		} while (true);
		VasLog.debug("MCVAS", "Command Response: " + response);
		return response;
	}
	
	private void selectApplet() throws Exception {
    	this.userSession = false;
    	byte[] AID = KeyUtils.hexToBytes(appletAid);
    	VasLog.debug("MCVAS", "Select Applet: " + appletAid + "  \n");
    	seManager.isAidSelectable(HexCodec.toHexString(AID));
    }
	
	/**
     * 
     * Closing session and channel.
     */
    private void closeChannel() {
    	VasLog.trace("MCVAS", "closing session and channel. \n");
    	this.sessionEstablished = false;
    	this.userSession = false;
    }
    
    /**
     * The procedure to establish a session with the SE.
     * 
     * @return True if session is successfully established. Otherwise false.
     */
    private boolean establishSession() {
    	VasLog.debug("MCVAS", "In establishSession()...");
    	
    	//Assume fail
    	this.sessionEstablished = false; 
    	
    	//Generate random number
    	int num = random.nextInt();         
        byte[] challengeData = ByteBuffer.allocate(4).putInt(num).array();   
    	byte[] derivedKey = KeyUtils.xorBytes(developerKey.clone(), 0, 4, challengeData);
    	this.sessionKey = derivedKey;
    	
    	//Prepare mac (1 byte only)
    	byte dmac = KeyUtils.checksum(derivedKey, (byte) 0x04);
    	
    	//Build command structure with data field
    	resetCommandFields();
    	ins = "20";
    	p2 = "0A";
    	le = "04";
    	p2 = "14";
    	commandName = "EstablishSession";
    	
    	//Transceive command
    	int retryCount = 0;		
		try {
			do {
		    	VasLog.debug("MCVAS", "Establishing Session... "
		    			+ "(RetryCount: " + retryCount + ")");
		    	this.log.debug("Establishing Session... "
		    			+ "(RetryCount: " + retryCount + ")");
		    	retryCount++;
		    	
		    	//Add mac to data
		    	String serialHex = KeyUtils.bytesToHex(developerId);
		    	data = serialHex + String.format("%02X", dmac) + KeyUtils.bytesToHex(challengeData) 
		    			+ this.sessionSuffix;
				
				//transceive command		
				if(transmit(false)){    	
		 			      					
					//Success: take the authentication data from the response
					String authentationData = this.response.substring(0, 8);
		    		
		    		//Generate new key, for verification
		        	byte[] authenticationKey = KeyUtils.hexToBytes(authentationData);		        
		        	byte[] sessionKey2 = KeyUtils.xorBytes(this.sessionKey, 4, 4, 
		        			authenticationKey);
		        	this.sessionKey = sessionKey2;
		        	
					//Set flag, session successful 
					this.sessionEstablished = true;
					this.log.debug("Establishing Session Success!");
					break;//End loop	
				} else{					
					
					if(this.response.endsWith("6902")){//--Already created session
						this.log.debug("Session already established!!");
						//Set flag, session successful 
						this.sessionEstablished = true;
						break;//End loop
					} else if(this.response.endsWith("6903")){//--Possibly failed because duplicate random
						
						//Try again
						this.log.error("Duplicate random error. trying again!");					
						num = random.nextInt();
						challengeData = ByteBuffer.allocate(4).putInt(num).array();
						derivedKey = KeyUtils.xorBytes(developerKey.clone(), 0, 4, challengeData);
						this.sessionKey = derivedKey;
						dmac = KeyUtils.checksum(derivedKey, (byte) 0x04);
						
					} else{//Possibly failed because wrong devId or devKey
						//Error occured, return false immediately	
						this.log.error("Error occured while Establishing Session.");
						break;
					}
					
				}
			} while (retryCount<3);
	   
        } catch (Exception ex) {		
        	VasLog.error("MCVAS", "ERROR: " + ex.getMessage());
        	ex.printStackTrace();	
	    }        
    	
    	//Return result
		return this.sessionEstablished;
    }
    
    /**
     * Method to parse the return code to an integer value for the GetOfferCount and GetVersion commands
     * to read response value to int
     */
    private int parseReturnCode() {
    	int value=0;
    	if (this.response.length() == 6) {
			String data=this.response.substring(0, 2);
			value=Integer.parseInt(data, 16);
    	    VasLog.debug("MCVAS", this.commandName + " value: " + value);
        }
    	
    	return value;
    }
	
	/**
	 * <p>Gets the singleton instance of this class.</p>
	 * 
	 * @return the singleton instance 
	 */
	public static MCVASController getDefaultInstance() {
		return obtainInstance();
	}

	// TODO: check if this is called after create session is created
	public static MCVASControllerImpl obtainInstance() {
		if (instance == null) {
			instance = new MCVASControllerImpl();
		}
		return instance;
	}
	
	 /**
     * Prepare data fields of command before transmission or create session command.
     * 
     */
    private void resetCommandFields() {
    	this.cla = "80";
    	this.ins = "";
    	this.p1 = "0000";
    	this.p2 = "";
    	this.data = "";
    	this.le = "";
    	this.commandName = "";
    	this.response = "";
    	this.needsSession = false;
    }
    
	/**
	 * <p>
	 * This function is used to get the application version.
	 * </p>
	 * 
	 * @return application version
	 */
	@Override
	public int getVersion() {
		return queryVersion(false);
	}
	
	/**
	 * <p>
	 * This function is used to get the application version, querying with P1P2 set to 0001.
	 * </p>
	 * 
	 * @return application version
	 */
	@Override
	public int getVersionAndClose() {
		return queryVersion(true);
	}
	
	/**
	 * <p>This function shall configure the MCVAS SDK with the given developer's ID and Key.</p>
	 * 
	 * @param devId Developer ID of the project which uses the MCVAS Java SDK
	 * @param devKey Generated Developer Key based on the master key and the Developer ID.
	 * @throws IllegalArgumentException
	 */
	public void configure(byte[] devId, byte[] devKey) throws IllegalArgumentException{
		VasLog.debug("MCVAS", "Configuring MCVASController...");
		//Check for nulls first
		if (devId == null || devKey == null) {
			throw new IllegalArgumentException(
					"Supply all the parameters to configure!");
		}
		//Activate applet make sure seManager is initialized
		try {
			//TODO: Check this
			seManager.isAidSelectable(appletAid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
				
		//Check our requirements
		if (devId.length != developerIdLength) {
			throw new IllegalArgumentException(
					"Invalid Developer ID!");
		}
		this.developerId = devId.clone();
		
		if (devKey.length != developerKeyLength) {
			throw new IllegalArgumentException(
					"Invalid Developer Key!");
		}
		VasLog.debug("MCVAS", "m_devKey = " + developerKey);
		this.developerKey = devKey.clone();
	}	
	
	/**
	 * <p>
	 * Attach offers but do not indicate offer being in use or not.
	 * Provides input into the Offer Object for verification.
	 * </p>
	 * 
	 * @param offer - Offer Object needs to have all the field.
	 * 
	 * @return true if the offer was successfully attached, otherwise false
	 */
	@Override
	public boolean attachOffer2(OfferRecord offer)throws VasException{
		boolean isOk = false;
		if(offer == null || offer.buildRecord().length() != offerLength ){
			throw new VasException("Invaid Offer Length. Pls check all the fields.");
		}
				
		//Activate applet make sure seManager is initialized
		try {
			//TODO: Check this
			seManager.isAidSelectable(appletAid);
		} catch (Exception ex) {
			ex.printStackTrace();
			return isOk;
		}		
				
		//Open a session if no user session is open; only a session opened here is closed afterwards
		boolean bIsUserSession = false;		
		if(!this.userSession){
			bIsUserSession = startSession();
		}
		
		//check whether already has a offer
		if(getOfferStatus() != MCVASOfferStatus.RESET){
			log.debug("SE has coupon. Remove previous coupon before attach");
			//Remove actively
			resetOffer();
		}
		
		//Build command structure with data field
    	resetCommandFields();
    	ins = "22";
    	p2 = "49";
    	this.needsSession = true;
    	commandName = "AttachOffer";
    	    		
    	//set the format ID
    	offer.setFormatId(VasFormatId.MCVAS_FORMAT_ID_DES_CBC);
    	String record = offer.buildRecord();
    	data = record.substring(0, 2);
    	data += KeyUtils.desHex(record.substring(2), this.sessionKey, 1);
		
		//transceive command				
		if(transmit(bIsUserSession)){
			isOk = true;
		}
		
		
		//close seesion
		if(bIsUserSession){
			endSession();
		}
		return isOk;
	}
	
	/**
	 * <p>
	 * Attach offers but do not indicate offer being in use or not.
	 * Provides entire offer byte as the offer string. 
	 * </p>
	 * 
	 * @param offerData - Clear text Offer in hex format to be sent to 
	 *                the Offer Object for verification.
	 * 
	 * @return true if the offer was successfully attached, otherwise false
	 */
	@Override
	public boolean attachOffer3(String offerData)throws VasException{
		VasLog.debug("MCVAS", "In attachOffer()...");
		
		boolean isOk = false;
		
		//Activate applet make sure seManager is initialized
		try {
			//TODO: Check this
			seManager.isAidSelectable(appletAid);
		} catch (Exception ex) {
			ex.printStackTrace();
			return isOk;
		}		
				
		//Open a session if no user session is open; only a session opened here is closed afterwards
		boolean bIsUserSession = false;		
		if(!this.userSession){
			bIsUserSession = startSession();
		}
		
		//check whether already has a offer
		if(getOfferStatus() != MCVASOfferStatus.RESET){
			//Remove actively
			resetOffer();
		}
		
		//Build command structure with data field
    	resetCommandFields();
    	ins = "22";
    	p2 = "49";
    	this.needsSession = true;
    	commandName = "AttachOffer";
    	    		
    	//set the format ID
    	String cmdData="";
    	cmdData+="03";
    	cmdData+=KeyUtils.desHex(offerData, this.sessionKey, 1);
    	data = cmdData;
		
		//transceive command				
		if(transmit(bIsUserSession)){
			isOk = true;
		}
		
		
		//close seesion
		if(bIsUserSession){
			endSession();
		}
		return isOk;
	}
	
	/**
	 * <p>This function is to detach offer from the security element.</p>
	 * @param sessionId
	 * @return whether detach offer successfully
	 */
	@Override
	public boolean detachOffer(String sessionId) {
		//Build command structure with data field
		resetCommandFields();
		ins = "23";
		data = sessionId;
		this.needsSession = true;
		commandName = "DetachOffer";
		//transceive command
		return transmit(!userSession);
	}
	
	/**
	 * <p>
	 * Requests the SE to reset an offer to its default values which is Country Code = 'FF'.
	 * </p>
	 */
	@Override
	public boolean resetOffer(){
		//Build command structure with data field
    	resetCommandFields();
    	ins = "21";
    	this.needsSession = true;
    	commandName = "ResetOffer";
    	log.debug("Reset Offer bIsUserSession = " + userSession);
		//transceive command				
		return transmit(!userSession);

	}
	
	/**
	 * <p>
	 * This function is used to check the status of the installed offer.
	 * </p>
	 * 
	 * @see "MCVASOfferStatus"
	 * 
	 * @return the status of the offer
	 */
	@Override
	public MCVASOfferStatus getOfferStatus(){
		//Build command structure with data field
		resetCommandFields();
		ins = "24";		
		le = "01";   
		commandName = "GetOfferStatus";
		
		//transceive command
		if(transmit(!userSession)){	
    		if (this.response.length() == 6) {
    			//get offer status				
    			String data=response.substring(0, 2);				
    			//Initialize status offer
    			if (data.equalsIgnoreCase("FF")){
    				return MCVASOfferStatus.RESET;
    			} else if (data.equals("00")){
    				return MCVASOfferStatus.REDEEMED;
    			} else if (data.equals("01")){
    				return MCVASOfferStatus.ATTACHED;
    			}
    		}  
    		
    	
		}
		return MCVASOfferStatus.FAILED;
	}

	/**
	 * <p>This function is used to get the last communication result string.</p>
	 * 
	 * @return the last communication result string
	 */
	@Override
	public String getLastResponse() {
		// TODO: Check response
		return this.response;
	}
	
	/**
     * This function sets the suffix that is appended to the data of the establish session command.
     * @param suffix
     */
	@Override
    public final void setSessionSuffix(String suffix){
    	this.sessionSuffix = suffix;
    }
	
	/**
	 * @return the session suffix.
	 */
	public final String getSessionSuffix() {
		return sessionSuffix;
	}
	
    /**
   	 * <p>This function is used to start and open a user session with the SE.</p>
   	 * @see #endSession()
   	 * @return True if session open successfully. Otherwise false
   	 */
	@Override
	public boolean startSession() {
		VasLog.debug("MCVAS", "In startSession()...");
		boolean isOk = true;		
		
		if(establishSession()){
	    	userSession = true; 
	    }else{
			isOk = false;
	    	userSession = false; 
	    }
		return isOk;
	}
	
	/**
     * <p>
     * This function is used to terminate the user session with the SE.
     * </p>
     */
	@Override
	public void endSession() {
    	closeChannel();
	}
	
	/**
	 * <p>Gets the offer ID of the value added service like voucher, ticket, etc.</p> 
	 * 
	 * <p>Currently, only one offer can be attached at a time. Use this to get which offer is attached 
	 * through its ID.</p> 
	 * 
	 * @return the offer ID of 16 hex characters, or null.
	 */
	@Override
	public String getOfferId() {
		//Build command structure with data field
    	resetCommandFields();
    	ins = "29";
    	le = "08";
    	this.needsSession = true;
    	commandName = "GetOfferID";
    	
    	//Transceive command
    	String offerId = null;
    	if(transmit(!userSession)){
    		if(this.response.length()>=20){		    			
    			//Returned Data = Offer Id
    			offerId=this.response.substring(0, 16);	
    		}    		
    	} 
		return offerId;
	}
	
	/**
	 * <p>This function is used to get the number of offers in the SE.</p>
	 * 
	 * @return number of offers, or 0 if the command failed.
	 */
	@Override
	public int getOfferCount() {
		int count = 0;
		//Build command structure with data field
		resetCommandFields();
		ins = "01";
		le = "01";
		commandName = "GetOfferCount";
		log.debug("Get Offer count bIsUserSession = " + userSession);
		//Activate applet make sure seManager is initialized
		try {
			seManager.isAidSelectable(appletAid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		//transceive command
		if(transmit(!userSession)){
			return parseReturnCode();
		}
		return count;
	}
	
	/**
	 * <p>Selects the applet; a failure is ignored.</p>
	 * 
	 * @return always true
	 */
	@Override
	public boolean activateApplet() {
		try {
			selectApplet();
		} catch (Exception ex) {
			// Ignored
		}
		return true;
	}
	
	/**
	 * <p>This function is used to check whether there is an offer attached.</p>
	 * 
	 * @return true if an offer is already attached. Otherwise false.
	 */
	public boolean isAttached(){
		boolean yesNo = false;
		MCVASOfferStatus status =  getOfferStatus();
		if(status == MCVASOfferStatus.ATTACHED){
			yesNo = true;
		}
		return yesNo;
	}

	/**
	 * <p>Retrieves current offer transaction and their status.</p>
	 * 
	 * @return a MCVASTransaction object which holds current offer transaction and
	 *         their status. Returns null if the transaction could not be read.
	 */
	@Override
	public MCVASTransaction readOfferTransaction() {
		//Build command structure with data field
    	resetCommandFields();
    	ins = "25";
    	le = "31";
    	this.needsSession = true;
    	commandName = "ReadOfferTransaction";
    	
    	//Transceive command
    	if(transmit(!userSession)){
    		if(this.response.length() >= transactionMinLength){
    			
    			String decriptValue = KeyUtils.processResponse(this.response, this.sessionKey);
    	    	
			    log.debug("MCVAS " + this.commandName +" value: " + decriptValue);

    	    	MCVASTransaction value = new MCVASTransaction(decriptValue);
    	    	return value;	
        	} else{
        		VasLog.error("MCVAS", this.commandName + ": received invalid response!");
        	}
    	}
		//That means no successful on read
		return null;
	}

}
