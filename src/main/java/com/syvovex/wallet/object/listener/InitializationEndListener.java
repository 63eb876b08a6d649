/*
 * Callback for the outcome of initialization and of a later re-initialization.
 */
package com.syvovex.wallet.object.listener;

public interface InitializationEndListener {
    void notifyInitializationEnd(boolean success);

    void notifyReInitializationEnd(boolean success);
}
