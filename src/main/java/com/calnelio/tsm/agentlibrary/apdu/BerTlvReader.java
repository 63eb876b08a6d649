package com.calnelio.tsm.agentlibrary.apdu;

import java.io.UnsupportedEncodingException;

/**
 * This class allows to read out BER-TLV data elements step-by-step.
 * <p>
 */
class BerTlvReader
{
    /**
     * The array is held by reference. position counts bytes consumed and may pass data.length,
     * after which reads return -1.
     */
    private byte[] data;
    private int position;

    /**
     * @param data   : data that needs to be read as a tlv
     */
    public BerTlvReader(byte[] data)
    {
        this.data = data;
        this.position = 0;
    }

    /**
     * <p>Returns the next byte as an unsigned value, or -1 if the end of the data has been
     *  reached.</p>
     *
     * @return                the next byte as an unsigned {@code int} value,
     *                        or {@code -1} at end of data.
     */
    public final int readByte()
    {
        int lInt = -1;

        if (position <= (data.length - 1))
        {
            lInt = ((int)data[position++] & 0xFF);
        }
        return lInt;
    }

    /**
     * <p>Skip n bytes from the source data to read.</p>
     *
     * @param  size           length in bytes to be skipped.
     */
    public final void skip(int size)
    {
        // No bounds check is made, and a negative size moves the position back.
        position += size;
    }

    /**
     * <p>Reads a BER length field and returns its value, or -1 if the end of the data has been
     *  reached or the length bytes run past it.</p>
     *
     * @return                the decoded length, or -1.
     */
    public final int readLength()
    {
        int len = -1;

        if (position <= (data.length - 1))
        {
            // This value is sign-extended, but the bit 7 test below still holds for 0x80 and
            // above.
            int aByte = data[position++];
            if ((aByte & 0x80) != 0) {

                // Long form: the low seven bits give the number of length bytes, e.g. 82 01 2C is
                // two bytes and length 300. A lone 0x80 takes this path with zero bytes and yields
                // 0.
                aByte = ((aByte & 0xFF) - 0x80);
                // If fewer bytes remain than announced, -1 is returned and position stays just
                // after the first length byte.
                if (position <= (data.length - aByte)) {
                    len = 0;
                    for (int nLenBytes = 0; nLenBytes < aByte; nLenBytes++) {

                        int aByte2 = ((int) data[position++] & 0xFF);
                        // Four length bytes starting with 0x80 or more reach the sign bit and give
                        // a negative length.
                        len = (len << 8) + aByte2;
                    }
                }
            }
            // Case of a null length (0x80)
            else if (aByte != 0x80) {

                len = aByte;
            }
        }
        return len;
    }

    /**
     * <p>Returns the current read position in the array.</p>
     *
     * @return int the current read position in the array.
     */
    public final int getPosition()
    {
        return position;
    }

    /////////////////////
    //      UTILITY    //
    /////////////////////

    /*
     * Writes the two low bytes of value big-endian at position; bytesNumber is not used.
     */
    public static int writeShort(long value, int bytesNumber, byte[] data, int position) {

        long result;

        for(int i = 1; i >= 0; i--) {

            result = value >> (i << 3);
            value = value - (result << (i << 3));
            // i=1 writes the high byte at position and i=0 the low byte after it: 0x1234 at 3 sets
            // data[3]=0x12, data[4]=0x34 and returns 5.
            data[(position + 2 - i) - 1] = (byte)((int) result);
        }
        return position + 2;
    }

    /**
     * Size of the length field that follows the tag at position.
     *
     * @param    record: byte[]
     * @param    position: int
     *
     * @return   int: number of bytes of the length field
    */
    public static  int lengthFieldSize(byte[] record, int position) {

        // Assumes a one-byte tag at position. A following 0x82 gives 3, and a short-form byte
        // gives 1.
        return (record[position + 1] & 0x80) != 0 ? (record[position + 1] & 0x7f ) + 1 : 1;
    }

    ////////////////////////////////////////////
    // hObj      = byte[], (Object)
    // nFrom     = int,    (from index)
    // nLen      = int,    (number of bytes)
    ////////////////////////////////////////////
    public static byte[] copyOfRange(byte[] hObj, int nFrom, int nLen)
    {
        // A negative nLen or a range past the end of hObj throws from the allocation or arraycopy.
        byte[] bytes = new byte[nLen];

        System.arraycopy( hObj, nFrom, bytes, 0, nLen);
        return bytes;
    }

    /**
     * Convert hObj(byte%)into string with "UTF-8" encoding.
     * If exception, convert hObj into string with default encoding.
     *
     * @param hObj : byte stream
     * @param nOffset: position in the array.
     * @param nLen: length of the array.
     *
     * @return String.
     */
    public static String toUtf8String(byte[] hObj, int nOffset, int nLen) {

        String str;

        try {

            // Every Java platform supports UTF-8, so the fallback is not expected to run.
            str = new String(hObj, nOffset, nLen, "UTF-8");

        } catch (UnsupportedEncodingException e) {

            str = new String(hObj, nOffset, nLen);
        }
        return str;
    }
    ////////////////////////////////////////////
    // Encodes nBytes as a BER length field
    ////////////////////////////////////////////
    public static byte[] encodeLength(int nBytes)
    {
        // E.g. 300 gives 82 01 2C and 0x7F gives 7F. Negative values take the one-byte path.
        final int  size = sizeOfLength( nBytes);
        final byte abObj[] = new byte[ size];

        if( size == 1){

            abObj[ 0] = (byte) nBytes;
        }
        else {

            abObj[ 0] = (byte) (0x80 + (size - 1));
            for( int i=0; i < (size - 1); i++)
            {
                abObj[ size - 1 - i] = (byte) (((0xFF << (i*8)) & nBytes) >> (i*8) );
            }
        }
        return abObj;
    }
    ////////////////////////////////////////////
    //  return int (size of the BER length field)
    ////////////////////////////////////////////
    public static int sizeOfLength(int nBytes)
    {
        int nSizeByte = 1;

        // Values 0..0x7F take 1 byte, up to 0xFF take 2, up to 0xFFFF take 3, up to 0xFFFFFF take
        // 4, and anything larger takes 5.
        if( nBytes >= 0x80){

            if( (nBytes & 0xFF000000) != 0){

                nSizeByte = 5;
            }
            else if( (nBytes & 0x00FF0000) != 0){

                nSizeByte = 4;
            }
            else if( (nBytes & 0x0000FF00) != 0){

                nSizeByte = 3;
            }
            else if( (nBytes & 0x000000FF) != 0){

                nSizeByte = 2;
            }
        }
        return nSizeByte;
    }
    ////////////////////////////////////////////
    // return abBuff bytes as big-endian integer.
    ////////////////////////////////////////////
    public static int bytesToInt(byte[] abBuff, int nOffset, int nLen)
    {
        int nValue = 0;

        // Stops at the array end and returns the bytes read so far. With more than four bytes, the
        // earlier ones shift out of the int.
        for( int i = 0; (i < nLen); i++){

            try {

                nValue = (nValue << 8) + ((int)abBuff[ nOffset++] & 0xFF);
            } catch (ArrayIndexOutOfBoundsException ex) {

                break;
            } catch (Exception ex){

                break;
            }
        }
        return nValue;
    }
}
