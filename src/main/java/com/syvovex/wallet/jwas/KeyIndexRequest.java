/*
 * Models a message naming an SE by id and type, a key index and an owner reference, each mapped to
 * a JSON key by Gson. Its prefix leaves out the owner reference.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class KeyIndexRequest extends JwasRequest {

    @SerializedName("ref_owner") private String refOwner;
    @SerializedName("se_id") private String seId;
    @SerializedName("se_type") private String seType;
    @SerializedName("key_index") private String keyIndex;
    
    @Override
    public String buildSigningPrefix() {
        // Joins se_id, se_type, key_index and the inherited timestamp in that order; seType "1",
        // keyIndex "05" and the others null give "105".
        return new StringBuffer()
        .append(seId == null ? "" : seId)
        .append(seType == null ? "" : seType)
        .append(keyIndex == null ? "" : keyIndex)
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

    public String getKeyIndex() {
        return keyIndex;
    }

}
