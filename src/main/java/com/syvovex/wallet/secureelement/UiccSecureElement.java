/*
 * Wraps an SEConnection from SEConnectionFactory for the SIM-based element. connect only requests
 * the service; the connection is opened in the onServiceResult callback. That callback records the
 * SE id in WalletInfo and WalletParamDao, notifies SeManager's listener and, on failure, retries
 * within a shared retry budget. selectAid and transceive open the connection themselves when the
 * local connected flag is false.
 */
package com.syvovex.wallet.secureelement;

import android.content.Context;
import android.util.Log;

import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener;
import com.app.shared.core.error.AppException;
import com.syvovex.core.log.Logger;
import com.syvovex.util.HexCodec;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.quadedor.copni.BatchApduRequest;
import com.quadedor.copni.BatchApduResponse;

import java.util.List;

/**
 * Passes itself to requestService, so the service-ready callback onServiceResult(...) below is invoked on this
 * object.
 */
public class UiccSecureElement implements SecureElement, SEServiceListener {

  private Logger logger = Logger.getLogger(getClass());

  private SEConnection seConnection;
  private boolean connected = false;
  /**
   * Set to the budget by each connect call and lowered by slot retries in onServiceResult; the
   * public connect starts it at 3.
   */
  private int retryCount;

  private Context context;

  public UiccSecureElement() {}

  @Override
  public void connect(Context context) throws AppException {
    connect(context, 3);
  }

