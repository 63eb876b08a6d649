package com.calnelio.tsm.postIssuance;

/**
 * this class is the post issuance configuration. <br>
 *
 */
public class PostIssuanceConfig {

	/**
	 * Mutable global flag, off by default, that any code can change at runtime.
	 */
	public static boolean enabled = false;
}
