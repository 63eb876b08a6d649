/*
 * Models a message holding a return code, two encrypted data strings and a key index, each mapped
 * to a JSON key by Gson. buildSigningPrefix joins all four with the inherited timestamp in a fixed
 * order, so reordering the appends changes the result.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class EncryptedDataPairResponse extends JwasRequest {
    
    public static final String successCode = "00";

    @SerializedName("rc") private String returnCode;
    @SerializedName("encrypted_data") private String encryptedData;
    @SerializedName("key_index") private String keyIndex;
    @SerializedName("encrypted_data_2") private String encryptedData2;
    
    @Override
    public String buildSigningPrefix() {
        // Order is rc, encrypted_data, key_index, encrypted_data_2, timestamp, with no separators
        // and nulls adding nothing: rc "00", key index "3" and everything else null give "003".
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
