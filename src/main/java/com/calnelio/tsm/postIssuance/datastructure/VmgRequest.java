/*
 * A retryable request whose type must have a high nibble of 2 and a low nibble from 1 to 15. It
 * also carries an encrypted flag and a CardConfig response handler, which are only stored and
 * returned here. Valid types decode to protocol 2, which is mixed, in the base constructor.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.postIssuance.exception.DataException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

/**
 * GTO VMG request.
 */
public class VmgRequest extends RetryableRequest {
    /**
     * These are decimal values. 33 is 0x21, 34 is 0x22, 36 is 0x24 and 40 is 0x28, so each has
     * major 2 and passes validation.
     */
    public final static int VMG_TYPE_33 = 33;
    public final static int VMG_TYPE_34 = 34;
    public final static int VMG_TYPE_36 = 36;
    public final static int VMG_TYPE_40 = 40;

    /**
     * Null until setResponseHandler is called; encrypted defaults to false.
     */
    private CardConfig responseHandler = null;
    private boolean encrypted = false;

    public VmgRequest(String aid, int requestType, String url)
            throws DataException, SEException, ApplicationNotFoundException, PayappException {
        super(aid, requestType, url);
    }

    public VmgRequest(String aid, int requestType, String url, RetryPolicy retryPolicy)
            throws DataException, SEException, ApplicationNotFoundException, PayappException {
        super(aid, requestType, url, retryPolicy);
    }

    public void setResponseHandler(CardConfig responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    protected void validateRequestType(int requestType) throws DataException {
        // For example, 40 (0x28) gives major 2 and minor 8, which is accepted. 0x20 fails because
        // minor is 0, and 0x11 fails because major is 1.
        int major = ((requestType & 0xF0) >> 4);
        int minor = (requestType & 0x0F);
        // major == 0x02
        // minor > 0
        // minor < 0x10
        if ((major != 0x02) || (minor <= 0x00) || (minor >= 0x10)) {
            throw new DataException("Request Config : Invalid type of GTO VMG request: " + HexUtils.toHex(requestType));
        }
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public CardConfig getResponseHandler() {
        return this.responseHandler;
    }
}
