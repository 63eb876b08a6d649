/*
 * Holds one coupon's record as a plain mutable object: identifiers, discount terms, validity
 * window, issuer, merchant location and display text. Every field is an unvalidated String except
 * the isAttached flag. Ten text fields (title, shortDesc, longDesc, termsConditions,
 * couponIssuerName, category, merchantName, merchantCountry, merchantCity, merchantAddress) also
 * have suffix-1 and suffix-2 variants, each with its own accessors and no link to the base field.
 * No method derives one field from another, so each getter returns exactly what was last set, or
 * null if nothing was.
 */
package com.syvovex.wallet.domain;

public class CouponDetails {

    /**
     * No constructor is declared, so the implicit one leaves every String null until its setter
     * runs; nothing here checks this id's format or uniqueness.
     */
    private String couponId;
    private String productId;
    private String category;
    /**
     * Amount and percentage are separate text fields, and no rule stops both from being set; since
     * nothing parses them, "5" and "5.00" stay distinct strings and any arithmetic must parse them
     * first.
     */
    private String discAmount;
    private String discPercentage;
    /**
     * Merchant id, name, address and location are independent strings; setting merchantId does not
     * look up or fill any of the others.
     */
    private String merchantId;
    private String merchantName;
    /**
     * Coordinates are text, so a caller needing a distance must parse them, e.g.
     * Double.parseDouble("1.35"); a malformed value fails at that parse, not here.
     */
    private String merchantLongitude;
    private String merchantLatitude;
    private String merchantAddress;
    private String merchantCity;
    private String merchantCountry;
    private String merchantPostalCode;
    /**
     * Validity dates have no format or ordering check, so an end date earlier than the start date
     * is stored as given.
     */
    private String valStartDate;
    private String valEndDate;
    /**
     * Kept as text like the discount fields; an empty or null value is stored unchanged.
     */
    private String minPurchase;
    /**
     * Issuer id and issuer name are set separately and never checked against each other.
     */
    private String couponIssuerId;
    private String couponIssuerName;
    /**
     * Stored verbatim; its bounds are not split or parsed here.
     */
    private String binRange;
    /**
     * Base display text; the suffix-1 and suffix-2 variants further down are separate fields of
     * the same type, each filled only by its own setter.
     */
    private String title;
    private String shortDesc;
    private String longDesc;
    private String termsConditions;
    /**
     * Both URLs are plain text; nothing here checks that they parse as URLs or what scheme they
     * use.
     */
    private String imageUrl;
    private String merchantUrl;
    /**
     * Start of the suffixed copies; none is filled from, or kept in step with, its unsuffixed
     * field, so changing title leaves title1 and title2 as they were.
     */
    private String couponIssuerName1;
    private String title1;
    private String shortDesc1;
    private String longDesc1;
    private String termsConditions1;
    private String couponIssuerName2;
    private String category1;
    private String category2;
    private String title2;
    private String shortDesc2;
    private String longDesc2;
    private String termsConditions2;
    private String merchantName1;
    private String merchantName2;
    private String merchantCountry1;
    private String merchantCountry2;
    private String merchantCity1;
    private String merchantCity2;
    private String merchantAddress1;
    private String merchantAddress2;
    /**
     * Text like the rest, with no length or format check.
     */
    private String aid;
    /**
     * The only non-String field and the only one with a default. It is boxed, so
     * setIsAttached(null) replaces false with null, and a caller that then unboxes it, as in if
     * (d.getIsAttached()), gets a NullPointerException.
     */
    private Boolean isAttached = false;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getBinRange() {
        return binRange;
    }

