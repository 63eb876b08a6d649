package com.quadedor.copni.rulecheck;

/**
 * One entry of the ACRules file: the path of its conditions file and the target AID (null for
 * "others", FF x 17 for the default AID).
 */
public class FirmwareBlock {
	byte[] fileId;
	byte[] aid;
}
