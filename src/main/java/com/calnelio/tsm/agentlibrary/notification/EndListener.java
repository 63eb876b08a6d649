package com.calnelio.tsm.agentlibrary.notification;

/**
 * Implemented by the client side to be notified of the end of a process.
 *
 */
public interface EndListener {

    /**
     * Called when the process ends.
     * 
     * @param status status code for the end of the process.
     */
    public void notifyEnd(int status);
}
