/*
 * Models a minimal SE message: owner reference, SE id and SE type under Gson JSON keys, with a
 * prefix built from id, type and timestamp only.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class SeReferenceRequest extends JwasRequest {

    @SerializedName("ref_owner") private String refOwner;
    @SerializedName("se_id") private String seId;
    @SerializedName("se_type") private String seType;
    
    @Override
    public String buildSigningPrefix() {
        // ref_owner is left out, so seId "X" and seType "3" give "X3" followed by the timestamp.
        return new StringBuffer()
        .append(seId == null ? "" : seId)
        .append(seType == null ? "" : seType)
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

    public String getRefOwner() {
        return refOwner;
    }

}
