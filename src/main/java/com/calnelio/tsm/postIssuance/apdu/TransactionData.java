package com.calnelio.tsm.postIssuance.apdu;

import com.calnelio.tsm.postIssuance.util.PostIssuanceUtils;

/**
 * Holds hex-string values gathered by IssuerScriptProcessor from the GPO, the records and the
 * first Generate AC, and sent as the chip request data. No setter checks its value, and a field
 * that is never set stays null.
 */
public class TransactionData {
    //5A	Application PAN
    private String pan; // Application PAN
    //5F34	Application PAN Sequence Number
    private String psn; // Application PAN Sequence Number
    //9F26	Application Cryptogram
    private String ac; // Application Cryptogram
    //9F27	Cryptogram Information Data
    private String cid; // Cryptogram Information Data
    //9F10	Issuer Application Data
    private String iad; // Issuer Application Data
    //9F36	Application Transaction Counter
    private String atc; // Application Transaction Counter
    //9F02	Amount Authorized
    private String amount; // Amount Authorized
    //9A	Transaction Date
    private String date; // Transaction Date
    //95	Terminal Verification Results
    private String tvr; // Terminal Verification Results
    //9C	Transaction Type
    private String transactionType; // Transaction Type
    //5F2A	Transaction Currency Code
    private String currency; // Transaction Currency Code
    //82	Application Interchange Profile
    private String aip; // Application Interchange Profile
    //9F1A	Terminal Country Code
    private String countryCode; // Terminal Country Code
    //9F37	Unpredictable Number
    private String unpredictableNumber; // Unpredictable Number    

    /**
     * Builds one hex string of TLVs in this fixed order, with no enclosing template. The 9F37
     * value is whatever setUnpredictableNumber received, which IssuerScriptProcessor fills with
     * the session id.
     */
    public final String toTlv() {
        StringBuffer buf = new StringBuffer();
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("5A", pan));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("5F34", psn));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9F26", ac));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9F27", cid));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9F10", iad));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9F36", atc));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9F02", amount));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9A", date));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("95", tvr));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9C", transactionType));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("5F2A", currency));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("82", aip));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9F1A", countryCode));
        buf.append(PostIssuanceUtils.appendLengthPrefixedValue("9F37", unpredictableNumber));
        return buf.toString();
    }

    public final void setPan(String pan) {
        this.pan = pan;
    }

    public final void setPsn(String psn) {
        this.psn = psn;
    }

    public final void setAc(String ac) {
        this.ac = ac;
    }

    public final void setCid(String cid) {
        this.cid = cid;
    }

    public final void setIad(String iad) {
        this.iad = iad;
    }

    public final void setAtc(String atc) {
        this.atc = atc;
    }

    public final void setAmount(String amount) {
        this.amount = amount;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public final void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    public final void setAip(String aip) {
        this.aip = aip;
    }

    public final void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public final void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }    
}
