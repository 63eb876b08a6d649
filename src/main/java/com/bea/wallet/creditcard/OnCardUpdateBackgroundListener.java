/*
 * Single callback reporting a background card update's result along with two card counts.
 */
package com.bea.wallet.creditcard;

public interface OnCardUpdateBackgroundListener {
    public void onCardUpdateBackground(boolean result, int cardTotal, int cardSize);
}
