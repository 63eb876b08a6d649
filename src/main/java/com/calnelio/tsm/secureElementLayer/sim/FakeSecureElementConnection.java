/*
 * Implements SEConnection without hardware, answering APDUs according to the configuration's
 * contactless mode. In mode 2 the class byte of each command picks a test reply built from the
 * command itself. In mode 3 a ScriptPlayer set through setSimulationScript replays a script, and
 * open, close and every exchange advance it and check its expected response. Any other mode
 * answers 90 00. The configuration, the last command and response, and the mode 3 command history
 * are instance state read by the getters. Mode 3 needs setSimulationScript with a non-null script
 * first, or calls fail with SEException.
 */
package com.calnelio.tsm.secureElementLayer.sim;

import android.text.TextUtils;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener;
import com.calnelio.tsm.secureElementLayer.protocol.ScriptPlayer;
import com.calnelio.tsm.util.HexUtils;

public class FakeSecureElementConnection implements SEConnection {


	private final Logger logger = LogManager.getLogger(FakeSecureElementConnection.class);

	private SEConfiguration configuration;
	private String lastCommandHex = "";
	private String lastResponseHex = "";
	/**
	 * Space-separated log of OPEN, CLOSE and command hex, kept only in mode 3 and cleared when a
	 * new script is set.
	 */
	private String commandHistory = "";
	private ScriptPlayer simulator = null;

	/**
	 * Works out how many data bytes a fake reply carries. An available length rl of 0 means 256,
	 * an absent Le (-1) gives 0, and an Le of 0 or at least rl gives rl. For example, rl 3 with Le
	 * 2 gives 2, and with Le 0 or 9 gives 3.
	 */
	private static int effectiveLength(final int rl, final int le) {
		int actualRl = rl;
		if (actualRl == 0) {
			actualRl = 256;
		}
		int actualLe = le;
		if (actualLe == -1) {
			actualLe = 0;
		} else if ((actualLe == 0) || (actualLe >= actualRl)) {
			actualLe = actualRl;
		}
		return actualLe;
	}

