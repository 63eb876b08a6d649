/*
 * Adds a URL, a header provider and an optional retry policy to the base request. Each constructor
 * runs the base setup, then calls the subclass hook validateRequestType. That hook runs before the
 * subclass's own field initializers, so implementations must rely only on their argument. Headers
 * come entirely from the provider set later.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import com.calnelio.tsm.apdu.model.ApplicationNotFoundException;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.postIssuance.exception.DataException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import java.util.Map;

public abstract class RetryableRequest extends BaseRequest {    
    private String url = null;
    private HeaderStore headerProvider;
    private RetryPolicy retryPolicy;

    public RetryableRequest(String aid, int requestType, String url)
            throws DataException, SEException, ApplicationNotFoundException, PayappException {
        super(aid, requestType);

        // An invalid type throws only after the base constructor has obtained its connection.
        validateRequestType(requestType);

        this.url = url;
    }

    public RetryableRequest(String aid, int requestType, String url, RetryPolicy retryPolicy)
            throws DataException, SEException, ApplicationNotFoundException, PayappException {
        super(aid, requestType);

        validateRequestType(requestType);

        this.url = url;

        // A null policy is allowed. A negative count, delay or timeout is rejected. setRetryPolicy
        // stores its argument without these checks.
        if (retryPolicy != null && (retryPolicy.getRetryCount() < 0 || retryPolicy.getRetryDelay() < 0 || retryPolicy.getRetryTimeout() < 0)) {
            throw new DataException("Invalid retry configuration.");
        }

        this.retryPolicy = retryPolicy;
    }

    @Override
    public Map getHeaders(int stage) {
        // Returns null until setHeaderProvider has been called with a non-null store.
        return headerProvider != null ? headerProvider.getHeaders(stage): null;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    @Override
    public void setHeaderProvider(HeaderStore headerProvider) {
        this.headerProvider = headerProvider;
    }

    protected abstract void validateRequestType(int requestType) throws DataException;

    public void setUrl(String url) {
        this.url = url;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public String getUrl() {
        return url;
    }
}
