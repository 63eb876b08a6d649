/*
 * A retryable request whose type must have a high nibble of 1 and a low nibble from 1 to 15. The
 * constructors only delegate, and the type check runs as the parent's validation hook. That check
 * runs after the base constructor has already decoded the protocol and obtained the secure-element
 * connection.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.postIssuance.exception.DataException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

public class PimsRequest extends RetryableRequest {
    /**
     * All four constants pass validation. Their bits 4-5 decode to protocol 1, which is secure;
     * for example, 0x18 gives (0x18 >> 4) & 3 = 1.
     */
    public static final int PIMS_TYPE_17 = 0x11;
    public static final int PIMS_TYPE_18 = 0x12;
    public static final int PIMS_TYPE_20 = 0x14;
    public static final int PIMS_TYPE_24 = 0x18;

    public PimsRequest(String aid, int requestType, String url)
            throws DataException, SEException, ApplicationNotFoundException, PayappException {
        super(aid, requestType, url);
    }

    public PimsRequest(String aid, int requestType, String url, RetryPolicy retryPolicy)
            throws DataException, SEException, ApplicationNotFoundException, PayappException {
        super(aid, requestType, url, retryPolicy);
    }

    @Override
    protected void validateRequestType(int requestType) throws DataException {
        // Bits above the low byte are masked off. For example, 0x14 gives major 1 and minor 4,
        // which is accepted. 0x10 fails because minor is 0, and 0x21 fails because major is 2.
        int major = ((requestType & 0xF0) >> 4);
        int minor = (requestType & 0x0F);
        // major == 0x01
        // minor > 0
        // minor < 0x10
        if ((major != 0x01) || (minor <= 0x00) || (minor >= 0x10)) {
            throw new DataException("Request Config : Invalid type of PIMS request: " + HexUtils.toHex(requestType));
        }
    }
}
