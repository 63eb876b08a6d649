/*
 * Base activity that gives each screen a wallet controller and a dialog controller, both created
 * in onCreate, so the getters return null before that call. closeWallet only closes the wallet,
 * while onCloseAll also drops every control listener and the idle timeout before closing.
 */
package com.bea.wallet.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bea.wallet.dialog.WalletDialogHandleController;
import com.bea.wallet.unit.WalletController;

/**
 * Base of every screen: holds the screen's wallet controller and dialog controller.
 */
public class WalletActivity extends FragmentActivity {

	private WalletController walletController = null;
	private WalletDialogHandleController dialogController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controller comes from WalletController.getIntance with this activity, not from a
		// constructor.
		walletController = WalletController.getIntance(this);
		dialogController = new WalletDialogHandleController(this);
	}

	public WalletController getSupportedWallet() {
		return walletController;
	}

	public WalletDialogHandleController getDialogController() {
		return dialogController;
	}

	protected void closeWallet() {
		// A null check covers calls made before onCreate has run.
		if (walletController != null) {
			walletController.closeWallet();
		}
	}

	protected void onCloseAll() {
		if (walletController != null) {
			walletController.unRegisterAllControlListener();
			walletController.removeWalletIdleTimeout();
			walletController.closeWallet();
		}
	}
}
