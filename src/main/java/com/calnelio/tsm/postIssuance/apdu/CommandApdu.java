/*
 * Splits a raw command APDU into its header bytes, Lc and Le, and accepts only byte counts that
 * fit short case 2, 3 or 4. It keeps a copy of the command for sending. The kept copy always ends
 * with a 00 byte: in cases 2 and 4 that byte replaces Le, and in case 3 it is appended.
 */
package com.calnelio.tsm.postIssuance.apdu;

import com.calnelio.tsm.postIssuance.exception.ProtocolException;

public class CommandApdu {

    private byte classByte;
    private byte instrByte;
    private byte p1;
    private byte p2;
    private int lc;
    private int le;
    private byte[] data = null;

    public CommandApdu(byte[] bytesApdu)
            throws ProtocolException, Exception {

        if (bytesApdu == null) {
            throw new ProtocolException("APDU command data null or invalid.");
        }

        if (bytesApdu.length < 5) {
            throw new ProtocolException("APDU command length < 5. NOT SUPPORTED");
        }

        classByte = bytesApdu[0];
        instrByte = bytesApdu[1];
        p1 = bytesApdu[2];
        p2 = bytesApdu[3];

        if (bytesApdu.length == 5) {
            // case 2S : 4 header bytes + le
            le = bytesApdu[4] & 0xFF;
            // The array is as long as the input, but only length - 1 bytes are copied, so the last
            // slot keeps Java's default 0. For example, 00B2010C1C is kept as 00B2010C00.
            data = new byte[bytesApdu.length + 1 - 1];
            System.arraycopy(bytesApdu, 0, data, 0, bytesApdu.length - 1);
        } else {
            // lc is present
            lc = bytesApdu[4] & 0xFF;

            if (bytesApdu.length < lc + 4 + 1) {
                throw new ProtocolException("APDU command length invalid (< lc + 1 + 4). classByte = "
                        + classByte + " instrByte = " + instrByte + " p1 = " + p1 + " p2 = " + p2 + " lc = " + lc);
            }

            if (bytesApdu.length == lc + 1 + 4) {
                // case 3S : 4 header bytes + lc + data
                le = -1;
                // One slot longer than the input, and the final check sets that extra byte to 0.
                // An 8-byte case 3 command (header, Lc 03, 3 data bytes) is kept as 9 bytes ending
                // in 00.
                data = new byte[bytesApdu.length + 1];
                System.arraycopy(bytesApdu, 0, data, 0, bytesApdu.length);
            } else if (bytesApdu.length == lc + 1 + 4 + 1) {
                // case 4S : 4 header bytes + lc + data + le
                le = bytesApdu[bytesApdu.length - 1] & 0xFF;
                data = new byte[bytesApdu.length + 1 - 1];
                System.arraycopy(bytesApdu, 0, data, 0, bytesApdu.length - 1);
            } else {
                throw new ProtocolException("APDU command length invalid (> lc + 1 + 4 + 1). classByte = "
                        + classByte + " instrByte = " + instrByte + " p1 = " + p1 + " p2 = " + p2 + " lc = " + lc);
            }
        }

        if (le == -1) {
            data[data.length - 1] = 0;
        }
    }

    public final byte[] getData() {
        return data;
    }
}
