/*
 * Represents a three-way ASN.1 CHOICE: an explicit AID tagged [0], a default-AID marker tagged
 * [1], or an others marker tagged [2], the last two being NULL values. Each public select method
 * stores its alternative and nulls the other two, so at most one field is non-null after it runs.
 * The private setters change one field without clearing the others.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Choice;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1Null;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;
import org.bn.types.NullObject;

@ASN1Choice(name = "Target")
@ASN1PreparedElement
public class Target implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(Target.class);

	@ASN1Element(name = "aid", isOptional =  false, hasTag =  true, tag = 0, hasDefaultValue =  false, order=1)
	private ExplicitAid aid = null;

	@ASN1Element(name = "defaultAid", isOptional =  false, hasTag =  true, tag = 1, hasDefaultValue =  false, order=2)
	@ASN1Null(name = "defaultAid")
	private NullObject defaultAid = null;

	@ASN1Element(name = "others", isOptional =  false, hasTag =  true, tag = 2, hasDefaultValue =  false, order=3)
	@ASN1Null(name = "others")
	private NullObject others = null;

    public ExplicitAid getAid() {
        return this.aid;
    }


    public boolean isAidSelected() {
        return this.aid != null;
    }


    /**
     * Sets one field without clearing the others; only the select methods call it, after assigning
     * their own alternative.
     */
    private void setAid(ExplicitAid value) {
        this.aid = value;
    }


    /**
     * Example: after selectOthers(), calling selectAid(x) sets aid to x and nulls defaultAid and
     * others. isAidSelected is then true and isOthersSelected is false.
     */
    public void selectAid(ExplicitAid value) {
        this.aid = value;
        this.setDefaultAid(null);
        this.setOthers(null);
    }


    public NullObject getDefaultAid() {
        return this.defaultAid;
    }


    public boolean isDefaultAidSelected() {
        return this.defaultAid != null;
    }


    private void setDefaultAid(NullObject value) {
        this.defaultAid = value;
    }


    /**
     * This alternative carries no data, so a fresh NullObject only serves as the non-null marker
     * that isDefaultAidSelected tests.
     */
    public void selectDefaultAid() {
        this.selectDefaultAid(new NullObject());
    }


    public void selectDefaultAid(NullObject value) {
        this.defaultAid = value;
        this.setAid(null);
        this.setOthers(null);
    }


    public NullObject getOthers() {
        return this.others;
    }


    public boolean isOthersSelected() {
        return this.others != null;
    }


    private void setOthers(NullObject value) {
        this.others = value;
    }


    /**
     * As with selectDefaultAid, the new NullObject is only a marker that isOthersSelected tests.
     */
    public void selectOthers() {
        this.selectOthers(new NullObject());
    }


    /**
     * Passing null here clears every alternative and leaves nothing selected.
     */
    public void selectOthers(NullObject value) {
        this.others = value;
        this.setAid(null);
        this.setDefaultAid(null);
    }


	@Override
	public void initWithDefaults() {
		
	}
	
	

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
