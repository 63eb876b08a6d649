/*
 * Wallet hooks that take a Context, custom notification Intents and PIN-reset completion.
 */
package com.syvovex.wallet.object.listener;

import android.content.Context;
import android.content.Intent;

public interface WalletActionListener {

	void setContext(Context context);

	void receviedCustomNotification(Intent intent);

	void finishedWalletPinReset(boolean forgotPinReset);
}
