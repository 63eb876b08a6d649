/*
 * Checked exception carrying an int code, 1 unless the two-argument constructor sets it;
 * SocketConnection passes 0 for connect and write timeouts.
 */
package com.calnelio.tsm.postIssuance.exception;

public class TimeoutException2  extends Exception {

	private int code = 1;
	
    public TimeoutException2() {
    }

    public TimeoutException2(Exception ex) {
        super(ex);
    }    
    
    public TimeoutException2(String msg) {
        super(msg);
    }

    public TimeoutException2(String message,int code)
    {
        super(message);
        this.code  = code;
 
    }
    
    public final int getCode() 
    {
        return code;
    }

   
}
