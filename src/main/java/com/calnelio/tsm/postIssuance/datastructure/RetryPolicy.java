/*
 * Mutable holder for a retry count, a delay and a timeout. The field defaults of 2, 1000 and 10000
 * are always replaced, since the only constructor assigns all three, and no value is
 * range-checked.
 */
package com.calnelio.tsm.postIssuance.datastructure;

public class RetryPolicy
{
  private int retryCount = 2;
  private int retryDelay = 1000;
  private int retryTimeout = 10000;

  public RetryPolicy(int retryCount, int retryDelay, int retryTimeout)
  {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.retryTimeout = retryTimeout;
  }

  public int getRetryCount()
  {
    return this.retryCount;
  }

  public int getRetryDelay() {
    return this.retryDelay;
  }

  public int getRetryTimeout() {
    return this.retryTimeout;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public void setRetryDelay(int retryDelay) {
    this.retryDelay = retryDelay;
  }

  public void setRetryTimeout(int retryTimeout) {
    this.retryTimeout = retryTimeout;
  }
}
