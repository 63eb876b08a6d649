/*
 * Wraps one return code under the Gson key "rc" and the success value "00"; its prefix is the code
 * followed by the inherited timestamp, so a null code with timestamp T gives T.
 */
package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

public class ReturnCodeResponse extends JwasRequest {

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
