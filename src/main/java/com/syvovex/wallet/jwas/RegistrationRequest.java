/*
 * Models a message with an owner reference, SE id and type, a registration id and an OS type, each
 * under a Gson JSON key. registerGcm fills it from WalletInfo, its gcmId argument and the fixed
 * flag "1".
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class RegistrationRequest extends JwasRequest {

    @SerializedName("ref_owner") private String refOwner;
    @SerializedName("se_id") private String seId;
    @SerializedName("se_type") private String seType;
    @SerializedName("reg_id") private String regId;
    @SerializedName("os_type") private String osType;
    
    @Override
    public String buildSigningPrefix() {
        // Joins se_id, se_type, reg_id, os_type and the timestamp, leaving out ref_owner; seType
        // "2", regId "R" and osType "1" with a null seId give "2R1" plus the timestamp.
        return new StringBuffer()
        .append(seId == null ? "" : seId)
        .append(seType == null ? "" : seType)
        .append(regId == null ? "" : regId)
        .append(osType == null ? "" : osType)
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

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getRefOwner() {
        return refOwner;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getRegId() {
        return regId;
    }

    public String getOsType() {
        return osType;
    }

}
