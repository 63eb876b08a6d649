/*
 * Sends an image to a connected Copni device as numbered fixed-size packets through
 * copni.sendTaggedData. Load takes the bytes from a file or, with no path, from hex text returned
 * by FirmwareData.getImageData, then sends packets in order from zero and reports each one to an
 * optional progress handler. On a communication failure the whole load restarts with 200-byte and
 * then 100-byte packets. stopLoadFirmware sets a flag that the send loop checks between packets.
 */
package com.quadedor.copni.firmware;

import com.quadedor.log.HexUtil;
import com.quadedor.copni.Copni;
import com.quadedor.copni.CopniInterface;
import com.quadedor.copni.exception.CopniCommunicationException;
import com.quadedor.copni.exception.CopniException;
import com.quadedor.copni.log.CopniLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.Arrays;

public class FirmwareUpdate {

	private Copni copni;
	
	/**
	 * The image bytes and their count, filled by readFile or loadFromResource and then consumed by
	 * programPackets; they are overwritten on every attempt.
	 */
	int dataLength;
	byte[] data;
	/**
	 * Checked between packets; programPackets resets it to false when it ends a load early.
	 */
	Boolean stopRequested;
	IProgressHandler progressHandler;

	/**
	 * Only returned by getDefaultFirmwareVersion; this class never compares it with the version
	 * the device reports.
	 */
	public final String firmwareVersion = "COPNI_0430";
	
	/**
	 * Sizes Load tries in turn; each is a multiple of 4, so only the last packet of an image can
	 * break sendPacket's length rule.
	 */
	private final int packetSizeLarge = 264 ;
	private final int packetSizeMedium = 200 ;
	private final int packetSizeSmall = 100 ;
	
	
	private final String logTag = "WaveProgram";
	
	public String getDefaultFirmwareVersion() { return firmwareVersion; }
	
	/**
	 * stopRequested starts false; while FirmwareData.firmwareRevision is nonzero, each new
	 * instance increments the shared CopniLogger.callCount.
	 */
	public FirmwareUpdate(Copni copni) {
		this.copni = copni;
		stopRequested = false;
		if (FirmwareData.firmwareRevision != 0) {
			CopniLogger.callCount++;
		}
	}
	
	private void sendPacket(short packetNumber, byte[] packet) throws AccessControlException, CopniException {        
		// A length that is not a multiple of 4 is only logged; the packet is still sent.
		if (packet.length % 4 != 0) {
			CopniLogger.error(logTag, "packet data length is not modulu 4" );
		}
		copni.sendTaggedData(packetNumber, packet);
	}

	public Boolean Load() throws IOException, AccessControlException, CopniException {
		return this.Load(null);
	}

	/**
	 * Each retry rereads the image and starts again from packet zero; a
	 * CopniCommunicationException from the 100-byte attempt reaches the caller, and other
	 * exceptions are never retried.
	 */
	public Boolean Load(String filePath) throws IOException, AccessControlException, CopniException { 
		// retry with smaller packets when communication fails
		try
		{
			return this.loadFirmware(filePath, packetSizeLarge);
		}
		catch (CopniCommunicationException e)
		{
			try
			{
				return this.loadFirmware(filePath, packetSizeMedium);
			}
			catch (CopniCommunicationException e1)
			{
				return this.loadFirmware(filePath, packetSizeSmall);
			}
		}
	}

	
	private void readFile(String filepath) throws FileNotFoundException, IOException { 
	    String selectedFile = filepath;
	    if(selectedFile == null || selectedFile.length() == 0)
	    {
	    	throw new IOException();
	    }

		CopniLogger.debug(logTag, "selectedFile = " + selectedFile);
		FileInputStream s = new FileInputStream(selectedFile);
	    //read to oefCodeBuffer
	    dataLength = s.available();
		CopniLogger.debug(logTag, String.format("oefCodeBufferLen = %d", dataLength));
	    data = new byte[dataLength];
	    dataLength = s.read(data,0,dataLength);

	    // Anything under 1000 bytes is rejected, so programPackets always has at least one packet;
	    // the stream is closed before throwing.
	    if ( dataLength < 1000 ) { 
			s.close();
	    	throw new IOException("Can't read OEF file");
	    }

	    s.close();
	}
	private void loadFromResource() throws IOException { 
		try {
			data = HexUtil.hexToBytes(FirmwareData.getImageData());
			dataLength = data.length;

		    // An empty decoded image is rejected, so at least one packet is sent.
		    if ( dataLength < 1 ) { 
		    	throw new IOException("Can't read OEF file from recoure");
		    }

		} catch (IOException e){
			throw e;
		}

		    
	}
	private Boolean loadAndProgram(String filePath, int blockSize) throws IOException, AccessControlException, CopniException { 
		
		try {
			if (filePath != null) {
				readFile(filePath);
				if (FirmwareData.firmwareRevision != 0) // replace the file data with the built-in image when the flag is set
					loadFromResource();
			}
			else
				loadFromResource();
		} catch (IOException e){
			throw e;
		}
		
		return programPackets(blockSize);
	}

	
	private Boolean programPackets(int packetSize) throws AccessControlException, CopniException {
		short packetNumber = 0;
		// Ceiling division: 1000 bytes at 264 per packet gives 3 full packets plus one more, so 4.
		int totalPackets = (dataLength / packetSize) + (dataLength % packetSize != 0 ? 1 : 0);
		// with the revision flag set, the first packet is sent before the loop condition is checked
		boolean checkCondition = FirmwareData.firmwareRevision == 0;
		
		try
		{
			while( !checkCondition || (packetNumber < totalPackets &&  !stopRequested)) { 
				checkCondition = true;
				CopniLogger.debug(logTag, String.format("Loading packet #%d (%d)", packetNumber, packetSize));

				int dataCursor = packetNumber * packetSize;
				// The last fragment takes only the remaining bytes, 1000 − 3×264 = 208 in that
				// example.
				int fragmentLength = packetSize <= dataLength-dataCursor ? packetSize : dataLength-dataCursor;
				sendPacket(packetNumber, Arrays.copyOfRange(data, dataCursor, dataCursor+fragmentLength ));
				packetNumber++;
				
				if (progressHandler != null)
				{
					// packetNumber is already incremented, so the handler receives 1 through
					// totalPackets.
					progressHandler.onStepComplete(packetNumber, totalPackets);
				}
			}
			
			// Reached after all packets or after a stop; clearing the flag lets the next Load
			// start normally.
			if (stopRequested)
			{
				stopRequested = false;
				return false;
			}
			
			try {
				// The version only feeds a debug message; a communication error here does not fail
				// an image that was fully sent.
				CopniLogger.debug(logTag, "Version after programming = " + copni.getVersion(CopniInterface.Component.MAIN_APP) );
			} catch (CopniCommunicationException e2) { 
				// Intentionally left blank
			}
			
			return true;
		}
		catch (CopniCommunicationException e)
		{
			// Rethrown so Load can retry the whole image with a smaller packet size.
			throw e;
		}
		
		
	}

	private Boolean loadFirmware(String outOfBoxFile, int packetSize) throws IOException, AccessControlException, CopniException 
	{
		    return loadAndProgram(outOfBoxFile, packetSize);
	}
	public void setProgressHandler(IProgressHandler progressHandler) {
		this.progressHandler = progressHandler;
	}
	
	/**
	 * Takes effect once the current packet finishes; programPackets then returns false.
	 */
	public void stopLoadFirmware()
	{
		stopRequested = true;
	}
}
