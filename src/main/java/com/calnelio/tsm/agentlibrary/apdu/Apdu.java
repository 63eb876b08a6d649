package com.calnelio.tsm.agentlibrary.apdu;

class Apdu {
	
	public Apdu(byte[] apduCommand) throws ScriptParseException {
				
		if (apduCommand == null || apduCommand.length < 4) {
			throw new ScriptParseException("APDU command data null or invalid.");
		}
		
		cla = apduCommand[0];
		ins = apduCommand[1];
		p1  = apduCommand[2];
		p2  = apduCommand[3];

		/*
		 *	<---------- 4 bytes ---------->|<--- optional -->|
         * |--------|--------|--------|---|--------|--------|
         * |    CLA |    INS |    P1  |P2 | DataLen|  Data  |   
         * |         HEADER           |   |        |        |   
         * 
         * DataLen 	: Length of payload Data
         * Data		: Payload data
         * 
		 */
        if (apduCommand.length < 5) {
            throw new ScriptParseException("APDU command length < 5. NOT SUPPORTED");
        }
        
        int apduCommandSize;
		if (apduCommand.length == 5) {    // CASE 1 or CASE 2
		        
		    // the Le byte is not copied into the command data
		    le = (apduCommand[4] & 0xFF);
		    
		    apduCommandSize = apduCommand.length - 1;
		    
		} else {
			
			lc = (apduCommand[4] & 0xFF);
			
			if (apduCommand.length < lc + 4 + 1) {
				throw new ScriptParseException("APDU command length invalid (< lc + 1 + 4). classByte = " + cla + " instrByte = " + ins + " p1 = " + p1 + " p2 = " + p2 + " lc = " + lc);
			}
			
			if (apduCommand.length == lc + 1 + 4) {   // CASE 3
				
				le = -1;	// Lc + data
				apduCommandSize = apduCommand.length;
			
			} else if (apduCommand.length == lc + 1 + 4 + 1) {   // CASE 4
				
				le = (apduCommand[apduCommand.length - 1] & 0xFF);
				
				// the Le byte is not copied into the command data
				apduCommandSize = apduCommand.length - 1;
			} else {
				throw new ScriptParseException("APDU command length invalid (> lc + 1 + 4 + 1). classByte = "+ cla + " instrByte = " + ins + " p1 = " + p1 + " p2 = " + p2 + " lc = " + lc);
			}
		}
		
		data = new byte[apduCommandSize + 1];
		System.arraycopy(apduCommand, 0, data, 0, apduCommandSize);
		/*
		 * without Le (Lc + data only), the extra trailing byte is set to 0x00
		 */
		 if(le == -1){
		    data[data.length -1] = 0;
		 }
		
	}

	/**
	 * @return the le
	 */
	public final int getLe() {
		return le;
	}

	/**
	 * @return the data
	 */
	public final byte[] getData() {
		return data;
	}
	
	private byte cla;
	
	private byte ins;
	
	private byte p1;
	
	private byte p2;
	
	private int lc;

	private int le;

	private byte[] data = null;
}
