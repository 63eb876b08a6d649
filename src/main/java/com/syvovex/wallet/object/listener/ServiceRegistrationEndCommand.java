/*
 * Command run once service registration ends, given whether it succeeded.
 */
package com.syvovex.wallet.object.listener;

public interface ServiceRegistrationEndCommand {
    void execute(boolean success);
}
