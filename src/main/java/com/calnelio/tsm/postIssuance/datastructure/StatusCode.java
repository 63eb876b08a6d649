/*
 * Holds the status fields of a response: major and minor codes, status, detail and reference.
 * toStatusIndex turns the major/minor pair into an index from 0 to 4, or -1 when the pair is not
 * recognised. The setters store values without checks.
 */
package com.calnelio.tsm.postIssuance.datastructure;

public class StatusCode {
	private String majorCode;
	private String minorCode;
	private String status;
	private String detail;
	
	private String reference;

	public final String getMajorCode() {
		return majorCode;
	}

	public final void setMajorCode(String majorCode) {
		this.majorCode = majorCode;
	}

	public final String getMinorCode() {
		return minorCode;
	}

	public final void setMinorCode(String minorCode) {
		this.minorCode = minorCode;
	}

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final String getDetail() {
		return detail;
	}

	public final void setDetail(String detail) {
		this.detail = detail;
	}

	public final String getReference() {
		return reference;
	}

	public final void setReference(String reference) {
		this.reference = reference;
	}
	
	/**
	 * compareTo == 0 means an exact, case-sensitive match. A null majorCode throws
	 * NullPointerException. minorCode is read only for majors 10, 20, 30 and 40. For example,
	 * major "20" with minor "02" gives 3, major "30" with minor "03" gives -1, and major "00"
	 * gives 4 whatever the minor.
	 */
	public final int toStatusIndex() {
		int ret = -1;
		/*
		 * major 30 or 40: minor 01 -> 0, minor 02 -> 1
		 * major 10 or 20: minor 01 -> 2, minor 02 -> 3
		 * major 00 -> 4
		 * anything else -> -1
		 */
		if (0 == majorCode.compareTo("30") || 0 == majorCode.compareTo("40")) {
			if (0 == minorCode.compareTo("01")) {
				ret = 0;
			} else if (0 == minorCode.compareTo("02")) {
				ret = 1;
			}
		} else if (0 == majorCode.compareTo("10") || 0 == majorCode.compareTo("20")) {
			if (0 == minorCode.compareTo("01")) {
				ret = 2;
			} else if (0 == minorCode.compareTo("02")) {
				ret = 3;
			}
		} else if (0 == majorCode.compareTo("00")) {
			ret = 4;
		}
		return ret;
	}
}
