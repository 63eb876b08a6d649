package com.quadedor.copni.rulecheck;

/**
 * Utility class that contains methods for checking for specific status words
 * in responses from the SE.
 * 
 */
public class StatusWords {
	
	/**
	 * Both checks read the last two bytes, so msg must hold at least 2 bytes.
	 */
	public static boolean isSuccess(byte[] msg) {
		return (msg[msg.length-2] == (byte)0x90 && msg[msg.length-1] == (byte)0x00);
	}
	
	public static boolean isFileNotFound(byte[] msg) {
		return (msg[msg.length-2] == (byte)0x6A && msg[msg.length-1] == (byte)0x82);
	}

}
