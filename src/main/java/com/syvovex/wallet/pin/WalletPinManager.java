/*
 * Drives a wallet PIN applet on a secure element through SeManager, returning an int status from
 * every public operation. Each operation selects the applet by a fixed AID, builds a command APDU
 * from a per-operation prefix constant, the bank code held in WalletInfo and optional data, sends
 * it, and maps the reply's status word or any exception to a code. PINs are checked locally as six
 * numeric characters before any card traffic. While encryptPin is set, they are then hashed and
 * RSA-encrypted under a public key read from the card and cached in the shared WalletPin
 * singleton. WalletPin's rsaInProgress flag is raised while that key is fetched, and the
 * encryption paths poll it so they wait for a running fetch to finish. Depending on SeManager's SE
 * type, the key and status reads go either as separate APDUs or as one batch whose first entry is
 * the select.
 */
package com.syvovex.wallet.pin;

import android.content.Context;
import android.util.Log;

import com.app.shared.core.error.AppException;
import com.syvovex.core.log.Logger;
import com.syvovex.crypto.BcCryptoProvider;
import com.syvovex.crypto.CryptoService;
import com.syvovex.util.HexCodec;
import com.syvovex.util.Validator;
import com.syvovex.wallet.object.constant.SyvovexConstants;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.secureelement.SeManager;
import com.quadedor.copni.BatchApduRequest;
import com.quadedor.copni.BatchApduRequest.ReturnOptions;
import com.quadedor.copni.BatchApduRequest.StopCondition;
import com.quadedor.copni.BatchApduResponse;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The PIN manager for handling operations that related to Wallet PIN.
 *
 */
public class WalletPinManager implements SyvovexConstants, ApduConstants {

    /** The log. */
    private Logger log = Logger.forClass(WalletPinManager.class);

    /**
     * When true, verify, set, change and enable send encryptWalletPin2's hex ciphertext. When
     * false, the plain PIN string itself goes to the APDU builders, which decode it with
     * HexCodec.hexToBytes like any other hex data. No shown code changes it from true.
     */
    private boolean encryptPin = true;

    /** The instance of WalletPinManager. */
    private static WalletPinManager instance = null;

