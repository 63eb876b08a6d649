/*
 * Holds one symbol and its running disparity for native 8b/10b encoding and decoding in the
 * EightTenConverter library, which is loaded when the class initializes.
 */
package com.quadedor.copni;

public class Wrap8b10b {
    static {
        System.loadLibrary("EightTenConverter");
    }

    public short originalSymbol;
    public short originalDisparity;
    public short resultSymbol;
    public short resultDisparity;

    public Wrap8b10b(final short origSmbl, final short origDisp)
    {
        originalSymbol = origSmbl;
        originalDisparity = origDisp;
    }

    public native int encode_8b10b();

    public native int decode_8b10b();
}
