/*
 * Defines four status values: reset, attached, redeemed and failed.
 */
package com.syvovex.wallet.vas;

public enum MCVASOfferStatus
{
	RESET, ATTACHED, REDEEMED, FAILED
}
