package com.syvovex.wallet.secureelement;

import com.syvovex.core.log.Logger;

import java.util.UUID;

/**
 * Singleton. Each call builds a new record, so records are never shared between callers.
 */
public class TsmRequestFactory {

  private static TsmRequestFactory instance = null;

  private Logger logger = Logger.getLogger(getClass());

  public static TsmRequestFactory getInstance() {
    if (instance == null) instance = new TsmRequestFactory();

    return instance;
  }

  /******************************* Card Info *******************************/

  public com.calnelio.tsm.c.a.d buildCardInfoRequest(String description, String aid, int cardType) {
    // Each request gets a fresh random objectId, so two requests for the same AID still differ.
    com.calnelio.tsm.c.a.d serviceRecord = new com.calnelio.tsm.c.a.d();
    com.calnelio.tsm.a.a.e.e paymentAppConfig = new com.calnelio.tsm.a.a.e.e();
    paymentAppConfig.d(false);
    paymentAppConfig.a(aid);
    // cardType is passed to two calls on the config.
    paymentAppConfig.a(cardType);
    paymentAppConfig.b(cardType);
    paymentAppConfig.c(1);

    // random 8-character object id
    String objectId = UUID.randomUUID().toString().substring(0, 8);
    serviceRecord.a(paymentAppConfig);
    serviceRecord.a(description);
    serviceRecord.a(1);
    serviceRecord.b(objectId);
    serviceRecord.a(true);
    serviceRecord.a((byte[]) null);

    return serviceRecord;
  }
}
