/*
 * Command run once initialization ends, given whether it succeeded.
 */
package com.syvovex.wallet.object.listener;

public interface InitializeEndCommand {
    void execute(boolean success);
}
