/*
 * Carries an owner reference, action name, SE id and type, a result and its description, each
 * under a Gson JSON key. Unlike the other request types in this package's files, its prefix starts
 * with the action rather than the SE id.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

/**
 * Used as the request message to notify the JWAS the action result.
 *  
 */
public class SeActionResult extends JwasRequest {
    
    /**
     * Serialized as ref_owner but kept out of buildSigningPrefix.
     */
    @SerializedName("ref_owner") private String refOwner;
    @SerializedName("action") private String action;
    @SerializedName("se_id") private String seId;
    @SerializedName("se_type") private String seType;
    @SerializedName("result") private String result;
    /**
     * Serialized as result_desc; when null it adds nothing to the prefix.
     */
    @SerializedName("result_desc") private String resultDesc;

    @Override
    public String buildSigningPrefix() {
        // Order is action, se_id, se_type, result, result_desc, timestamp with no separators;
        // action "A", seType "1", result "OK" and the rest null give "A1OK".
        return new StringBuffer()
                .append(action == null ? "" : action)
                .append(seId == null ? "" : seId)
                .append(seType == null ? "" : seType)
                .append(result == null ? "" : result)
                .append(resultDesc == null ? "" : resultDesc)
                .append(timestamp == null ? "" : timestamp)
                .toString();
    }

    public void setRefOwner(String refOwner) {
        this.refOwner = refOwner;
    }

    public void setAction(String action) {
        this.action = action;
    }
    
    public String getRefOwner() {
        return refOwner;
    }

    public void setSeId(String seId) {
        this.seId = seId;
    }

    public String getAction() {
        return action;
    }

    public void setSeType(String seType) {
        this.seType = seType;
    }

    public String getSeId() {
        return seId;
    }

    public void setResult(String result) {
        this.result = result;
    }
    
    public String getSeType() {
        return seType;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public String getResult() {
        return result;
    }
    
    public String getResultDesc() {
        return resultDesc;
    }

}
