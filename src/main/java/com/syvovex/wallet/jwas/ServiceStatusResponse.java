/*
 * Holds a reply with the same five fields and JSON keys as ServiceResponse (return code, action,
 * service id, service version and SE type), but defines only the success code "00".
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class ServiceStatusResponse extends JwasRequest {

    public static final String successCode = "00";
    
    @SerializedName("rc") private String returnCode;
    @SerializedName("action") private String action;
    @SerializedName("service_id") private String serviceId;
    @SerializedName("service_version") private String serviceVersion;
    @SerializedName("se_type") private String seType;

    @Override
    public String buildSigningPrefix() {
        // Appends rc, action, service_id, service_version, se_type and the timestamp in that order
        // with nothing between them, so it yields the same string as ServiceResponse for equal
        // field values; for example, rc "00" and version "3" alone give "003".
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
