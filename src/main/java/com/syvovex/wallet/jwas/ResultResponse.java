/*
 * Carries a single return code, serialized as "rc", beside the success value "00";
 * buildSigningPrefix joins that code and the inherited timestamp, so rc "00" with a null timestamp
 * yields just "00".
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class ResultResponse extends JwasRequest {
    
    public static final String successCode = "00";
    
    @SerializedName("rc") private String returnCode;

    @Override
    public String buildSigningPrefix() {
        return new StringBuffer()
                .append(returnCode == null ? "" : returnCode)
                .append(timestamp == null ? "" : timestamp)
                .toString();
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }
    
    public String getReturnCode() {
        return returnCode;
    }
    
}
