/*
 * Represents a reply with a return code, a key index and two encrypted data values, named for JSON
 * through Gson annotations, plus "00" as the success code. Its prefix covers every one of these
 * fields and then the timestamp from the base class.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class EncryptedDataResponse extends JwasRequest {
    
    public static final String successCode = "00";

    @SerializedName("rc") private String returnCode;
    @SerializedName("encrypted_data") private String encryptedData;
    @SerializedName("key_index") private String keyIndex;
    @SerializedName("encrypted_data_2") private String encryptedData2;
    
    @Override
    public String buildSigningPrefix() {
        // Fields go in the order rc, encrypted_data, key_index, encrypted_data_2, timestamp with
        // nothing between them; a null counts as empty, so only encrypted data "AB" and timestamp
        // T give "ABT".
        return new StringBuffer()
        .append(returnCode == null ? "" : returnCode)
        .append(encryptedData == null ? "" : encryptedData)
        .append(keyIndex == null ? "" : keyIndex)
        .append(encryptedData2 == null ? "" : encryptedData2)
        .append(timestamp == null ? "" : timestamp)
        .toString();
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setKeyIndex(String keyIndex) {
        this.keyIndex = keyIndex;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData2(String encryptedData2) {
        this.encryptedData2 = encryptedData2;
    }

    public String getKeyIndex() {
        return keyIndex;
    }

    public String getEncryptedData2() {
        return encryptedData2;
    }

}
