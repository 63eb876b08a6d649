/*
 * Parses push messages into post-issuance requests and hands them to a SessionManager that runs
 * them in the background; it also reads stored per-applet records. handlePushMessage reads a hex
 * string whose first four characters pick the kind: 0001 builds a type 1 ConfigRequest marked
 * resumed, and 0002 builds a type 5 one carrying the command. getBalance and getAppletInfo look up
 * the record for the current payment applet's AID.
 */
package com.calnelio.tsm.postIssuance.client;

import android.content.Context;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.apdu.model.AppletFactory;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.postIssuance.exception.FormatException;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.connection.SessionManager;
import com.calnelio.tsm.postIssuance.callback.ResultCallback;
import com.calnelio.tsm.postIssuance.datastructure.AidRecord;
import com.calnelio.tsm.postIssuance.datastructure.BaseRequest;
import com.calnelio.tsm.postIssuance.datastructure.ConfigRequest;
import com.calnelio.tsm.postIssuance.datastructure.PostIssuanceMessages;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.util.HexUtils;

import java.nio.ByteBuffer;

/**
 * Payment client handling push messages and queuing
 * post-issuance requests.
 */
public class PaymentClient {

	private Context context = null;
	private SessionManager sessionManager = null;
	private final Logger log = LogManager.getLogger(PaymentClient.class);

	public PaymentClient(Context context, ClientConfig config) {
		this.context = context;
		this.sessionManager =  new SessionManager(context, config);
	}
	
	public void stop(){
		sessionManager.cancel();
	}

	/**
	 * Throws PipException for every failure; the PipExceptions raised inside the try are caught by
	 * the generic handler and rethrown with a 'Session exception : ' prefix, and short or
	 * malformed input that makes substring fail ends up the same way.
	 */
	public void handlePushMessage(String smsMessage, String smsaddress) throws PipException, SEException{

		try
		{
			log.debug("******************** Analyzing Push Message ******************* ");
			
			String response = PostIssuanceMessages.extractMessage(smsMessage);

			String type = response.substring(0,4);

			if (type.equals("0001")) {
				log.info("** Type : Talk To Me Message");

				// length is given in bytes, two hex characters per byte
				ByteBuffer processingType = 
						ByteBuffer.wrap(HexUtils.hexToBytes(response.substring(10,12)));
				// Byte 5 of the message gives the AID length in bytes, doubled to hex characters:
				// a length byte 08 gives 16 characters, so the AID spans characters 12 to 27 and
				// the processing type sits at 28 and 29.
				int lengthAid = (processingType.get()) << 1 ;
				String aid = response.substring(12,(lengthAid+12));

				//processing type
				String pt = response.substring((lengthAid +12),
													((lengthAid +12))+2);
				log.info("** Processing Type : " + pt);
				
				// The comparison is case-sensitive, so e2 or f2 is rejected.
				if (pt.equals("E2") || pt.equals("F2")){
					//Construct the requuest
					ConfigRequest request = new ConfigRequest(
							aid,
							1, smsaddress);
					request.setScript(smsaddress);
					request.setResumed(true);
										
					log.debug("** Adding Request into the queue ");
					addRequest(request);
					log.debug("** Added Request into the queue ");
				}
				else
				{
					log.info("** Error : Processing type not valid " + pt);
					throw new PipException("Processing type not valid");
				}
			} else if (type.equals("0002")) {
				
				log.info("** Type : Disable Payment Message");

				ByteBuffer paymentMessageLen = 
						ByteBuffer.wrap(HexUtils.hexToBytes(response.substring(6,8)));
				// Here the length byte sits at characters 6 and 7 and the AID starts at 8: length
				// 07 gives 14 characters, the AID spans 8 to 21, and the command is everything
				// from 22 on.
				int lengthMsg = (paymentMessageLen.get()) << 1 ;
				log.info("** Length : " + lengthMsg);
				String aid = response.substring(8,(lengthMsg+8));

				String command = response.substring((lengthMsg +8),response.length());

				// The command must be 18 or 26 hex characters, that is 9 or 13 bytes.
				if(command.length() != 18 && command.length() !=26)
				{
					log.info("** Error : Command Length is wrong : " + command.length());
					throw new PipException("Disable Message Command Error");
				}

				log.debug("** Setting up Request Config ");
				// SessionManager puts request type 5 on its disable queue, ahead of regular
				// sessions, when the request's protocol is 0.
				ConfigRequest request = new ConfigRequest(
						aid,
						5, 
						smsaddress);

				request.setResponseCode(command);
				log.debug("** Finish set up Request Config ");
				
				log.debug("** Adding Request into the queue ");
				addRequest(request);
				log.debug("** Added Request into the queue ");
				
			} else {
				throw new PipException("Not a valid session");
			}
			
			log.debug("******************** Analyzed Push Message ******************* ");
		}catch(FormatException e){
			throw new PipException("Invalid message format exception : " + e.getMessage());
		}catch(Exception e){
			throw new PipException("Session exception : " + e.getMessage());
		}
	}
	public void setCallback(ResultCallback callback){
		sessionManager.setCallback(callback);
	}
	public void addRequest(BaseRequest request) throws PipException, SEException, PayappException{
		sessionManager.addSession(request);
	}

    public long getBalance() throws PipException , Exception
    {
    	PaymentApplet app = AppletFactory.getInstance();

    	// Both lookups need AppletFactory to hold an applet, since its configured AID keys the
    	// stored record.
    	if(app == null) throw new PipException("Please configure payment applet instance.");
		
		String aid = app.getConfig().getAid();

		AidRecord rc = AidRecord.load(aid, context);

		if(rc == null)
		{
			// No stored record reads as 0; otherwise the value comes from the record's
			// getLastUpdated.
			return 0L;
		}
		
		return rc.getLastUpdated();

    }

    public String getAppletInfo() throws PipException , Exception
    {
    	PaymentApplet app = AppletFactory.getInstance();

    	if(app == null) throw new PipException("Please configure payment applet instance.");

		String aid = app.getConfig().getAid();

		AidRecord rc = AidRecord.load(aid, context);

		if(rc == null)
		{
			// Null when no record is stored for the AID, else whatever getIpAndPort returns.
			return null;
		}

		return rc.getIpAndPort();

    }

	public int getPendingCount()
	{
		// Counts queued sessions, excluding the one assumed to be running; see
		// SessionManager.getPendingCount.
		return sessionManager.getPendingCount();
	}
 }
