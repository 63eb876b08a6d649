/*
 * Base for post-issuance requests. The constructor checks the AID, decodes the protocol from the
 * request type, and gets a secure-element connection, in that order. A bad AID or protocol fails
 * before any connection is attempted. Subclasses add their own type rules and supply headers for
 * each stage.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import android.text.TextUtils;

import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.apdu.model.PaymentApplet;
import com.calnelio.tsm.postIssuance.exception.DataException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import java.util.Map;

/**
 * Base request: AID, request type and protocol.
 */
public abstract class BaseRequest implements AppletConstants{
    public static final int PROTOCOL_PLAIN = 0;
    public static final int PROTOCOL_SECURE = 1;
    public static final int PROTOCOL_MIXED = 2;
    protected String aid;
    protected int requestType; //bits 4-5 select the protocol (0 plain, 1 secure, 2 mixed), the low bits select the kind of request
    protected int protocol; //get value from requestType
    /**
     * Obtained once, in the constructor. Any failure to get it, including a null result, surfaces
     * as a DataException.
     */
    protected SEConnection seConnection;
    /**
     * Left null here. Subclasses assign it when they need the applet, as ConfigRequest does.
     */
    protected PaymentApplet channel;

    public BaseRequest(String aid, int requestType)
            throws DataException {

        if (TextUtils.isEmpty(aid)) {
            throw new DataException("Aid is empty.");
        }

        this.aid = aid;

        // For example, 0x21 gives (0x21 >> 4) & 3 = 2, which is mixed. Bits above bit 5 are
        // ignored, so 0x41 decodes as plain.
        protocol = (requestType >> 4) & 0x03;

        // The 2-bit mask leaves values 0 to 3, so only 3 is rejected here.
        if (!((protocol == PROTOCOL_PLAIN) || (protocol == PROTOCOL_SECURE) || (protocol == PROTOCOL_MIXED))) {
            throw new DataException("Invalid protocol");
        }

        this.requestType = requestType;   
        try {
            seConnection = SEConnectionFactory.getInstance(null);
            if (seConnection == null) {
                throw new DataException("Request Config : Se instance is null");
            }
        } catch (SEException e) {
            throw new DataException("Request Config : Se instance is null, se getinstance error");
        } catch (Exception e) {
            throw new DataException("Request Config : Se instance is null");
        }
       
    }

    public int getProtocol() {
        return protocol;
    }

    /**
     * The stage selects which set of headers is returned. Implementations may return null.
     */
    public abstract Map getHeaders(int stage);

    public abstract void setHeaderProvider(HeaderStore provider);

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAid() {
        return aid;
    }

    public int getRequestType() {
        return requestType;
    }
}
