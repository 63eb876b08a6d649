/*
 * Callbacks reporting a card synchronization's start, its cancellation and its boolean outcome.
 */
package com.bea.wallet.creditcard;

public interface OnCardSynchronizeListener {
	void onCardSynchronizeStart();
	void onCardSynchronizeCancel();
	public void onCardSynchronizeComplete(boolean result);
}
