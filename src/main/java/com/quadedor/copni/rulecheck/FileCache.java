package com.quadedor.copni.rulecheck;

import com.quadedor.log.HexUtil;
import com.quadedor.copni.Datalink;
import com.quadedor.copni.exception.CopniCommunicationException;
import com.quadedor.copni.log.CopniLogger;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Class to hold a cache of file data in the Access Control application on the SE.
 * The cache is populated in one of two ways.
 * 
 * 1. If ReadMultipleFiles() is supported by the SE, then it is called.
 * This method returns several files at once.
 * 
 * 2. If only SELECT and READ BINARY are supported by the SE, then the files are
 * read on an as-needed basis.
 * 
 */
public class FileCache {
	/**
	 * Set only after every ReadMultipleFiles part has been cached. While it is true, a cache miss
	 * means the SE has no such file.
	 */
	boolean readComplete = false;
	Hashtable<Integer, byte[]> fileCache;
	Datalink transport;

	/**
	 * Constructor.
	 * 
	 * Creates an empty cache that reads files through the given transport.
	 * 
	 */
	public FileCache(Datalink t) {
		transport = t;
		fileCache = new Hashtable<Integer, byte[]>();
	}

	/**
	 * Utility method that sends a command to the SE and returns the response.
	 * @param command
	 * @return response
	 * @throws CopniCommunicationException
	 */
	private byte[] transmit(byte[] command) throws CopniCommunicationException {
		byte[] response = transport.transmit(command);

		// Every response must hold at least the two status word bytes, which the StatusWords
		// checks read from the end.
		if(response == null || response.length < 2)
			throw new CopniCommunicationException("Message in response to copni.request is shorted than 2.");

		return response;
	}
	
	/**
	 * Reads all files with the ReadMultipleFiles command (80 32 P1 00 00) and
	 * stores them in the cache. Marks the cache as complete only if every
	 * part has been read.
	 * @throws CopniCommunicationException
	 */
	void readAllFiles() throws CopniCommunicationException {
		byte[] apdu = new byte[5];
		apdu[0] = (byte) 0x80;
		apdu[1] = 0x32;
		apdu[3] = 0x00;
		apdu[4] = 0x00;
		
		// P1 is the index of the first file still to read. A part holding 3 files makes the next
		// request use P1 = 3.
		int p1 = 0;
		byte[] response;
		do {
			apdu[2] = (byte) p1;
			CopniLogger.debug("Tag", ">> " + HexUtil.bytesToSpacedHex(apdu));
			response = this.transmit(apdu);
			CopniLogger.debug("Tag", "<< " + HexUtil.bytesToSpacedHex(response));
			
			// if there is 0 files in response, something not right, cannot do multiple files
			if (response.length >= 4 && StatusWords.isSuccess(response) && response[0] == 0) {
					CopniLogger.verbose("AccessControl","ReadMultipleFiles() one of the file is too big");	
					return;
			} else if (response.length < 4 || !StatusWords.isSuccess(response) ) {
				CopniLogger.verbose("AccessControl", "ReadMultipleFiles() not supported");
				return;
			}
			
			cacheFiles(response);
			p1 += response[0];	
		} while (response[1] != 0);
		readComplete = true;
	}
	
	/**
	 * Stores the files in the byte[] response in the file cache.
	 * 
	 * 0              : 1 Number of files in this response.
	 * 1              : 1 Non-zero if more files follow.
	 * 
	 * Loop, starting at offset 2:
	 *    0            : 2 File ID
	 *    2            : 1 Data length L
	 *    3            : L File data
	 *
	 * @param response byte[] containing raw data.
	 *
	 */
	public void cacheFiles(byte[] response) {
		// numberOfFiles is a signed byte, so a count byte of 0x80 or above caches nothing.
		if (response == null || response.length <= 2) return;
		
		byte numberOfFiles = response[0];
		if (numberOfFiles <= 0) return;
		
		int p = 2;
		for (int i = 0; i < numberOfFiles; i++) {
			// The key is boxed as Integer to match the (int) lookups in getFileData.
			Integer FID = (int) HexUtil.bytesToLong(response, p, 2);
			p += 2;
			CopniLogger.debug("AccessControl", String.format("FID = %X", FID));
			// The length is one unsigned byte, so each file in a response holds at most 255 bytes.
			int length = response[p] & 0xff;
			CopniLogger.debug("AccessControl", String.format("data length = %d", length));
			byte[] data = new byte[length];
			System.arraycopy(response, p+1, data, 0, data.length);
			p += data.length + 1;
			CopniLogger.debug("AccessControl", String.format("data = %s", HexUtil.bytesToSpacedHex(data)));
			// A later entry with the same FID replaces the earlier one.
			fileCache.put(FID, data);
		}
	}
	
	/**
	 * Returns the file from the cache. If it is not cached and not all files
	 * have been read, delegates processing to FileSystemUtil.readFile
	 * @param FID 2-byte file ID.
	 * @return contents of the file that have been sent by the SE or null if
	 *         the file is not found.
	 * @throws CopniCommunicationException
	 */
	byte[] getFileData(short FID) throws CopniCommunicationException {
		
		CopniLogger.debug("AccessControl", String.format("getFileData() starts: Size of Hashtable: %d", fileCache.size()));
		Iterator<Integer> it = fileCache.keySet().iterator();
		while (it.hasNext()) {
			CopniLogger.debug("AccessControl", String.format("   Key: %s", it.next().toString()));
		}
		
		// The short is widened to an unsigned int because a Short key would never equal the Integer keys.
		if (fileCache.containsKey(FID & 0xFFFF)) {
			return fileCache.get(FID & 0xFFFF);
		}
		
		if (this.readComplete) {
			return null;
		}
		
		return FileSystemUtil.readFile(FID, transport);
	}
}
