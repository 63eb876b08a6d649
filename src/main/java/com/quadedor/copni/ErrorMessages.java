/*
 * Turns a one-byte COPNI error code into a readable message of the form "(0x<hex>) <text>", which
 * Datalink puts into the CopniCommunicationException it throws. Datalink passes the byte that
 * follows the status byte of a failed reply, 0xFF when a reply is shorter than two bytes, and 0x00
 * when a battery query succeeds but returns no payload.
 */
package com.quadedor.copni;

public class ErrorMessages {

    /**
     * The switch compares signed byte values, so a code above 0x7F has to be written as a negative
     * literal or with a (byte) cast; -1 is the 0xFF that Datalink sends for a reply that is too
     * short. %x prints a byte as unsigned lowercase hex without padding, so 0x0C gives "(0xc)
     * SAM/Contact general failure" and -1 gives "(0xff) No data returned".
     */
    public static String describeCode(byte oti_err_code) {
        switch (oti_err_code) {
            case 0x00:
                return String.format("(0x%x) No data", oti_err_code);
            case -1:
                return String.format("(0x%x) No data returned", oti_err_code);
            case 0x01:
                return String.format("(0x%x) Parameter is not supported", oti_err_code);
            case 0x02:
                return String.format("(0x%x) Requested parameter is out of scope", oti_err_code);
            case 0x15:
                return String.format("(0x%x) BOOT - Authentication Error (Code authentication failure)", oti_err_code);
            case 0x16:
                return String.format("(0x%x) Timeout Expired", oti_err_code);
            case 0x17:
                return String.format("(0x%x) RF Field is Disabled", oti_err_code);
            case 0x18:
                return String.format("(0x%x) Timeout field entry expired", oti_err_code);
            case 0x1E:
                return String.format("(0x%x) BUSY ", oti_err_code);
            case 0x03:
                return String.format("(0x%x) Unable to write to the COPNI Nonvolatile memory ", oti_err_code);
            case 0x04:
                return String.format("(0x%x) Unable to read from the COPNI Nonvolatile memory", oti_err_code);
            case 0x0C:
                return String.format("(0x%x) SAM/Contact general failure", oti_err_code);
            case 0x0D:
                return String.format("(0x%x) SAM not present   ", oti_err_code);
            case 0x0E:
                return String.format("(0x%x) SAM not active    ", oti_err_code);
            case 0x0F:
                return String.format("(0x%x) SAM Protocol error", oti_err_code);
            case 0x10:
                return String.format("(0x%x) Missing Parameter ", oti_err_code);
            // Codes 0x20 to 0x36 are all below 0x80, so these (byte) casts leave their values
            // unchanged. The BOOT group skips 0x22 and 0x2A to 0x2F, and those codes fall through
            // to the default branch.
            case (byte) 0x20:
                return String.format("(0x%x) BOOT - CRC Error (Of each program packet)", oti_err_code);
            case (byte) 0x21:
                return String.format("(0x%x) BOOT - Packet Sequence Error (Didn't start at 0 or not sequential)", oti_err_code);
            case (byte) 0x23:
                return String.format("(0x%x) BOOT - Target ID Error (TID of binary file does not Match Reader hardware setting)", oti_err_code);
            case (byte) 0x24:
                return String.format("(0x%x) BOOT - Packet modulus Error (Packet length must be modulo 4)", oti_err_code);
            case (byte) 0x25:
                return String.format("(0x%x) BOOT - File too big", oti_err_code);
            case (byte) 0x26:
                return String.format("(0x%x) BOOT - Stamp Error", oti_err_code);
            case (byte) 0x27:
                return String.format("(0x%x) BOOT - Wrong file target", oti_err_code);
            case (byte) 0x28:
                return String.format("(0x%x) BOOT \u2013 Key version not compatible", oti_err_code);
            case (byte) 0x29:
                return String.format("(0x%x) BOOT - HASH algorithm is not supported", oti_err_code);
            case (byte) 0x30:
                return String.format("(0x%x) BOOT - Metadata is Not original", oti_err_code);
            case (byte) 0x31:
                return String.format("(0x%x) BOOT - Metadata Missing mandatory data", oti_err_code);
            case (byte) 0x32:
                return String.format("(0x%x) BOOT - Metadata TLV Error", oti_err_code);
            case (byte) 0x33:
                return String.format("(0x%x) BOOT - Metadata template Length exceeds maximum size", oti_err_code);
            case (byte) 0x34:
                return String.format("(0x%x) BOOT - Metadata Version not compatible ", oti_err_code);
            case (byte) 0x35:
                return String.format("(0x%x) BOOT - Metadata Customer ID Error", oti_err_code);
            case (byte) 0x36:
                return String.format("(0x%x) BOOT \u2013 Module not present for version command", oti_err_code);
            // Any unlisted code still gets a message that carries its hex value. For example, 0x05
            // gives "(0x5) Unknown error code ", so callers never get null back.
            default:
                return String.format("(0x%x) Unknown error code ", oti_err_code);
        }
    }
}
