/*
 * A plain-protocol request that carries a script, a card number, a response code and a resume
 * flag, all set by the caller. The constructor accepts only request types 0 to 5.
 * resolveCryptogramType must be called before getCryptogramType to get a value; it derives a
 * two-character code from the request type and a flag read from client config or the applet. The
 * request supplies no headers.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import com.calnelio.tsm.apdu.model.AppletFactory;
import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.postIssuance.client.ClientConfig;
import com.calnelio.tsm.postIssuance.client.ClientHolder;
import com.calnelio.tsm.postIssuance.exception.DataException;
import com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEOpenException;

import java.util.Map;

/**
 * Script request.
 */
public class ConfigRequest extends BaseRequest {
    public final static int SCRIPT_TYPE_0 = 0;
    public final static int SCRIPT_TYPE_1 = 1;
    public final static int SCRIPT_TYPE_2 = 2;
    public final static int SCRIPT_TYPE_3 = 3;
    public final static int SCRIPT_TYPE_4 = 4;
    public final static int SCRIPT_TYPE_5 = 5;

    /**
     * Stays null until resolveCryptogramType finds a matching type and a flag of 0 or 1.
     */
    private String cryptogramType;
    private boolean resumed = false;
    private String script = null;
    private String responseCode;
    private String cardNumber;    


    public ConfigRequest(String aid, int requestType,String script)
            throws DataException, SEException, ApplicationNotFoundException, PayappException {
        super(aid, requestType);

        // Valid types 0 to 5 have bits 4-5 clear, so they always decode as plain. Secure and mixed
        // types fail in the default branch.
        switch (protocol) {

            case PROTOCOL_PLAIN:
                // This rejects plain-protocol types above 5. For example, 0x40 decodes as plain
                // but is refused here.
                if (!(requestType >= 0 && requestType <= 5) ) {
                    throw new DataException("Request Config : not a valid type of request");
                }
                this.script = script;
                break;
            default:
                throw new DataException("Invalid protocol");
        }
    }

    @Override
    public Map getHeaders(int stage) {
        // There are no headers for any stage; callers get null.
        return null;
    }

    @Override
    public void setHeaderProvider(HeaderStore provider) {
    }


    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public void setCardNumber(String cardNumber)
    {
    	 this.cardNumber = cardNumber;
    }
    
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }
    
    public void setScript(String script) {
		this.script = script;
	}

    public String getCryptogramType() {
        return cryptogramType;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public boolean isResumed() {
        return resumed;
    }
    

    /**
     * Also sets the inherited channel field to the AppletFactory instance. May throw the applet
     * and secure-element exceptions from that lookup.
     */
    public void resolveCryptogramType() throws ApplicationNotFoundException, SECommunicationException, SEOpenException, PayappException, SEException {
    	ClientConfig config=ClientHolder.getConfig();
		channel=AppletFactory.getInstance();
		int doubleBalance;
		// A nonzero session id in the client config forces the flag to 1 without reading the
		// applet.
		if(config.getSessionId()!=0)
		{
			doubleBalance=1;
		}
		else
		{
			// Element 7 of the applet configuration supplies the flag. A value other than 0 or 1
			// matches no branch below and leaves cryptogramType unchanged.
			doubleBalance=channel.getIuroConfiguration()[7];
		}
				
		// A flag of 1 picks F and 0 picks E, followed by the type digit: type 1 gives 2, type 4
		// gives 3, types 2 and 3 give 5, and type 0 gives 9. Type 5 has no branch. For example,
		// with session id 0, element 7 equal to 0 and type 3, the result is "E5".
		if(requestType==SCRIPT_TYPE_1)
		{
			if(doubleBalance==1)
			{
				cryptogramType="F2";
			}
			else if(doubleBalance==0)
			{
				cryptogramType="E2";
			}
		}
		else if(requestType==SCRIPT_TYPE_4)
		{
			if(doubleBalance==1)
			{
				cryptogramType="F3";
			}
			else if(doubleBalance==0)
			{
				cryptogramType="E3";
			}
		}
		else if(requestType==SCRIPT_TYPE_2||requestType==SCRIPT_TYPE_3)
		{
			if(doubleBalance==1)
			{
				cryptogramType="F5";
			}
			else if(doubleBalance==0)
			{
				cryptogramType="E5";
			}
		}
		else if(requestType==SCRIPT_TYPE_0)
		{
			if(doubleBalance==1)
			{
				cryptogramType="F9";
			}
			else if(doubleBalance==0)
			{
				cryptogramType="E9";
			}
		}
    }
    public String getScript() {
        return script;
    }
}
