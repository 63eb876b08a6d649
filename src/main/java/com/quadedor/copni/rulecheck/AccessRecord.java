/*
 * Holds one access rule entry (AID, hash, permission, filters) and renders it for logging,
 * printing a null aid or hash as "ALL".
 */
package com.quadedor.copni.rulecheck;

import com.quadedor.log.HexUtil;

import java.util.ArrayList;

public class AccessRecord {
	
	public enum Permission {
		UNSPECIFIED,
		NEVER,
		APDU_FILTER,
		ALWAYS
	}
	
	byte[] aid;
	byte[] hash;
	Permission permission;
	ArrayList<byte[]> filters;
	
	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		try {
			String idString = (aid == null) ? "ALL" : HexUtil.bytesToHex(aid);
			String hashString = "ALL";
			if (hash != null) {
				// %2X prints each byte as unsigned hex padded to two places, so hash {0x0A,…,0xFF}
				// gives " A-FF". An empty array throws here, and the catch returns an "Internal
				// Error: " string instead.
				hashString = String.format("%2X-%2X", hash[0], hash[hash.length - 1]);
			}
			
			int filterCount = (filters != null) ? filters.size() : 0;
			
			return String.format("AID=%s, Permission=%s, Hash=%s, %d filters, ", idString, permission, hashString, filterCount);
		} catch (Exception e) {
			e.printStackTrace();
			return "Internal Error: " + e.getMessage();
		}
	}
}
