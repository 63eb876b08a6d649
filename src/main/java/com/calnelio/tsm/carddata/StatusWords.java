package com.calnelio.tsm.carddata;

/**
 * holding all supported status words for exception handling.
 *
 */
public interface StatusWords {
	/**
	 * Each constant packs both status bytes into one int, high byte first. CardStateStore compares
	 * its write results against SW_SUCCESS.
	 */
	public final static int SW_SUCCESS = 0x9000;// 0x90 0x00

	public final static int SW_AUTH_BLOCKED = 0x6983;// 0x69 0x83

	public final static int SW_FUNCTION_NOT_SUPPORTED = 0x6A81;// 0x6A 0x81

	public static final int SW_TEST_VALUE = 0xAAAA;// 0xAA 0xAA

	public final static int SW_DATA_NOT_FOUND = 0x6A88;// 0x6A 0x88

	public final static int SW_CONDITIONS_NOT_SATISFIED = 0x6985;// 0x69 0x85
}
