package com.quadedor.copni;

import com.quadedor.log.PerfLogger;
import com.quadedor.log.HexUtil;
import com.quadedor.copni.link.DataLinkConnection;
import com.quadedor.copni.exception.CopniCommunicationException;
import com.quadedor.copni.log.CopniLogger;

/**
 * Wraps commands in the datalink framing and reads the battery flag from every reply.
 */
public class Datalink {
    DataLinkConnection transport;
    /**
     * Static, so all Datalink instances share it. Constructing a new instance resets it to
     * UNKNOWN.
     */
    static CopniInterface.BatteryStateCode batteryState;

    public Datalink(DataLinkConnection transport) {
        this.transport = transport;
        batteryState = CopniInterface.BatteryStateCode.UNKNOWN;
    }

    /**
     * Reply layout: opcode, status byte (bit 7 battery low, bit 0 success), then payload. Example:
     * {0x11, 0x81, 0xAA} marks the battery low and returns {0xAA}. {0x11, 0x00, 0x16} throws
     * "Timeout Expired". A two-byte success reply returns an empty payload.
     */
    public static byte[] parseResponse(byte[] response, byte expectedOpcode) throws CopniCommunicationException {
        if ((response == null) || (response.length < 2)) {
            PerfLogger.getInstance().logEntry("Copni", "parseDatalinkResponse() - res too small: " + HexUtil.bytesToHex(response));
            CopniLogger.error("Copni", "parseDatalinkResponse(): res too small");
            throw new CopniCommunicationException(ErrorMessages.describeCode((byte) 0xFF));
        }
        // A wrong opcode is only logged. Parsing continues.
        if (response[0] != expectedOpcode) {
            CopniLogger.warn("Copni", String.format("wrong operation code: expect %2x  received %2x", expectedOpcode, response[0]));
        }
        // Set before the success check, so failed replies still update the battery state.
        batteryState = (response[1] & 0x80) == 0x80 ? CopniInterface.BatteryStateCode.BATTERY_LOW : CopniInterface.BatteryStateCode.BATTERY_OK;
        CopniLogger.debug("OTI", String.format("LDD << %s", HexUtil.bytesToHex(response)));
        if (((byte) (response[1] & (byte) 0x01) != (byte) 0x01) && (response.length > 2)) {
            CopniLogger.warn("Copni", "processing error: " + ErrorMessages.describeCode(response[2]));
            throw new CopniCommunicationException(ErrorMessages.describeCode(response[2]));
        } else if ((byte) (response[1] & (byte) 0x01) == (byte) 0x01) {
            byte[] returnData;
            returnData = new byte[response.length - 2];
            System.arraycopy(response, 2, returnData, 0, returnData.length);
            CopniLogger.debug("OTI", String.format("Return data << %s", HexUtil.bytesToHex(returnData)));
            return returnData;
        } else {
            CopniLogger.error("Command", "parseDatalinkResponse(): shouldn't happen...");
            return null;
        }
    }

    public void reset() throws CopniCommunicationException {
        parseResponse(
                transport.sendRequest(
                        new byte[]{
                                Opcodes.resetCode, (byte) Opcodes.Opcode.RESET.getCode()
                        }, (short) Copni.DEFAULT_EXECUTION_TIMEOUT),
                Opcodes.resetCode
        );
    }

    /**
     * Wraps the data packet in a datalink command, sends it with the default timeout and returns the parsed response data.
     *
     * @param datapacket the command bytes to be used as the value field of the datalink command
     * @return the data returned by the COPNI
     */
    public byte[] transmit(byte[] datapacket) throws CopniCommunicationException {
        // Same default timeout that reset and isBatteryLow use.
        return transmitWithTimeout(datapacket, (short) Copni.DEFAULT_EXECUTION_TIMEOUT);
    }

    public byte[] transmitWithTimeout(byte[] datapacket, short timeout) throws CopniCommunicationException {

        // A three-byte header goes before the payload, so the payload starts at offset 3.
        byte[] command = new byte[datapacket.length + 3];
        command[0] = Opcodes.commandCode;
        System.arraycopy(datapacket, 0, command, 3, datapacket.length);

        long commandStartTime = System.currentTimeMillis();
        byte[] result = transport.sendRequest(command, timeout);
        long commandEndTime = System.currentTimeMillis();
        // The timing covers only the transport round trip, not parsing.
        PerfLogger.getInstance().log(String.format("command.execute() took %d ms", (commandEndTime - commandStartTime)));
        return parseResponse(result, Opcodes.commandCode);
    }

    public CopniInterface.BatteryStateCode getBatteryState() {
        return batteryState;
    }

    /**
     * Returns true if the COPNI device's battery is close to exhaustion
     *
     * @return a boolean value indicating battery state
     * @throws CopniCommunicationException the COPNI device's response did not conform to the COPNI protocol
     */
    public boolean isBatteryLow() throws CopniCommunicationException {
        CopniLogger.debug("Copni", "Copni.isBatteryLow() starts");
        byte[] response =
                parseResponse(
                        transport.sendRequest(
                                new byte[]{
                                        Opcodes.batteryQueryCode, (byte) 0x01
                                }, (short) Copni.DEFAULT_EXECUTION_TIMEOUT),
                        Opcodes.batteryQueryCode
                );
        if (response.length == 0) {
            throw new CopniCommunicationException(ErrorMessages.describeCode((byte) 0x00));
        }
        // Only 0x01 means low. This overrides the state set from the status bit in parseResponse.
        batteryState = response[0] == 0x01 ? CopniInterface.BatteryStateCode.BATTERY_LOW : CopniInterface.BatteryStateCode.BATTERY_OK;
        return response[0] == 0x01;
    }
}
