package com.syvovex.wallet.object.exception;

import com.syvovex.core.log.Logger;

/**
 * Class that represents an exception in Wallet.
 */
public class WalletException extends Throwable {

  /** The serial UID. */
  private static final long serialVersionUID = 3350305746011329473L;

  /** The logger. */
  private Logger            logger           = Logger.getLogger((Class) null);

  /**
   * Constructor of the object.
   *
   * @param errMessage the exception message
   */
  public WalletException(String errMessage) {
    super(errMessage);
    // The message is logged at construction, even if the exception is never thrown.
    logger.error(errMessage);
  }

  /**
   * Constructor of the object.
   *
   * @param errMessage the exception message
   * @param cause the cause, whose stack trace is printed
   */
  public WalletException(String errMessage, Throwable cause) {
    super(errMessage, cause);
    logger.error(errMessage);
    // The stack trace of the cause is printed right away, at construction time.
    cause.printStackTrace();
  }
}
