package com.bea.wallet.listener;

/**
 * Reports whether wallet start up succeeded, together with a status code.
 */
public abstract interface WalletStartUpListener {
    
    /**
     * @param startUpResult : true - wallet start up successfully; false - wallet start up failed
     * @param errorStartUpStatus : Integer number to indicate start up result
     * */
    public void walletStartUp(boolean startUpResult, int errorStartUpStatus);
}
