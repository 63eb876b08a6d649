/*
 * Carries the criteria of one coupon query as text fields: category, merchant, coupon id, a
 * latitude/longitude pair, lang, autosave and sort. Every field starts null and changes only
 * through its setter. Nothing is parsed or checked, so autosave and sort keep whatever string the
 * caller gives, and an unset criterion reads back as null.
 */
package com.syvovex.wallet.domain;

public class CouponSearch {

    private String category;
    private String merchant;
    private String couponId;
    /**
     * Latitude and longitude have independent setters; nothing here requires both to be set
     * together.
     */
    private String latitude;
    private String longitude;
    private String lang;
    private String autosave;
    private String sort;

    public String getAutosave() {
        return autosave;
    }

    public void setAutosave(String autosave) {
        this.autosave = autosave;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

}
