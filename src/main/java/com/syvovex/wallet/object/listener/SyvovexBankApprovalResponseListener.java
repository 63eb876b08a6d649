/*
 * Callback that receives the bank approval response as one result string.
 */
package com.syvovex.wallet.object.listener;

public interface SyvovexBankApprovalResponseListener {
    void notifyBankApprovalResponse(String result);
}
