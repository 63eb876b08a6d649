/*
 * Holds a saved coupon as three text fields: its coupon id, the coupon data as one string, and a
 * download id. Nothing ties couponData to couponId; each field is set and read on its own and
 * starts null.
 */
package com.syvovex.wallet.domain;

public class SavedCoupon {

	private String couponId;
    private String couponData;
    private String downloadId;

    public String getCouponData() {
        return couponData;
    }

    public void setCouponData(String couponData) {
        this.couponData = couponData;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

}
