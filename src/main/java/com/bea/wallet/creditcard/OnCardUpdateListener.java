package com.bea.wallet.creditcard;

/**
 * Single callback reporting a card update result with its action code and result code.
 */
public interface OnCardUpdateListener {
	public void onCardUpdate(boolean result, int actionType, int resultCode);
}
