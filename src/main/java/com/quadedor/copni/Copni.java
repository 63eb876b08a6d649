package com.quadedor.copni;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.quadedor.log.DeviceIdUtil;
import com.quadedor.log.HexUtil;
import com.quadedor.log.PerfLogger;
import com.quadedor.copni.audio.HeadsetReceiver;
import com.quadedor.copni.audio.ReaderPower;
import com.quadedor.copni.exception.CopniAccessControlException;
import com.quadedor.copni.exception.CopniCommunicationException;
import com.quadedor.copni.exception.CopniException;
import com.quadedor.copni.link.DataLinkConnection;
import com.quadedor.copni.log.CopniLogger;
import com.quadedor.copni.rulecheck.AccessControlManager;
import com.quadedor.copni.rulecheck.AccessControlManager.AccessResult;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Copni implements CopniInterface {

    /**
     * Shared by all instances and read only in the constructor, so a change affects only instances
     * created afterwards.
     */
    protected static int sampleRate = 44100;
    // default timeout in milliseconds to connect to the device.
    private int connectTimeout = 4000;

    private HeadsetReceiver headsetReceiver;
    private DataLinkConnection dlConnector;


    public static final String SDK_LOGICAL_VERSION = "1.0.1.1";
    public static final int DEFAULT_EXECUTION_TIMEOUT = 2098;

    protected Context context;
    byte[] seAtr;
    private AccessControlManager accessController;
    private Datalink seTransport;

    /**
     * Creates a Copni instance without a context; only starts the access
     * control background task.
     */

    protected Copni() {
        // A failure to start the background task is only printed, not thrown.
        try {
            AccessControlManager.startBackgroundTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a Copni instance with a specified context.
     *
     * @param context
     *            Application's context. The instance uses it to access related
     *            system resources.
     */
    public Copni(Context context) {
        // The same link object is used by the headset receiver and by the SE transport, so plug
        // events and APDU traffic go over one connection.
        dlConnector = new DataLinkConnection(sampleRate);
        headsetReceiver  = new HeadsetReceiver(context);
        headsetReceiver.setConnector(dlConnector);
        this.context = context;
        seTransport = new Datalink(dlConnector);
        AccessControlManager.startBackgroundTask();
    }

    private void registerHeadsetReceiver()
    {
        final IntentFilter filter =  new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(headsetReceiver, filter);
        CopniLogger.debug("Copni", "ACTION_HEADSET_PLUG intent registered");
    }

    private byte[] transceive(byte[] cmd, int timeout) throws CopniCommunicationException {

        // Prefixes the opcode, and the reply is checked against that same opcode. E.g. a 5-byte
        // command becomes 6 bytes.
        byte[] a = new byte[cmd.length + 1];
        a[0] = Opcodes.fieldSenseCode;

        System.arraycopy(cmd, 0, a, 1, cmd.length);

        long startTime = System.currentTimeMillis();

        byte[] ret = dlConnector.sendRequest(a, timeout);

        long endTime = System.currentTimeMillis();
        PerfLogger.getInstance().log(String.format("command.execute() took %d ms", (endTime - startTime)));
        return Datalink.parseResponse(ret, Opcodes.fieldSenseCode);
    }

    private void unregisterHeadsetReceiver()
    {
        headsetReceiver.reset();
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException notRegistered) {
            // connect() never registered it; the reader is still to be powered off
        }
        CopniLogger.debug("Copni", "ACTION_HEADSET_PLUG intent unregistered");
    }

    private String getDeviceModel() {
        String ret = "Unknown";
        try {
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            // When the model already starts with the manufacturer name, only the model is
            // returned, without the OS release. E.g. "Acme" and "Acme X1" give "Acme X1", while
            // "Acme" and "Z2" give "Acme Z2 - <release>". Any Throwable gives "Unknown".
            if (model.startsWith(manufacturer)) {
                ret = model;
            } else {
                ret = manufacturer + " " + model +  " - " + Build.VERSION.RELEASE;
            }
        } catch (Throwable ignored) {}
        return ret;
    }

    protected void seOperation(Opcodes.Opcode op) throws CopniCommunicationException {
        CopniLogger.info("Copni", String.format("Copni.seOperation(%s) starts", op.toString()));

        // Two-byte request: the reset opcode followed by the low byte of the operation code.
        byte[] txdata = new byte[2];

        txdata[0] = Opcodes.resetCode;

        // convert the mode to a single byte and store it in txdata[1]
        int mode = op.getCode();

        txdata[1] = (byte) mode;


        txdata = dlConnector.sendRequest(txdata, DEFAULT_EXECUTION_TIMEOUT);

        byte[] retData = Datalink.parseResponse(txdata, Opcodes.resetCode);

        // An empty or null reply leaves the previous seAtr in place. Otherwise the reply is copied
        // into a new array.
        if (retData != null && retData.length > 0)
        {
            seAtr = new byte[retData.length];
            System.arraycopy(retData, 0, seAtr, 0, retData.length);
        }

        CopniLogger.info("Copni", String.format("Copni.seOperation(%s) exit", op.toString()));
    }

    /**
     * Sends a data block prefixed with a two-byte tag to the reader.
     */
    public void sendTaggedData(short tag, byte[] data) throws AccessControlException, CopniException {
        byte[] a = new byte[3 + data.length];
        a[0] = Opcodes.contactlessCode;
        // Writes the tag high byte first. E.g. tag 0x1234 gives a[1] = 0x12 and a[2] = 0x34. For a
        // negative tag the sign-extended bits are dropped by the byte cast.
        a[1] = (byte) ((tag & ((-1)<<8)) >> 8);
        a[2] = (byte) (tag & 255);
        System.arraycopy(data, 0, a, 3, data.length);
        byte[] ret = dlConnector.sendRequest(a, 5 * 1000);
        ret = Datalink.parseResponse(ret, Opcodes.contactlessCode);
    }


    @Override
    public synchronized List<BatchApduResponse> batchAPDU(List<BatchApduRequest> apduBatch, short timeoutMillis) throws CopniAccessControlException, CopniCommunicationException {
        CopniLogger.info("Copni", "Enter - batchAPDU");

        // The access controller is created on the first request, after the context is set.
        // connect() only notifies it when it already exists.
        if(accessController == null)
        {
            accessController = new AccessControlManager(seTransport, context);
        }
        // The plug-in flag is cleared here so that onDevicePluggedIn runs once per plug-in, before
        // any access check.
        if(dlConnector.deviceWasPlugIn == true) {
            CopniLogger.debug("Copni", "dlConnector.deviceWasPlugIn == true in method batchAPDU");
            accessController.onDevicePluggedIn();
            dlConnector.markDeviceUnplugged();
        }

        // Starts as denied so that an outcome other than AccessAllowed is rejected below.
        AccessResult res = AccessResult.AccessDenied;

        if(apduBatch == null || apduBatch.isEmpty()) {
            CopniLogger.info("Copni", "batchAPDU - APDU empty");
            throw new CopniCommunicationException("APDU empty");
        }
        if (FieldSenseStatus.flag != 0) {
            CopniLogger.callCount++;
        }
        // A null request or a buffer length of 3 counts as empty and fails the whole batch.
        // Checking stops at the first request that is not allowed, so that request's result
        // decides the outcome.
        for (BatchApduRequest request : apduBatch) {
            if(request == null || request.getBufferLength() == 3) {
                CopniLogger.info("Copni", "batchAPDU - APDU empty (request == null)");
                throw new CopniCommunicationException("APDU empty");
            }
            res = accessController.checkAccess(request.getApdu());
            if(res != AccessResult.AccessAllowed) {
                break;
            }
        }
        CopniLogger.debug("BatchAPDU", "After AC");
        if(res == AccessResult.No_Communication) {
            CopniLogger.info("Copni", "No Communication with copni (check AC");
            throw new CopniCommunicationException("No Communication with copni");
        }
        if(res != AccessResult.AccessAllowed) {
            CopniLogger.info("Copni", "BatchAPDU - APDU rejected by AccessControl");
            throw new CopniAccessControlException("APDU rejected by AccessControl");
        }

        CopniLogger.debug("BatchAPDU", "Before len");
        // requests are only taken while the total stays within 274 bytes
        int len = 0;
        for(BatchApduRequest request : apduBatch) {
            if (request.getBufferLength() + len > 274) {
                break;
            }
            len+=request.getBufferLength();
        }
        CopniLogger.debug("BatchAPDU", String.format("After len = %d",len));
        byte[] cmd = new byte[len];
        int i = 0;
        // This must apply the same 274-byte rule as the length loop, or the copy would overrun cmd
        // or leave trailing zero bytes in it.
        for(BatchApduRequest request : apduBatch) {
            if (request.getBufferLength() + i > 274) {
                break;
            }
            System.arraycopy(request.toArray(), 0, cmd, i, request.getBufferLength());
            i+=request.getBufferLength();
        }

        CopniLogger.info("Copni", "BatchAPDU - Send >> " + HexUtil.bytesToSpacedHex(cmd));
        byte[] response = transceive(cmd,timeoutMillis);
        CopniLogger.info("Copni", "BatchAPDU -receive << " + HexUtil.bytesToSpacedHex(response));
        List<BatchApduResponse> batchResponses = new ArrayList<BatchApduResponse>();
        i=0;
        // Each reply entry is a status byte, a two-byte big-endian length and that many data
        // bytes; e.g. 00 00 02 90 00 gives status 0 and data 90 00. A reply cut off inside a
        // header throws and is reported as CopniCommunicationException.
        while(i < response.length) {
            try {
                BatchApduResponse br = new BatchApduResponse();
                br.status = response[i++];
                int apduRespLen = response[i++] & 0xff;
                apduRespLen = apduRespLen*256 + (response[i++] & 0xff);
                CopniLogger.debug("BatchAPDU", String.format("len = %d",apduRespLen));
                if (apduRespLen + i > response.length) {
                    throw new CopniCommunicationException("Batch response data shorter than declared length");
                }
                br.responseData =Arrays.copyOfRange(response,i, apduRespLen+i);
                i+=apduRespLen;
                batchResponses.add(br);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                throw new CopniCommunicationException(e);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                throw new CopniCommunicationException(e);
            }
            catch (NullPointerException e) {
                e.printStackTrace();
                throw new CopniCommunicationException(e);
            }
        }

        return batchResponses;
    }

    /**
     * Initializes a connection to the SE.
     *
     * @throws CopniCommunicationException
     *             Thrown in case of an I/O error.
     */
    @Override
    public void connect() throws CopniCommunicationException {
        CopniLogger.info("Copni", "Copni.connect() starts");
        // When already connected nothing happens, so the receiver is never registered twice.
        if (!isConnected()) {
            // connect() busy-waits for up to connectTimeout ms, so it refuses to run on the main
            // thread.
            if (context.getMainLooper().getThread().getId() == Thread.currentThread().getId())
            {
                throw new CopniCommunicationException("Can't run on Main UI thread");
            }
            registerHeadsetReceiver();
            CopniLogger.debug("Copni", "Before while (!isConnected())");
            long timeOfStart = System.currentTimeMillis();
            ReaderPower.powerOn(context);
            if (accessController != null) {
                accessController.onDevicePluggedIn();
                accessController.clearRefreshTag();
            }
            // Waits until the link reports connected. On timeout it disconnects first, which
            // unregisters the receiver and powers the reader off, and then throws.
            while (!isConnected()) {
                Thread.yield();
                if (timeOfStart + connectTimeout < System.currentTimeMillis()) {
                    disconnect();
                    CopniLogger.debug("Copni", String.format("Timeout isConnection = %b", isConnected()));
                    throw new CopniCommunicationException("Device not detected or connect() called from UI thread");
                }
            }
            CopniLogger.info("Copni",
                    String.format("exit Copni.connect() isConnected = %b, Wave SDK version: %s, Phone Modal and OS Version: %s", isConnected(), SDK_LOGICAL_VERSION,
                            getDeviceModel()));
        }
    }

    public String connectAndCheckCommunication() throws CopniCommunicationException {
        CopniLogger.info("Copni", "Copni.connectAndCheckCommunication() starts");

        connect();

        byte[] txData = new byte[] { 78, 0 };
        String retString = null;
        try {
            byte[] retData = dlConnector.sendRequest(txData, DEFAULT_EXECUTION_TIMEOUT, true);
            if (retData != null && retData.length >= 2)
            {
                // The first two reply bytes are skipped, and the rest is decoded with the platform
                // default charset. Returns null when the reply is shorter than two bytes.
                retString  = new String(retData).substring(2);
                CopniLogger.info("Copni", "exit Copni.connectAndCheckCommunication() - connect");
            }
            else
            {
                CopniLogger.info("Copni", "exit Copni.connectAndCheckCommunication() no response for version command");
            }
        }
        catch (CopniCommunicationException ex)
        {
            CopniLogger.error("Copni", "connectAndCheckCommunication throw CopniCommunicationException - " + ex.getMessage());
            //in case cmd version failed, make sure that we disconnect from SE
            disconnect();
            throw ex;
        }
        return retString;
    }

    /**
     * disconnect from the device
     */
    @Override
    public void disconnect() {
        // Any exception is logged and swallowed, so this never throws. Steps after the failing one
        // are skipped.
        try {
            CopniLogger.info("Copni", "Copni.disconnect() starts");
            dlConnector.stopTransmit();
            unregisterHeadsetReceiver();
            ReaderPower.powerOff(context);
        }
        catch (Exception ex)
        {
            CopniLogger.error("Copni", "disconnect throw Exception - " + ex.getMessage());
        }
        CopniLogger.info("Copni", String.format("exit Copni.disconnect() isConnected = %b",isConnected()));
    }

    /**
     * Gets the battery state of the Secure Element
     *
     * @return the battery state of the device
     */
    @Override
    public BatteryStateCode getBatteryState() {

        return seTransport.getBatteryState();

    }

    /**
     * get the connection timeout.
     *
     * @return timeout in milliseconds.
     */

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Gets Secure Element's device ID
     *
     * @return the device ID retrieved from the SE
     * @throws CopniCommunicationException
     *             Thrown in case of an I/O error.
     */
    @Override
    public String getDeviceId() throws CopniCommunicationException {
        CopniLogger.info("Copni", "Copni.getDeviceId() starts");
        byte[] txdata = new byte[1];
        txdata[0] = Opcodes.powerDownCode;
        byte[] resp = Datalink.parseResponse(dlConnector.sendRequest(txdata, DEFAULT_EXECUTION_TIMEOUT), txdata[0]);

        if (resp.length < 32) {
            throw new CopniCommunicationException(ErrorMessages.describeCode((byte) -1));
        }

        // get the length of the DeviceID
        final int DEVICE_ID_LENGTH_IDX = 8, firstDeviceIdIdx = DEVICE_ID_LENGTH_IDX + 1, devIdLength = resp[8] & 0xff;

        int actualDevIdLength = devIdLength;

        // fall back to 4 bytes if the declared length exceeds the response
        if (devIdLength > ((resp.length - DEVICE_ID_LENGTH_IDX) - 1)) {
            actualDevIdLength = 4;
        }

        // get the first device ID byte depending on the length
        byte[] devId = new byte[actualDevIdLength];

        for (int i = firstDeviceIdIdx; i < (firstDeviceIdIdx + actualDevIdLength); ++i) {
            devId[i - firstDeviceIdIdx] = resp[i];
        }

        String retValue = DeviceIdUtil.checkDigitHex(HexUtil.bytesToHex(devId), false);
        CopniLogger.info("Copni", String.format("Copni.getDeviceId() return %s", retValue));
        return retValue;
    }

    /**
     * gets the RF field status
     *
     * @return the RF field status.
     * @throws CopniCommunicationException
     *             Thrown in case of an I/O error.
     */
    @Override
    public FieldSenseStatus getFieldSense() throws CopniCommunicationException {
        CopniLogger.info("Copni", "Copni.getFieldSense() starts");
        byte opcode = Opcodes.resetWithAtrCode;

        byte[] txData = new byte[1];
        txData[0] = opcode;

        byte[] resData = dlConnector.sendRequest(txData, DEFAULT_EXECUTION_TIMEOUT);
        resData = Datalink.parseResponse(resData, opcode);

        if (resData.length == 0) {
            throw new CopniCommunicationException(ErrorMessages.describeCode((byte) -1));
        }
        // Only the first byte is read: 0 means OFF, 1 means ON, 2 means ANTENA_DISABLED. Any other
        // value throws, and so does an empty reply.
        switch (resData[0]) {
            case 0: {
                CopniLogger.info("Copni", "Copni.getFieldSense() return OFF");
                return FieldSenseStatus.OFF;
            }
            case 1: {
                CopniLogger.info("Copni", "Copni.getFieldSense() return ON");
                return FieldSenseStatus.ON;
            }
            case 2: {
                CopniLogger.info("Copni", "Copni.getFieldSense() return ANTENA_DISABLED");
                return FieldSenseStatus.ANTENA_DISABLED;
            }
            default: {
                throw new CopniCommunicationException(ErrorMessages.describeCode((byte) 1));
            }
        }
    }

    @Override
    public int getLastMsgNumOfAttempts() {
        return dlConnector.getAttemptCount();
    }

    /**
     * Gets Secure Element's ATR (Answer To Reset) buffer
     *
     * @return the ATR response of the SE
     * @throws CopniCommunicationException
     *             Thrown in case of an I/O error.
     */
    @Override
    public byte[] getSeAtr() throws CopniCommunicationException {
        // Returns the stored array itself. It stays null until seOperation gets a non-empty reply.
        return seAtr;
    }

    @Override
    public String getVersion(Component component) throws CopniCommunicationException {
        CopniLogger.info("Copni", String.format("Copni.getVersion(%s) starts", component.toString()));
        // PHONE_LIB is answered locally, without contacting the device. Other components are read
        // from the device and decoded with the default charset.
        if (component == Component.PHONE_LIB) {
            CopniLogger.info("Copni", String.format("Copni.getVersion(%s) return %s", component.toString(), SDK_LOGICAL_VERSION));
            return SDK_LOGICAL_VERSION;
        } else {
            byte[] retData = dlConnector.sendRequest(new byte[] { Opcodes.atrCode, 0 }, DEFAULT_EXECUTION_TIMEOUT);
            retData = Datalink.parseResponse(retData, Opcodes.atrCode);
            String retValue = new String(retData);
            CopniLogger.info("Copni", String.format("Copni.getVersion(%s) return %s", component.toString(), retValue));
            return retValue;
        }
    }

    /**
     * Returns whether the device reports a low battery.
     */
    @Override
    public boolean isBatteryLow() throws CopniCommunicationException {

        return seTransport.isBatteryLow();

    }

    /**
     * return true if the device is connected.
     *
     * @return true if the device is connected.
     */
    @Override
    public boolean isConnected() {
        return dlConnector.isConnected();
    }


    public byte[] loopback(byte[] cmd) throws AccessControlException, CopniException {

        CopniLogger.info("Copni", String.format("Enter - loopback(%s)", HexUtil.bytesToSpacedHex(cmd)));
        // The command is sent behind the power-up opcode, and the reply is checked against that
        // same opcode before it is returned.
        byte[] a = new byte[cmd.length + 1];
        a[0] = Opcodes.powerUpCode;

        System.arraycopy(cmd, 0, a, 1, cmd.length);

        byte[] ret = dlConnector.sendRequest(a, DEFAULT_EXECUTION_TIMEOUT);

        ret = Datalink.parseResponse(ret, Opcodes.powerUpCode);

        CopniLogger.info("Copni", String.format("loopback return (%s)", HexUtil.bytesToSpacedHex(ret)));

        return ret;


    }

    /**
     * Transmits a C-APDU to an ICC card in the device and returns the R-APDU
     * from the card.
     *
     * @param command
     *            Incoming C-APDU to perform.
     * @return The R-APDU Response Data Buffer
     * @throws CopniCommunicationException
     *             Thrown in case of an I/O error.
     * @throws CopniAccessControlException
     *             Thrown in case Access Control rejects the APDU.
     */
    @Override
    public byte[] request(byte[] command) throws CopniCommunicationException, CopniAccessControlException {

        // DEFAULT_EXECUTION_TIMEOUT is cast to short here, so it must stay at or below 32767.
        return request(command, (short) DEFAULT_EXECUTION_TIMEOUT);
    }

    @Override
    public synchronized byte[] request(byte[] command, short timeoutMillis) throws CopniAccessControlException, CopniCommunicationException {

        if(command == null || command.length == 0) {
            CopniLogger.info("Copni", "request - APDU empty");
            throw new CopniCommunicationException("APDU empty");
        }

        CopniLogger.info("Copni", String.format("Enter - request(%s timeout: %d)", HexUtil.bytesToSpacedHex(command), timeoutMillis));
        if (accessController == null) {
            accessController = new AccessControlManager(seTransport, context);
        }
        if(dlConnector.deviceWasPlugIn == true) {
            CopniLogger.debug("Copni", "dlConnector.deviceWasPlugIn == true in method request");
            dlConnector.markDeviceUnplugged();
            accessController.onDevicePluggedIn();
        }

        AccessResult res;

        // check access
        long firstPerfTime = System.currentTimeMillis();
        res = accessController.checkAccess(command);

        long secondPerfTime = System.currentTimeMillis();
        PerfLogger.getInstance().log(String.format("accessControl.checkAccess tool %d ms", (secondPerfTime - firstPerfTime)));

        if (res == AccessResult.No_Communication) {
            CopniLogger.info("Copni", "request - No Communication with copni (check access control)");
            throw new CopniCommunicationException("No Communication with copni");
        }
        if (res == AccessResult.AccessDenied) {
            CopniLogger.info("Copni", "request - APDU rejected by AccessControl (check access control)");
            throw new CopniAccessControlException("APDU rejected by AccessControl: " + HexUtil.bytesToSpacedHex(command));
        }

        // access is allowed
        byte[] response;
        firstPerfTime = System.currentTimeMillis();

        response = seTransport.transmitWithTimeout(command, timeoutMillis);
        CopniLogger.info("Copni", String.format("request return (%s)", HexUtil.bytesToSpacedHex(response)));

        secondPerfTime = System.currentTimeMillis();

        PerfLogger.getInstance().log(String.format("copni.directRequest tool %d ms", (secondPerfTime - firstPerfTime)));

        if(CopniLogger.callCount != 0) {
            FieldSenseStatus.flag++;
        }

        return response;
    }

    /**
     * Powers down an ICC card in the device
     *
     * @throws CopniCommunicationException
     *             Thrown in case of an I/O error.
     */
    @Override
    public void sePowerDown() throws CopniCommunicationException {

        seOperation(Opcodes.Opcode.POWER_DOWN);
    }

    /**
     * Resets an ICC card in the device
     *
     * @throws CopniCommunicationException
     *             Thrown in case of an I/O error.
     */
    @Override
    public void seReset() throws CopniCommunicationException {

        seOperation(Opcodes.Opcode.RESET_WITH_ATR);
    }

    /**
     * sets the connection timeout, that {@link Copni#connect()} waits for
     * connecting the device.
     *
     * @param milliseconds
     *            the connection timeout in milliseconds.
     */

    public void setConnectTimeout(final int milliseconds) {
        // Zero is accepted. Then connect() fails on its first timeout check unless the link is
        // already connected.
        if (milliseconds < 0) {
            throw new IllegalArgumentException("timeout should be passive");
        }

        connectTimeout = milliseconds;
    }

    /**
     * Perform SE Specific Contactless State
     * @param state
     *            true to enable the contactless interface, false to disable it.
     *
     * @throws CopniCommunicationException
     *             Thrown if error occurred, error contains description.
     */
    @Override
    public void setContactlessState(boolean state) throws CopniCommunicationException {

        CopniLogger.info("Copni", String.format("Enter - setContactlessState(%b)", state));
        String errorMessage;
        byte[] requestBuffer = new byte[] { 20, (byte) (state ? 1 : 0) };

        byte[] response = dlConnector.sendRequest(requestBuffer, DEFAULT_EXECUTION_TIMEOUT);
        errorMessage = "setContactlessState(): response == " + HexUtil.bytesToSpacedHex(response);

        // Success requires the reply {20, status} with status bit 0 set (bit 7 only flags a low
        // battery). Any other reply, including an empty one, throws with the reply in the message.
        if (response != null && response.length == 2 && response[0] == 20 && (response[1] & 0x01) == 0x01) {
            CopniLogger.info("Copni", "setContactlessState - succeeded");
        } else {
            CopniLogger.info("Copni", "setContactlessState - rejected");
            throw new CopniCommunicationException(errorMessage);
        }
    }

    /**
     * Waits for a contactless tap on the device.
     *
     * @param secondsToWaitForTap
     *            Time to wait for a Tap (timeout).
     * @throws CopniCommunicationException
     *             Thrown if error occurred, error contains description.
     */
    @Override
    public void waitForContactlessTap(short secondsToWaitForTap) throws CopniCommunicationException {
        CopniInterface.TapResult waitForTapResult = waitForContactlessTapEx(secondsToWaitForTap, secondsToWaitForTap);
        // Any result other than Complete is reported as a communication error.
        if (waitForTapResult != TapResult.Complete) {
            throw new CopniCommunicationException(ErrorMessages.describeCode((byte) 22));
        }
    }

    /**
     * This function initiates the contactless read part while passively
     * listening for field sense changes for a given enter/exit timeout.
     *
     * @param timeToEnterWave
     *            Time to wait for a field sense on.
     * @param timeToLeaveWave
     *            Time to wait for a field sense off.
     * @throws CopniCommunicationException
     *             Thrown if error occurred, error contains description.
     */
    @Override
    public CopniInterface.TapResult waitForContactlessTapEx(short timeToEnterWave, short timeToLeaveWave) throws CopniCommunicationException {
        try {
            CopniLogger.info("Copni", "Enter - waitForContactlessTap");
            // Deadline for the field to turn on
            long startTimeEnterWaitMs = SystemClock.uptimeMillis() + (timeToEnterWave * 1000);
            // Wait for entrance states
            boolean enterReceived = false;
            // Polls once per pass with a 1000 ms request timeout until the field is reported on
            // (first byte 1) or the deadline passes. A failed poll is ignored and simply retried.
            while (!enterReceived && (SystemClock.uptimeMillis() < startTimeEnterWaitMs)) {
                byte[] allowableTxData = new byte[] { Opcodes.samCode, 1, 10 };
                byte[] allowableRxData;
                try {
                    allowableRxData = dlConnector.sendRequest(allowableTxData, 1000);
                    allowableRxData = Datalink.parseResponse(allowableRxData, allowableTxData[0]);
                } catch (Throwable ignored) {
                    continue;
                }
                CopniLogger.debug("Copni", String.format("WaitForRfFieldChange data = %s", HexUtil.bytesToSpacedHex(allowableRxData)));
                if (allowableRxData.length > 0 && allowableRxData[0] == 0x1) {
                    CopniLogger.warn("Copni", "Field Sense On");
                    enterReceived = true;
                }
            }
            if (!enterReceived) {
                CopniLogger.info("Copni", "waitForContactlessTap exception timeout on entry");
                return TapResult.DidNotEnter;
            }
            long startTimeExitWaitMs = SystemClock.uptimeMillis() + (timeToLeaveWave * 1000);
            boolean exitReceived = false;
            // Same polling as the entry loop, but this one waits for a first byte of 0 (field
            // off).
            while (!exitReceived && (SystemClock.uptimeMillis() < startTimeExitWaitMs)) {
                byte[] allowableTxData = new byte[] { Opcodes.samCode, 0, 10 };
                byte[] allowableRxData;
                try {
                    allowableRxData = dlConnector.sendRequest(allowableTxData, 1000);
                    allowableRxData = Datalink.parseResponse(allowableRxData, allowableTxData[0]);
                } catch (Throwable ignored) {
                    continue;
                }
                if (allowableRxData.length > 0 && allowableRxData[0] == 0x0) {
                    CopniLogger.warn("Copni", "Field Sense Off");
                    exitReceived = true;
                }
            }
            if (exitReceived) {
                CopniLogger.info("Copni", "waitForContactlessTap succeeded");
                return TapResult.Complete;
            } else {
                CopniLogger.info("Copni", "waitForContactlessTap exception timeout on exit");
                return TapResult.DidNotLeave;
            }
        }
        finally {
            // Always attempt to turn off contactless state!
            setContactlessState(false);
        }
    }
}
