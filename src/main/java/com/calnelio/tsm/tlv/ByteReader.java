/*
 * Sequential cursor over a byte array that returns -1, or null from readBytes, once the data runs
 * out instead of throwing; a null array counts as empty.
 */
package com.calnelio.tsm.tlv;

public class ByteReader
{
	protected byte[] data;

	protected int length;

	protected int position;

	public ByteReader(byte[] data)
	{
		this.data = data;
		this.length = 0;

		if (null != data)
		{
			this.length = data.length;
		}

		this.position = 0;
	}

	public int readUnsignedByte()
	{
		int result = -1;

		if (position <= length - 1)
		{
			result = data[position++] & 0xff;
		}

		return result;
	}

	public byte[] readBytes(int length)
	{
		byte[] result = null;

		if (position + length <= this.length)
		{
			result = new byte[length];
			System.arraycopy(data, position, result, 0, length);
		}
		// The cursor moves forward even when null is returned, so a short read passes the end and
		// later reads return -1.
		position += length;

		return result;
	}

	public int readNextByte()
	{
		int result = -1;

		if (position <= length - 1)
		{
			result = data[position++] & 0xff;
		}

		return result;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getPosition()
	{
		return position;
	}

	public void skip(int skip)
	{
		this.position += skip;
	}

	public int getLength()
	{
		return length;
	}

}
