package com.calnelio.tsm.agentlibrary.apdu;

import java.util.Vector;

class ScriptParser {

	private static int readApduLength(byte[] bytes, int offset, int nbTagLengthBytes) throws ScriptParseException {
		
		int apduLength = 0;
		
		if(nbTagLengthBytes == 1) {
			// no need to add the constant TAG_T (0x22) byte in the length calculation 
			apduLength = (bytes[offset + 1] & 0xFF);
		}else {		 
			for(int i=0;i<nbTagLengthBytes-1;i++){
				apduLength += (bytes[offset + nbTagLengthBytes - i] & 0xFF) << i*8;
			}
		}
		
		if(apduLength < 5) {
			throw new ScriptParseException("Invalid APDU length (should be > 4) = " + apduLength);
		}
		
	return apduLength;
		
	}
	
	
	/**
	 * Parse an expanded script. If this not correcly formatted or contains invalid commands, 
	 * a ScriptParseException is raised
	 * @param data the script to be parsed
	 * @return a Vector containing object of type Apdu 
	 * @throws ScriptParseException
	 */
	public static Vector parseExpandedScript(byte[] data) throws ScriptParseException{		
		
		int apduOffset;
		int index = 0;
		int length = 0;
		
		Vector apduVector = new Vector();			
		
		if( (data[0] & 0xFF) != 0xAA ) {
			throw new ScriptParseException("The script should be an expanded script and start with 0xAA. The first tag is actually " + (data[0] & 0xFF));
		}
		
		// Check the length of the TLV
		int dataOffset = 0;
		if( (data[1] & 0x80) == 0 ){	
			dataOffset = 2;
			length =  (data[1] & 0x7F) & 0xFF;
			if( data.length != length + dataOffset ){
				throw new ScriptParseException("The length of the expanded script is inconsistent. The TLV indicates " + (length + dataOffset) + " but the script length is actually " + data.length);
			}
		}else{
			// long form: the low bits give the number of length bytes that follow
			length =  (data[1] & 0x7F) & 0xFF;
			dataOffset = length + 2;
			int dataLength = 0;
			for(int i=0;i<length;i++){
				dataLength += (data[length + 1 - i] & 0xFF) << i*8;
			}
			if( data.length != dataLength + dataOffset ){
				throw new ScriptParseException("Expanded script inconsistent: The TLV indicates a script length of " + (dataOffset + dataLength) + " but the script length is actually " + data.length);
			}
		}

		dataOffset += index;
		do{	
			
			if(data[dataOffset] != 0x22 ){
				throw new ScriptParseException("Expanded script inconsistent: C-APDU tag not found at pos :" + dataOffset);
			}	
			
			
			// read the length	
			int nbTagLengthBytes = BerTlvReader.lengthFieldSize(data, dataOffset);
			int apduLength = ScriptParser.readApduLength(data, dataOffset,nbTagLengthBytes); 
			
			// update offset to point on the apdu content
			apduOffset = dataOffset + (1 + nbTagLengthBytes);
			
			// retrieve the APDU command
			byte[] apduCommandBytes = BerTlvReader.copyOfRange(data, apduOffset, apduLength);
			
			// create objects of type Apdu from the command raw bytes
			Apdu apdu = new Apdu(apduCommandBytes);
			apduVector.addElement(apdu);
				
			dataOffset = apduOffset + apduLength;
		
		}while(dataOffset != data.length);
		
		return apduVector;
		
	}
	
	/**
	 * Utility method to build an expanded script from a list of ApduResponse objects
	 * @param apduResponses the input data to build the script
	 * @return the generated expanded script object
	 */
	public static byte[] buildExpandedScript(Vector apduResponses) throws ScriptParseException {
		int totalLen = 4;
		
		if (apduResponses == null) {
			throw new ScriptParseException("No response APDU");
		}
		
		// compute the length of the script
		for (int i = 0; i < apduResponses.size(); i++) {
			ApduResponse response = (ApduResponse)apduResponses.elementAt(i);
			if (response.isTruncated()) {
				int responseLenLen = BerTlvReader.sizeOfLength(response.length);
				totalLen += (1/*tag-t*/ + responseLenLen + response.length);
			}
		}
		
		int numAPDURespLenLen = BerTlvReader.sizeOfLength(totalLen);
		byte[] data = new byte[1/*tag-a*/ + numAPDURespLenLen + totalLen];
		
		int index = 0;
		data[index++] = (byte)0xab;				// tag-a
		
		byte[] lenBytes = BerTlvReader.encodeLength(totalLen);
		System.arraycopy(lenBytes, 0, data, index, lenBytes.length);
		index += lenBytes.length;
		
		data[index++] = (byte)0x80;				// Number of Response APDU
		data[index++] = (byte)0x02;
		index = BerTlvReader.writeShort(apduResponses.size(), 2, data, index);
		
		// fill with the Response APDUs
		for (int i = 0; i < apduResponses.size(); i++) {
			ApduResponse respAPDU = (ApduResponse)apduResponses.elementAt(i);
			int lenR = respAPDU.length;
			if (respAPDU.isTruncated()) {	// with data
				byte[] responseData = respAPDU.getData();
				
				data[index++] = (byte)0x23;			// tag-t
				byte[] lenRBytes = BerTlvReader.encodeLength(lenR);		// len-r
				System.arraycopy(lenRBytes, 0, data, index, lenRBytes.length);
				index += lenRBytes.length;
				System.arraycopy(responseData, 0, data, index, lenR - 2);
				index += (lenR - 2);
				// copy the SW1 SW2 as well
				data[index++] = respAPDU.sw1;
				data[index++] = respAPDU.sw2;
				
			}
		}
		
		return data;
	}

}
