package com.quadedor.copni.rulecheck;

import com.quadedor.log.HexUtil;
import com.quadedor.copni.Datalink;
import com.quadedor.copni.exception.CopniCommunicationException;
import com.quadedor.copni.log.CopniLogger;

/**
 * 
 * 
 *         Contains operations that implement the functionality of the Select
 *         and Read Binary commands.
 * 
 */

public class FileSystemUtil {


	/**
	 * Selects a file. Returns a SelectResponse object containing the contents
	 * of the FCI.
	 * 
	 * Forms the command: CLA INS P1 P2 Lc DATA = 00 A4 P1 00 Lc fileId
	 * @param fileId
	 * @param returnFCIFlag if true, then P1 is 02, else 04.
	 * @param transport
	 * @return result of the selection.
	 * @throws CopniCommunicationException
	 */
	static SelectResponse selectFile(byte[] fileId, boolean returnFCIFlag, Datalink transport)
			throws CopniCommunicationException {
		
		// A 5-byte header (CLA INS P1 P2 Lc) is followed by the file ID, so a 2-byte FID gives a
		// 7-byte command.
		byte[] command = new byte[5 + fileId.length];
		
		command[0] = 0x00;
		command[1] = (byte) 0xA4;
		command[2] = (byte) ((returnFCIFlag) ? 0x02 : 0x04);
		command[3] = 0x00;
		command[4] = (byte) fileId.length;
		System.arraycopy(fileId, 0, command, 5, fileId.length);
		
		CopniLogger.debug("AccessControl", ">>" + HexUtil.bytesToSpacedHex(command));
		byte[] response = sendCommand(command, transport);
		CopniLogger.debug("AccessControl", "<<" + HexUtil.bytesToSpacedHex(response));

		SelectResponse res = new SelectResponse();
		// The FCI copy keeps the trailing 90 00 status bytes.
		if (StatusWords.isSuccess(response)) {
			res.found = true;
			res.fci = new byte[response.length];
			System.arraycopy(response, 0, res.fci, 0, res.fci.length);
			CopniLogger.debug("FileSystemUtil", "fci = " + HexUtil.bytesToSpacedHex(res.fci));
		}
		else if (StatusWords.isFileNotFound(response)) {
			res.found = false;
			res.fci = new byte[0];
		}
		else
			throw new CopniCommunicationException(String.format("Illegal Switch %s:%s in response to the Select command.",
					HexUtil.bytesToSpacedHex(new byte[] { response[response.length - 2] }).trim(),
					HexUtil.bytesToSpacedHex(new byte[] { response[response.length - 1] }).trim()));

		return res;
	}

	/**
	 * Sends the Read Binary command to the SE and returns the response.
	 * The command is 00 B0 00 00 00
	 * @param transport
	 * @return data sent from the SE, without the status words.
	 * @throws CopniCommunicationException
	 */
	static byte[] readBinary(Datalink transport) throws CopniCommunicationException {
		// Every byte except INS stays zero, giving 00 B0 00 00 00: offset 0 and Le 00.
		byte[] command = new byte[5];
		command[1] = (byte) 0xB0;
		
		CopniLogger.debug("AccessControl", ">>" + HexUtil.bytesToSpacedHex(command));
		byte[] response = sendCommand(command, transport);
		CopniLogger.debug("AccessControl", "<<" + HexUtil.bytesToSpacedHex(response));
		
		// Only 90 00 is accepted. The status bytes are stripped, so an empty file returns a
		// zero-length array.
		if(response[response.length-2] == (byte)0x90 && response[response.length-1] == (byte)0x00) {
			byte[] r = new byte[response.length - 2];
			System.arraycopy(response, 0, r, 0, r.length);
			return r;
			}

		throw new CopniCommunicationException(String.format("Illegal Switch %s:%s in response to the Read Binary command.",
				HexUtil.bytesToSpacedHex(new byte[] { response[response.length - 2] }).trim(),
				HexUtil.bytesToSpacedHex(new byte[] { response[response.length - 1] }).trim()));
	}


	/**
	 * Convenience method for selecting a file and then immediatly reading its contents.
	 * @param FID 2-byte file ID.
	 * @return contents of the file that have been sent by the SE or null if
	 *         the file is not found.
	 * @throws CopniCommunicationException
	 */
	static byte[] readFile(short FID, Datalink transport)
			throws CopniCommunicationException {

		CopniLogger.debug("FileSystemUtil", String.format("FileSystemUtil.readFile() starts"));
		
		// READ BINARY reads the file just selected, so a failed selection returns null without
		// reading.
		SelectResponse rsp = selectFile(HexUtil.longToBytes(FID, 2), true, transport);
		if (!rsp.found)
			return null;

		return readBinary(transport);
	}

	/**
	 * Convenience method that sends a command to the SE and returns the response.
	 * The response is only checked to be 2 or longer, as the returned data
	 * could be empty, in which case there will be no data bytes returned.
	 * Used only in this class.
	 * @param command
	 * @param transport
	 * @return response
	 * @throws CopniCommunicationException
	 */
	static byte[] sendCommand(byte[] command, Datalink transport) throws CopniCommunicationException {
		// Callers index the last two bytes, which requires a length of at least 2.
		byte[] response = transport.transmit(command);

		if(response == null || response.length < 2)
			throw new CopniCommunicationException("Message in response to copni.request is shorted than 2.");

		return response;
	}
}
