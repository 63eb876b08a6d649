/*
 * Mutable holder for one card's fields that Android can pass between components as a Parcelable.
 * writeToParcel flattens the fields through the getters in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back through the setters in exactly that order.
 * The parcel carries no field names, so adding, removing or reordering a field in one method
 * without the other shifts every later value into the wrong field. OnCardDownloadListener hands
 * completed downloads over as lists of these objects.
 */
package com.bea.wallet.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CardItemDataObject implements Parcelable {

	/**
	 * Parceled as the int 1 or 0 rather than as a boolean, and false until set.
	 */
	private boolean isDefaultCard = false;

	private int cardImageResId = 0;
	private int cardLockedImageResId = 0;
	/**
	 * Starts at 2 rather than 0, so an object built with the no-arg constructor already reports
	 * status 2 from getCardStatus.
	 */
	private int cardStatusIndex = 2;

	private String cardAid = null;
	private String cardNo = null;
	private String hotline = null;
	private String providerName = null;
	private String expiryDate = null;

	/**
	 * Stays -1 until a priority is set or read from a parcel.
	 */
	private int servicePriority = -1;
	private String serviceVersion = null;

	/**
	 * May stay null, and null survives a parcel round trip because writeStringList records a null
	 * list and createStringArrayList returns null for it.
	 */
	private ArrayList<String> additionalTagValues = null;

	private String cvc2 = null;

	private String cardDetailsRawData = null;
	private String validFromDate = null;

	// VMPA related variables.
	private String customerId = null;
	private String customerSupportPhoneNumber = null;
	private String ipAddress = null;
	private String issuerMessage = null;
	private String issuerUrl = null;
	private String partialPan = null;
	private String portNumber = null;
	private String productId = null;
	private String unprotectedCardDetailsRawData = null;
	private String serviceIdentifier = null;

	/**
	 * Leaves every field at its declared default, so callers fill the object through the setters.
	 */
	public CardItemDataObject() { }

	/**
	 * Must read values in the same order and with the same types as writeToParcel writes them:
	 * five strings, the status int, the default-card int, the priority int, and so on down to the
	 * service identifier.
	 */
	private CardItemDataObject(Parcel in) {
		setCardAid(in.readString());
		setCardNo(in.readString());
		setHotline(in.readString());
		setCardProviderName(in.readString());
		setCardExpiryDate(in.readString());
		setCardStatus(in.readInt());
		// Any nonzero int counts as true, although writeToParcel only ever writes 1 or 0.
		if (in.readInt() == 0) {
			setIsDefaultCard(false);
		} else {
			setIsDefaultCard(true);
		}
		setServicePriority(in.readInt());
		setServiceVersion(in.readString());

		// Produces a fresh ArrayList, or null when the writer stored a null list.
		ArrayList<String> _list = in.createStringArrayList();
		setAdditionalTagValues(_list);

		setCvc2(in.readString());
		setCardDetailsRawData(in.readString());
		setValidFromDate(in.readString());
		// The two image resource ids come after the valid-from date in the parcel, not beside the
		// other ints, to match the write order.
		setCardImageResourceId(in.readInt());
		setCardLockedImageResourceId(in.readInt());
		// The ten VMPA strings close the parcel, in the same order that writeToParcel uses.
		setVMPACustomerId(in.readString());
		setVMPACustomerSupportPhoneNumber(in.readString());
		setVMPAIpAddress(in.readString());
		setVMPAIssuerMessage(in.readString());
		setVMPAIssuerUrl(in.readString());
		setVMPAPartialPan(in.readString());
		setVMPAPortNumber(in.readString());
		setVMPAProductId(in.readString());
		setVMPAUnprotectedCardDetailsRawData(in.readString());
		setVMPAServiceIdentifier(in.readString());
	}

	public void setCardAid(String cardAid) {
		this.cardAid = cardAid;
	}

	public String getCardAid() {
		return this.cardAid;
	}

	public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

	public String getCardNo() {
		return this.cardNo;
	}

	public void setCardProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getCardProviderName() {
		return this.providerName;
	}

	public void setCardExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getCardExpiryDate() {
		return this.expiryDate;
	}

	public void setHotline(String hotline) {
		this.hotline = hotline;
	}

	public String getHotline() {
		return this.hotline;
	}

	public void setCardStatus(int status) {
		this.cardStatusIndex = status;
	}

	public int getCardStatus() {
		return this.cardStatusIndex;
	}

	public void setIsDefaultCard(boolean isDefault) {
		this.isDefaultCard = isDefault;
	}

	public boolean isDefaultCard() {
		return this.isDefaultCard;
	}

	public void setServicePriority(int servicePriority) {
		this.servicePriority = servicePriority;
	}

	public int getServicePriority() {
		return this.servicePriority;
	}

	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public String getServiceVersion() {
		return this.serviceVersion;
	}

	/**
	 * Keeps the caller's list reference itself, so later changes to that list show through
	 * getAdditionalTagValues.
	 */
	public void setAdditionalTagValues(ArrayList<String> additionalTagValues) {
		this.additionalTagValues = additionalTagValues;
	}

	/**
	 * Returns the stored list itself, so editing it changes this object.
	 */
	public ArrayList<String> getAdditionalTagValues() {
		return this.additionalTagValues;
	}

	public void setCvc2(String cvc2) {
		this.cvc2 = cvc2;
	}

	public String getCvc2() {
		return cvc2;
	}

	public void setCardDetailsRawData(String cardDetailsRawData) {
		this.cardDetailsRawData = cardDetailsRawData;
	}

	public String getCardDetailsRawData() {
		return this.cardDetailsRawData;
	}

	public void setValidFromDate(String validFromDate) {
		this.validFromDate = validFromDate;
	}

	public String getValidFromDate() {
		return this.validFromDate;
	}

	public void setCardImageResourceId(int resId) {
		this.cardImageResId = resId;
	}

	public int getCardImageResourceId() {
		return this.cardImageResId;
	}

	public void setCardLockedImageResourceId(int resId) {
		this.cardLockedImageResId = resId;
	}

	public int getCardLockedImageResourceId() {
		return this.cardLockedImageResId;
	}

	public void setVMPACustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getVMPACustomerId() {
		return this.customerId;
	}

	public void setVMPACustomerSupportPhoneNumber(String customerSupportPhoneNumber) {
		this.customerSupportPhoneNumber = customerSupportPhoneNumber;
	}

	public String getVMPACustomerSupportPhoneNumber() {
		return this.customerSupportPhoneNumber;
	}

	public void setVMPAIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getVMPAIpAddress() {
		return this.ipAddress;
	}

	public void setVMPAIssuerMessage(String issuerMessage) {
		this.issuerMessage = issuerMessage;
	}

	public String getVMPAIssuerMessage() {
		return this.issuerMessage;
	}

	public void setVMPAIssuerUrl(String issuerUrl) {
		this.issuerUrl = issuerUrl;
	}

	public String getVMPAIssuerUrl() {
		return this.issuerUrl;
	}

	public void setVMPAPartialPan(String partialPan) {
		this.partialPan = partialPan;
	}

	public String getVMPAPartialPan() {
		return this.partialPan;
	}

	public void setVMPAPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}

	public String getVMPAPortNumber() {
		return this.portNumber;
	}

	public void setVMPAProductId(String productId) {
		this.productId = productId;
	}

	public String getVMPAProductId() {
		return this.productId;
	}

	public void setVMPAUnprotectedCardDetailsRawData(String unprotectedCardDetailsRawData) {
		this.unprotectedCardDetailsRawData = unprotectedCardDetailsRawData;
	}

	public String getVMPAUnprotectedCardDetailsRawData() {
		return this.unprotectedCardDetailsRawData;
	}

	public void setVMPAServiceIdentifier(String serviceIdentifier) {
		this.serviceIdentifier = serviceIdentifier;
	}

	public String getVMPAServiceIdentifier() {
		return this.serviceIdentifier;
	}

	/**
	 * Returns 0 because the fields are only strings, ints and a string list, with no file
	 * descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The flags argument is not consulted, so every field is written the same way whatever the
	 * caller passes.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getCardAid());
		out.writeString(getCardNo());
		out.writeString(getHotline());
		out.writeString(getCardProviderName());
		out.writeString(getCardExpiryDate());
		out.writeInt(getCardStatus());

		// Encoded as 1 or 0 so that the constructor's comparison of readInt with 0 restores it.
		if (isDefaultCard()) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
		}

		out.writeInt(getServicePriority());
		out.writeString(getServiceVersion());
		// A null list is written as a null marker, which the constructor's createStringArrayList
		// turns back into null.
		out.writeStringList(getAdditionalTagValues());
		out.writeString(getCvc2());
		out.writeString(getCardDetailsRawData());
		out.writeString(getValidFromDate());
		out.writeInt(getCardImageResourceId());
		out.writeInt(getCardLockedImageResourceId());
		out.writeString(getVMPACustomerId());
		out.writeString(getVMPACustomerSupportPhoneNumber());
		out.writeString(getVMPAIpAddress());
		out.writeString(getVMPAIssuerMessage());
		out.writeString(getVMPAIssuerUrl());
		out.writeString(getVMPAPartialPan());
		out.writeString(getVMPAPortNumber());
		out.writeString(getVMPAProductId());
		out.writeString(getVMPAUnprotectedCardDetailsRawData());
		out.writeString(getVMPAServiceIdentifier());
	}

	/**
	 * Android locates this static field by the name CREATOR to rebuild objects and to allocate
	 * arrays of them, and newArray returns an array whose slots are all null.
	 */
	public static final Parcelable.Creator<CardItemDataObject> CREATOR = new Parcelable.Creator<CardItemDataObject>() {
		public CardItemDataObject createFromParcel(Parcel in) { return new CardItemDataObject(in); }
		public CardItemDataObject[] newArray(int size) { return new CardItemDataObject[size]; }
	};
}
