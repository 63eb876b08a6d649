/*
 * Notified when the wallet idle timeout fires or its value changes.
 */
package com.bea.wallet.listener;

public interface WalletIdleTimeoutListener {
    public void walletIdleTimeout();
    public void walletIdleTimeoutValueUpdated();
}
