/*
 * Shared factory for the ServiceRecord that SeManager passes to PaymentManager.initialize. Each
 * call builds a fresh, non-strict payment config whose AID and card type come from the caller,
 * with the card type also selecting positions and a retry count of 1.
 */
package com.syvovex.wallet.secureelement;

import com.syvovex.core.log.Logger;

import java.util.UUID;

public class TsmRequestFactory {

  private static TsmRequestFactory instance = null;

  private Logger logger = Logger.getLogger(getClass());

  public static TsmRequestFactory getInstance() {
    if (instance == null) instance = new TsmRequestFactory();

    return instance;
  }

  /******************************* Card Info *******************************/

  public com.calnelio.tsm.registry.storage.ServiceRecord buildCardInfoRequest(String description, String aid, int cardType) {
    // Nothing is cached; the record always has type 1, is marked installed and has a null logo.
    com.calnelio.tsm.registry.storage.ServiceRecord serviceRecord = new com.calnelio.tsm.registry.storage.ServiceRecord();
    com.calnelio.tsm.apdu.model.PaymentAppConfig paymentAppConfig = new com.calnelio.tsm.apdu.model.PaymentAppConfig();
    paymentAppConfig.setStrict(false);
    paymentAppConfig.setAid(aid);
    paymentAppConfig.setPositionsForType(cardType);
    paymentAppConfig.setType(cardType);
    paymentAppConfig.setRetryCount(1);

    // random 8-character object id
    String objectId = UUID.randomUUID().toString().substring(0, 8);
    serviceRecord.setConfig(paymentAppConfig);
    serviceRecord.setName(description);
    serviceRecord.setType(1);
    serviceRecord.setObjectId(objectId);
    serviceRecord.setInstalled(true);
    serviceRecord.setLogo((byte[]) null);

    return serviceRecord;
  }
}
