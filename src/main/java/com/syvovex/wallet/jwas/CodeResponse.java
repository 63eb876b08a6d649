/*
 * Holds a message whose one own field is the return code, JSON key "rc", with "00" as its success
 * constant; its prefix is that code then the inherited timestamp, nulls adding nothing.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class CodeResponse extends JwasRequest {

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
