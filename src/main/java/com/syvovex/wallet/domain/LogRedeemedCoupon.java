/*
 * Pairs two text values, ctrd and downloadId, in a mutable object whose fields start null and
 * change only through their setters.
 */
package com.syvovex.wallet.domain;

public class LogRedeemedCoupon {

    private String ctrd;
    private String downloadId;

    public String getCtrd() {
        return ctrd;
    }

    public void setCtrd(String ctrd) {
        this.ctrd = ctrd;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

}