  // The budget is set before requestService, whose result may come back on this very stack.
  private void connect(Context context, int budget) throws AppException {
    // Kept because onServiceResult needs it for WalletParamDao and SyvovexCallback.
    this.context = context;

    // create config
    com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration serviceConfig = createServiceConfig(context);

    // connect
    try {
      logger.debug(Logger.TAG_SE + "Request service");
      retryCount = budget;
      // Each connect gets a new SEConnection from the factory; the previous one is not closed
      // here.
      seConnection = SEConnectionFactory.getInstance(serviceConfig);
      seConnection.requestService(this);
    } catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
      throw new AppException("[SEException] Fail to connect SE - " +
          Log.getStackTraceString(e));
    }
  }

  @Override
  public boolean initialize(Context context) {
    // Always false; SeManager.initialize builds the COPNI implementation instead.
    return false;
  }

  // configuration for the "SIM - UICC" secure element
  private com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration createServiceConfig(Context context) {
    com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration seConfiguration = new com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration();
    seConfiguration.setType(1);
    seConfiguration.setSeAddress("SIM - UICC");
    seConfiguration.setCallback(context);
    seConfiguration.setSlot(3);
    seConfiguration.setRetryCount(2);
    return seConfiguration;
  }

  // service-ready callback: opens the UICC, stores its id and retries another slot on failure
  @Override
  public void onServiceResult(boolean serviceBind, String[] uiccSlots,
      String message) {
    logger.debug("In notifyServiceReady() of UICCSecureElement...");
    logger.debug(Logger.TAG_SE + "ServiceBind = " + serviceBind);
    // Reset on every callback, so a failed later result reports disconnected even after an earlier
    // success.
    connected = false;
    if (serviceBind && seConnection != null) {
      try {
        seConnection.open();
        connected = true;
        String seId = seConnection.getUniqueID();
        if (!Validator.isBlank(seId)) {
          WalletInfo walletInfo = WalletInfo.getInstance();
          walletInfo.setSeType(1);
          walletInfo.setSeId(seId);
          WalletParamDao walletParamDao = WalletParamDao.getInstance(context);
          // Both values are saved only when no seId is stored yet, so the first id seen stays
          // persisted while WalletInfo receives the current id on each bind.
          if (walletParamDao.getByName("seId") == null) {
            walletParamDao.saveWalletParam("seType", walletInfo.getSeType().toString());
            walletParamDao.saveWalletParam("seId", walletInfo.getSeId().toString());
          }
        }

        // The listener is notified only when no sync is pending. SeManager.setListener must have
        // been called first, because only SEException is caught here.
        boolean refreshRegistration =
            SyvovexCallback.getInstance(context).isSyncPending();
        if (!refreshRegistration) {
          SeManager.getInstance().getListener().notifyInitializationEnd(true);
        }
      } catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
        logger.error(Log.getStackTraceString(e));
      }
    } else {
      // When unbound with no slot list, a fresh connect starts while retries remain, with one retry fewer.
      if (uiccSlots == null && retryCount > 0) {
        try {
          connect(context, retryCount - 1);
        } catch (AppException e) {
          logger.error(Log.getStackTraceString(e));
        }
      }
    }

    // Runs after either branch. Trace: budget 3, unbound, slots given: the first slot is retried
    // and the count drops to 2, and so on until 0. If the bind succeeded but open failed and slots
    // are given, the slot is retried as well. With null slots, the nested connect already reset
    // the count and this block is skipped.
    if (!connected && uiccSlots != null && uiccSlots.length > 0 && retryCount > 0) {
      retryCount--;
      try {
        // Always the first slot, so repeated retries target the same address.
        seConnection.setSEAddressToConnect(uiccSlots[0]);
        seConnection.requestService(this);
      } catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
        logger.error(Log.getStackTraceString(e));
      }
    }
  }

  @Override
  public void disconnect() throws AppException {
    logger.debug("Disconnected SE");

    try {
      logger.debug(Logger.TAG_SE + "Close and release service");
      // Closes and then releases the service; failures are logged, not thrown, and connected is
      // cleared either way.
      seConnection.close();
      seConnection.releaseService();
    } catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
      logger.error(Log.getStackTraceString(e));
    } finally {
      connected = false;
    }
  }

  @Override
  public boolean selectAid(String aid) {
    boolean result;

    try {
      if (!connected) {
        seConnection.open();
        connected = true;
      }
      // Selection goes through the static SEConnectionFactory.select, not this object's
      // seConnection. Any exception, including a failed open, yields false.
      byte[] response = SEConnectionFactory.select(aid);
      result = SEConnectionFactory.isSuccess(response);
    } catch (Exception e) {
      logger.error(Log.getStackTraceString(e));
      result = false;
    }

    return result;
  }

  @Override
  public boolean selectAidQuiet(String aid) {
    // Same as selectAid; this implementation has no separate quiet mode.
    return selectAid(aid);
  }

  @Override
  public byte[] transceive(byte[] apdu) throws AppException {
    byte[] result = null;

    try {
      if (!connected) {
        seConnection.open();
        connected = true;
      }
      // Communication and SE exceptions are both rethrown as AppException carrying the stack trace
      // text.
      result = seConnection.exchangeData(apdu);
      logger.debug(HexCodec.toSpacedHex(result));
    } catch (com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException e) {
      throw new AppException(Log.getStackTraceString(e));
    } catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
      throw new AppException(Log.getStackTraceString(e));
    }

    return result;
  }

  @Override
  public void closeService() throws AppException {
    try {
      logger.debug(Logger.TAG_SE + "Close service only");
      seConnection.close();
      // connected is cleared only if close succeeds; disconnect clears it even on failure.
      connected = false;
    } catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
      throw new AppException(Log.getStackTraceString(e));
    }
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  public void openService() throws AppException {
    try {
      logger.debug(Logger.TAG_SE  + "Open service only");
      // Unlike onServiceResult, only WalletInfo is updated with the id; WalletParamDao is not
      // written.
      seConnection.open();
      connected = true;
      WalletInfo.getInstance().setSeId(seConnection.getUniqueID()); // the SIM may have been changed since connect
    } catch (com.calnelio.tsm.secureElementLayer.protocol.SEException e) {
      throw new AppException(Log.getStackTraceString(e));
    }
  }

  @Override
  public List<BatchApduResponse> transmitBatch(List<BatchApduRequest> commands) {
		return null;
	}

  @Override
  public int getConnectionType() {
		return 0;
	}
}