	/**
	 * Fills count bytes with 1, 2, ..., 255, 0, 1, ... so the reply data is predictable.
	 */
	private byte[] generateTestBytes(final int count) {
		final byte[] bytes = new byte[count];
		int value = 1;
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = toSignedByte(value);
			value++;
			if (value >= 256) {
				value = 0;
			}
		}
		return bytes;
	}

	/**
	 * For 0 to 255 this yields the same bits as a plain cast; for example, 0x90 becomes -112.
	 */
	private static byte toSignedByte(final int value) {
		byte result;
		if (value < 127) {
			result = (byte) value;
		} else {
			result = (byte) (value - 256);
		}
		return result;
	}

	/**
	 * Wraps a new SEConfiguration built from the given one; the slot and address setters here act
	 * on that object.
	 */
	public FakeSecureElementConnection(final SEConfiguration configuration) {
		this.configuration = new SEConfiguration(configuration);
	}

	/**
	 * @return The SE Type from the configuration
	 */
	public int getSeidType() {
		return configuration.getSlot();
	}

	@Override
	public void open() throws SEException {

		try {

			logger.debug("Open connection with the fake secure element (path = "
					+ configuration.getSeAddress() + ").");

			// mode 3: replay of a simulation script
			if (configuration.getContactlessMode() == 3) {
				// The open is recorded in the history before the script step is checked, so a
				// failing step still shows in getLastCommand.
				if (commandHistory.length() == 0) {
					commandHistory = "OPEN";
				} else {
					commandHistory = commandHistory + " OPEN";
				}
				simulator.advance();
				if (!simulator.checkOpenResponse()) {
					throw new SEException("Simulation command: Open failure");
				}
			}
		} catch (SEException e) {
			throw e;
		} catch (Exception e) {
			throw new SEException("" + e);
		}
	}

	@Override
	public void close() throws SEException {

		try {

			logger.trace("Close connection with the fake secure element.");

			if (configuration.getContactlessMode() == 3) {
				if (commandHistory.length() == 0) {
					commandHistory = "CLOSE";
				} else {
					commandHistory = commandHistory + " CLOSE";
				}
				simulator.advance();
				if (!simulator.checkCloseResponse()) {
					throw new SEException("Simulation command: Close failure");
				}
			}
		} catch (SEException e) {
			throw e;
		} catch (Exception e) {
			throw new SEException("" + e);
		}
	}

	@Override
    public byte[] exchangeData(byte[] iAPDU) throws SEException {
		byte[] oAPDU;
		lastCommandHex = HexUtils.bytesToHexSeparated(iAPDU, "");
		// Cleared first, so a failed exchange leaves no stale response for getLastResponse.
		lastResponseHex = "";
		logger.debug("==> " + lastCommandHex);
		try {
			// mode 2: test responses driven by the command's class byte
			if (configuration.getContactlessMode() == 2) {
				int cla = (iAPDU[0] & 0xFF);
				int ins = (iAPDU[1] & 0xFF);
				int p1 = (iAPDU[2] & 0xFF);
				int p2 = (iAPDU[3] & 0xFF);
				// Reply rules by class byte: 0x94 throws, 0x93 returns only the status word P1 P2,
				// 0x92 returns test bytes, and 0x91 echoes the data field. Any other class gets 90
				// 00.
				switch (cla) {
				case 0x94:
					throw new SEException("Fake secure element exception in exchange APDU (cla = 0x94)");

				case 0x93:
					oAPDU = new byte[2];
					oAPDU[oAPDU.length - 2] = toSignedByte(p1);
					oAPDU[oAPDU.length - 1] = toSignedByte(p2);
					break;

				case 0x92: {
					int le = -1;
					// A five-byte command is case 2 and its last byte is Le; a four-byte one has
					// neither. In a longer one byte 4 is Lc, and Le exists only past Lc plus five bytes.
					if (iAPDU.length == 5) {
						le = (iAPDU[(iAPDU.length - 1)] & 0xFF);
					} else if (iAPDU.length > 5) {
						int rl = (iAPDU[4] & 0xFF);
						if (iAPDU.length > rl + 5)
							le = (iAPDU[(iAPDU.length - 1)] & 0xFF);
					}
					// The INS byte acts as the available length here. For example, INS 0x08 with
					// Le 00 returns eight test bytes followed by P1 P2 as the status word; with no
					// Le, only P1 P2 comes back.
					le = effectiveLength(ins, le);
					oAPDU = new byte[le + 2];
					if (oAPDU.length > 2)
						System.arraycopy(generateTestBytes(le), 0, oAPDU, 0, le);
					oAPDU[(oAPDU.length - 2)] = toSignedByte(p1);
					oAPDU[(oAPDU.length - 1)] = toSignedByte(p2);
					break;
				}
				case 0x91: {
					// Needs a data field, so commands of five bytes or fewer are rejected.
					if (iAPDU.length <= 5) {
						throw new SEException("Fake secure element exception in exchange APDU (cla = 0x91 not compatible with APDU case 1 or 2)");
					}
					int rl = (iAPDU[4] & 0xFF);
					int le = -1;
					if (iAPDU.length > rl + 5) {
						le = (iAPDU[(iAPDU.length - 1)] & 0xFF);
					}
					// Example: Lc 3 with data AA BB CC and Le 00 echoes AA BB CC, and Le 02 echoes
					// AA BB. With no Le nothing is echoed and only P1 P2 is returned.
					le = effectiveLength(rl, le);
					oAPDU = new byte[le + 2];
					if (oAPDU.length > 2) {
						System.arraycopy(iAPDU, 5, oAPDU, 0, le);
					}
					oAPDU[(oAPDU.length - 2)] = toSignedByte(p1);
					oAPDU[(oAPDU.length - 1)] = toSignedByte(p2);
					break;
				}

				default:
					// The bytes -112, 0 form the status word 90 00.
					oAPDU = new byte[] { -112, 0 };
				}
			} else if (configuration.getContactlessMode() == 3) {
				if (commandHistory.length() == 0) {
					commandHistory = lastCommandHex;
				} else {
					commandHistory = commandHistory + " " + lastCommandHex;
				}
				simulator.advance();
				// When the script accepts this step, its response hex becomes the reply; otherwise
				// the exchange fails.
				if (simulator.checkExchangeResponse()) {
					oAPDU = HexUtils.hexToBytes(simulator.readExchangeResponse());
				} else {
					throw new SEException("Simulation command: Exchange APDU failure");
				}
			} else
				oAPDU = new byte[] { -112, 0 };
			lastResponseHex = HexUtils.bytesToHexSeparated(oAPDU, "");
			logger.debug("<== " + lastResponseHex);
		} catch (SEException e) {
			throw e;
		} catch (Exception e) {
			throw new SEException("" + e);
		}
		return oAPDU;
	}


	@Override
	public SEConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public String getLastCommand() {
		String command = lastCommandHex;
		// In mode 3 the whole history is returned, so a test can compare the full sequence of
		// OPEN, commands and CLOSE.
		if (configuration.getContactlessMode() == 3) {
			command = commandHistory;
		}
		return command;
	}

	@Override
	public String getLastResponse() {
		return lastResponseHex;
	}

	public void setSeidType(int seidType) {
		configuration.setSlot(seidType);
	}

	/**
	 * Mode 2 gives fixed test IDs chosen by slot: slot -1 raises an error and slot 2 gives a
	 * longer CIN. Otherwise a non-empty simulation script string from the configuration is the ID,
	 * and failing that, fixed IDs are chosen by slot in the same way.
	 */
	@Override
	public String getUniqueID() throws SEException {

		String seid;

		try {
			if (configuration.getContactlessMode() == 2) {
				if (configuration.getSlot() == -1) {
					throw new SEException("Test get ID exception");
				}
				if (configuration.getSlot() == 2) {
					logger.debug("SEID type = CIN");
					seid = "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF";
				} else {
					logger.debug("SEID type = CPLC");
					seid = "A0A1A2A3A4A5A6A7A8A9";
				}
			} else if (!TextUtils.isEmpty(configuration.getSimulationScript())) {
				seid = configuration.getSimulationScript();
			} else if (configuration.getSlot() == 2) {

				logger.debug("SEID type = CIN");
				seid = "000102030405060708090A0B0C0D0F";
			} else {
				logger.debug("SEID type = CPLC");
				seid = "00010203040506070809";
			}
		} catch (SEException e) {
			throw e;
		} catch (Exception e) {
			throw (new SEException("" + e));
		}

		return seid;
	}

	@Override
	public String getVersions() throws SEException {

		String versions;

		logger.info("Secure element connection implementation = FakeSEConnection");

		versions = "Fake secure element 1.0";

		return versions;
	}

	/**
	 * A null script removes the player and returns false; a non-null one starts a new ScriptPlayer
	 * and clears the history.
	 */
	@Override
	public boolean setSimulationScript(String[] script) {

		boolean success = false;

		if (script == null) {
			simulator = null;
		} else {
			simulator = new ScriptPlayer(script);
			commandHistory = "";
			success = true;
		}

		return success;
	}

	@Override
	public void enableContactless() throws SEException {

		logger.info("enableContactless not implemented");
	}

	@Override
	public void disableContactless() throws SEException {

		logger.info("disableContactless not implemented");
	}

	@Override
	public void requestService(SEServiceListener listener) throws SEException {

		// Reports success to the listener at once, within this call, with the configured SE
		// address.
		listener.onServiceResult(true, null, this.configuration.getSeAddress());

	}

	@Override
	public void releaseService() {

	}

	@Override
	public void setSEAddressToConnect(String mSEAddressToConnect) {
		this.configuration.setSeAddress(mSEAddressToConnect);

	}

	/**
	 * Always false, so getIccId never takes its SIM-serial path for this connection.
	 */
	@Override
	public boolean isShadowSessionSet() {
		logger.info("shadow session only available for SIMConnection");
		return false;
	}

	@Override
	public boolean disableShadowSession() {
		logger.info("shadow session only available for SIMConnection");

		return false;
	}
	
	@Override
	public void setShadowSession(Object obj) {
		logger.info("shadow session only available for SIMConnection");
	}

}
