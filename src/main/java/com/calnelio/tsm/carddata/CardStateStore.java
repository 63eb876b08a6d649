package com.calnelio.tsm.carddata;

import android.content.Context;
import android.content.SharedPreferences;
import com.calnelio.tsm.apdu.model.AppletConstants;
import com.calnelio.tsm.util.HexUtils;

/**
 * Keeps simulated applet state as strings in the "BankAppSimu" shared preferences. Every accessor
 * reopens the preferences instead of caching them.
 */
public class CardStateStore implements StatusWords, AppletConstants {
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	private Context context;

	private static byte[] defaultPin = { '1', '2', '3', '4' };

	/**
	 * The private accessors address these keys from 1, so 1 is status, 2 is PIN, 3 is retries and
	 * 4 is PIN mode, which setPinMode writes.
	 */
	private static final String prefKeys[] = { "ApplicationStatus", "PIN",
			"PINRetries", "PINMode", "DebugInfo" };

	public CardStateStore(Context applicationContext) {
		this.context = applicationContext;
	}

	/**
	 * <pre>
	 * processing:
	 * retrieves a preference by key from the shared preferences data store.
	 * </pre>
	 * 
	 * @param key
	 *            the lookup key into the shared preferences data store.
	 * @return the preference read from the storage given the lookup key or an
	 *         empty string in case of error.
	 */
	private String getPref(int key) {
		this.prefs = this.context.getSharedPreferences("BankAppSimu", 0);
		String req = "";
		try {
			// A missing or non-string entry yields "". A key outside 1..5 throws, which is caught,
			// so it also yields "".
			req = this.prefs.getString(prefKeys[key - 1], "");
		} catch (ClassCastException e) {
		} catch (Exception e2) {
		}
		return req;
	}

	/**
	 * <pre>
	 * processing:
	 * checks if the simulation mode is set.
	 * </pre>
	 * 
	 * @return always false.
	 */
	public static boolean isSimulated() {
		return false;
	}

	/**
	 * <pre>
	 * processing:
	 * Stores the preference with the given key and value to the shared preferences data store.
	 * </pre>
	 * 
	 * @param key
	 *            the key into the shared preferences data store.
	 * @param value
	 *            the value to be stored.
	 * @return success or error code (success = true, failure = false)
	 */
	private boolean setPref(int key, String value) {
		this.prefs = this.context.getSharedPreferences("BankAppSimu", 0);
		this.prefsEditor = this.prefs.edit();
		boolean req = true;
		try {
			// Null or empty values are refused and reported as false, so no entry can be cleared
			// through this method.
			if (value == null || value.length() == 0) {
				throw new NullPointerException();
			}
			this.prefsEditor.putString(prefKeys[key - 1], value);
			this.prefsEditor.commit();
		} catch (NullPointerException e) {
			req = false;
		} catch (Exception e) {
			req = false;
		}
		return req;
	}

	/**
	 * <pre>
	 * processing:
	 * Stores data corresponding to this.setPref(3,PINretries) to the shared preferences data store.
	 * </pre>
	 * 
	 * @param PINretries
	 *            the number of remaining PIN retries.
	 */
	private void setPinRetries(int PINretries) {
		this.setPref(3, "" + PINretries);
	}

	private byte[] getPin() {
		byte[] req = null;
		try {
			// The PIN is kept as hex text. If conversion throws, null is returned.
			req = HexUtils.hexToBytes(getPref(2));
		} catch (RuntimeException e) {
		} catch (Exception e2) {
		}
		return req;
	}

	/**
	 * Compares the candidate with the stored PIN.
	 * 
	 * @return -1 if the PIN matches, -2 if it does not, 0 if no retries are
	 *         left
	 */
	public final int verifyPin(byte[] candidate, boolean globalPinFlag,
			boolean isSendingCandidate) {
		int req = 0;
		int pinRetries = getPinRetries();
		byte[] pin = getPin();

		// With no retries left, 0 is returned and the counter is not changed.
		if (pinRetries <= 0) {
			return req;
		}

		// A length mismatch counts as a wrong PIN. Otherwise comparison stops at the first
		// differing byte.
		if (candidate.length == pin.length) {
			boolean match = false;
			int i = 0;
			while (i < candidate.length) {
				if (candidate[i] != pin[i]) {
					match = false;
					break;
				}
				match = true;
				i++;
			}
			req = match ? 1 : 0;
		}

		// A match restores 3 retries and returns -1. A miss stores one fewer and returns -2, so 3
		// retries become 2.
		if (req != 0) {
			setPinRetries(3);
			req = -1;
		} else {
			setPinRetries(pinRetries - 1);
			req = -2;
		}

		return req;
	}

	public final void setPinMode(int pinMode) {
		this.setPref(4, "" + pinMode);
	}

	public final void setPin(byte[] pin) {
		this.setPref(2, HexUtils.bytesToHexSeparated(pin, ""));
	}

	/**
	 * Returns false only if a step throws. setPref reports failures through its return value,
	 * which does not affect this result.
	 */
	public final boolean resetToDefaults() {
		boolean req = true;
		try {
			this.setPinRetries(3);
			this.setPin(defaultPin);
			this.activate();
			this.setPinMode(1);
		} catch (RuntimeException e) {
			req = false;
		} catch (Exception e2) {
			req = false;
		}
		return req;
	}

	/**
	 * Returns the stored application status: 10 = locked, 20 = activated,
	 * 30 = blocked.
	 * 
	 * @return the stored status value
	 */
	public final int getApplicationStatus() {
		// Integer.valueOf throws NumberFormatException on an empty entry, so a status must already
		// be stored.
		return Integer.valueOf(getPref(1));
	}

	public final int getPinMode() {
		return Integer.valueOf(getPref(4));
	}

	public final void resetPinRetries() {
		this.setPref(3, "3");
	}

	public final int getPinRetries() {
		return Integer.valueOf(getPref(3));
	}

	/**
	 * Stores the status '20' (activated).
	 * 
	 * @return if setting value 20 are successful, return SW_SUCCESS, otherwise
	 *         -1
	 */
	public final int activate() {
		// Returns SW_SUCCESS (0x9000) when the write succeeds and -1 when setPref refuses it or
		// fails.
		int req = this.setPref(1, "20") ? SW_SUCCESS : -1;
		return req;
	}

	public final int block() {
		int req = this.setPref(1, "30") ? SW_SUCCESS : -1;
		return req;
	}
}
