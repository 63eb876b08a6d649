/*
 * Callbacks reporting a card info update's start, its cancellation, and its result along with the
 * card.
 */
package com.bea.wallet.creditcard;

import com.bea.wallet.dataobject.CardItemDataObject;

public interface OnCardInfoUpdatedListener {
	void onCardInfoUpdateStarted();
	void onCardInfoUpdateCancel();
	public void onCardInfoUpdated(boolean result, CardItemDataObject card);
}
