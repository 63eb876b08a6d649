package com.syvovex.wallet.object.domain;

/**
 * Domain object for Retry policy object.
 *
 */
public class RetryPolicy {
    
    /**
     * Retry count of this policy (how many times to retry
     * if a request failed).
     */
    private int retryCount;
    
    /**
     * Retry delay of this policy (when to retry
     * if a request failed).
     */
    private int retryDelay;
    
    /**
     * Retry timeout of this policy (the timeout value
     * when retrying a failed request).
     */
    private int retryTimeout;

    /**
     * @return the retryCount
     */
    public final int getRetryCount() {
        // The fields are primitive ints, so an unset policy reads as zero retries, zero delay and
        // zero timeout. The setters accept any value, negatives included.
        return retryCount;
    }

    /**
     * @return the retryDelay
     */
    public final int getRetryDelay() {
        return retryDelay;
    }

    /**
     * @return the retryTimeout
     */
    public final int getRetryTimeout() {
        return retryTimeout;
    }

    /**
     * @param retryCount the retryCount to set
     */
    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * @param retryDelay the retryDelay to set
     */
    public final void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * @param retryTimeout the retryTimeout to set
     */
    public final void setRetryTimeout(int retryTimeout) {
        this.retryTimeout = retryTimeout;
    }

}
