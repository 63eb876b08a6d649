package com.bea.wallet.creditcard;

/**
 * Single callback reporting a card update result with cardTotal and cardSize.
 */
public interface OnCardUpdateListener {
	public void onCardUpdate(boolean result, int cardTotal, int cardSize);
}
