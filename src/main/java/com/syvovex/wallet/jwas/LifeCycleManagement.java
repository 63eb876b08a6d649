/*
 * Prepares shared wallet state from stored parameters and then calls JwasOperation.getAction.
 * receiveNotification sets the context on two singletons, builds a Logger from two flags and
 * copies four parameters into WalletInfo before that call.
 */
package com.syvovex.wallet.jwas;

import android.content.Context;

import com.syvovex.core.log.Logger;
import com.syvovex.wallet.cache.WalletParamDao;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.domain.WalletParam;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.secureelement.SeManager;
import com.syvovex.wallet.tsm.CounterResetManager;

public class LifeCycleManagement {
    
    private static Logger log = Logger.forClass(LifeCycleManagement.class);

    /**
     * Loads wallet parameters into WalletInfo, then starts the action query. JwasOperation reads
     * bankCode, seType, seId and the passcode from WalletInfo, so they must be set before
     * getAction.
     */
    public static void receiveNotification(Context context, SyvovexCallback callback) {
        log.debug("receiveNotification() on LifeCycleManagement...");
        WalletParamDao walletParamDao = new WalletParamDao(context);
        SeManager.getInstance().setContext(context);
        CounterResetManager.getInstance().setContext(context);

        // A flag is true only for the exact value "true", so "TRUE" or "1" leaves it false; a
        // missing parameter or a null value throws here before getAction is reached.
        WalletParam param = walletParamDao.getByName("loggerFuncEnabled");
        boolean loggerFuncEnabled = param.getParamValue().equals("true");

        param = walletParamDao.getByName("loggerSeEnabled");
        boolean loggerSeEnabled = param.getParamValue().equals("true");

        // The new instance is not kept; only the constructor's effect is used.
        new Logger(context, loggerFuncEnabled, loggerSeEnabled);

        WalletInfo walletInfo = WalletInfo.getInstance();
        param = walletParamDao.getByName("bankCode");
        walletInfo.setBankCode(param.getParamValue());

        param = walletParamDao.getByName("seType");
        // parseInt throws NumberFormatException on a non-numeric seType, which stops the method
        // before the remaining fields and getAction.
        int seType = Integer.parseInt(param.getParamValue());
        walletInfo.setSeType(seType);

        param = walletParamDao.getByName("seId");
        walletInfo.setSeId(param.getParamValue());

        param = walletParamDao.getByName("jwasPasscode");
        walletInfo.setJwasPasscode(param.getParamValue());

        JwasOperation.getAction(context, callback);

    }
}
