/*
 * Builds and parses the hex messages of the post-issuance exchange. Outgoing messages are
 * assembled as hex text from fixed codes and length-checked fields, framed by wrapMessage as 02,
 * length, body, 03, and converted to bytes. Incoming framed messages are unwrapped by
 * extractMessage and cut at fixed character offsets, with one-byte length fields doubled into
 * hex-character counts; TLV inputs are read through BerTlvReader and RecordParser queries instead.
 * Failures are reported as FormatException or ProtocolException, while some methods let other
 * exceptions pass through.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import com.calnelio.tsm.postIssuance.exception.FormatException;
import com.calnelio.tsm.postIssuance.exception.ProtocolException;
import com.calnelio.tsm.postIssuance.util.PostIssuanceUtils;
import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.tlv.BerTlvReader;
import com.calnelio.tsm.util.HexUtils;

import java.nio.ByteBuffer;

public class PostIssuanceMessages
{
  public static InitUpdateResponse parseInitUpdateResponse(byte[] data)
    throws ProtocolException, Exception
  {
	String[] queries = { "/80" };
	BerTlvReader tlvReader = null;
    try
    {
      // The input is read as BER-TLV, and vals[0] is the hex text RecordParser finds for the query
      // /80.
      tlvReader = new BerTlvReader(data);
      String[] vals = RecordParser.extractValues(tlvReader, 0, queries);
      InitUpdateResponse retObj = new InitUpdateResponse();
      String value = vals[0];
      // Value layout in hex characters: 0 to 4 header, 4 to 6 length byte, then the payload and a
      // 16-character cryptogram.
      retObj.setHeader(value.substring(0, 4));
      retObj.setLengthHex(value.substring(4, 6));
      byte[] bLength = HexUtils.hexToBytes(retObj.getLengthHex());
      // The length byte counts bytes, so doubling gives hex characters: 0x08 puts the payload at 6
      // to 22 and the cryptogram at 22 to 38.
      int length = bLength[0] << 1;
      retObj.setPayload(value.substring(6, 6 + length));
      int paySessionLength = 6 + length;
      retObj.setCryptogram(value.substring(paySessionLength, paySessionLength + 16));
      return retObj;
    }
    catch (IndexOutOfBoundsException e)
    {
      // Substring overruns and hex conversion errors both become ProtocolException with the
      // original message; other exceptions are rethrown unchanged.
      throw new ProtocolException(e.getMessage());
    }
    catch (NumberFormatException e)
    {
      throw new ProtocolException(e.getMessage());
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  public static StatusMessage parseStatusMessage(String message0000)
    throws FormatException
  {
    StatusMessage retObj = new StatusMessage();

    String message = extractMessage(message0000);
    // The unwrapped body must be exactly 10 hex characters: a 4-character header that must read
    // 0000, then 2 reserved, 2 status and 2 unused.
    if ((message == null) || (message.length() != 10))
      throw new FormatException("Message 0000 is null or format is wrong");
    try
    {
      retObj.setHeader(message.substring(0, 4));
      if ((retObj.getHeader() == null) || (retObj.getHeader().compareTo("0000") != 0))
      {
        throw new FormatException("Message header is wrong");
      }
      retObj.setReserved(message.substring(4, 6));
      retObj.setStatus(message.substring(6, 8));
      retObj.setUnused(message.substring(8, 10));
    }
    catch (FormatException e) {
      // The header check's own exception is caught here too and rewrapped, so callers see Message
      // 0000 error : Message header is wrong.
      throw new FormatException("Message 0000 error : " + e.getMessage());
    }
    catch (Exception e)
    {
      throw new FormatException("Message 0000 error : " + e.getMessage());
    }
    return retObj;
  }

  public static byte[] buildExternalAuthenticate(String aid, String counter, String challenge, String cryptogram)
    throws FormatException
  {
    // Each field has a fixed length in hex characters (20, 4, 12, 16); with the 10-character
    // prefix the body is 62 characters, that is 31 bytes.
    if ((aid == null) || (aid.length() != 20))
      throw new FormatException("Message 0201 : Mobile Application Identifier's length not fulfill requirement");
    if ((counter == null) || (counter.length() != 4))
      throw new FormatException("Message 0201 : Mobile Sequence Counter's length not fulfill requirement");
    if ((challenge == null) || (challenge.length() != 12))
      throw new FormatException("Message 0201 : Card Challenge's length not fulfill requirement");
    if ((cryptogram == null) || (cryptogram.length() != 16)) {
      throw new FormatException("Message 0201 : Card Cryptogram's length not fulfill requirement");
    }
    try {
      String message = "0201018000" + aid + counter + challenge + cryptogram;
      String text = wrapMessage(message);
      byte[] data = HexUtils.hexToBytes(text);
      return data; } catch (IndexOutOfBoundsException e) {
    }
    catch (NumberFormatException e) {
    }
    catch (Exception e) {
    }
    // Every conversion failure lands in one of the empty catches above and falls through to this
    // single exception.
    throw new FormatException("Message 0201 : Could not convert message 0201");
  }

  public static byte[] buildTransactionRequest(String processingType, String aid, String countryCode, String counter, String info, String msu, String balance)
    throws FormatException, Exception
  {
    StringBuffer message = new StringBuffer();
    if ((processingType == null) || (processingType.length() != 2))
      throw new FormatException("Message 0301 : Processing Type's length not fulfill requirement");
    if ((aid == null) || (aid.length() != 20))
      throw new FormatException("Message 0301 : Mobile Application Identifier's length not fulfill requirement");
    if ((countryCode == null) || (countryCode.length() != 4))
      throw new FormatException("Message 0301 : Terminal Country Code's length not fulfill requirement");
    if ((counter == null) || (counter.length() != 4))
      throw new FormatException("Message 0301 : Mobile Sequence Counter's length not fulfill requirement");
    if ((counter == null) || (counter.length() != 4))
      throw new FormatException("Message 0301 : Mobile Sequence Counter's length not fulfill requirement");
    // info and balance are not checked; they are appended as given, and a null would be appended
    // as the text null.
    if (msu == null)
      throw new FormatException("MSU is null");
    // Body layout: 0301, 01, 8000, processing type, AID, country code, 00, counter, which makes 42
    // fixed characters, followed by info, MSU and balance.
    message.append("0301");
    message.append("01");
    message.append("8000");
    message.append(processingType);
    message.append(aid);
    message.append(countryCode);
    message.append("00");
    message.append(counter);
    message.append(info);
    message.append(msu);
    message.append(balance);
    // There is no try here, so a failing hex conversion propagates as is rather than as
    // FormatException.
    return HexUtils.hexToBytes(wrapMessage(message.toString()));
  }

  public static byte[] buildInitRequest(String description)
    throws FormatException
  {
    try
    {
      // description is appended without any check; every failure of wrapping or conversion becomes
      // FormatException.
      String message = "010101" + description;
      String wrapped = wrapMessage(message);
      byte[] data = HexUtils.hexToBytes(wrapped);
      return data; } catch (IndexOutOfBoundsException e) {
      throw new FormatException("Could not construct message 0101, format not expected");
    }
    catch (NumberFormatException e) {
      throw new FormatException("Could not construct message 0101, format not expected");
    }
    catch (Exception e) {
      throw new FormatException("Could not construct message 0101");
    }
  }

  public static SelectResponse parseSelectResponse(String message0104)
    throws FormatException
  {
    SelectResponse response = new SelectResponse();

    String message = extractMessage(message0104);
    // The body must be 24 hex characters: a 4-character header reading 0104, 2 sequence, 2 flags
    // and 16 payload.
    if ((message == null) || (message.length() != 24))
      throw new FormatException("Message 0104 is null or format is wrong");
    try
    {
      response.setHeader(message.substring(0, 4));
      if ((response.getHeader() == null) || (response.getHeader().compareTo("0104") != 0))
      {
        throw new FormatException("Message header is wrong");
      }
      response.setSequence(message.substring(4, 6));
      response.setFlags(message.substring(6, 8));
      response.setPayload(message.substring(8, 24));
    }
    catch (FormatException e) {
      throw new FormatException("Message 0104 error : " + e.getMessage());
    }
    catch (Exception e)
    {
      throw new FormatException("Message 0104 error : " + e.getMessage());
    }
    return response;
  }

  public static CardRecordA parseUpdateResponse(String message0204)
    throws FormatException
  {
    CardRecordA retObj = new CardRecordA();
    // Unlike the 0000 and 0104 parsers, this one calls extractMessage inside the try, so framing
    // errors also get the Message 0204 error prefix.
    if ((message0204 == null) || (message0204.length() <= 0))
    {
      throw new FormatException("Message 0204 is null");
    }
    try
    {
      String message = extractMessage(message0204);
      // The whole body is stored first, then cut at fixed offsets: a 4-character header that must
      // read 0204, then 2, 2, 42, 106, 8 and 6 characters, ending at 170.
      retObj.setResponseCode(message);
      retObj.setIssuerId(message.substring(0, 4));
      if ((retObj.getIssuerId() == null) || (retObj.getIssuerId().compareTo("0204") != 0))
      {
        throw new FormatException();
      }
      retObj.setCardNumber(message.substring(4, 6));
      retObj.setExpiryDate(message.substring(6, 8));
      retObj.setSerialNumber(message.substring(8, 50));
      retObj.setPhoneId(message.substring(50, 156));
      retObj.setSessionId(message.substring(156, 164));
      retObj.setMessageId(message.substring(164, 170));
      retObj.setApplicationId(message.substring(170, 172));
      byte[] bLength = HexUtils.hexToBytes(retObj.getApplicationId());
      // Masking with 0xFF reads the length byte as unsigned: 0x0A gives 20 characters at 172 to
      // 192, and the closing 16 characters sit at 192 to 208; a zero length skips the field.
      int length = (bLength[0] & 0xFF) << 1;
      if (length > 0)
        retObj.setRequestReason(message.substring(172, 172 + length));
      int prevSize = 172 + length;
      int currentSize = prevSize + 16;
      retObj.clearResponseCode(message.substring(prevSize, currentSize));
      return retObj;
    }
    catch (FormatException e) {
      throw new FormatException("Message 0204 error : " + e.getMessage());
    }
    catch (Exception e)
    {
      throw new FormatException("Message 0204 error : " + e.getMessage());
    }
  }

  public static TransactionInfo parseInitializeUpdate(String message0202)
    throws FormatException
  {
    TransactionInfo retObj = new TransactionInfo();
    try
    {
      // The argument is used without unframing; fields sit at fixed offsets 0-20, 20-24, 24-28,
      // 28-40 and 40-56, so at least 56 characters are needed.
      retObj.setSessionId(message0202.substring(0, 20));
      retObj.clearCardType(message0202.substring(20, 24));
      retObj.setCardType(message0202.substring(24, 28));
      retObj.setRegion(message0202.substring(28, 40));
      retObj.setTerminal(message0202.substring(40, 56));
      return retObj; } catch (IndexOutOfBoundsException e) {
    }
    catch (Exception e) {
    }
    // Any failure, including a null argument, ends here with the same message.
    throw new FormatException("Interprete initialize update message error");
  }

  public static CardRecordB parseRecordResponse(String message0302)
    throws FormatException
  {
    CardRecordB retObj = new CardRecordB();
    if ((message0302 == null) || (message0302.length() <= 0))
    {
      throw new FormatException("Message 0302 is null");
    }
    try
    {
      String message = extractMessage(message0302);
      retObj.setIssuerId(message.substring(0, 4));
      if ((retObj.getIssuerId() == null) || (retObj.getIssuerId().compareTo("0302") != 0))
      {
        throw new FormatException();
      }
      retObj.setResponseCode(message);
      // Fixed part: 2, 2, 4 and 12 characters after the header, then a length byte at 24 to 26
      // that sizes the next field.
      retObj.setCardNumber(message.substring(4, 6));
      retObj.setExpiryDate(message.substring(6, 8));
      retObj.setSerialNumber(message.substring(8, 12));
      retObj.setPhoneId(message.substring(12, 24));
      retObj.setSessionId(message.substring(24, 26));
      byte[] bLength = HexUtils.hexToBytes(retObj.getSessionId());
      // Doubled into hex characters and capped at 242 (121 bytes); for example 05 gives 10
      // characters at 26 to 36.
      int length = bLength[0] << 1;
      if (length > 242) {
        throw new FormatException("Return balance length is not expected");
      }
      int pos = 26;
      retObj.setMessageId(message.substring(pos, pos + length));
      pos = pos + length;
      retObj.setApplicationId(message.substring(pos, pos + 2));
      pos += 2;
      bLength = HexUtils.hexToBytes(retObj.getApplicationId());
      // Second length byte, read unsigned: after the example above, 03 at 36 to 38 gives 6
      // characters at 38 to 44, leaving the closing 16 at 44 to 60.
      length = (bLength[0] & 0xFF) << 1;
      if (length > 510) {
        throw new FormatException("Chip data length is not expected");
      }
      retObj.setRequestReason(message.substring(pos, pos + length));
      pos += length;

      retObj.clearResponseCode(message.substring(pos, pos + 16));
      return retObj;
    }
    catch (FormatException e) {
      throw new FormatException("Message 0302 error : " + e.getMessage());
    }
    catch (Exception e)
    {
      throw new FormatException("Message 0302 error : " + e.getMessage());
    }
  }

  public static ScriptResponse parseIssuerScripts(String message0302)
    throws ProtocolException, Exception
  {
    String[] queries = { "/91", "/71", "/72" };
	BerTlvReader tlvReader = null;
    try
    {
      // The argument is hex text of TLV elements; only tags 91, 71 and 72 are queried, and an
      // absent tag leaves its field null.
      tlvReader = new BerTlvReader(HexUtils.hexToBytes(message0302));
      String[] vals = RecordParser.extractValues(tlvReader, 0, queries);
      ScriptResponse retObj = new ScriptResponse();
      if (vals[0] != null)
        retObj.setIssuerAuthData(vals[0]);
      if (vals[1] != null)
        retObj.setScript1(PostIssuanceUtils.wrapTlv(stripIdentifier(vals[1]), "71"));
      if (vals[2] != null)
        retObj.setScript2(PostIssuanceUtils.wrapTlv(stripIdentifier(vals[2]), "72"));
      return retObj;
    }
    catch (IndexOutOfBoundsException e) {
      throw new ProtocolException(e.getMessage());
    }
    catch (NumberFormatException e)
    {
      throw new ProtocolException(e.getMessage());
    }
    catch (Exception e) {
      throw e;
    }
  }

  public static StatusCode parseBalance(String message0304)
    throws FormatException
  {
    StatusCode retObj = new StatusCode();
    if ((message0304 == null) || (message0304.length() <= 0))
    {
      throw new FormatException("Message Returned Balance is null");
    }
    try
    {
      // Fixed layout without framing: 2, 2, 3, 1 and 12 characters, so at least 20 characters are
      // needed.
      retObj.setMajorCode(message0304.substring(0, 2));
      retObj.setMinorCode(message0304.substring(2, 4));
      retObj.setStatus(message0304.substring(4, 7));
      retObj.setDetail(message0304.substring(7, 8));
      retObj.setReference(message0304.substring(8, 20));
      return retObj; } catch (IndexOutOfBoundsException e) {
      throw new FormatException("Message Returned Balance error : " + e.getMessage());
    }
    catch (Exception e) {
      throw new FormatException("Message Returned Balance error : " + e.getMessage());
    }
  }

  // Unwraps a "02" | 2-byte length | body | "03" frame and returns the body.
  public static String extractMessage(String message)
    throws FormatException
  {
    String start = message.substring(0, 2);
    String end = message.substring(message.length() - 2, message.length());
    if (start.compareTo("02") != 0 ||
      end.compareTo("03") != 0)
    {
      throw new FormatException("Message Extract error");
    }
    String hexLength = message.substring(2, 6);
    short lengthServer = 0;
    try {
      byte[] lengthByte = HexUtils.hexToBytes(hexLength);
      ByteBuffer buf = ByteBuffer.wrap(lengthByte);
      // getShort reads the two bytes big-endian as a signed short.
      lengthServer = buf.getShort();
    } catch (IndexOutOfBoundsException e) {
      throw new FormatException("Message Extract error");
    } catch (NumberFormatException e) {
      throw new FormatException("Message Extract error");
    } catch (Exception e) {
      throw new FormatException("Message Extract error");
    }

    // The length counts bytes, so the body ends at 6 plus twice that: 02000311223303 has length 3
    // and yields 112233.
    int length = 6 + (lengthServer << 1);
    return message.substring(6, length);
  }

  // Wraps the hex body into a "02" | length | body | "03" frame.
  private static String wrapMessage(String text) {
    StringBuffer message = new StringBuffer();
    // Integer division gives the byte count; for example a 62-character body is 31 bytes.
    int length = text.length() / 2;
    String value = "";
    // Up to 255 bytes, a 00 high byte is put before HexUtils.toHex of the count, forming the
    // two-byte field that extractMessage reads.
    if (length <= 255) {
      value = "00";
    }
    String lengthHex = HexUtils.toHex(length);
    lengthHex = value + lengthHex;
    message.append("02").append(lengthHex).append(text).append("03");
    return message.toString();
  }

  public static String formatAddress(String message)
    throws ProtocolException, Exception
  {
    try
    {
      int posInit = 0;
      int posEnd = 8;
      String ipa = message.substring(posInit, posEnd);
      byte[] address = HexUtils.hexToBytes(ipa);
      posInit = 8;
      posEnd = 12;
      String port = message.substring(posInit, posEnd);
      int portAddr = Integer.parseInt(port, 16);
      StringBuffer retAddress = new StringBuffer();
      return retAddress.append(String.valueOf(address[0] & 0xFF)).append(".").append(String.valueOf(address[1] & 0xFF)).append(".").append(String.valueOf(address[2] & 0xFF)).append(".").append(String.valueOf(address[3] & 0xFF)).append(":").append(String.valueOf(portAddr)).toString();
    }
    catch (IndexOutOfBoundsException e) {
      // Short input and bad hex become ProtocolException; other exceptions are rethrown unchanged.
      throw new ProtocolException(e.getMessage());
    } catch (NumberFormatException e) {
      throw new ProtocolException(e.getMessage());
    } catch (Exception e) {
      throw e;
    }
  }

  // Removes the 9F18 element from the TLV structure, if present.
  private static String stripIdentifier(String tlvStructure)
    throws Exception
  {
	String[] queries = { "/9F18" };
	BerTlvReader tlvReader = null;
    tlvReader = new BerTlvReader(HexUtils.hexToBytes(tlvStructure));
    String[] vals = RecordParser.extractValues(tlvReader, 0, queries);
    if ((vals != null) && (vals.length > 0) && (vals[0] != null))
    {
      // The element text is rebuilt as 9F18, then HexUtils.toHex of the value's byte count, then
      // the value, and String.replace removes every occurrence of that exact text.
      String newId = "9F18" + HexUtils.toHex(vals[0].length() / 2) + vals[0];
      return tlvStructure.replace(newId, "");
    }
    // Input without 9F18 is returned unchanged.
    return tlvStructure;
  }
}
