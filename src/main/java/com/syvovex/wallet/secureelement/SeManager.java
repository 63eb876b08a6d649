/*
 * Keeps one shared connection to a secure element, chosen by connect from an integer type (1
 * builds UiccSecureElement, 0 builds CopniSecureElement), and routes AID selection, APDU exchange,
 * card info and transaction-log reads through it. An application directory on the element is read
 * with a fixed template and parsed into an AID-to-status hex map. Writes rebuild the whole
 * directory record from that map, and each write is sent only after a successful directory read.
 * Card data is read by building a service record with TsmRequestFactory and passing it to
 * PaymentManager. setContext must come before connect and before any DAO use, and the status map
 * must be loaded or set before updateServiceStatus.
 */
package com.syvovex.wallet.secureelement;

import android.content.Context;
import android.util.Log;

import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.app.shared.core.error.AppException;
import com.syvovex.core.log.Logger;
import com.syvovex.util.HexCodec;
import com.syvovex.util.Validator;
import com.syvovex.wallet.apdu.PutTemplateApdu;
import com.syvovex.wallet.cache.ServiceDetailsDao;
import com.syvovex.wallet.common.WalletProperties;
import com.syvovex.wallet.domain.ServiceDetails;
import com.syvovex.wallet.object.constant.ServiceConstants;
import com.syvovex.wallet.object.constant.SyvovexConstants;
import com.syvovex.wallet.object.domain.CardInfo;
import com.syvovex.wallet.object.domain.TransactionLog;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.InitializationEndListener;
import com.syvovex.wallet.payment.PaymentManager;
import com.quadedor.copni.BatchApduRequest;
import com.quadedor.copni.BatchApduResponse;
import com.quadedor.copni.CopniInterface;
import com.quadedor.copni.exception.CopniCommunicationException;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeManager implements SyvovexConstants {

  /**
   * Created on the first getInstance call and returned to every later caller, so all SE state
   * below is process-wide.
   */
  private static SeManager instance = null;

  private Logger logger = Logger.getLogger(SeManager.class);
  private Context context;
  /**
   * Assigned only by connect or initialize; until one of them runs, transceive, selection and
   * batch calls have no connection to delegate to.
   */
  private SecureElement seConnection;

  private InitializationEndListener listener;
  /**
   * Cleared by connect and otherwise changed only through setInitialized; nothing in this class
   * sets it to true.
   */
  private boolean initialized = false;

  // 0: COPNI (OTI), 1: UICC
  private int seType;
  /**
   * AID hex mapped to status hex; replaced whole by readAidStatusMap or setAidStatusMap and
   * changed in place by updateServiceStatus, and writeAidStatus receives this same instance from
   * there.
   */
  private Map<String, String> aidStatusMap;
  /**
   * Hex of the last successful directory read with its trailing two status-word bytes removed;
   * readAidStatusMap parses it right after readAppDirectoryStatus fills it.
   */
  private String appDirectoryData;

  public static SeManager getInstance() {
    if (instance == null) instance = new SeManager();

    return instance;
  }

  /**
   * Builds one directory entry as status bytes, then one length byte, then the AID bytes; the
   * length is the byte count of the AID, so a 14-hex-char AID gives 7 and the entry is status +
   * "07" + aid. Only the low two hex digits of the count are kept, so the length fits in one byte.
   */
  private String buildAidEntryApdu(String aid, String statusCode) throws ParseException {
    String aidLength = HexCodec.toHexInt(aid.length() / 2);
    byte[] status = HexCodec.hexToBytes(statusCode);
    byte[] length = HexCodec.hexToBytes(aidLength.substring(aidLength.length() - 2, aidLength.length()));
    byte[] data = HexCodec.hexToBytes(aid);

    byte[] apdu = new byte[status.length + length.length + data.length];
    System.arraycopy(status, 0, apdu, 0, status.length);
    System.arraycopy(length, 0, apdu, status.length, length.length);
    System.arraycopy(data, 0, apdu, status.length + length.length, data.length);
    logger.debug("getWriteAppDirectoryApdu=" + HexCodec.toSpacedHex(apdu));

    return HexCodec.toHexString(apdu);
  }

  /**
   * The length byte declares all space left after the template and itself, not the size of the
   * entries, so the data always claims the full 180-byte record. If the template plus entries
   * exceed 180 bytes, arraycopy throws IndexOutOfBoundsException, which is not a ParseException
   * and so is not turned into the write-failed code by writeAidStatus.
   */
  private String buildWriteAppDirectoryApdu(String data) throws ParseException {
    int remainLength = 180 - ServiceConstants.TEMPLATE_THIRD.length - 1;
    String lengthStr = HexCodec.toHexInt(remainLength);
    String apduStr = HexCodec.toHexString(ServiceConstants.TEMPLATE_THIRD) + lengthStr.substring(lengthStr.length() - 2, lengthStr.length()) + data;
    // the directory record is padded with zeros to 180 bytes
    byte[] fullApdu = new byte[180];
    byte[] apdu = HexCodec.hexToBytes(apduStr);
    System.arraycopy(apdu, 0, fullApdu, 0, apdu.length);
    for (int i = apdu.length; i < 180; i++) fullApdu[i] = 0x00;
    String apduHex = HexCodec.toHexString(fullApdu);
    logger.debug("generateWriteAppDirectoryApdu=" + apduHex);

    return apduHex;
  }

  /**
   * Returns the shared constant array itself, so a caller that changed it would change every later
   * directory read.
   */
  private byte[] getReadAppDirectoryApdu() throws ParseException {
    logger.debug("getReadAppDirectoryApdu=" + HexCodec.toSpacedHex(ServiceConstants.TEMPLATE_SECOND));

    return ServiceConstants.TEMPLATE_SECOND;
  }

  // 49190: directory read, 49191: read failed
  private int readAppDirectoryStatus() throws com.calnelio.tsm.secureElementLayer.protocol.SEException {
    // Sends the read template through the singleton; on a non-success status it returns the
    // read-failed code and leaves appDirectoryData unchanged from any earlier read. Every
    // exception, including those from transceive, is rethrown wrapped as SEException.
    try {
      SeManager seManager = SeManager.getInstance();
      byte[] apdu = getReadAppDirectoryApdu();
      byte[] result = seManager.transceive(apdu);
      if (isSuccessStatus(result)) {
        String resultStr = HexCodec.toHexString(result);
        if (!Validator.isBlank(resultStr)) {
          // Drops the last four hex characters, the two status-word bytes, so only the directory
          // payload is kept.
          appDirectoryData = resultStr.substring(0, resultStr.length() - 4);
        }
        return 49190;
      } else {
        return 49191;
      }
    } catch (ParseException e) {
      logger.error(Log.getStackTraceString(e));
      throw new com.calnelio.tsm.secureElementLayer.protocol.SEException(e);
    } catch (Exception e) {
      logger.error(Log.getStackTraceString(e));
      throw new com.calnelio.tsm.secureElementLayer.protocol.SEException(e);
    }
  }

  // 49188: written, 49189: write failed, otherwise the directory read result
  public int writeAidStatus(Map<String, String> newAidStatusMap) throws com.calnelio.tsm.secureElementLayer.protocol.SEException {
    // Entries follow the map's keySet order, which for a HashMap is unspecified, and AIDs missing
    // from the map are missing from the record sent. An empty map sends just the template, the
    // length byte and zeros. A ParseException while building returns write-failed before anything
    // reaches the element.
    int actualReturnCode = 0;

    logger.debug(Logger.TAG_DIRECTORY + "(Write) newAidStatusMap=" + newAidStatusMap);

    // prepare APDU
    String writeEntryApdu;
    try {
      String allEntriesApdu = "";
      for (String aid : newAidStatusMap.keySet()) {
        String status = newAidStatusMap.get(aid);
        String oneEntryApdu = buildAidEntryApdu(aid, status);
        allEntriesApdu += oneEntryApdu;
      }
      writeEntryApdu = buildWriteAppDirectoryApdu(allEntriesApdu);
    } catch (ParseException e) {
      logger.error("Error occurred when generating APDU command - " + Log.getStackTraceString(e));
      return 49189;
    }

    // The read only gates the write: anything other than the read-success code is returned as is
    // and nothing is written.
    int readStatusResult = readAppDirectoryStatus();
    if (readStatusResult == 49190) {
      // write entry into SE only
      boolean updateResult = false;
      try {
        byte[] bytesToSend = HexCodec.hexToBytes(writeEntryApdu);
        logger.debug(HexCodec.toHexString(bytesToSend));
        byte[] result = transceive(bytesToSend);
        updateResult = isSuccessStatus(result);
      } catch (ParseException e) {
        logger.error(Log.getStackTraceString(e));
        throw new com.calnelio.tsm.secureElementLayer.protocol.SEException(e);
      } catch (Exception e) {
        logger.error(Log.getStackTraceString(e));
        throw new com.calnelio.tsm.secureElementLayer.protocol.SEException(e);
      }

      if (updateResult) {
        actualReturnCode = 49188;
      } else {
        actualReturnCode = 49189;
      }
    } else {
      actualReturnCode = readStatusResult;
    }
    return actualReturnCode;
  }

  /**
   * Selection is checked first; an unselectable AID returns an empty CardInfo rather than
   * throwing. Any exception in selection or the PaymentManager read is logged and replaced by a
   * new PayappException that does not carry it.
   */
  public CardInfo readCardInfo(String description, String aid, int cardType) throws com.calnelio.tsm.apdu.model.PayappException {
    try {
      CardInfo cardInfo;
      if (isAidSelectable(aid)) {
        com.calnelio.tsm.registry.storage.ServiceRecord serviceRecord = TsmRequestFactory.getInstance().buildCardInfoRequest(description, aid, cardType);
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.initialize(serviceRecord);
        cardInfo = paymentManager.readCardInfo();

        {
          String rawDataB64 = cardInfo.getCardDetailsRawData();
          cardInfo.setCardDetailsRawData(rawDataB64);
        }
        logger.debug(cardInfo.toString());
        return cardInfo;
      } else {
        logger.debug("aid = " + aid + " not exist");
        return new CardInfo();
      }
    } catch (Exception e) {
      logger.error(Log.getStackTraceString(e));
      throw new com.calnelio.tsm.apdu.model.PayappException();
    }
  }

  /**
   * Only the COPNI element supports taps; with a UICC this returns null, so callers must check for
   * it.
   */
  public CopniInterface.TapResult performTap(short onTime, short offTime)
      throws CopniCommunicationException {
    if (seType == 0) {
      CopniSecureElement copniSE = (CopniSecureElement) seConnection;
      return copniSE.performTap(onTime, offTime);
    } else {
      return null;
    }
  }

  /**
   * Delegates unchanged; the UICC implementation returns null here.
   */
  public final List<BatchApduResponse> transmitBatch(List<BatchApduRequest> commands) {
    return seConnection.transmitBatch(commands);
  }

  /**
   * For a type other than 0 or 1 no new implementation is built and the previous seConnection,
   * possibly null, is connected again. For a UICC this call only requests the service; the open
   * happens later in UiccSecureElement.onServiceResult.
   */
  public void connect(int seType) throws AppException {
    this.seType = seType;
    initialized = false;
    if (this.seType == 1) {
      logger.debug(Logger.TAG_SE + "Connecting SE (UICC)");
      seConnection = new UiccSecureElement();
    } else if (this.seType == 0) {
      logger.debug(Logger.TAG_SE + "Connecting SE (OTI)");
      seConnection = new CopniSecureElement();
    }

    seConnection.connect(context);
  }

  public final void setContext(Context context) {
    this.context = context;
  }

  public void setListener(InitializationEndListener listener) {
    this.listener = listener;
  }

  /**
   * Has an effect only on the COPNI element; for a UICC it does nothing.
   */
  public void setAutoReconnect(boolean enabled) throws CopniCommunicationException {
    if (seType == 0) {
      CopniSecureElement copniSE = (CopniSecureElement) seConnection;
      copniSE.setEnabled(enabled);
    }
  }

  /****************************	AID	****************************/

  public boolean isAidSelectable(String aid) throws Exception {
    // For a UICC any failure during open or select comes back as false, not as an exception.
    return seConnection.selectAid(aid);
  }

  public byte[] getPpsePutTemplateApdu(String aid, boolean status) throws ParseException {
    byte[] apdu = new PutTemplateApdu(aid, status).build();
    logger.debug("getPpsePutTemplateApdu()=" + HexCodec.toHexString(apdu));

    return apdu;
  }

  /****************************	Transmit	****************************/

  public byte[] transceive(byte[] apdu) throws Exception {
    // AppException from the implementation passes through unchanged, as do the other exceptions
    // declared by throws Exception.
    try {
      return seConnection.transceive(apdu);
    } catch (AppException e) {
      throw e;
    }
  }

  // 49201: PPSE not selectable, 49202: entry set, 49203: entry failed
  public int writeAidEntry(String aid, boolean status) throws Exception {
    // The PUT template command is sent only after the PPSE application is selected; exceptions
    // while sending are logged and rethrown as SEException.
    int actualReturnCode = 0;
    if (isAidSelectable(ServiceConstants.PPSE_SELECT_NAME)) {
      boolean updateResult;
      try {
        byte[] result = SeManager.getInstance().transceive(getPpsePutTemplateApdu(aid, status));
        updateResult = isSuccessStatus(result);
      } catch (ParseException e) {
        logger.error(Log.getStackTraceString(e));
        throw new com.calnelio.tsm.secureElementLayer.protocol.SEException(e);
      } catch (Exception e) {
        logger.error(Log.getStackTraceString(e));
        throw new com.calnelio.tsm.secureElementLayer.protocol.SEException(e);
      }
      if (updateResult) {
        actualReturnCode = 49202;
      } else {
        actualReturnCode = 49203;
      }
    } else {
      actualReturnCode = 49201;
    }
    return actualReturnCode;
  }

  /**
   * A null connection is only logged and nothing is opened. COPNI reopens its connection; UICC
   * opens the service and also refreshes the SE id in WalletInfo.
   */
  public void openService() throws AppException {
    if (seConnection == null) {
      logger.error(Logger.TAG_SE + "SEConnection is null");
    }
    if (seConnection != null && seType == 0) {
      CopniSecureElement copniSE = (CopniSecureElement) seConnection;
      copniSE.reopenConnection();
    } else if (seConnection != null && seType == 1) {
      UiccSecureElement uiccSE = (UiccSecureElement) seConnection;
      uiccSE.openService();
    }
  }

  /**
   * The local seType comes from WalletInfo and hides the field, so the branch follows the stored
   * wallet type rather than the last connect. For type 0 nothing happens unless the AID is already
   * in aidStatusMap with a different status. The map is changed before the write, so after a
   * failed write it holds the new status while the database keeps the old one. status is parsed as
   * a decimal int ("01" gives 1), and a non-decimal value throws NumberFormatException, which is
   * not caught here. Type 1 updates only the database.
   */
  public void updateServiceStatus(String aid, String status) {
    int seType = WalletInfo.getInstance().getSeType();
    if (seType == 0) {
      try {
        openService();
        if (aidStatusMap.containsKey(aid)) {
          if (!aidStatusMap.get(aid).equals(status)) {
            aidStatusMap.put(aid, status);
            int result = SeManager.getInstance().writeAidStatus(aidStatusMap);
            logger.debug("Update service status by AID result: " + result);
            if (result == 49188) {
              ServiceDetailsDao serviceDetailsDao =
                  ServiceDetailsDao.getInstance(context);
              serviceDetailsDao.updateServiceStatus(aid, Integer.parseInt(status));
            }
          } else {
            logger.debug("No update service status [" + status + "] of AID [" + aid + "] required.");
          }
        }
      } catch (com.calnelio.tsm.secureElementLayer.protocol.SEException seException) {
        logger.error(Log.getStackTraceString(seException));
      } catch (AppException appException) {
        logger.error(Log.getStackTraceString(appException));
      }
    } else if (seType == 1){
      ServiceDetailsDao serviceDetailsDao =
          ServiceDetailsDao.getInstance(context);
      serviceDetailsDao.updateServiceStatus(aid, Integer.parseInt(status));
    }
  }

  public final void setAidStatusMap(Map<String, String> aidStatusMap) {
    this.aidStatusMap = aidStatusMap;
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  /**
   * Always builds the COPNI implementation and leaves seType unchanged.
   */
  public boolean initialize(Context context) {
    seConnection = new CopniSecureElement();

    return seConnection.initialize(context);
  }

  public boolean selectAidQuiet(String aid) throws Exception {
    return seConnection.selectAidQuiet(aid);
  }

  public boolean isSuccessStatus(byte[] rawResponse) {
    boolean isSuccess = SEConnectionFactory.isSuccess(rawResponse);
    logger.debug("isSuccess=" + String.valueOf(isSuccess));

    return isSuccess;
  }

  /**
   * Logged in decimal, so a status word returned as 0x9000 appears as 36864.
   */
  public int getStatusWord(byte[] rawResponse) {
    int statusWord = SEConnectionFactory.getStatusWord(rawResponse);
    logger.debug("Status word = " + statusWord);

    return statusWord;
  }

  /**
   * Casts to the COPNI implementation, so with a UICC the ClassCastException is caught and an
   * empty CardInfo is returned; this method never returns null.
   */
  public CardInfo getAidCardInfo(String aid) {
    CardInfo cardInfo = null;

    try {
      if (isAidSelectable(aid)) {
        cardInfo = ((CopniSecureElement) seConnection).getApplicationInfo(aid);
        logger.debug(cardInfo.toString());

        return cardInfo;
      } else {
        logger.debug("aid = " + aid + " not exist");
        return new CardInfo();
      }
    } catch (Exception e) {
      logger.error(Log.getStackTraceString(e));
    }

    return new CardInfo();
  }

  /**
   * Wall-clock milliseconds around openService; an AppException is logged and not rethrown.
   */
  public void openServiceTimed() {
    long startTime = System.currentTimeMillis();

    try {
      openService();
    } catch (AppException appException) {
      logger.error(Log.getStackTraceString(appException));
    }

    long endTime = System.currentTimeMillis();
    logger.debug("connected to se, executing time = " + String.valueOf(endTime - startTime));
  }

  /**
   * The service record is rebuilt from the database row for this AID (name, AID, payment type),
   * and the number of logs comes from WalletProperties.
   */
  public List<TransactionLog> getUiccTransactionLogs(String aid) throws Exception {
    logger.debug("In getUICCTransactionLogsByAid() of SeManager...");
    int retrieveCount = WalletProperties.getInstance().getNumberOfTransactionLogs();

    ServiceDetails serviceDetails = ServiceDetailsDao.getInstance(context).getServiceByAid(aid);
    com.calnelio.tsm.registry.storage.ServiceRecord serviceRecord =
        TsmRequestFactory.getInstance()
            .buildCardInfoRequest(
            serviceDetails.getName(), serviceDetails.getAid(), serviceDetails.getPaymentType());
    PaymentManager paymentManager = PaymentManager.getInstance();
    paymentManager.initialize(serviceRecord);
    return paymentManager.getTransactionLogs(retrieveCount);
  }

  /**
   * Both known types call closeService, so the service is closed but the connection is not
   * released; other types skip the close but still log the time.
   */
  public void disconnectTimed() {
    int seType = WalletInfo.getInstance().getSeType();
    long startTime = System.currentTimeMillis();

    if (seType == 0) {
      try {
        closeService();
      } catch (AppException appException) {
        logger.error(Log.getStackTraceString(appException));
      }
    } else if (seType == 1) {
      try {
        closeService();
      } catch (AppException appException) {
        logger.error(Log.getStackTraceString(appException));
      }
    }

    long endTime = System.currentTimeMillis();
    logger.debug("dis-connected from se, executing time = " + String.valueOf(endTime - startTime));
  }

  /**
   * Assumes the COPNI implementation is connected; the number of logs comes from WalletProperties.
   */
  public List<TransactionLog> getCopniTransactionLogs(String aid)
      throws com.calnelio.tsm.secureElementLayer.protocol.SECommunicationException, com.calnelio.tsm.secureElementLayer.protocol.SEException {
    logger.debug("Getting transaction logs from COPNI...");
    int retrieveCount = WalletProperties.getInstance().getNumberOfTransactionLogs();

    CopniSecureElement copniSE = (CopniSecureElement) seConnection;
    return copniSE.getTransactionLogs(aid, retrieveCount);
  }

  /**
   * Calls the implementation's disconnect, which for a UICC closes and releases the service. With
   * no connection this does nothing.
   */
  public void disconnect() throws AppException {
    if (seConnection != null) {
      seConnection.disconnect();
    }
  }

  /**
   * Closes only; for a UICC the service stays bound and can be opened again with openService.
   */
  public void closeService() throws AppException {
    if (seConnection != null) {
      seConnection.closeService();
    }
  }

  /**
   * Uses the same read-before-write gating and return codes as writeAidStatus, but sends the
   * caller's hex as is, with no template or padding.
   */
  public int writeRawApdu(String hex) throws com.calnelio.tsm.secureElementLayer.protocol.SEException {
    int actualReturnCode = 0;

    int readStatusResult = readAppDirectoryStatus();
    if (readStatusResult == 49190) {
      // write entry into SE only
      boolean updateResult = false;
      try {
        byte[] bytesToSend = HexCodec.hexToBytes(hex);
        logger.debug(HexCodec.toHexString(bytesToSend));
        byte[] result = transceive(bytesToSend);
        updateResult = isSuccessStatus(result);
      } catch (ParseException e) {
        logger.error(Log.getStackTraceString(e));
        throw new com.calnelio.tsm.secureElementLayer.protocol.SEException(e);
      } catch (Exception e) {
        logger.error(Log.getStackTraceString(e));
        throw new com.calnelio.tsm.secureElementLayer.protocol.SEException(e);
      }

      if (updateResult) {
        actualReturnCode = 49188;
      } else {
        actualReturnCode = 49189;
      }
    } else {
      actualReturnCode = readStatusResult;
    }
    return actualReturnCode;
  }

  /**
   * Returns the COPNI field-sense status; null for a UICC.
   */
  public String getCopniCardId() throws CopniCommunicationException {
    return seType == 0 ? ((CopniSecureElement) seConnection).getFieldSenseStatus() : null;
  }

  /**
   * A null connection or an unknown type reports false.
   */
  public boolean isSeConnected() {
    boolean connected = false;
    if (seConnection != null) {
      if (seType == 0) {
        CopniSecureElement copniSE = (CopniSecureElement) seConnection;
        connected = copniSE.isConnected();
      } else if (seType == 1) {
        UiccSecureElement uiccSE = (UiccSecureElement) seConnection;
        connected = uiccSE.isConnected();
      }
    }

    logger.debug("isSeConnected = " + connected);

    return connected;
  }

  /**
   * Builds the standard ISO 7816 SELECT by name: header 00 A4 04 00, one Lc byte, the AID and Le
   * 00. A 7-byte AID gives "00A4040007" + aid + "00", 13 bytes in all. Returns null if hexToBytes
   * throws ParseException.
   */
  public byte[] buildSelectApdu(String aid) {
    String aidLength = HexCodec.intToHexByte(aid.length() / 2);
    String hexApdu =
        "00A40400"
            + aidLength
            + aid
            + "00";
    byte[] apdu;
    try {
      apdu = HexCodec.hexToBytes(hexApdu);
      return apdu;
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return null;
  }

  public Map<String, String> readAidStatusMap() throws AppException {
    // The field is replaced before the read, so after any failure both the field and the result
    // are empty or partly filled.
    aidStatusMap = new HashMap<>();
    try {
      int statusWord = readAppDirectoryStatus();
      if (statusWord != 49190) {
        // This AppException is thrown inside the try and caught by the method's own catch, so
        // callers get an empty map instead of an exception.
        throw new AppException("Fail to read application directory");
      } else {
        // entries: status byte, AID length byte, AID; a "00" status ends the list
        String directoryData = appDirectoryData;
        ByteArrayInputStream bais = new ByteArrayInputStream(HexCodec.hexToBytes(directoryData));
        byte[] tag = new byte[1];
        // Example: payload "01" "07" "A0000000031010" "00" gives {A0000000031010=01}. The first 00
        // status stops parsing, so the zero padding after the last entry is skipped.
        while (bais.read(tag) != -1) {
          String aidStatus = HexCodec.toHexString(tag);
          if (aidStatus.equals("00")) {
            break;
          } else {
            byte[] lengthBytes = new byte[1];
            bais.read(lengthBytes);
            // The length byte goes through hex, so it is read as unsigned ("07" gives 7). At end
            // of stream the array stays zero, which gives an empty AID.
            int aidLength = HexCodec.hexToInt(HexCodec.toHexString(lengthBytes));
            byte[] aidBytes = new byte[aidLength];
            bais.read(aidBytes);
            String aid = HexCodec.toHexString(aidBytes);
            aidStatusMap.put(aid, aidStatus);
          }
        }
      }
    } catch (Exception e) {
      logger.error(Log.getStackTraceString(e));
    }

    logger.debug("aidStatusMap from directory file=" + aidStatusMap.toString());

    return (aidStatusMap == null) ? new HashMap<String, String>() : aidStatusMap;
  }

  public int getSeType() {
    return seType;
  }

  public final Map<String, String> getAidStatusMap() {
    return aidStatusMap;
  }

  /**
   * The UICC implementation always returns 0.
   */
  public int getConnectionType() {
    return seConnection.getConnectionType();
  }

  public InitializationEndListener getListener() {
    return listener;
  }

  public boolean isInitialized() {
    return initialized;
  }
}
