package com.calnelio.tsm.secureElementLayer.protocol;

/** Listener notified of the result of a service request */
public interface SEServiceListener {

    /**
     * Callback method: service response is received
     * 
     * @param success application is allowed to access the SE API
     * @param simulationScript to be used for emulation
     * @param seType The SE identification in hexadecimal string
     */
    void onServiceResult(boolean success, String[] simulationScript, String seType);
}
