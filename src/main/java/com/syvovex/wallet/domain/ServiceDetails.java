/*
 * Holds one payment service's details as a mutable object and can turn them into a CardInfo.
 * Fields are set one at a time through final setters. toCardInfo then copies twelve of them into a
 * fresh CardInfo, and toString renders all fifteen on one line. recId, name and paymentType stay
 * only on this object, because toCardInfo does not copy them.
 */
package com.syvovex.wallet.domain;

import com.syvovex.wallet.object.domain.CardInfo;

public class ServiceDetails {
	
	private Integer recId;        
	private String aid;
	private String customerSupportPhoneNumber;
	private String holderName;
	private String issuerUrl;
	private String name;
	/**
	 * Held exactly as given; neither this class nor toCardInfo trims or alters it.
	 */
	private String partialPan;
	private Integer paymentType;
	private String serviceId;
	private String serviceLogoName;
	private String serviceName;
	private Integer servicePriority;
	/**
	 * The Integer fields are boxed and may be null; toCardInfo passes them on unchanged, null
	 * included.
	 */
	private Integer serviceStatus;
	private String serviceVersion;
	/**
	 * Text with no format check; it is copied to CardInfo as is.
	 */
	private String expiryDate;        
	
	/**
	 * Lists the fields alphabetically, except expiryDate, which comes last, after Object's
	 * class@hash text. partialPan and holderName appear in full. Every entry ends in ", ", so the
	 * output closes with ",  )".
	 */
	public String toString() {
		
        StringBuilder sb = new StringBuilder();
		sb.append("ServiceDetails ( ");
		sb.append(super.toString()).append(", ");
		sb.append("aid = ").append(aid).append(", ");        
		sb.append("customerSupportPhoneNumber = ").append(customerSupportPhoneNumber).append(", ");
		sb.append("holderName = ").append(holderName).append(", ");        
		sb.append("issuerUrl = ").append(issuerUrl).append(", ");
		sb.append("name = ").append(name).append(", ");
		sb.append("partialPan = ").append(partialPan).append(", ");        
		sb.append("paymentType = ").append(paymentType).append(", ");        
		sb.append("recId = ").append(recId).append(", ");        
		sb.append("serviceId = ").append(serviceId).append(", ");        
		sb.append("serviceLogoName = ").append(serviceLogoName).append(", ");        
		sb.append("serviceName = ").append(serviceName).append(", ");        
		sb.append("servicePriority = ").append(servicePriority).append(", ");        
		sb.append("serviceStatus = ").append(serviceStatus).append(", ");
		sb.append("serviceVersion = ").append(serviceVersion).append(", ");
		sb.append("expiryDate = ").append(expiryDate).append(", ");      
		sb.append(" )");

		return sb.toString();
	}
     
    /**
     * Builds a new CardInfo on each call. Three fields change name on the way: aid goes to
     * setInstanceAid, serviceId to setServiceIdentifier and serviceStatus to
     * setServiceContactlessStatus. The rest keep their names.
     */
    public CardInfo toCardInfo() {            
        CardInfo cardinfo = new CardInfo();
        cardinfo.setInstanceAid(aid);
        cardinfo.setServiceIdentifier(serviceId);
        cardinfo.setServiceName(serviceName);
        cardinfo.setServiceContactlessStatus(serviceStatus);
        cardinfo.setServicePriority(servicePriority);
        cardinfo.setServiceLogoName(serviceLogoName);
        cardinfo.setServiceVersion(serviceVersion);

        cardinfo.setPartialPan(partialPan);
        cardinfo.setHolderName(holderName);
        cardinfo.setCustomerSupportPhoneNumber(customerSupportPhoneNumber);     
        cardinfo.setIssuerUrl(issuerUrl);   
        // Nothing is validated along the way; for a ServiceDetails whose fields are all null, each
        // CardInfo setter above receives null.
        cardinfo.setExpiryDate(expiryDate);           
        return cardinfo;
    }

	/**
	 * Like every accessor here it is final; recId shows up only in toString and is not copied by
	 * toCardInfo.
	 */
	public final Integer getRecId() {
		return recId;
	}

	public final void setRecId(Integer recId) {
		this.recId = recId;
	}

	public final String getAid() {
		return aid;
	}

	public final void setAid(String aid) {
		this.aid = aid;
	}

	public final String getCustomerSupportPhoneNumber() {
		return customerSupportPhoneNumber;
	}

	public final void setCustomerSupportPhoneNumber(
			String customerSupportPhoneNumber) {
		this.customerSupportPhoneNumber = customerSupportPhoneNumber;
	}

	public final String getHolderName() {
		return holderName;
	}

	public final void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public final String getIssuerUrl() {
		return issuerUrl;
	}

	public final void setIssuerUrl(String issuerUrl) {
		this.issuerUrl = issuerUrl;
	}

	/**
	 * name is separate from serviceName, and only serviceName is copied into CardInfo.
	 */
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getPartialPan() {
		return partialPan;
	}

	public final void setPartialPan(String partialPan) {
		this.partialPan = partialPan;
	}

	/**
	 * No method here reads paymentType apart from toString; toCardInfo leaves it behind.
	 */
	public final Integer getPaymentType() {
		return paymentType;
	}

	public final void setPaymentType(Integer paymentType) {
		this.paymentType = paymentType;
	}

	public final String getServiceId() {
		return serviceId;
	}

	public final void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public final String getServiceLogoName() {
		return serviceLogoName;
	}

	public final void setServiceLogoName(String serviceLogoName) {
		this.serviceLogoName = serviceLogoName;
	}

	public final String getServiceName() {
		return serviceName;
	}

	public final void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public final Integer getServicePriority() {
		return servicePriority;
	}

	public final void setServicePriority(Integer servicePriority) {
		this.servicePriority = servicePriority;
	}

	public final Integer getServiceStatus() {
		return serviceStatus;
	}

	public final void setServiceStatus(Integer serviceStatus) {
		this.serviceStatus = serviceStatus;
	}

	public final String getServiceVersion() {
		return serviceVersion;
	}

	public final void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public final String getExpiryDate() {
		return expiryDate;
	}

	public final void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

}
