package com.quadedor.copni.rulecheck;

/**
 * Utility class to pass two arrays of bytes around.
 * 
 */
public class BytePair {
	private byte[] first;
	private byte[] second;

	/**
	 * Both arrays are kept by reference, not copied; later changes to f or s show through the
	 * getters.
	 */
	public BytePair(byte[] f, byte[] s) {
		this.setFirst(f);
		this.setSecond(s);
	}
	
	/**
	 * @param first the first to set
	 */
	protected void setFirst(byte[] first) {
		this.first = first;
	}
	
	/**
	 * @return the first
	 */
	public byte[] getFirst() {
		return first;
	}

	/**
	 * @param second the second to set
	 */
	protected void setSecond(byte[] second) {
		this.second = second;
	}
	
	/**
	 * @return the second
	 */
	public byte[] getSecond() {
		return second;
	}
}
