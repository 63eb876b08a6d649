/*
 * Wraps one required AID in a single-field sequence. Target uses it as its [0] aid alternative.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1Sequence;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1Sequence(name = "ExplicitAid", isSet = false)
@ASN1PreparedElement
public class ExplicitAid implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(ExplicitAid.class);

    /**
     * Not optional and has no presence check, so callers must set it before encoding.
     */
    @ASN1Element(name = "aid", isOptional =  false, hasTag =  false, hasDefaultValue =  false, order=1)
    private AID aid = null;


    public AID getAid() {
        return this.aid;
    }


    public void setAid(AID value) {
        this.aid = value;
    }


	@Override
	public void initWithDefaults() {
		
	}
	
	

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