    public void setBinRange(String binRange) {
        this.binRange = binRange;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory1() {
        return category1;
    }

    public void setCategory1(String category1) {
        this.category1 = category1;
    }

    public String getCategory2() {
        return category2;
    }

    public void setCategory2(String category2) {
        this.category2 = category2;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getCouponIssuerId() {
        return couponIssuerId;
    }

    public void setCouponIssuerId(String couponIssuerId) {
        this.couponIssuerId = couponIssuerId;
    }

    public String getCouponIssuerName() {
        return couponIssuerName;
    }

    public void setCouponIssuerName(String couponIssuerName) {
        this.couponIssuerName = couponIssuerName;
    }

    public String getCouponIssuerName1() {
        return couponIssuerName1;
    }

    public void setCouponIssuerName1(String couponIssuerName1) {
        this.couponIssuerName1 = couponIssuerName1;
    }

    public String getCouponIssuerName2() {
        return couponIssuerName2;
    }

    public void setCouponIssuerName2(String couponIssuerName2) {
        this.couponIssuerName2 = couponIssuerName2;
    }

    public String getDiscAmount() {
        return discAmount;
    }

    /**
     * Overwrites any earlier amount and leaves discPercentage untouched, so a record can hold both
     * kinds of discount at once.
     */
    public void setDiscAmount(String discAmount) {
        this.discAmount = discAmount;
    }

    public String getDiscPercentage() {
        return discPercentage;
    }

    public void setDiscPercentage(String discPercentage) {
        this.discPercentage = discPercentage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Final, like its setter, so unlike the other accessors a subclass cannot change how the
     * attached flag is read or written.
     */
    public final Boolean getIsAttached() {
        return isAttached;
    }

    public final void setIsAttached(Boolean isAttached) {
        this.isAttached = isAttached;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public String getLongDesc1() {
        return longDesc1;
    }

    public void setLongDesc1(String longDesc1) {
        this.longDesc1 = longDesc1;
    }

    public String getLongDesc2() {
        return longDesc2;
    }

    public void setLongDesc2(String longDesc2) {
        this.longDesc2 = longDesc2;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public String getMerchantAddress1() {
        return merchantAddress1;
    }

    public void setMerchantAddress1(String merchantAddress1) {
        this.merchantAddress1 = merchantAddress1;
    }

    public String getMerchantAddress2() {
        return merchantAddress2;
    }

    public void setMerchantAddress2(String merchantAddress2) {
        this.merchantAddress2 = merchantAddress2;
    }

    public String getMerchantCity() {
        return merchantCity;
    }

    public void setMerchantCity(String merchantCity) {
        this.merchantCity = merchantCity;
    }

    public String getMerchantCity1() {
        return merchantCity1;
    }

    public void setMerchantCity1(String merchantCity1) {
        this.merchantCity1 = merchantCity1;
    }

    public String getMerchantCity2() {
        return merchantCity2;
    }

    public void setMerchantCity2(String merchantCity2) {
        this.merchantCity2 = merchantCity2;
    }

    public String getMerchantCountry() {
        return merchantCountry;
    }

    public void setMerchantCountry(String merchantCountry) {
        this.merchantCountry = merchantCountry;
    }

    public String getMerchantCountry1() {
        return merchantCountry1;
    }

    public void setMerchantCountry1(String merchantCountry1) {
        this.merchantCountry1 = merchantCountry1;
    }

    public String getMerchantCountry2() {
        return merchantCountry2;
    }

    public void setMerchantCountry2(String merchantCountry2) {
        this.merchantCountry2 = merchantCountry2;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantLatitude() {
        return merchantLatitude;
    }

    public void setMerchantLatitude(String merchantLatitude) {
        this.merchantLatitude = merchantLatitude;
    }

    public String getMerchantLongitude() {
        return merchantLongitude;
    }

    public void setMerchantLongitude(String merchantLongitude) {
        this.merchantLongitude = merchantLongitude;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantName1() {
        return merchantName1;
    }

    public void setMerchantName1(String merchantName1) {
        this.merchantName1 = merchantName1;
    }

    public String getMerchantName2() {
        return merchantName2;
    }

    public void setMerchantName2(String merchantName2) {
        this.merchantName2 = merchantName2;
    }

    public String getMerchantPostalCode() {
        return merchantPostalCode;
    }

    public void setMerchantPostalCode(String merchantPostalCode) {
        this.merchantPostalCode = merchantPostalCode;
    }

    public String getMerchantUrl() {
        return merchantUrl;
    }

    public void setMerchantUrl(String merchantUrl) {
        this.merchantUrl = merchantUrl;
    }

    public String getMinPurchase() {
        return minPurchase;
    }

    public void setMinPurchase(String minPurchase) {
        this.minPurchase = minPurchase;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getShortDesc1() {
        return shortDesc1;
    }

    public void setShortDesc1(String shortDesc1) {
        this.shortDesc1 = shortDesc1;
    }

    public String getShortDesc2() {
        return shortDesc2;
    }

    public void setShortDesc2(String shortDesc2) {
        this.shortDesc2 = shortDesc2;
    }

    public String getTermsConditions() {
        return termsConditions;
    }

    public void setTermsConditions(String termsConditions) {
        this.termsConditions = termsConditions;
    }

    public String getTermsConditions1() {
        return termsConditions1;
    }

    public void setTermsConditions1(String termsConditions1) {
        this.termsConditions1 = termsConditions1;
    }

    public String getTermsConditions2() {
        return termsConditions2;
    }

    public void setTermsConditions2(String termsConditions2) {
        this.termsConditions2 = termsConditions2;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle1() {
        return title1;
    }

    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public String getValEndDate() {
        return valEndDate;
    }

    /**
     * No comparison with valStartDate happens here, so the two dates can be set in either order.
     */
    public void setValEndDate(String valEndDate) {
        this.valEndDate = valEndDate;
    }

    public String getValStartDate() {
        return valStartDate;
    }

    public void setValStartDate(String valStartDate) {
        this.valStartDate = valStartDate;
    }

}
