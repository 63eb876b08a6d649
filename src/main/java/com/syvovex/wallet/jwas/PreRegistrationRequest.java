/*
 * Models a message with an owner reference, SE id and type, a verification code and an extra
 * value, each under a Gson JSON key; its prefix takes all of these but the owner reference, then
 * the timestamp.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

/**
 * Built by JwasOperation.registerPreService. veri_code gets the caller's passcode argument, and
 * extra is passed through unchanged.
 */
public class PreRegistrationRequest extends JwasRequest {

    /**
     * Sent as ref_owner and set from the bank code by registerPreService, but not part of the
     * prefix.
     */
    @SerializedName("ref_owner") private String refOwner;
    @SerializedName("se_id") private String seId;
    @SerializedName("se_type") private String seType;
    @SerializedName("veri_code") private String veriCode;
    @SerializedName("extra") private String extra;
    
    @Override
    public String buildSigningPrefix() {
        // Order is se_id, se_type, veri_code, extra, timestamp; nulls add nothing, so a null extra
        // with seId "S", seType "2" and veriCode "99" gives "S299" plus the timestamp.
        return new StringBuffer()
        .append(seId == null ? "" : seId)
        .append(seType == null ? "" : seType)
        .append(veriCode == null ? "" : veriCode)
        .append(extra == null ? "" : extra)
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

    public void setVeriCode(String veriCode) {
        this.veriCode = veriCode;
    }
    
    public String getRefOwner() {
        return refOwner;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getVeriCode() {
        return veriCode;
    }

    public String getExtra() {
        return extra;
    }

}
