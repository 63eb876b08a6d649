/*
 * Unpacks an expanded issuer script. The script is a tag 72 TLV whose length must match the array
 * exactly, then an optional 9F18 element, then one or more 86 elements, each holding one command
 * APDU. parseScript walks the array with a single position index, reads each APDU length with
 * readLength and validates each command by building a CommandApdu. Any other tag, or any length
 * that disagrees with the array, throws ProtocolException.
 */
package com.calnelio.tsm.postIssuance.apdu;

import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.postIssuance.exception.ProtocolException;

import java.util.Vector;

class ScriptParser {

    /**
     * lengthOfLength counts the first length byte too. A value of 1 reads one short-form byte;
     * larger values read the bytes after the 0x8n prefix as big-endian. For 86 82 01 04 with
     * lengthOfLength 3, len = 0x04 + (0x01 << 8) = 260.
     */
    private static int readLength(byte[] source, int startPos,
            int lengthOfLength) throws ProtocolException, Exception {
        int len = 0;

        if (lengthOfLength < 1 || startPos + lengthOfLength >= source.length) {
            throw new ProtocolException("Expanded script inconsistent: length field exceeds script at pos :" + startPos);
        }

        if (lengthOfLength == 1) {
            len = source[startPos + 1] & 0xFF;
        } else {
            for (int count = 0; count < lengthOfLength - 1; count++) {
                len = len + ((source[startPos + lengthOfLength - count] & 0xFF) << (count * 8));
            }
        }

        // Matches the 5-byte minimum that CommandApdu enforces.
        if (len < 5) {
            throw new ProtocolException("Invalid APDU length (should be > 4) = " + len);
        }

        return len;
    }

    // Parse a script and return a vector of C-APDUs
    public static Vector parseScript(int expectedTag, byte[] source) throws ProtocolException, Exception {
        int tag = 0;
        int pos = 0;
        int length = 0;
        int nbOfLengthByte = 0;
        int apduLength = 0;
        boolean endOfScript = false;
        byte[] capdu = null;
        Vector commandApdus = new Vector();

        if (source == null || source.length < 2) {
            throw new ProtocolException("Expanded script inconsistent: script is missing or too short");
        }

        tag = source[pos] & 0xFF;

        if (tag != expectedTag) {
            throw new ProtocolException(
                    "The script should be an expanded script and start with "
                    + HexUtils.toHex(expectedTag)
                    + " The first tag is actually " + (source[pos] & 0xFF));
        }

        pos++;
        // In short form pos ends at 2, and the script must be exactly 2 + length bytes, for
        // example 72 0A followed by 10 bytes.
        if ((source[pos] & (0x80)) == 0) {
            // Short form, 1 byte only

            nbOfLengthByte = 1;
            pos += nbOfLengthByte;
            length = source[pos - 1] & 0x7F & 0xFF;

            if (source.length != length + pos) {
                throw new ProtocolException("The length of the expanded script is inconsistent. The TLV indicates " + (length + pos) + " but the script length is actually " + source.length);
            }
        } else {
            // Long form

            nbOfLengthByte = source[pos] & 0x7F & 0xFF;
            // pos points at the last length byte, and the bytes are read backwards from there as
            // big-endian. For 72 81 C8, len_field is 200, so the array must be 3 + 200 bytes, and
            // pos then moves to 3.
            pos = 1 + nbOfLengthByte;

            if (pos >= source.length) {
                throw new ProtocolException("Expanded script inconsistent: length field exceeds script length " + source.length);
            }

            int len_field = 0;
            for (int count = 0; count < nbOfLengthByte; count++) {
                len_field += ((source[pos - count] & 0xFF) << (count * 8));
            }
            if (source.length != pos + 1 + len_field) {
                throw new ProtocolException("Expanded script inconsistent: The TLV indicates a script length of " + (pos + 1 + len_field) + " but the script length is actually " + source.length);
            }
            pos += 1;
        }

        if (pos + 1 < source.length && source[pos] == (byte) 0x9F && source[pos + 1] == 0x18) {
            // Contactless script: skip the 9F18 TLV
            pos++;
            pos += TlvUtils.getTlvLength(source, pos) + 1 + (source[pos + 1] & 0xFF);
        }

        while (!endOfScript) {
            if (pos < 0 || pos >= source.length) {
                throw new ProtocolException("Expanded script inconsistent: " + "C-APDU tag not found at pos :" + pos);
            }
            if (source[pos] == (byte) 0x86) {
                //Read C-APDU tag
                nbOfLengthByte = TlvUtils.getTlvLength(source, pos);
                apduLength = readLength(source, pos, nbOfLengthByte);
                // The APDU must fit in the bytes left after its tag and length bytes, so the copy
                // stays within the array.
                if (apduLength > source.length - (pos + 1 + nbOfLengthByte)) {
                    throw new ProtocolException("Expanded script inconsistent: C-APDU length " + apduLength
                            + " at pos :" + pos + " exceeds script length " + source.length);
                }
                capdu = TlvUtils.copyRange(source, pos + (1 + nbOfLengthByte), apduLength);
                commandApdus.addElement(new CommandApdu(capdu));
                pos += (1 + nbOfLengthByte + apduLength);
                // The loop ends only when pos lands exactly on the end. A body with no 86 element,
                // or any trailing bytes that do not form one, fails the next iteration's checks.
                if (pos == (source.length)) {
                    endOfScript = true;
                }
            } else {
                throw new ProtocolException("Expanded script inconsistent: " + "C-APDU tag not found at pos :" + pos);
            }
        }
        return commandApdus;
    }
}
