package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * Manages the protocol to access the Secure Element
 * 
 * <p>
 * The SE Layer provides means to communicate with the Secure Element (SE) using APDU. SEConnection interface can be
 * implemented for any kind of communication, e.g. contact, contactless, remote.
 * 
 */
public interface SEConnection {

    /**
     * @return The unique ID of the Secure Element
     * @throws SEException
     * @throws SECommunicationException
     */
    public String getUniqueID() throws SEException, SECommunicationException;

    /**
     * @return the versions of the TSM platform in hexadecimal string
     * @throws SEException
     */
    public String getVersions() throws SEException;

    /**
     * Open the SE connection
     * 
     * @throws SEException
     * @throws SECommunicationException
     * @throws SEOpenException
     */
    public void open() throws SEException, SECommunicationException, SEOpenException;

    /**
     * Close the SE connection
     * 
     * @throws SEException
     */
    public void close() throws SEException;

    /**
     * Request the use of the service. The result is notified to the given listener.
     * 
     * @param seServiceListener the listener to handle the result
     * @throws SEException
     * @throws SEServiceException
     */
    public void requestService(SEServiceListener seServiceListener) throws SEServiceException, SEException;

    /**
     * Release the connection service
     */
    public void releaseService();

    /**
     * Send an APDU command and return the response
     * 
     * @param command the APDU to send
     * @return the response to the command
     * @throws SEException
     * @throws SECommunicationException
     * @throws SEGenericException
     */
    public byte[] exchangeData(byte[] command) throws SEException, SECommunicationException, SEGenericException;

    /**
     * Return the current configuration
     * 
     * @return the SEConfiguration associated with current SEConnection service
     */
    public SEConfiguration getConfiguration();

    /**
     * Set a simulation script.
     * 
     * @param script lines of the form TAG: value, where TAG is OPEN, EXCHANGE or CLOSE
     */
    public boolean setSimulationScript(String[] script);

    /**
     * Return the last command
     */
    public String getLastCommand();

    /**
     * Return the last response
     */
    public String getLastResponse();

    /**
     * Set the address of the target SE to connect to.
     */
    public void setSEAddressToConnect(String ipAddress);

    /**
     * Enable the contactless reader
     */
    public void enableContactless() throws SEException;

    /**
     * Disable the contactless reader
     */
    public void disableContactless() throws SEException;

    /**
     * For internal use only. Disable the shadow session.
     * 
     * @return true if successfully disabled, false otherwise
     * 
     * @see #setShadowSession(Object shadowSession)
     */
    public boolean disableShadowSession();

    /**
     * For internal use only. Set the shadow session.
     * 
     * @param shadowSession the shadow session to be set
     */
    public void setShadowSession(Object shadowSession);

    /**
     * Check if the shadow session has been set.
     * 
     * @see #setShadowSession(Object shadowSession)
     */
    public boolean isShadowSessionSet();

}