    /**
     * Gets the single instance of WalletPinManager.
     *
     * @return single instance of WalletPinManager
     */
    public static WalletPinManager getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object. The encryptPin flag and the logger are therefore shared by every caller of the
        // class.
        if (instance == null) {
            instance = new WalletPinManager();
        }
        return instance;
    }

    /**
     * Select the Wallet PIN application.
     *
     * @return the status
     */
    public int selectPinAppletDefault() {
        // Uses the non-quiet check, SeManager.isAidSelectable, so every operation except
        // resetWalletPin selects the applet this way.
        return selectPinApplet(false);
    }

    /**
     * Select the Wallet PIN application, optionally by a quiet select.
     *
     * @param quietSelect indicate whether use quietSelect
     * @return the status
     */
    public int selectPinApplet(boolean quietSelect) {
        // The starting value 49155 is kept only when a SeManager call throws. 49154 means the AID
        // could not be selected and 49153 that it could. Every other method here compares the
        // result against 49153 before sending its own command and otherwise returns this value
        // unchanged.
        int status = 49155;
        SeManager seManager = SeManager.getInstance();
        try {
            boolean isSelectable = false;
            // Picks SeManager.selectAidQuiet when quietSelect is true. In this class only
            // resetWalletPin passes true; selectPinAppletDefault always passes false.
            if (quietSelect) {
                isSelectable =
                        seManager.selectAidQuiet("A0000004743000000001");
            } else {
                isSelectable = seManager.isAidSelectable("A0000004743000000001");
            }

            if (!isSelectable) {
                status = 49154;
            } else {
                status = 49153;
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers only ever see the int status,
            // never the exception.
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Select PIN applet (ERROR) = ").append(49155).toString());
            log.error(Log.getStackTraceString(e));
        }

        return status;
    }

    /**
     * Verify wallet PIN.
     *
     * @param oldPin wallet PIN to be verified
     * @return the status
     */
    public int verifyWalletPin(String oldPin) {
        log.debug("In verifyWalletPin() of WalletPinManager...");
        // The initial 49157 is overwritten at once by the validation result, so it never reaches
        // the caller from this line.
        int status = 49157;
        status = validateOldWalletPin(oldPin);
        // validateOldWalletPin returns only 49158 (valid) or 49159 (invalid), so every format
        // failure comes back as 49159 before the applet is touched.
        if (status != 49158) {
            status = 49159;
        } else {
            // 1. Select Wallet PIN applet
            status = selectPinAppletDefault();
            // A failed select returns its own code, 49154 or 49155, unchanged, and no verify
            // command is sent.
            if (status != 49153) {
            } else {
                // 2. Verify Wallet PIN
                try {
                    String encryptedPin;
                    // Only the old PIN is encrypted here, so the ciphertext carries one digest;
                    // changeWalletPin's update carries two.
                    if (encryptPin) {
                        encryptedPin = encryptWalletPin2(oldPin, null);
                    } else {
                        encryptedPin = oldPin;
                    }
                    SeManager seManager = SeManager.getInstance();
                    // The int returned is the card's status word. changeWalletPin treats 36864
                    // (hex 9000) from this call as a correct PIN, and any other word is passed
                    // back as is.
                    byte[] verifyResult = seManager.transceive(getVerifyWalletPinApdu(encryptedPin));
                    status = seManager.getStatusWord(verifyResult);
                } catch (ParseException e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Verify wallet PIN (ERROR) = ").append(49157).toString());
                    status = 49157;
                    log.error(Log.getStackTraceString(e));
                } catch (Exception e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Verify wallet PIN (ERROR) = ").append(49157).toString());
                    status = 49157;
                    log.error(Log.getStackTraceString(e));
                }
            }
        }
        return status;
    }

    /**
     * Set registration ID.
     *
     * @param context the context
     * @param regId registration ID
     * @return the status
     */
    public int setRegistrationId(Context context, String regId) {
        log.debug("In setRegistrationId() of WalletPinManager...");
        // 49187 is the result for an AppException from openService and for any exception while
        // building or sending the command.
        int status = 49187;
        try {
            SeManager seManager = SeManager.getInstance();
            // Unlike the other operations here, this one opens the SeManager service itself before
            // selecting the applet. An AppException from openService skips the select and lands in
            // the outer catch.
            SeManager.getInstance().openService();

            status = selectPinAppletDefault();
            // Only a successful select (49153) lets the set command go out; otherwise the select
            // status is returned.
            if (status == 49153) {
                try {
                    // getSetRegIdApdu catches its own errors and returns null instead of throwing,
                    // so a build failure reaches transceive rather than these catch blocks.
                    byte[] setRegIdResult = seManager.transceive(getSetRegIdApdu(regId));
                    status = seManager.getStatusWord(setRegIdResult);
                } catch (ParseException e) {
                    status = 49187;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set registration ID (ERROR) = ").append(49187).toString());
                    log.error(Log.getStackTraceString(e));
                } catch (Exception e) {
                    status = 49187;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set registration ID (ERROR) = ").append(49187).toString());
                    log.error(Log.getStackTraceString(e));
                }
            }
        } catch (AppException ae) {
            // This outer catch only covers AppException; the inner try has already mapped command
            // failures to 49187.
            status = 49187;
        } finally {
            // Runs whatever happened above, but closes the service only when WalletInfo reports SE
            // type 0; for other types the service is left open. A failure to close is printed and
            // never changes the returned status.
            if (WalletInfo.getInstance().getSeType().intValue() == 0) {
                try {
                    SeManager.getInstance().closeService();
                } catch (AppException ae) {
                    ae.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Get registration ID.
     *
     * @return the status
     */
    public int getRegistrationId() {
        log.debug("In getRegistrationId() of WalletPinManager...");
        // The initial 49185 is overwritten by the select result at once; 49185 is only returned
        // again from the catch blocks.
        int status = 49185;
        // 1. Select Wallet PIN applet
        status = selectPinAppletDefault();
        if (status == 49153) {
            try {
                // 2. Get registration ID
                SeManager seManager = SeManager.getInstance();
                byte[] getRegIdResult = seManager.transceive(getRegistrationIdApdu());
                status = seManager.getStatusWord(getRegIdResult);
                // On 36864 (hex 9000) the last two bytes, the status word, are cut off and the
                // rest is hex-encoded. For example, a 22-byte reply leaves 20 data bytes, 40 hex
                // characters, which are stored in WalletInfo. Any other status word is returned as
                // is and WalletInfo keeps its old value.
                if (status == 36864) {
                    // A reply shorter than two bytes gives a negative array size; that exception
                    // is caught below and becomes 49185. A reply of exactly two bytes stores an
                    // empty string.
                    byte[] regidBytes = new byte[getRegIdResult.length - 2];
                    System.arraycopy(getRegIdResult, 0, regidBytes, 0, regidBytes.length);
                    String regidString = HexCodec.toHexString(regidBytes);
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get registration ID result = ").append(regidString).toString());

                    WalletInfo.getInstance().setRegIdHashFromSe(regidString);
                }
            } catch (ParseException e) {
                status = 49185;
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get registration ID (ERROR) = ").append(49185).toString());
                log.error(Log.getStackTraceString(e));
            } catch (Exception e) {
                status = 49185;
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get registration ID (ERROR) = ").append(49185).toString());
                log.error(Log.getStackTraceString(e));
            }
        }
        return status;
    }

    /**
     * Generate public key for encrypting purpose.
     *
     * @return status
     */
    public int generatePublicKey() {
        // Returns 49175 once WalletPin holds the modulus, exponent and RSAPublicKey. Otherwise it
        // returns the select status, a non-success status word from the card, or 49173, 49174 or
        // 49176 for failures on the modulus read, the exponent read and the key build. Every
        // return lowers WalletPin's rsaInProgress flag, which encryptWalletPin2 and
        // changeWalletPin poll.
        int status;
        SeManager seManager = SeManager.getInstance();

        /* Steps when each APDU is sent on its own */
        if (seManager.getSeType() == 1) {
            // Raised before the select, so pollers wait from the very start of the fetch until one
            // of the returns below lowers it.
            WalletPin.getInstance().setRsaInProgress(true);
            // 1. Select Wallet PIN applet
            status = selectPinAppletDefault();
            // A failed select returns 49154 or 49155 from selectPinApplet, after lowering the
            // flag.
            if (status != 49153) {
                WalletPin.getInstance().setRsaInProgress(false);
            } else {
                // 2. Get Public Key Modulus
                String modString = null;
                try {
                    byte[] modResult = seManager.transceive(getPublicKeyModulusApdu());
                    status = seManager.getStatusWord(modResult);
                    // The reply minus its trailing two-byte status word is the modulus; for a
                    // 258-byte reply that is 256 bytes, 512 hex characters.
                    if (status == 36864) {
                        byte[] modBytes = new byte[modResult.length - 2];
                        System.arraycopy(modResult, 0, modBytes, 0, modBytes.length);
                        modString = HexCodec.toHexString(modBytes);
                        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("PIN modulus = ").append(modString).toString());
                    } else {
                        WalletPin.getInstance().setRsaInProgress(false);
                        // A status word other than 36864 from the card is returned directly, so
                        // callers see the card's own code rather than 49173.
                        return status;
                    }
                } catch (ParseException e) {
                    // 49173 covers both a failure to build the modulus APDU and a failure while
                    // transmitting it.
                    status = 49173;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate public key - modulus (ERROR) = ").append(49173).toString());
                    log.error(Log.getStackTraceString(e));
                    WalletPin.getInstance().setRsaInProgress(false);
                    return status;
                } catch (Exception e) {
                    status = 49173;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate public key - modulus (ERROR) = ").append(49173).toString());
                    log.error(Log.getStackTraceString(e));
                    WalletPin.getInstance().setRsaInProgress(false);
                    return status;
                }

                // 3. Get Public Key Exponent
                String expString = null;
                try {
                    // Sent only after the modulus read succeeded; the same SE session and applet
                    // selection carry over from the steps above.
                    byte[] expResult = seManager.transceive(getPublicKeyExponentApdu());
                    status = seManager.getStatusWord(expResult);
                    if (status == 36864) {
                        byte[] expBytes = new byte[expResult.length - 2];
                        System.arraycopy(expResult, 0, expBytes, 0, expBytes.length);
                        expString = HexCodec.toHexString(expBytes);
                        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("PIN exponent = ").append(expString).toString());
                    } else {
                        WalletPin.getInstance().setRsaInProgress(false);
                        return status;
                    }
                } catch (ParseException e) {
                    // 49174 marks the exponent step, letting callers tell it apart from a modulus
                    // failure.
                    status = 49174;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate public key - exponent (ERROR) = ").append(49174).toString());
                    log.error(Log.getStackTraceString(e));
                    WalletPin.getInstance().setRsaInProgress(false);
                    return status;
                } catch (Exception e) {
                    status = 49174;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate public key - exponent (ERROR) = ").append(49174).toString());
                    log.error(Log.getStackTraceString(e));
                    WalletPin.getInstance().setRsaInProgress(false);
                    return status;
                }

                // 4 & 5. Compose the public key and set it in WalletPin
                PublicKey publicKey = null;
                try {
                    // Both hex strings are read as unsigned base-16 numbers; for example the
                    // string 010001 gives the exponent 65537. A null or empty string would throw
                    // here and be reported as 49176.
                    BigInteger modulus = new BigInteger(modString, 16);
                    BigInteger exponent = new BigInteger(expString, 16);

                    RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
                    KeyFactory fact = KeyFactory.getInstance("RSA");
                    // The modulus, exponent and key are stored only after generatePublic succeeds,
                    // so a failed build leaves any earlier values in WalletPin in place.
                    publicKey = fact.generatePublic(keySpec);

                    WalletPin.getInstance().setModulus(modString);
                    WalletPin.getInstance().setExponent(expString);
                    WalletPin.getInstance().setPublicKey((RSAPublicKey) publicKey);
                } catch (InvalidKeySpecException e) {
                    status = 49176;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate and set public key (ERROR) = ").append(49176).toString());
                    log.error(Log.getStackTraceString(e));
                    WalletPin.getInstance().setRsaInProgress(false);
                    return status;
                } catch (NoSuchAlgorithmException e) {
                    status = 49176;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate and set public key (ERROR) = ").append(49176).toString());
                    log.error(Log.getStackTraceString(e));
                    WalletPin.getInstance().setRsaInProgress(false);
                    return status;
                } catch (Exception e) {
                    status = 49176;
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate and set public key (ERROR) = ").append(49176).toString());
                    log.error(Log.getStackTraceString(e));
                    WalletPin.getInstance().setRsaInProgress(false);
                    return status;
                }
                // Lowered only after all three WalletPin setters have run, so a caller waiting in
                // encryptWalletPin2 finds the finished key.
                WalletPin.getInstance().setRsaInProgress(false);
                // 49175 overrides the exponent's 36864, so success from this method is always
                // 49175, never the card's status word.
                status = 49175;
            }
        }
        /* Steps with batched APDUs */
        else {
            // 1. Initial setup
            WalletPin.getInstance().setRsaInProgress(true);

            // 2. Build SELECT APDU
            byte[] selectResult = seManager.buildSelectApdu("A0000004743000000001");

            // 3. Build GET PUB KEY MODULUS APDU
            byte[] publicKeyModulusResult = null;
            try {
                // The APDU builders are the only steps that can fail here, and no command has been
                // sent yet when these returns happen.
                publicKeyModulusResult = getPublicKeyModulusApdu();
            } catch (ParseException e) {
                status = 49173;
                log.error(e.getMessage());
                e.printStackTrace();
                WalletPin.getInstance().setRsaInProgress(false);
                return status;
            }

            // 4. Build GET PUB KEY EXPONENT APDU
            byte[] publicKeyExponentResult = null;
            try {
                publicKeyExponentResult = getPublicKeyExponentApdu();
            } catch (ParseException e2) {
                status = 49174;
                log.error(e2.getMessage());
                e2.printStackTrace();
                WalletPin.getInstance().setRsaInProgress(false);
                return status;
            }

            // 5. Batch SELECT + GET PUB KEY MODULUS + GET PUB KEY EXPONENT
            List<BatchApduRequest> batchRequests = new ArrayList<BatchApduRequest>();
            // The select entry returns only its status word and stops the batch if that is
            // anything but 9000; the two reads return full replies and never stop it. The list
            // order fixes the response indexes used below: 1 for the modulus and 2 for the
            // exponent.
            batchRequests.add(new BatchApduRequest(ReturnOptions.SW_Only, StopCondition.Any_Except_9000, selectResult));
            batchRequests.add(new BatchApduRequest(ReturnOptions.Full, StopCondition.Dont_Stop, publicKeyModulusResult));
            batchRequests.add(new BatchApduRequest(ReturnOptions.Full, StopCondition.Dont_Stop, publicKeyExponentResult));

            List<BatchApduResponse> batchResponses = seManager.transmitBatch(batchRequests);
            // An empty response list is read as a failed select and reported as 49154, the same
            // code selectPinApplet uses for an unselectable applet.
            if (batchResponses.size() == 0) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("select applet failed").toString());
                WalletPin.getInstance().setRsaInProgress(false);
                return 49154;
            }

            // 6. Get Public Key Modulus
            String modString = null;
            // Index 1 is the modulus read because the select occupies index 0 in the request list.
            byte[] modResult = batchResponses.get(1).responseData;
            // From here the batch path parses replies exactly like the one-by-one path, but
            // without a try block around the read and strip.
            status = seManager.getStatusWord(modResult);
            if (status == 36864) {
                byte[] modBytes = new byte[modResult.length - 2];
                System.arraycopy(modResult, 0, modBytes, 0, modBytes.length);
                modString = HexCodec.toHexString(modBytes);
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("PIN modulus = ").append(modString).toString());
            } else {
                WalletPin.getInstance().setRsaInProgress(false);
                return status;
            }

            // 7. Get Public Key Exponent
            String expString = null;
            // Index 2 is the exponent read, the third request added above.
            byte[] expResult = batchResponses.get(2).responseData;
            status = seManager.getStatusWord(expResult);
            if (status == 36864) {
                byte[] expBytes = new byte[expResult.length - 2];
                System.arraycopy(expResult, 0, expBytes, 0, expBytes.length);
                expString = HexCodec.toHexString(expBytes);
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("PIN exponent = ").append(expString).toString());
            } else {
                WalletPin.getInstance().setRsaInProgress(false);
                return status;
            }

            // 8 & 9. Compose the public key and set it in WalletPin
            PublicKey publicKey = null;
            try {
                // Same key composition as in the one-by-one path: unsigned hex parsing, then an
                // RSA key through KeyFactory, with the setters run only after it succeeds.
                BigInteger modulus = new BigInteger(modString, 16);
                BigInteger exponent = new BigInteger(expString, 16);

                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
                KeyFactory fact = KeyFactory.getInstance("RSA");
                publicKey = fact.generatePublic(keySpec);

                WalletPin.getInstance().setModulus(modString);
                WalletPin.getInstance().setExponent(expString);
                WalletPin.getInstance().setPublicKey((RSAPublicKey) publicKey);
            } catch (InvalidKeySpecException e) {
                status = 49176;
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate and set public key (ERROR) = ").append(49176).toString());
                log.error(Log.getStackTraceString(e));
                WalletPin.getInstance().setRsaInProgress(false);
                return status;
            } catch (NoSuchAlgorithmException e) {
                status = 49176;
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate and set public key (ERROR) = ").append(49176).toString());
                log.error(Log.getStackTraceString(e));
                WalletPin.getInstance().setRsaInProgress(false);
                return status;
            } catch (Exception e) {
                status = 49176;
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate and set public key (ERROR) = ").append(49176).toString());
                log.error(Log.getStackTraceString(e));
                WalletPin.getInstance().setRsaInProgress(false);
                return status;
            }
            // As in the other path, the flag is lowered only after the key is stored, and success
            // is reported as 49175.
            WalletPin.getInstance().setRsaInProgress(false);
            status = 49175;
        }

        return status;
    }

    /**
     * Set wallet PIN.
     *
     * @param newPin new wallet PIN
     * @param newPinConfirmation new wallet PIN confirmation
     * @return the status
     */
    public int setWalletPin(String newPin, String newPinConfirmation) {
        log.debug("In setWalletPin() of WalletPinManager...");
        // The initial 49169 is replaced by the validation result at once; 49169 comes back only
        // from the catch blocks.
        int status = 49169;
        status = validateNewWalletPin(newPin, newPinConfirmation);
        // validateNewWalletPin also returns only 49158 or 49159, so any format or confirmation
        // failure ends as 49159 before the applet is selected.
        if (status != 49158) {
            status = 49159;
        } else {
            // 1. Select Wallet PIN applet
            status = selectPinAppletDefault();
            // A failed select returns its own code and no set command is sent.
            if (status != 49153) {
            } else {
                // 2. Set Wallet PIN
                try {
                    String encryptedPin;
                    if (encryptPin) {
                        // Only the new PIN is given, so the ciphertext carries a single digest, as
                        // for verify.
                        encryptedPin = encryptWalletPin2(newPin, null);
                    } else {
                        encryptedPin = newPin;
                    }
                    SeManager seManager = SeManager.getInstance();
                    // The card's status word is returned as the result; exceptions from
                    // encryption, building or sending become 49169.
                    byte[] setResult = seManager.transceive(getSetWalletPinApdu(encryptedPin));
                    status = seManager.getStatusWord(setResult);
                } catch (ParseException e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set wallet PIN (ERROR) = ").append(49169).toString());
                    status = 49169;
                    log.error(Log.getStackTraceString(e));
                } catch (Exception e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set wallet PIN (ERROR) = ").append(49169).toString());
                    status = 49169;
                    log.error(Log.getStackTraceString(e));
                }
            }
        }
        return status;
    }

    /**
     * Change wallet PIN.
     *
     * @param oldPin old wallet PIN
     * @param newPin new wallet PIN
     * @param newPinConfirmation new wallet PIN confirmation
     * @return the status
     */
    public int changeWalletPin(String oldPin, String newPin, String newPinConfirmation) {
        log.debug("In changeWalletPin() of WalletPinManager...");
        // 49160 is only returned from the catch blocks; every earlier exit returns a validation,
        // select or verify status.
        int status = 49160;
        // Format checks on both PINs come first; the first failure, 49159, is returned without
        // touching the card.
        status = validateOldWalletPin(oldPin);
        if (status != 49158) {
            return status;
        }
        status = validateNewWalletPin(newPin, newPinConfirmation);
        if (status != 49158) {
            return status;
        }
        // Equal old and new PINs are refused with 49161 before any card traffic.
        if (oldPin.equals(newPin)) {
            status = 49161;
            return status;
        }

        // Blocks the calling thread one second per round while another thread is fetching the
        // public key. An interrupted sleep is only logged and the loop keeps waiting until the
        // flag drops.
        while (WalletPin.getInstance().isRsaInProgress()) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append(
                    "Public key not generated, sleep 1sec").toString());
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append(
                        "Generate public key (ERROR)").toString());
                e.printStackTrace();
            }
        }
        // Only logs; the key is fetched, if missing, later inside encryptWalletPin2.
        if (WalletPin.getInstance().getPublicKey() != null) {
            log.debug("public key has already generated");
        }
        // 1. Select Wallet PIN applet
        status = selectPinAppletDefault();
        if (status != 49153) {
        } else {
            // 2. Verify Wallet PIN
            status = verifyWalletPin(oldPin);
            // Only 36864 (hex 9000) from the verify command lets the update go ahead. Any other
            // result, including verifyWalletPin's own error codes such as 49157, is returned as
            // is.
            if (status != 36864) {
            } else {
                // 3. Update Wallet PIN
                try {
                    String encryptedPin;
                    if (encryptPin) {
                        // With encryption on, both PINs go into one ciphertext, old digest first
                        // then new. With it off only the new PIN is sent, and the old PIN is
                        // checked only by the verify step above.
                        encryptedPin = encryptWalletPin2(oldPin, newPin);
                    } else {
                        encryptedPin = newPin;
                    }
                    SeManager seManager = SeManager.getInstance();
                    byte[] updateResult =
                            seManager.transceive(getUpdateWalletPinApdu(encryptedPin));
                    // The update's status word is the result; exceptions from encryption, building
                    // or sending become 49160.
                    status = seManager.getStatusWord(updateResult);
                } catch (ParseException e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Change wallet PIN (ERROR) = ").append(49160).toString());
                    status = 49160;
                    log.error(Log.getStackTraceString(e));
                } catch (Exception e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Change wallet PIN (ERROR) = ").append(49160).toString());
                    status = 49160;
                    log.error(Log.getStackTraceString(e));
                }
            }
        }
        return status;
    }

    /**
     * Get a hashed data of given plain data.
     *
     * @param plainData plain data
     * @return hashed data
     */
    public String hashData(String plainData) {
        // 1. Hash the plain data (SHA-1)
        String hashedData = null;
        // SHA-1 over the string's bytes in the platform default charset, returned as hex: 20
        // digest bytes give 40 hex characters.
        try {
            MessageDigest sha1MessageDigest = MessageDigest.getInstance("SHA-1");
            byte[] sha1Result = sha1MessageDigest.digest(plainData.getBytes());

            hashedData = HexCodec.toHexString(sha1Result);
        } catch (Exception e) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get hash value (ERROR)").toString());
            log.error(Log.getStackTraceString(e));
        }
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Hash of data = ").append(hashedData).toString());
        return hashedData;
    }

    /**
     * Validate the new wallet PIN by its format, whether it is empty and it should be a 6-digit
     * numeric value. And also make sure that the two-entered wallet PIN are the same.
     *
     * @param newPin new wallet PIN
     * @param newPinConfirmation new wallet PIN confirmation
     * @return the status
     */
    private int validateNewWalletPin(String newPin, String newPinConfirmation) {
        log.debug("In validateNewWalletPin() of WalletPinManager...");
        // Returns only 49158 when every check passes and 49159 otherwise; the log line tells which
        // check failed.
        int status = 49159;

        // Checks run in order: blank, numeric, length, confirmation, and the first failure wins.
        // For example "12345" passes the numeric check and fails on length, while "123456" with
        // confirmation "123457" fails only on the last check.
        if (Validator.isBlank(newPin)) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Wallet PIN should not be empty.").toString());
            status = 49159;
        } else if (!Validator.isNumeric(newPin)) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Wallet PIN should contain numeric characters.").toString());
            status = 49159;
        } else if (newPin.length() != 6) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Wallet PIN should be exactly 6 characters.").toString());
            status = 49159;
        } else if (!newPin.equals(newPinConfirmation)) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Confirm wallet PIN is incorrect.").toString());
            status = 49159;
        } else {
            status = 49158;
        }
        return status;
    }

    /**
     * Encrypt the wallet PIN by public key and return encrypted data.
     *
     * @param oldPlainPin old wallet PIN
     * @param newPlainPin new wallet PIN (if update PIN, then this value should not be null)
     * @return encrypted PIN value, or null if the public key could not be generated
     */
    private String encryptWalletPin2(String oldPlainPin, String newPlainPin) throws Exception {
        log.debug("In encryptWalletPin() of WalletPinManager...");

        // Holds 49175 when a cached key exists, otherwise the result of generatePublicKey; it
        // decides between returning null and encrypting.
        int status;

        // Waits in one-second sleeps while another call is fetching the key, so the key read below
        // is the finished one. An interrupted sleep is logged and the wait goes on.
        while (WalletPin.getInstance().isRsaInProgress()) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Public key not generated, sleep 1sec").toString());
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate public key (ERROR)").toString());
                log.error(Log.getStackTraceString(e));
            }
        }
        if (WalletPin.getInstance().getPublicKey() != null) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Public key has already generated").toString());
        }
        // A cached key in WalletPin is reused; otherwise generatePublicKey runs here, selecting
        // the applet and reading the key from the card.
        if (WalletPin.getInstance().getPublicKey() != null) {
            status = 49175;
        } else {
            // 1. Try generate public key
            status = generatePublicKey();
        }
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("generatePubKeyResult=").append(String.valueOf(status)).toString());
        // When the key cannot be obtained, null is returned and the failing status is only logged;
        // callers get no exception from this step.
        if (status != 49175) {
            return null;
        } else {
            // 2. Hash the plain-text old/new wallet PIN
            CryptoService crypto = new BcCryptoProvider();
            // The PIN string is passed through HexCodec.hexToBytes before the digest, so its
            // digits are read as hex pairs. The digest bytes are then turned into a String with
            // the platform default charset.
            String oldEncryptedPin =
                    new String(crypto.computeDigest(HexCodec.hexToBytes(oldPlainPin)));
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Hash of PIN computed").toString());

            String newEncryptedPin = "";
            // A blank or null new PIN leaves newEncryptedPin empty, so verify, set and enable-PIN
            // calls encrypt the first digest alone.
            if (!Validator.isBlank(newPlainPin)) {
                newEncryptedPin =
                        new String(crypto.computeDigest(HexCodec.hexToBytes(newPlainPin)));
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Hash of new PIN computed").toString());
            }

            // 3. Encrypt the hashed old/new wallet PIN by public key
            byte[] encryptedPinBytes =
                    crypto.encrypt(
                            WalletPin.getInstance().getPublicKey(),
                            new StringBuilder().append(oldEncryptedPin)
                                    .append(newEncryptedPin).toString().getBytes());
            // The ciphertext is hex-encoded because every APDU builder takes the PIN as a hex
            // string and decodes it back to bytes.
            String encryptedPinString = HexCodec.toHexString(encryptedPinBytes);
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Encrypted Wallet PIN = ").append(encryptedPinString).toString());
            return encryptedPinString;
        }
    }

    /**
     * Validate the old wallet PIN by its format, whether it is empty and it should be a 6-digit
     * numeric value.
     *
     * @param oldPin old wallet PIN
     * @return the status
     */
    private int validateOldWalletPin(String oldPin) {
        log.debug("In validateOldWalletPin() of WalletPinManager...");
        // Same first three checks as validateNewWalletPin, without the confirmation check; returns
        // 49158 or 49159.
        int status = 49159;

        // Order matters for the log message: "12a456" fails the numeric check, and "1234567"
        // passes it and fails on length.
        if (Validator.isBlank(oldPin)) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Wallet PIN should not be empty.").toString());
            status = 49159;
        } else if (!Validator.isNumeric(oldPin)) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Wallet PIN should contain numeric characters.").toString());
            status = 49159;
        } else if (oldPin.length() != 6) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Wallet PIN should be exactly 6 characters.").toString());
            status = 49159;
        } else {
            status = 49158;
        }

        return status;
    }

    /**
     * Get set registration ID APDU.
     *
     * @param regisId registration ID
     * @return the apdu, or null on error
     * @throws ParseException
     */
    private byte[] getSetRegIdApdu(String regisId) throws ParseException {
        // The command is laid out as prefix, bank-code bytes, the fixed length constant, then the
        // 20-byte SHA-1 of the registration ID taken in the default charset. The array is sized
        // from all four parts, so the copy order only fixes offsets: with a 5-byte prefix, an
        // 8-byte code and a 1-byte length, the digest starts at offset 14.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] setRegIdApdu = null;
        try {
            byte[] prefix = TAG_80_16;
            byte[] aidBytes = HexCodec.hexToBytes(aid);
            byte[] buffer = LENGTH_TWENTY_ALT;
            byte[] regisIdHashedBytes = MessageDigest.getInstance("SHA-1").digest(regisId.getBytes());

            setRegIdApdu = new byte[prefix.length + aidBytes.length + regisIdHashedBytes.length + buffer.length];
            System.arraycopy(prefix, 0, setRegIdApdu, 0, prefix.length);
            System.arraycopy(aidBytes, 0, setRegIdApdu, prefix.length, aidBytes.length);
            System.arraycopy(buffer, 0, setRegIdApdu, prefix.length + aidBytes.length, buffer.length);
            System.arraycopy(regisIdHashedBytes, 0, setRegIdApdu, prefix.length + aidBytes.length + buffer.length, regisIdHashedBytes.length);

            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getSetRegIdApdu=").append(HexCodec.toSpacedHex(setRegIdApdu)).toString());
        } catch (Exception e) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Generate set registration ID APDU (ERROR)").toString());
            log.error(Log.getStackTraceString(e));
            // Any exception, including a null registration ID, gives null rather than a
            // ParseException.
            setRegIdApdu = null;
        }

        return setRegIdApdu;
    }

    /**
     * Get set wallet PIN APDU.
     *
     * @param encryptedPin encrypted wallet PIN
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getSetWalletPinApdu(String encryptedPin) throws ParseException {
        // Laid out as prefix, bank code, CLA_B0, then the decoded encrypted PIN. The allocation
        // sums the parts in a different order from the copies, but the total is the same, so the
        // array is filled exactly.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_20;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = CLA_B0;
        byte[] encryptedPinBytes = HexCodec.hexToBytes(encryptedPin);

        byte[] setWalletPinApdu = new byte[prefix.length + aidBytes.length + encryptedPinBytes.length + buffer.length];
        System.arraycopy(prefix, 0, setWalletPinApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, setWalletPinApdu, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, setWalletPinApdu, prefix.length + aidBytes.length, buffer.length);
        System.arraycopy(encryptedPinBytes, 0, setWalletPinApdu, prefix.length + aidBytes.length + buffer.length, encryptedPinBytes.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getSetWalletPinApdu=").append(HexCodec.toSpacedHex(setWalletPinApdu)).toString());
        return setWalletPinApdu;
    }

    /**
     * Get verify wallet PIN APDU.
     *
     * @param encryptedPin encrypted wallet PIN
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getVerifyWalletPinApdu(String encryptedPin) throws ParseException {
        // Same layout as the set command with TAG_80_21 and CLA_B0_READ; the encrypted PIN from
        // encryptWalletPin2 is decoded from hex into the data field.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_21;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = CLA_B0_READ;
        byte[] encryptedPinBytes = HexCodec.hexToBytes(encryptedPin);

        byte[] verifyWalletPinApdu = new byte[prefix.length + aidBytes.length + encryptedPinBytes.length + buffer.length];
        System.arraycopy(prefix, 0, verifyWalletPinApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, verifyWalletPinApdu, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, verifyWalletPinApdu, prefix.length + aidBytes.length, buffer.length);
        System.arraycopy(encryptedPinBytes, 0, verifyWalletPinApdu, prefix.length + aidBytes.length + buffer.length, encryptedPinBytes.length);
        log.debug("getVerifyWalletPinApdu=" + HexCodec.toSpacedHex(verifyWalletPinApdu));
        return verifyWalletPinApdu;
    }

    /**
     * Get update wallet PIN APDU.
     *
     * @param encryptedPin encrypted wallet PIN
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getUpdateWalletPinApdu(String encryptedPin) throws ParseException {
        // Same layout with TAG_80_22 and CLA_B0_WRITE; on the change path the data field holds the
        // ciphertext of both PIN digests.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_22;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = CLA_B0_WRITE;
        byte[] encryptedPinBytes = HexCodec.hexToBytes(encryptedPin);

        byte[] updateWalletPinApdu = new byte[prefix.length + aidBytes.length + encryptedPinBytes.length + buffer.length];
        System.arraycopy(prefix, 0, updateWalletPinApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, updateWalletPinApdu, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, updateWalletPinApdu, prefix.length + aidBytes.length, buffer.length);
        System.arraycopy(encryptedPinBytes, 0, updateWalletPinApdu, prefix.length + aidBytes.length + buffer.length, encryptedPinBytes.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getUpdateWalletPinApdu=").append(HexCodec.toSpacedHex(updateWalletPinApdu)).toString());
        return updateWalletPinApdu;
    }

    /**
     * Get registration ID APDU.
     *
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getRegistrationIdApdu() throws ParseException {
        // No data field: prefix, bank code and LENGTH_TWENTY only. getRegistrationId strips the
        // status word from the reply and stores the rest.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_15;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = LENGTH_TWENTY;

        byte[] getRegisIdApdu = new byte[prefix.length + aidBytes.length + buffer.length];
        System.arraycopy(prefix, 0, getRegisIdApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, getRegisIdApdu, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, getRegisIdApdu, prefix.length + aidBytes.length, buffer.length);
        log.debug("getRegistrationIdApdu=" + HexCodec.toSpacedHex(getRegisIdApdu));
        return getRegisIdApdu;
    }

    /**
     * Get public key modulus APDU.
     *
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getPublicKeyModulusApdu() throws ParseException {
        // Prefix, bank code and CLA_B0_FETCH with no data. Both the one-by-one and the batch paths
        // of generatePublicKey use it.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_32;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] attribute = CLA_B0_FETCH;

        byte[] getModulusApdu = new byte[prefix.length + aidBytes.length + attribute.length];
        System.arraycopy(prefix, 0, getModulusApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, getModulusApdu, prefix.length, aidBytes.length);
        System.arraycopy(attribute, 0, getModulusApdu, prefix.length + aidBytes.length, attribute.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getPublicKeyModulusApdu=").append(HexCodec.toSpacedHex(getModulusApdu)).toString());
        return getModulusApdu;
    }

    /**
     * Get public key exponent APDU.
     *
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getPublicKeyExponentApdu() throws ParseException {
        // Prefix, bank code and LENGTH_THREE with no data; sent right after the modulus read in
        // both generatePublicKey paths.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_33;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] attribute = LENGTH_THREE;

        byte[] getExponentApdu = new byte[prefix.length + aidBytes.length + attribute.length];
        System.arraycopy(prefix, 0, getExponentApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, getExponentApdu, prefix.length, aidBytes.length);
        System.arraycopy(attribute, 0, getExponentApdu, prefix.length + aidBytes.length, attribute.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getPublicKeyExponentApdu=").append(HexCodec.toSpacedHex(getExponentApdu)).toString());
        return getExponentApdu;
    }

    /**
     * Get is pin enable APDU.
     *
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getIsPinEnabledApdu() throws ParseException {
        // Prefix, bank code and PARAM_1 with no data; isPinEnabled reads the reply data as an int.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_17;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = PARAM_1;

        byte[] isPinEnabledApdu = new byte[prefix.length + aidBytes.length + buffer.length];
        System.arraycopy(prefix, 0, isPinEnabledApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, isPinEnabledApdu, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, isPinEnabledApdu, prefix.length + aidBytes.length, buffer.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getIsPinEnableApdu=").append(HexCodec.toSpacedHex(isPinEnabledApdu)).toString());
        return isPinEnabledApdu;
    }

    /**
     * Get pin version APDU.
     *
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getPinVersionApdu() throws ParseException {
        // Built from PREFIX_TEMPLATE rather than one of the TAG_80 prefixes, followed by the bank
        // code and PARAM_2; getPinVersion reads the reply data as an int.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = PREFIX_TEMPLATE;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = PARAM_2;

        byte[] getPinVersionApduPrompt = new byte[prefix.length + aidBytes.length + buffer.length];
        System.arraycopy(prefix, 0, getPinVersionApduPrompt, 0, prefix.length);
        System.arraycopy(aidBytes, 0, getPinVersionApduPrompt, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, getPinVersionApduPrompt, prefix.length + aidBytes.length, buffer.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getPinVersionApdu=").append(HexCodec.toSpacedHex(getPinVersionApduPrompt)).toString());
        return getPinVersionApduPrompt;
    }

    /**
     * Get set pin enable APDU.
     *
     * @param pinEnabled true = enable; false = disable
     * @param encryptedPin encrypted wallet PIN
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getSetPinEnabledApdu(boolean pinEnabled, String encryptedPin) throws ParseException {
        // pinEnabled picks TAG_80_18 to enable and TAG_80_19 to disable. The rest matches the
        // verify layout, including CLA_B0_READ before the encrypted PIN.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_18;
        if (!pinEnabled) {
            prefix = TAG_80_19;
        }
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = CLA_B0_READ;
        byte[] encryptedPinBytes = HexCodec.hexToBytes(encryptedPin);

        byte[] setPinEnableApdu = new byte[prefix.length + aidBytes.length + encryptedPinBytes.length + buffer.length];
        System.arraycopy(prefix, 0, setPinEnableApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, setPinEnableApdu, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, setPinEnableApdu, prefix.length + aidBytes.length, buffer.length);
        System.arraycopy(encryptedPinBytes, 0, setPinEnableApdu, prefix.length + aidBytes.length + buffer.length, encryptedPinBytes.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getSetPinEnableApdu=").append(HexCodec.toSpacedHex(setPinEnableApdu)).toString());
        return setPinEnableApdu;
    }

    /**
     * Get pin status APDU.
     *
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getPinStatusApdu() throws ParseException {
        String aid = WalletInfo.getInstance().getBankCode();

        // Prefix, bank code and FLAG_ONE with no data; getPinStatus sends it alone or as the
        // second entry of a batch.
        byte[] prefix = TAG_80_11;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] attribute = FLAG_ONE;

        byte[] getPinStatusApdu = new byte[prefix.length + aidBytes.length + attribute.length];
        System.arraycopy(prefix, 0, getPinStatusApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, getPinStatusApdu, prefix.length, aidBytes.length);
        System.arraycopy(attribute, 0, getPinStatusApdu, prefix.length + aidBytes.length, attribute.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getPinStatusApdu=").append(HexCodec.toSpacedHex(getPinStatusApdu)).toString());
        return getPinStatusApdu;
    }

    /**
     * Enable or disable the wallet PIN, authorised by the wallet PIN.
     *
     * @param pinEnabled true = enable; false = disable
     * @param pin the wallet PIN
     * @return the status
     */
    public int setPinEnabled(boolean pinEnabled, String pin) {
        int status;
        // A format failure returns 49159 before the applet is touched; the returned code is the
        // same whatever the cause.
        if (validateOldWalletPin(pin) != 49158) {
            status = 49159;
        } else {
            status = selectPinAppletDefault();
            if (status == 49153) {
                try {
                    String encryptedPin;
                    if (encryptPin) {
                        // Encrypts the PIN alone, as verify does, so the card receives one digest.
                        encryptedPin = encryptWalletPin2(pin, null);
                    } else {
                        encryptedPin = pin;
                    }
                    SeManager seManager = SeManager.getInstance();
                    // The card's status word is returned; exceptions from encryption, building or
                    // sending become 49208.
                    byte[] result = seManager.transceive(getSetPinEnabledApdu(pinEnabled, encryptedPin));
                    status = seManager.getStatusWord(result);
                } catch (ParseException e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set PIN enabled (ERROR) = ").append(49208).toString());
                    status = 49208;
                    log.error(Log.getStackTraceString(e));
                } catch (Exception e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set PIN enabled (ERROR) = ").append(49208).toString());
                    status = 49208;
                    log.error(Log.getStackTraceString(e));
                }
            }
        }
        return status;
    }

    /**
     * Sends the enable or disable command without any PIN. On 36864 (hex 9000) the result is the
     * reply data, minus the status word, parsed by HexCodec.hexToInt, so a success value is card
     * data rather than a status code. Other status words, the select status and 49208 on
     * exceptions are returned unchanged, so callers must know which case they are in.
     */
    public int setPinEnabledOnCard(boolean pinEnabled) {
        int status = 49208;
        status = selectPinAppletDefault();
        if (status != 49153) {
        } else {
            SeManager seManager = SeManager.getInstance();
            try {
                byte[] result = seManager.transceive(getPinEnabledApdu(pinEnabled));
                status = seManager.getStatusWord(result);

                if (status == (36864)) {
                    // A reply under two bytes gives a negative array size, which is caught below
                    // as 49208.
                    byte[] statusData = new byte[result.length - 2];
                    System.arraycopy(result, 0, statusData, 0, statusData.length);
                    String statusString = HexCodec.toHexString(statusData);
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set PIN enabled result =").append(statusString).toString());

                    status = HexCodec.hexToInt(statusString);
                }
            } catch (ParseException e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set PIN enabled (ERROR) = ").append(49208).toString());
                status = 49208;
                log.error(Log.getStackTraceString(e));
            } catch (Exception e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Set PIN enabled (ERROR) = ").append(49208).toString());
                status = 49208;
                log.error(Log.getStackTraceString(e));
            }
        }
        return status;
    }

    /**
     * Returns a one-entry map keyed by status. A failed select gives the select status with an
     * empty array; a sent command gives the card's status word with the reply data minus its last
     * two bytes; an exception gives 49169 with an empty array.
     */
    public Map<Integer, byte[]> resetPin(String randomData) {
        Map<Integer, byte[]> statusWordAndResultMap = new Hashtable<Integer, byte[]>(1);
        int status = 49169;
        // select pin
        status = selectPinAppletDefault();
        if (status != 49153) {
            log.error(new StringBuilder().append(Logger.LOG_PREFIX).append("Fail to select PIN").toString());
            statusWordAndResultMap.put(status, new byte[0]);
            return statusWordAndResultMap;
        }

        SeManager seManager = SeManager.getInstance();
        try {
            // The random data is decoded from hex into the command by getEncryptedDataApdu.
            byte[] result = seManager.transceive(getEncryptedDataApdu(randomData));
            status = seManager.getStatusWord(result);

            // The data is kept whatever the status word is, so a caller must check the key before
            // using the bytes. A reply under two bytes gives a negative array size, caught below
            // as 49169.
            byte[] byteData = new byte[result.length - 2];
            System.arraycopy(result, 0, byteData, 0, byteData.length);
            statusWordAndResultMap.put(status, byteData);
        } catch (ParseException e) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Reset PIN (ERROR) = ").append(49172).toString());
            status = 49169;
            statusWordAndResultMap.put(status, new byte[0]);
            log.error(Log.getStackTraceString(e));
        } catch (Exception e) {
            log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Reset PIN (ERROR) = ").append(49172).toString());
            status = 49169;
            statusWordAndResultMap.put(status, new byte[0]);
            log.error(Log.getStackTraceString(e));
        }
        return statusWordAndResultMap;
    }

    /**
     * Send the reset wallet PIN request, selecting the PIN applet quietly.
     *
     * @param encryptedData encrypted data
     * @param newRandomData random number
     * @param authData authentication data
     * @return the status
     */
    public int resetWalletPin(String encryptedData, String newRandomData, String authData) {
        // Selects quietly, then sends the reset command. The result is the card's status word, the
        // select status, or 49169 on any exception, including an overfull data field in
        // getResetWalletPinApdu.
        int status = selectPinApplet(true);
        if (status == 49153) {
            SeManager seManager = SeManager.getInstance();
            try {
                byte[] result = seManager.transceive(getResetWalletPinApdu(newRandomData, encryptedData, authData));
                status = seManager.getStatusWord(result);
            } catch (ParseException e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Reset PIN request (ERROR) = ").append(49169).toString());
                log.error(Log.getStackTraceString(e));
                status = 49169;
            } catch (Exception e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Reset PIN request (ERROR) = ").append(49169).toString());
                log.error(Log.getStackTraceString(e));
                status = 49169;
            }
        }
        return status;
    }

    /**
     * Validate the wallet PIN as described in validateOldWalletPin, and will provide a
     * possibility to check both new and old pin.
     *
     * @param checkNewPin whether the newPin is also need to be checked
     * @param newPin the new PIN
     * @param newPinConfirmation the new PIN confirmation
     * @return the status
     */
    public int validatePinInputs(boolean checkNewPin, String newPin, String newPinConfirmation) {
        // newPin is always checked by the old-PIN rules first; when checkNewPin is set it is
        // checked again together with its confirmation. Both validators return only 49158 or
        // 49159, so the result is one of those two.
        int status = 49159;
        status = validateOldWalletPin(newPin);
        if (status != 49158) {
            return status;
        }

        if (checkNewPin) {
            status = validateNewWalletPin(newPin, newPinConfirmation);
            if (status != 49158) {
                return status;
            }
        }

        status = 49158;
        return status;
    }

    /**
     * Get set pin enable APDU without a wallet PIN.
     *
     * @param pinEnabled true = enable; false = disable
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getPinEnabledApdu(boolean pinEnabled) throws ParseException {
        // Same prefix choice as getSetPinEnabledApdu, TAG_80_18 to enable and TAG_80_19 to
        // disable, but followed by BUFFER_ONE with no PIN data; setPinEnabledOnCard uses it.
        String aid = WalletInfo.getInstance().getBankCode();

        byte[] prefix = TAG_80_18;
        if (!pinEnabled) {
            prefix = TAG_80_19;
        }
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = BUFFER_ONE;

        byte[] getPinEnableApdu = new byte[prefix.length + aidBytes.length + buffer.length];
        System.arraycopy(prefix, 0, getPinEnableApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, getPinEnableApdu, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, getPinEnableApdu, prefix.length + aidBytes.length, buffer.length);
        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getSetPinEnableApdu=").append(HexCodec.toSpacedHex(getPinEnableApdu)).toString());
        return getPinEnableApdu;
    }

    /**
     * Get update key (public) APDU, which should be processed separately for two different part of
     * public key.
     *
     * @param modulus value of the modulus
     * @param exponent value of the exponent
     * @return the apdu
     * @throws ParseException
     */
    private List<byte[]> getUpdateKeyApdus(String modulus, String exponent) throws ParseException {
        // Each part's data field is a zero-filled array sized by the value read from CLA_B0_UPDATE
        // through toHexString and hexToInt, and that same constant sits just before the field. A
        // shorter modulus or exponent fills the start and leaves trailing zeros: with a size of
        // 128, a 3-byte exponent is followed by 125 zero bytes. A longer value makes arraycopy
        // throw, which updatePublicKey reports as 49177.
        List<byte[]> updateKeyApdus = new ArrayList<byte[]>(2);

        String aid = WalletInfo.getInstance().getBankCode();
        byte[] modBytes = HexCodec.hexToBytes(modulus);
        byte[] expBytes = HexCodec.hexToBytes(exponent);

        // Part 1 of public key
        byte[] modBytesInstance = new byte[HexCodec.hexToInt(HexCodec.toHexString(CLA_B0_UPDATE))];
        System.arraycopy(modBytes, 0, modBytesInstance, 0, modBytes.length);

        // Part 1, with TAG_80_34, carries the modulus and is added first; updatePublicKey sends
        // index 0 before index 1.
        byte[] updateKeyApdu1 = TAG_80_34;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = CLA_B0_UPDATE;

        byte[] updateKeyApdu1Prompt = new byte[updateKeyApdu1.length + aidBytes.length + buffer.length + modBytesInstance.length];
        System.arraycopy(updateKeyApdu1, 0, updateKeyApdu1Prompt, 0, updateKeyApdu1.length);
        System.arraycopy(aidBytes, 0, updateKeyApdu1Prompt, updateKeyApdu1.length, aidBytes.length);
        System.arraycopy(buffer, 0, updateKeyApdu1Prompt, updateKeyApdu1.length + aidBytes.length, buffer.length);
        System.arraycopy(modBytesInstance, 0, updateKeyApdu1Prompt, updateKeyApdu1.length + aidBytes.length + buffer.length, modBytesInstance.length);

        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getUpdateKeyApdu part 1 =").append(HexCodec.toSpacedHex(updateKeyApdu1Prompt)).toString());
        updateKeyApdus.add(updateKeyApdu1Prompt);

        // Part 2 of public key
        byte[] expBytesInstance = new byte[HexCodec.hexToInt(HexCodec.toHexString(CLA_B0_UPDATE))];
        System.arraycopy(expBytes, 0, expBytesInstance, 0, expBytes.length);

        // Part 2, with TAG_80_35, carries the exponent in the same padded layout as part 1.
        byte[] updateKeyApdu2 = TAG_80_35;
        aidBytes = HexCodec.hexToBytes(aid);
        buffer = CLA_B0_UPDATE;

        byte[] updateKeyApdu2Prompt = new byte[updateKeyApdu2.length + aidBytes.length + buffer.length + expBytesInstance.length];
        System.arraycopy(updateKeyApdu2, 0, updateKeyApdu2Prompt, 0, updateKeyApdu2.length);
        System.arraycopy(aidBytes, 0, updateKeyApdu2Prompt, updateKeyApdu2.length, aidBytes.length);
        System.arraycopy(buffer, 0, updateKeyApdu2Prompt, updateKeyApdu2.length + aidBytes.length, buffer.length);
        System.arraycopy(expBytesInstance, 0, updateKeyApdu2Prompt, updateKeyApdu2.length + aidBytes.length + buffer.length, expBytesInstance.length);

        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getUpdateKeyApdu part 2 =").append(HexCodec.toSpacedHex(updateKeyApdu2Prompt)).toString());
        updateKeyApdus.add(updateKeyApdu2Prompt);

        return updateKeyApdus;
    }

    /**
     * Get the APDU for the custom-defined operation - Get Encrypted Data.
     *
     * @param randomData random data
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getEncryptedDataApdu(String randomData) throws ParseException {
        // Laid out as prefix, bank code, LENGTH_TEN, the decoded random data, then INS_B1 at the
        // end; unlike the other builders, a byte constant follows the data. With a 5-byte prefix,
        // an 8-byte code, a 1-byte length and 10 random bytes, INS_B1 lands at offset 24.
        String aid = WalletInfo.getInstance().getBankCode();
        byte[] prefix = TAG_80_31;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] randomDataBytes = HexCodec.hexToBytes(randomData);
        byte[] length = LENGTH_TEN;
        byte[] buffer = INS_B1;

        byte[] resetPinApdu =
                new byte[prefix.length + aidBytes.length + randomDataBytes.length + length.length + buffer.length];
        System.arraycopy(prefix, 0, resetPinApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, resetPinApdu, prefix.length, aidBytes.length);
        System.arraycopy(length, 0, resetPinApdu, prefix.length + aidBytes.length, length.length);
        System.arraycopy(randomDataBytes, 0, resetPinApdu, prefix.length + aidBytes.length
                + length.length, randomDataBytes.length);
        System.arraycopy(buffer, 0, resetPinApdu, prefix.length + aidBytes.length + length.length
                + randomDataBytes.length, buffer.length);

        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getEncryptedDataApdu=").append(HexCodec.toSpacedHex(resetPinApdu)).toString());
        return resetPinApdu;
    }

    /**
     * Get the reset wallet PIN APDU.
     *
     * @param newRandomData random number
     * @param encryptedData encrypted data
     * @param authData authentication data, padded with "FF" to at least 20 characters
     * @return the apdu
     * @throws ParseException
     */
    private byte[] getResetWalletPinApdu(String newRandomData, String encryptedData, String authData) throws ParseException {
        String aid = WalletInfo.getInstance().getBankCode();
        // Appends "FF" until authData has at least 20 characters. For example "ABCD12" (6
        // characters) gets seven appends and reaches 20, while a 19-character value gets one and
        // ends at 21.
        while (authData.length() < 20) {
            authData = authData + "FF";
        }

        byte[] newRandomDataBytes = HexCodec.hexToBytes(newRandomData);
        byte[] encryptedDataBytes = HexCodec.hexToBytes(encryptedData);
        byte[] authDataBytes = HexCodec.hexToBytes(authData);
        // The data field is a zero-filled array sized by the value read from INS_BB, the same
        // constant placed before it. The new random data, the encrypted data and the auth data are
        // packed in that order from the start, and any unused tail stays zero. Parts that together
        // exceed the size make arraycopy throw.
        byte[] dataPart4 = new byte[HexCodec.hexToInt(HexCodec.toHexString(INS_BB))];

        System.arraycopy(newRandomDataBytes, 0, dataPart4, 0, newRandomDataBytes.length);
        System.arraycopy(encryptedDataBytes, 0, dataPart4, newRandomDataBytes.length, encryptedDataBytes.length);
        System.arraycopy(authDataBytes, 0, dataPart4, newRandomDataBytes.length
                + encryptedDataBytes.length, authDataBytes.length);

        // Final layout: prefix, bank code, INS_BB, then the packed data field.
        byte[] prefix = TAG_80_23;
        byte[] aidBytes = HexCodec.hexToBytes(aid);
        byte[] buffer = INS_BB;
        byte[] generatedResetPinDataApdu =
                new byte[prefix.length + aidBytes.length + buffer.length + dataPart4.length];
        System.arraycopy(prefix, 0, generatedResetPinDataApdu, 0, prefix.length);
        System.arraycopy(aidBytes, 0, generatedResetPinDataApdu, prefix.length, aidBytes.length);
        System.arraycopy(buffer, 0, generatedResetPinDataApdu, prefix.length + aidBytes.length, buffer.length);
        System.arraycopy(dataPart4, 0, generatedResetPinDataApdu,
                prefix.length + aidBytes.length + buffer.length, dataPart4.length);

        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("getResetWalletPinApdu=").append(HexCodec.toSpacedHex(generatedResetPinDataApdu)).toString());
        return generatedResetPinDataApdu;
    }

    /**
     * Selects the applet and sends the version command. On 36864 (hex 9000) the result is the
     * reply data, minus the status word, parsed by HexCodec.hexToInt. Unlike isPinEnabled, any
     * other status word is replaced by 49206, as is any exception; a failed select returns its own
     * code.
     */
    public int getPinVersion() {
        int status = 49206;
        status = selectPinAppletDefault();
        if (status != 49153) {
        } else {
            SeManager seManager = SeManager.getInstance();
            try {
                byte[] result = seManager.transceive(getPinVersionApdu());
                status = seManager.getStatusWord(result);

                if (status == (36864)) {
                    // A reply under two bytes gives a negative array size, which is caught below
                    // as 49206.
                    byte[] statusData = new byte[result.length - 2];
                    System.arraycopy(result, 0, statusData, 0, statusData.length);
                    String statusString = HexCodec.toHexString(statusData);
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append(
                            "Get PIN version result = ").append(statusString).toString());
                    status = HexCodec.hexToInt(statusString);
                } else {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN version (ERROR) = ").append(49206).toString());
                    status = 49206;
                }
            } catch (ParseException e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN version (ERROR) = ").append(49206).toString());
                status = 49206;
                log.error(Log.getStackTraceString(e));
            } catch (Exception e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN version (ERROR) = ").append(49206).toString());
                status = 49206;
                log.error(Log.getStackTraceString(e));
            }
        }

        return status;
    }

    /**
     * Sends the modulus part, then the exponent part only if the first returns 36864 (hex 9000).
     * The result is the last status word, the select status, or 49177 on exceptions, including
     * oversize key parts. Only the card's key changes; WalletPin's cached modulus, exponent and
     * key are not touched.
     */
    public int updatePublicKey(String modulus, String exponent) {
        int status = 49177;
        status = selectPinAppletDefault();
        if (status != 49153) {
        } else {
            SeManager seManager = SeManager.getInstance();
            try {
                List<byte[]> updateKeyApdus = getUpdateKeyApdus(modulus, exponent);
                byte[] resultA = seManager.transceive(updateKeyApdus.get(0));
                status = seManager.getStatusWord(resultA);

                if (status == 36864) {
                    byte[] resultB = seManager.transceive(updateKeyApdus.get(1));
                    status = seManager.getStatusWord(resultB);
                }
            } catch (ParseException e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Update public key (ERROR) = ").append(49177).toString());
                status = 49177;
                log.error(Log.getStackTraceString(e));
            } catch (Exception e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Update public key (ERROR) = ").append(49177).toString());
                status = 49177;
                log.error(Log.getStackTraceString(e));
            }
        }

        return status;
    }

    /**
     * Selects the applet and sends the is-enabled command. On 36864 (hex 9000) the result is the
     * reply data, minus the status word, parsed by HexCodec.hexToInt. Any other status word is
     * passed through unchanged, the select status on a failed select, and 49207 on exceptions.
     */
    public int isPinEnabled() {
        int status = 49207;
        status = selectPinAppletDefault();
        if (status != 49153) {
        } else {
            SeManager seManager = SeManager.getInstance();
            try {
                byte[] result = seManager.transceive(getIsPinEnabledApdu());
                status = seManager.getStatusWord(result);

                if (status == (36864)) {
                    byte[] statusData = new byte[result.length - 2];
                    System.arraycopy(result, 0, statusData, 0, statusData.length);
                    String statusString = HexCodec.toHexString(statusData);
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append(
                            "Is PIN enabled result = ").append(statusString).toString());
                    status = HexCodec.hexToInt(statusString);
                }
            } catch (ParseException e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Is PIN enabled (ERROR) = ").append(49207).toString());
                status = 49207;
                log.error(Log.getStackTraceString(e));
            } catch (Exception e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Is PIN enabled (ERROR) = ").append(49207).toString());
                status = 49207;
                log.error(Log.getStackTraceString(e));
            }
        }

        return status;
    }

    /**
     * SE type 1 selects the applet and sends the status command on its own. Other types send
     * select and status as one batch, where an empty response list counts as a failed select
     * (49154). On 36864 (hex 9000) either path returns the reply data parsed by HexCodec.hexToInt.
     * Otherwise it returns the card's status word, or 49172 on exceptions.
     */
    public int getPinStatus() {
        int status = 49172;
        SeManager seManager = SeManager.getInstance();
        if (seManager.getSeType() == 1) {
            status = selectPinAppletDefault();
            if (status != 49153) {
            } else {
                try {
                    byte[] result = seManager.transceive(getPinStatusApdu());
                    status = seManager.getStatusWord(result);

                    if (status == (36864)) {
                        // A reply under two bytes gives a negative array size, which is caught
                        // below as 49172.
                        byte[] statusData = new byte[result.length - 2];
                        System.arraycopy(result, 0, statusData, 0, statusData.length);
                        String statusString = HexCodec.toHexString(statusData);
                        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN result = ").append(statusString).toString());

                        status = HexCodec.hexToInt(statusString);
                    }
                } catch (ParseException e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN status (ERROR) = ").append(49172).toString());
                    status = 49172;
                    log.error(Log.getStackTraceString(e));
                } catch (Exception e) {
                    log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN status (ERROR) = ").append(49172).toString());
                    status = 49172;
                    log.error(Log.getStackTraceString(e));
                }
            }
        } else {
            try {
                byte[] selectApduResult = seManager.buildSelectApdu("A0000004743000000001");
                byte[] resultA = getPinStatusApdu();

                List<BatchApduRequest> batchRequests = new ArrayList<BatchApduRequest>();
                // The select stops the batch on any status word but 9000 and returns only that
                // word; the status read returns its full reply and never stops the batch.
                batchRequests.add(new BatchApduRequest(ReturnOptions.SW_Only, StopCondition.Any_Except_9000, selectApduResult));
                batchRequests.add(new BatchApduRequest(ReturnOptions.Full, StopCondition.Dont_Stop, resultA));

                List<BatchApduResponse> batchResponses = seManager.transmitBatch(batchRequests);
                if (batchResponses.size() == 0) {
                    status = 49154;
                } else {
                    // Index 1 is the status command's reply, since the select is at index 0.
                    byte[] result = batchResponses.get(1).responseData;
                    status = seManager.getStatusWord(result);

                    if (status == (36864)) {
                        byte[] statusData = new byte[result.length - 2];
                        System.arraycopy(result, 0, statusData, 0, statusData.length);
                        String statusString = HexCodec.toHexString(statusData);
                        log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN status result = ").append(statusString).toString());
                        status = HexCodec.hexToInt(statusString);
                    }
                }
            } catch (ParseException e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN status (ERROR) = ").append(49172).toString());
                status = 49172;
                log.error(Log.getStackTraceString(e));
            } catch (Exception e) {
                log.debug(new StringBuilder().append(Logger.LOG_PREFIX).append("Get PIN status (ERROR) = ").append(49172).toString());
                status = 49172;
                log.error(Log.getStackTraceString(e));
            }
        }
        return status;
    }

}
