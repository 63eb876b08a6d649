package com.quadedor.copni;

import com.quadedor.copni.exception.CopniAccessControlException;
import com.quadedor.copni.exception.CopniCommunicationException;

import java.util.List;

/**
 * Operations on a connected COPNI device. All timeouts are shorts, so the largest is 32767.
 */
public interface CopniInterface {

    /**
     * <p>
     * Sends "APDUs in a batch" to the COPNI. APDUs are sent in the order specified in the argument list, and are executed one by one until the stop condition of an APDU
     * is fulfilled. When the stop condition of an APDU is fulfilled all remaining APDUs in the batch are ignored. The response is a list of APDU status bytes and, if
     * applicable, the answer data bytes.
     *
     * @param apdus    one or more BatchApduRequest items.
     * @param timeout1 the amount of time allowed for the execution of the APDUs
     * @return For every APDU executed in the batch, a response containing response data packet and/or the status bytes, as requested by the BatchApduRequest objects.
     * @throws com.quadedor.copni.exception.CopniAccessControlException if the COPNI denies the request
     * @throws com.quadedor.copni.exception.CopniCommunicationException if the COPNI received an unexpected response to one of the APDU messages sent
     */
    public List<BatchApduResponse> batchAPDU(final List<BatchApduRequest> apdus, final short timeout1) throws CopniAccessControlException, CopniCommunicationException;

    /**
     * Sets up the connection with the COPNI device. This method must be called before the first request is executed.
     *
     * @throws com.quadedor.copni.exception.CopniCommunicationException likely the COPNI device could not be detected on the selected communication port
     */
    public void connect() throws CopniCommunicationException;

    /**
     * Lets go of the communication port to allow reconnection with the COPNI.
     */
    public void disconnect();

    /**
     * Declares no CopniCommunicationException and takes no timeout, unlike isBatteryLow.
     */
    public BatteryStateCode getBatteryState();

    /**
     * Get the COPNI device's id code.
     *
     * @return the id of the device connected to the selected communication port
     * @throws CopniCommunicationException the COPNI received an unexpected response to the device id request
     */
    String getDeviceId() throws CopniCommunicationException;

    /**
     * Retrieves the field sense status of the COPNI device.
     */
    public FieldSenseStatus getFieldSense() throws CopniCommunicationException;

    /**
     * <p>
     * Returns the number of attempts the COPNI made to send the last command to the reader.
     *
     * @return the number of attempts
     */
    int getLastMsgNumOfAttempts();

    byte[] getSeAtr() throws CopniCommunicationException;

    /**
     * Retrieves the version of essential subsystems on the COPNI device.
     *
     * @param module the component whose version is requested
     * @return a String describing the version/revision of the selected COPNI module
     */
    String getVersion(final Component module) throws CopniCommunicationException;

    /**
     * Declares CopniCommunicationException, unlike getBatteryState.
     */
    boolean isBatteryLow() throws CopniCommunicationException;

    /**
     * Returns true if the COPNI device had been connected via the {@link #connect()} call earlier.
     *
     * @return true - if the COPNI device had been connected
     */
    public boolean isConnected();

    /**
     * Sends an APDU to the SAM card.
     *
     * @param apduData holds the APDU to be sent in the form of an array of bytes
     * @return the status and response data of the response obtained
     * @throws CopniCommunicationException   the response received from the SAM was too short or did not conform to the COPNI protocol
     * @throws CopniAccessControlException   the COPNI was locked and the command cannot be executed
     */
    byte[] request(final byte[] apduData) throws
            CopniCommunicationException, CopniAccessControlException;

    /**
     * Same as request(byte[]) but with a caller-chosen timeout.
     */
    byte[] request(final byte[] command, final short timeout) throws CopniCommunicationException, CopniAccessControlException;

    void sePowerDown() throws CopniCommunicationException;

    void seReset() throws CopniCommunicationException;

    /**
     * Sets the Contactless state
     *
     * @param state the contactless state to set
     * @throws com.quadedor.copni.exception.CopniCommunicationException if the COPNI received an unexpected response
     */
    void setContactlessState(boolean state) throws CopniCommunicationException;

    /**
     * <p>
     * Listens for a card's presence for no more than the specified time.
     *
     * @param timeout the amount of time (ms) allowed for the card to appear
     * @throws com.quadedor.copni.exception.CopniCommunicationException no card detected within the time limits supplied
     */
    void waitForContactlessTap(final short timeout) throws CopniCommunicationException;

    /**
     * <p>
     * Waits for a tap object to enter the field and then leave the field again.
     *
     * @param timeout1                  the amount of time in ms allowed for the tap object to appear in the field
     * @param timeout2 the amount of time in ms allowed for the tap object to leave after its appearance in the field
     * @return whether the tap object has entered and left the field within the timeout intervals
     */
    TapResult waitForContactlessTapEx(final short timeout1, final short timeout2) throws CopniCommunicationException;

    /**
     * Datalink starts at UNKNOWN and moves to BATTERY_LOW or BATTERY_OK after a reply is parsed.
     */
    public enum BatteryStateCode {
        UNKNOWN, BATTERY_LOW, BATTERY_OK
    }

    ;

    public enum Component {
        MAIN_APP {
            @Override
            public String toString() {
                // toString has a trailing space and so differs from name(). Use name() or valueOf
                // for lookups, not this text.
                return "MAIN_APP ";
            }
        },
        PHONE_LIB {
            @Override
            public String toString() {
                return "PHONE_LIB";
            }
        }
    }

    public enum FieldSenseStatus {
        OFF {
            @Override
            public String toString() {
                return "FIELD_SENSE_OFF ";
            }
        },
        ON {
            @Override
            public String toString() {
                return "FIELD_SENSE_ON ";
            }
        },
        ANTENA_DISABLED {
            @Override
            public String toString() {
                return "FIELD_SENSE_ANTENA_DISABLED ";
            }
        };
        /**
         * A single static value shared by all constants, not one per constant, and any caller can
         * write it.
         */
        public static int flag;

    }

    ;

    /**
     * Result of waitForContactlessTapEx: whether the object entered, and then left, within the two
     * timeouts.
     */
    public enum TapResult {
        Complete, DidNotEnter, DidNotLeave
    }

    ;
}
