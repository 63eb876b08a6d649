package com.calnelio.tsm.apdu.model;

/**
 * Certificate Exception linked with certification operations.
 * 
 */


public class CertificateException2 extends PayappException
{
	
	/**
	 * Default constructor with no parameter.
	 */

	public CertificateException2(){
		// There is no cause constructor and no code argument, so getErrorCode returns 0 unless it
		// is set later.
		super();

	}
	
	/**
	 * Constructor with a String object as a parameter.
	 * @param msg A message which details the exact cause of the exceptional behaviour.
	 */
	public CertificateException2(String msg){
		super(msg);
	}

}
