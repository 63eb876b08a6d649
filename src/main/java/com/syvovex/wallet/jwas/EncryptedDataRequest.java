/*
 * Models a message carrying an owner reference, SE id and type, a key index and encrypted data,
 * each under a Gson JSON key. Its prefix takes every field except the owner reference, then the
 * inherited timestamp.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class EncryptedDataRequest extends JwasRequest {

    /**
     * Serialized as ref_owner but not part of buildSigningPrefix, so its value does not change the
     * prefix.
     */
    @SerializedName("ref_owner") private String refOwner;
    @SerializedName("se_id") private String seId;
    @SerializedName("se_type") private String seType;
    @SerializedName("key_index") private String keyIndex;
    @SerializedName("encrypted_data") private String encryptedData;
    
    @Override
    public String buildSigningPrefix() {
        // Order is se_id, se_type, key_index, encrypted_data, timestamp with no separators; seId
        // "A1", seType "2" and the rest null give "A12".
        return new StringBuffer()
        .append(seId == null ? "" : seId)
        .append(seType == null ? "" : seType)
        .append(keyIndex == null ? "" : keyIndex)
        .append(encryptedData == null ? "" : encryptedData)
        .append(timestamp == null ? "" : timestamp)
        .toString();
    }

    public void setSeId(String seId) {
        this.seId = seId;
    }

    public void setSeType(String seType) {
        this.seType = seType;
    }

    public String getSeId() {
        return seId;
    }

    public void setRefOwner(String refOwner) {
        this.refOwner = refOwner;
    }

    public String getSeType() {
        return seType;
    }

    public void setKeyIndex(String keyIndex) {
        this.keyIndex = keyIndex;
    }

    public String getRefOwner() {
        return refOwner;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getKeyIndex() {
        return keyIndex;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

}
