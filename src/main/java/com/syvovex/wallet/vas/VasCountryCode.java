package com.syvovex.wallet.vas;

/**
 * Country codes of an offer.
 */
public enum VasCountryCode {
	MCVAS_OFFER_COUNTRYCODE_SINGAPORE,
	MCVAS_OFFER_COUNTRYCODE_HONGKONG,
	MCVAS_OFFER_COUNTRYCODE_TEST
}
