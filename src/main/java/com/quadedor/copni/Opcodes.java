/*
 * Holds the opcode bytes that go first in a COPNI link frame, plus an Opcode enum of sub-codes
 * with a lazily built reverse lookup. Datalink writes commandCode, resetCode or batteryQueryCode
 * into byte 0 of a request and checks the same byte in the reply; reset sends resetCode followed
 * by RESET's code.
 */
package com.quadedor.copni;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class Opcodes {
    public static byte resetCode = (byte) 0x50;
    public static byte commandCode = (byte) 0x11;
    /**
     * The expression is a constant int equal to 22 (0x16), which Java narrows to byte on
     * assignment.
     */
    public static byte batteryQueryCode = (byte) 16 + 6;
    public static byte atrCode = (byte) 0x4e;
    public static byte contactlessCode = (byte) 0x6e;
    public static byte samCode = (byte) 21;
    public static byte powerDownCode = (byte) 23;
    public static byte powerUpCode = (byte) 18;
    public static byte resetWithAtrCode = (byte) 19;

    public static byte fieldSenseCode = (byte) 0x19;

    public enum Opcode {
        POWER_DOWN(0x00, "POWER_DOWN"),
        POWER_UP(0x01, "POWER_UP"),
        RESET(0x02, "RESET"),
        RESET_WITH_ATR(0x03, "RESET_WITH_ATR"),
        CHECK_LINK(0x04, "CHECK_LINK");

        private int code;
        private String label;
        private static Map<Integer, Opcode> opcodeMap;

        Opcode(int code, String label) {
            this.code = code;
            this.label = label;
        }

        @SuppressLint("UseSparseArrays")
        private static void buildLookup() {
            opcodeMap = new HashMap<Integer, Opcode>();
            for (Opcode opcode : Opcode.values()) {
                opcodeMap.put(opcode.code, opcode);
            }
        }

        /**
         * The map is built on first use. getOpcode(2) returns RESET, and a code with no constant,
         * such as 7, returns null.
         */
        public static Opcode getOpcode(int code) {
            if (opcodeMap == null)
                buildLookup();
            return opcodeMap.get(code);
        }

        @Override
        public String toString() {
            return label;
        }

        public int getCode() {
            return code;
        }
    }
}
