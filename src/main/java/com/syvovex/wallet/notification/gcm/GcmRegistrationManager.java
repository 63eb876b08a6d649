package com.syvovex.wallet.notification.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.syvovex.core.log.Logger;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.common.WalletStatus;
import com.syvovex.wallet.domain.WalletParam;
import com.syvovex.wallet.jwas.JwasOperation;

/**
 * Class that lets you manage push notification registration (to Google GCM).
 */
public class GcmRegistrationManager {

  /** The logger. */
  private static Logger  logger      = Logger.getLogger(GcmRegistrationManager.class);

  /** Status of GCM. */
  private static boolean gcmReady    = false;

  /** The context. */
  private Context        context;

  /** The wallet manager. */
  private SyvovexCallback walletManager;

  /**
   * Constructor of the object.
   *
   * @param context the context
   * @param walletManager the wallet manager
   */
  public GcmRegistrationManager(Context context, SyvovexCallback walletManager) {
    this.context = context;
    this.walletManager = walletManager;
  }

  /**
   * Returns a boolean indicating whether the GCM service is ready or not.
   * A missing flag in the wallet counts as ready.
   *
   * @param context the context reference
   *
   * @return boolean Boolean that indicates whether the function was successful (true) or not (false).
   */
  public static boolean isGcmReady(Context context) {
    WalletParamDao walletParamDao = new WalletParamDao(context);
    WalletParam walletParam = walletParamDao.getByName("gcmReady");

    // A missing gcmReady entry counts as ready and leaves the static flag unchanged.
    if (walletParam == null) {
      logger.debug(Logger.PREFIX_GCM + "GCM_READY in wallet is null");
      return true;
    } else {
      // Only the exact string "true" means ready. Any other value, including "TRUE", gives false.
      gcmReady = (walletParam.getParamValue().equals("true")) ? true : false;
      logger.debug(Logger.PREFIX_GCM + "GCM_READY = " + gcmReady);
    }
    return gcmReady;
  }

  /**
   * Registers the device in GCM.
   */
  public void registerDevice() {
    GCMRegistrar.checkDevice(context);
    GCMRegistrar.checkManifest(context);

    WalletParamDao walletParamDao = new WalletParamDao(context);
    // Expects gcmSenderId to be stored in the wallet before registration.
    WalletParam gcmSenderIdInWallet = walletParamDao.getByName("gcmSenderId");
    // The sender ID is set before register so that getSenderIds can return it when the library
    // calls back.
    GCMIntentService.addSenderIds(gcmSenderIdInWallet.getParamValue());
    // This reset is not saved, so isGcmReady still reads the stored value.
    gcmReady = false;
    GCMRegistrar.register(context, gcmSenderIdInWallet.getParamValue());

    GCMIntentService.addSenderIds(gcmSenderIdInWallet.getParamValue());
  }


  /**
   * Registers the device in GCM.
   * @param refresh true if force to refresh
   */
  public void refreshRegistration(boolean refresh) {
    GCMRegistrar.checkDevice(context);
    GCMRegistrar.checkManifest(context);

    final String regId = GCMRegistrar.getRegistrationId(context);

    WalletParamDao walletParamDao = new WalletParamDao(context);
    WalletParam gcmSenderIdInWallet = walletParamDao.getByName("gcmSenderId");
    GCMIntentService.addSenderIds(gcmSenderIdInWallet.getParamValue());

    // A blank ID means the device is not registered. The flag is saved as false, and the new ID
    // arrives later through GCMIntentService.onRegistered.
    if (Validator.isBlank(regId)) {
      logger.debug(Logger.PREFIX_GCM + "getRegistrationId == empty");
      gcmReady = false;
      GCMRegistrar.register(context, gcmSenderIdInWallet.getParamValue());

      // update gcmReady flag
      walletParamDao.saveWalletParam("gcmReady", String.valueOf(gcmReady));
    } else {
      logger.debug(Logger.PREFIX_GCM + "getRegistrationId != empty");

      WalletParam gcmRegIdInWallet = walletParamDao.getByName("gcmRegId");
      // Re-registers with the server when the library reports no server registration or the stored
      // gcmRegId differs from the current ID. It expects gcmRegId to be stored whenever regId is
      // not blank.
      if (!GCMRegistrar.isRegisteredOnServer(context) || !gcmRegIdInWallet.getParamValue().equals(regId)) {
        gcmReady = false;
        // update gcmReady flag
        walletParamDao.saveWalletParam("gcmReady", String.valueOf(gcmReady));

        // Without a network connection the flag stays saved as false and no server call is made.
        if (WalletStatus.getInstance(context).isNetworkConnected())
        	JwasOperation.registerGcm(context, regId, walletManager);

      } else {
        // The device is marked ready only when both checks pass.
        gcmReady = true;
        // update gcmReady flag
        walletParamDao.saveWalletParam("gcmReady", String.valueOf(gcmReady));
      }
    }
  }
}
