package com.quadedor.copni.rulecheck;

/**
 * Result of a SELECT: whether the file or applet was found, and the reply (FCI followed by the
 * status word).
 */
public class SelectResponse {
	boolean found;
	byte[] fci;
}
