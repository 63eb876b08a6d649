/*
 * Models a reply carrying a return code, action, service id, service version and SE type under
 * Gson JSON keys. It defines two return code constants, success "00" and pending "01", and its
 * prefix covers every own field before the inherited timestamp.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class ServiceResponse extends JwasRequest {

    public static final String successCode = "00";
    /**
     * A second non-error outcome beside successCode; ServiceStatusResponse, with the same fields,
     * has no such constant.
     */
    public static final String pendingCode = "01";
    
    @SerializedName("rc") private String returnCode;
    @SerializedName("action") private String action;
    @SerializedName("service_id") private String serviceId;
    @SerializedName("service_version") private String serviceVersion;
    @SerializedName("se_type") private String seType;

    @Override
    public String buildSigningPrefix() {
        // Order is rc, action, service_id, service_version, se_type, timestamp; rc "01", action
        // "I" and seType "2" with the rest null give "01I2" plus the timestamp.
        return new StringBuffer()
                .append(returnCode == null ? "" : returnCode)
                .append(action == null ? "" : action)
                .append(serviceId == null ? "" : serviceId)
                .append(serviceVersion == null ? "" : serviceVersion)
                .append(seType == null ? "" : seType)
                .append(timestamp == null ? "" : timestamp)
                .toString();
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public void setAction(String action) {
        this.action = action;
    }
    
    public String getReturnCode() {
        return returnCode;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getAction() {
        return action;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setSeType(String seType) {
        this.seType = seType;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }
    
    public String getSeType() {
        return seType;
    }
    
}
