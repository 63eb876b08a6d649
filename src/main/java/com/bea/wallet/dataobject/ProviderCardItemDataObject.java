/*
 * Parcelable holder for one provider card's service fields, its download-ready flag and its
 * Createion date string. writeToParcel writes four strings, two ints, the flag as an int and the
 * date string, and the private constructor, reached through CREATOR, reads them back in that same
 * order. Both methods have to change together, since the parcel holds no field names and one
 * shifted read misplaces every later value. OnProviderCardDownloadListener delivers these objects
 * as values of a HashMap.
 */
package com.bea.wallet.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

public class ProviderCardItemDataObject implements Parcelable {
	private String cardAid = null;
	private String cardServiceId = null;
	private String cardServiceName = null;
	private String cardServiceVersion = null;
	/**
	 * Stays -1 until a brand is set or read from a parcel.
	 */
	private int cardServiceBrand = -1;
	private int cardImageResId = 0;
	/**
	 * Parceled as the int 1 or 0, and false until set.
	 */
	private boolean isCardDownloadReady = false;
	private String cardCreateionDate = null;

    public ProviderCardItemDataObject() { }

    /**
     * Reads in writeToParcel's order: card aid, service id, name and version, brand, image
     * resource id, ready flag, then the date.
     */
    private ProviderCardItemDataObject(Parcel in) {
    	setCardAid(in.readString());
    	setServiceId(in.readString());
    	setServiceName(in.readString());
    	setServiceVersion(in.readString());
        setServiceBrand(in.readInt());
        setCardImageResourceId(in.readInt());

        // Any nonzero int restores true, although writeToParcel only writes 1 or 0.
        if(in.readInt() == 0)
        	setIsCardDownloadReady(false);
        else
        	setIsCardDownloadReady(true);

        setCreateionDate(in.readString());
    }

    public void setCardAid(String cardAid) {
        this.cardAid = cardAid;
    }

    public String getCardAid() {
        return this.cardAid;
    }

    public void setServiceId(String cardServiceId) {
        this.cardServiceId = cardServiceId;
    }

    public String getServiceId() {
        return this.cardServiceId;
    }

    public void setServiceName(String cardServiceName) {
        this.cardServiceName = cardServiceName;
    }

    public String getServiceName() {
        return this.cardServiceName;
    }

    public void setServiceVersion(String cardServiceVersion) {
        this.cardServiceVersion = cardServiceVersion;
    }

    public String getServiceVersion() {
        return this.cardServiceVersion;
    }

    public void setServiceBrand(int cardServiceBrand) {
        this.cardServiceBrand = cardServiceBrand;
    }

    public int getServiceBrand() {
        return this.cardServiceBrand;
    }

    public void setCardImageResourceId(int resId) {
		this.cardImageResId = resId;
	}

	public int getCardImageResourceId() {
		return this.cardImageResId;
	}

    public void setIsCardDownloadReady(Boolean isCardDownloadReady) {
        this.isCardDownloadReady = isCardDownloadReady;
    }

    public boolean isCardDownloadReady() {
        return this.isCardDownloadReady;
    }

    public void setCreateionDate(String cardCreateionDate) {
        this.cardCreateionDate = cardCreateionDate;
    }

    public String getCreateionDate() {
        return this.cardCreateionDate;
    }

    /**
     * Returns 0 because the fields are only strings, ints and a flag, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getCardAid());
        out.writeString(getServiceId());
        out.writeString(getServiceName());
        out.writeString(getServiceVersion());
        out.writeInt(getServiceBrand());
        out.writeInt(getCardImageResourceId());

        // Written as 1 or 0 to match the constructor's comparison with 0.
        if(isCardDownloadReady())
        	out.writeInt(1);
        else
        	out.writeInt(0);

        out.writeString(getCreateionDate());
    }

    /**
     * Android finds this static field by the name CREATOR when unparceling, and newArray returns
     * an array whose slots are all null.
     */
    public static final Parcelable.Creator<ProviderCardItemDataObject> CREATOR = new Parcelable.Creator<ProviderCardItemDataObject>() {
        public ProviderCardItemDataObject createFromParcel(Parcel in) {
            return new ProviderCardItemDataObject(in);
        }

        public ProviderCardItemDataObject[] newArray(int size) {
            return new ProviderCardItemDataObject[size];
        }
    };
}
