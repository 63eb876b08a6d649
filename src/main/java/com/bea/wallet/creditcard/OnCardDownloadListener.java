/*
 * Callbacks reporting a card download's start, its cancellation, the completed card list, or a
 * failure.
 */
package com.bea.wallet.creditcard;

import com.bea.wallet.dataobject.CardItemDataObject;

import java.util.ArrayList;

public interface OnCardDownloadListener {
	void cardDownloadStart();
	void cardDownloadCancel();
	void cardDownloadComplete(ArrayList<CardItemDataObject> cards);
	void cardDownloadFalse();
}
