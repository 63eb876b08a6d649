package com.bea.wallet.dialog;

import android.app.AlertDialog;

/**
 * Lets a caller act on a dialog before it is shown and then report the outcome back through
 * dialogActionHandleReturn.
 */
public abstract interface WalletDialogHandleListener{
	
	//Callback when use call dialogHandleListener dialogActionHandleBeforeDisplay
	public abstract void dialogActionHandleReturn(int actionId, int index);
	
	/*
	 * beforeDisplay dialog handle action, should call dialogActionHandleReturn return the handle result
	 * */
	public abstract void dialogActionHandleBeforeDisplay(AlertDialog dialog, int actionId);
}
