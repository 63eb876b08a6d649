package com.calnelio.tsm.tlv;

public class BerTlvReader extends ByteReader
{
	public BerTlvReader(byte[] data)
	{
		super(data);
	}

	/**
	 * Reads a BER tag of up to four bytes; returns -1 if it is longer or the data ends.
	 */
	@Override
	public int readUnsignedByte()
	{
		int result = -1;
		if (position <= length - 1)
		{
			result = data[position++] & 0xff;
		}

		// Low five bits all set mark a multi-byte tag, with 0xFF excluded. Following bytes
		// continue the tag while their top bit is set.
		if ((result & 0x1F) == 0x1F && result != 0xFF)
		{
			boolean reachedEnd = false;
			int cpt = 1;
			do
			{
				if (reachedEnd)
				{
					break;
				}
				if (position > length - 1)
				{
					return -1;
				}
				if ((data[position] & 0x80) == 0)
				{
					reachedEnd = true;
				}
				// Each byte is appended as the new low byte, e.g. 9F 02 gives 0x9F02.
				result = ((result << 8)) + ((data[position++]) & 0xff);
				
				cpt++;
			} while (cpt <= 4);

			// cpt reaches 5 only after four following bytes have been read. A tag of five or more
			// bytes gives -1, even when its last byte ended it.
			if (cpt == 5)
			{
				result = -1;
			}
		}

		return result;
	}

	/**
	 * Reads a BER length field; returns -1 if it is invalid or unsupported.
	 */
	@Override
	public int readNextByte()
	{
		int result = -1;

		if (position <= length - 1)
		{
			result = data[position++] & 0xff;
			if ((result & 0x80) != 0)
			{
				// if long format
				if ((result & 0x8F) == 0x80)
				{
					// indefinite length form is not supported
					result = -1;
				}
				else
				{
					// In the long form the low bits count the length bytes, e.g. 81 C8 gives one
					// byte, so the length is 200.
					int bytesToSkip = ((result & 0xff) - 0x80);
					// The second check makes sure every length byte is still inside the data.
					if ((bytesToSkip <= 4) && (position <= length - bytesToSkip))
					{
						result = 0;
						for (int i = 0; i < bytesToSkip; i++)
						{
							result = (result << 8) + (data[position++] & 0xff);
						}
					}
					else
					{
						// too many length bytes or not enough data
						result = -1;
					}
				}
			}
		}

		return result;
	}

}
