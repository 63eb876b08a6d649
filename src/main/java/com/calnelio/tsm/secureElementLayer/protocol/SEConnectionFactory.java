package com.calnelio.tsm.secureElementLayer.protocol;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import com.calnelio.tsm.secureElementLayer.sim.SIMConnection;
import com.calnelio.tsm.secureElementLayer.sim.FakeSecureElementConnection;
import com.calnelio.tsm.util.HexUtils;

/**
 * SEConnection factory. Instanciate the appropriate SE connection from a SE configuration.
 * 
 * 
 */
@SuppressWarnings("rawtypes")
public class SEConnectionFactory implements SEFactory {

    /**
     * Single shared connection that both getInstance overloads replace or reuse and that select
     * sends through.
     */
    private static SEConnection instance = null;
    public static String SELECT_HEADER = "00A40400";

    /**
     * Return the SEConnection according to configuration
     * 
     * @param configuration SE configuration
     * @return the connection object
     * @throws SEException
     */
    public static SEConnection getInstance(SEConfiguration configuration) throws SEException {
        // Once a connection exists, it is returned as is and the new configuration is ignored.
        if (instance == null) {
            // Contactless mode takes precedence over the configured type.
            if (configuration.isContactlessMode()) {
                instance = new FakeSecureElementConnection(configuration);
            } else if (configuration.getType() != SEConfiguration.TYPE_UNAVAILABLE) {
                // Only TYPE_CONTACT is accepted here, so TYPE_NONE and TYPE_REMOTE reach the
                // exception.
                switch (configuration.getType()) {
                case SEConfiguration.TYPE_CONTACT:
                    instance = new SIMConnection(configuration);
                    break;
                default:
                    throw new SEException("Impossible to instantiate the secure element connection. Type unknown or unavailable.");
                }
            } else {
                // An unset type (TYPE_UNAVAILABLE) falls back to a contact connection.
                if (instance == null) instance = new SIMConnection(configuration);
            }
        }
        return instance;

    }

    /**
     * Return an isntance of the SEConnection provided in specificConnection
     */
    public static SEConnection getInstance(SEConfiguration configuration, Class specificConnection) {
        SEConnection se = null;
        if (specificConnection == null) return null;
        try {
            // check if the class is implementing the SEConnection interface
            Class implementedInterfaces[] = specificConnection.getInterfaces();
            // getInterfaces lists only interfaces the class itself declares, not ones inherited
            // from a superclass.
            if ((implementedInterfaces == null) || (implementedInterfaces.length == 0)) return null;
            boolean isSEConnectionInterfaceImplemented = false;
            for (Class implementedInterface : implementedInterfaces) {
                // The match is a substring of the interface name, so any interface whose name
                // contains SEConnection passes.
                if (implementedInterface.getName() != null && implementedInterface.getName().contains("SEConnection")) {
                    // found in the list, ready to dynamically instantiate the class
                    isSEConnectionInterfaceImplemented = true;
                    break;
                }
            }
            if (!isSEConnectionInterfaceImplemented) return null;
            // Requires a public constructor that takes a single SEConfiguration.
            Constructor constructor = specificConnection.getConstructor(new Class[] { SEConfiguration.class });
            se = (SEConnection) constructor.newInstance(configuration);
            // The new connection replaces the shared instance used by select and by the other
            // getInstance.
            instance = se;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Stays null when any of the caught reflection steps fails.
        return se;
    }

    /**
     * Return the status word of the response. Return 0 if the response is null or invalid (size < 2 bytes)
     */
    public static int getStatusWord(byte response[]) {
        int statusWord = 0;
        // Masking stops sign extension. For example, a response ending 0x6A 0x82 gives 0x6A82,
        // which is 27266.
        if ((response != null) && response.length >= 2) statusWord = ((response[response.length - 2] & 0xff) << 8) + (response[response.length - 1] & 0xff);
        return statusWord;
    }

    /**
     * @return the status word of the response as string (e.g. "9000", or "6985"). Return empty string if the response
     *         is null or invalid (size < 2 bytes)
     */
    public static String getStatusWordHexaString(byte response[]) {
        String statusWord = "";
        if ((response != null) && response.length >= 2) statusWord = HexUtils.toHexFixedLength(response[response.length - 2], 2)
                + HexUtils.toHexFixedLength(response[response.length - 1], 2);
        return statusWord;
    }

    /**
     * @return true is the response contains a success status word (SW=9000), false otherwise. Return false if the
     *         response is null or invalid (size < 2 bytes)
     */
    public static boolean isSuccess(byte[] response) {
        return ((response != null) && response.length >= 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00);
    }

    public static byte[] select(String dfName) throws IndexOutOfBoundsException, NumberFormatException, SEException, SECommunicationException,
            Exception {
        // Stays null when no connection has been created yet.
        byte data[] = null;
        if (instance != null) {
            // build the command
            String command = SELECT_HEADER;
            // Lc is the byte count of the hex AID. For example, 14 hex characters give 7, written
            // "7".
            String lcHex = Integer.toHexString(dfName.length() / 2);
            // Pads a single hex digit to two, so 7 becomes "07". With AID "11223344556677" the
            // command is 00A404000711223344556677 followed by 00.
            if (lcHex.length() % 2 != 0) command += "0";
            command += lcHex;
            command += dfName;
            // A trailing Le byte of 00 follows the data.
            command += "00";
            data = instance.exchangeData(HexUtils.hexToBytes(command));
        }
        return data;
    }
}
