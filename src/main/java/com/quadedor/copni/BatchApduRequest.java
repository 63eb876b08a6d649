package com.quadedor.copni;

/**
 * Represents an APDU to be issued as part of a batch request.
 *
 */
public class BatchApduRequest {
    /**
     * The APDU array is kept as given, not copied, so later changes by the caller show up in
     * toArray.
     */
    private ReturnOptions returnOptions;
    private StopCondition stopCondition;
    private byte[] apdu;

    /**
     * Creates a BatchApduRequest object with the provided data.
     * 
     * @param options whether the return data should contain the full response or the status word only
     * @param stopCondition whether the APDU processing should be interrupted if this APDU has a - potentially warning - response
     * @param apduBytes the APDU to be issued
     */
    public BatchApduRequest(ReturnOptions options, StopCondition stopCondition, byte[] apduBytes) {
        this.returnOptions = options;
        this.stopCondition = stopCondition;
        this.apdu = apduBytes;
    }

    /**
     * @return the APDU contained in this request
     */
    public byte[] getApdu() {
        return apdu;
    }

    /**
     * @return the size of the buffer to contain this APDU within the batch request
     */
    public int getBufferLength() {
        // Matches the toArray layout: one control byte and two length bytes ahead of the APDU,
        // e.g. a 5-byte APDU needs 8.
        return apdu.length + 3;
    }

    /**
     * @return what kind of response data should be returned
     */
    public ReturnOptions getReturnOptions() {
        return returnOptions;
    }

    /**
     * @return when should the processing of APDUs be halted
     */
    public StopCondition getStopCondition() {
        return stopCondition;
    }

    /**
     * Creates the format in which the data should be sent to the COPNI device
     * 
     * @return a byte array of the BatchApduRequest's parameters in a format suitable for transmission to the COPNI
     */
    public byte[] toArray() {
        // APDUs longer than 0x112 (274) bytes are rejected. A null APDU fails here with
        // NullPointerException.
        if (apdu.length > 0x112) {
            throw new IllegalArgumentException();
        }
        // bit 0: return option, bits 1-2: stop condition
        byte controlByte = (byte) ((returnOptions == ReturnOptions.Full ? 0x00 : 0x01) +
                (2 * (stopCondition == StopCondition.Any_Except_9000
                ? 0 : stopCondition == StopCondition.Any_Except_9000_Or_Warning
                ? 1 : 2
                )));
        byte[] returnArray = new byte[apdu.length + 3];
        returnArray[0] = controlByte;
        // Length goes high byte first, e.g. 0x112 becomes 0x01, 0x12.
        returnArray[1] = (byte) (apdu.length / 0x100);
        returnArray[2] = (byte) (apdu.length % 0x100);
        System.arraycopy(apdu, 0, returnArray, 3, apdu.length);
        return returnArray;
    }

    /**
     * The type of response data to be returned
     */
    public enum ReturnOptions { Full, SW_Only }

    /**
     * Indicates the behaviour of the processing stage on receiving an APDU
     */
    public enum StopCondition { Any_Except_9000, Any_Except_9000_Or_Warning, Dont_Stop }
}
