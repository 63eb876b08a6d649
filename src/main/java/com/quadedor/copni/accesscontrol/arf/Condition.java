/*
 * Models a Condition sequence: an optional certificate hash followed by optional access rules
 * tagged [0], and either may be left null. Presence of each field is just a non-null test, so
 * passing null to a setter marks that field absent.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1Sequence;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1Sequence(name = "Condition", isSet = false)
@ASN1PreparedElement
public class Condition implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(Condition.class);

	@ASN1Element(name = "cert", isOptional =  true, hasTag =  false, hasDefaultValue =  false, order=1)
    private CertHash cert = null;

	/**
	 * The context tag [0] lets accessRules be told apart from the untagged cert when cert is
	 * omitted, since both are optional.
	 */
	@ASN1Element(name = "accessRules", isOptional =  true, hasTag =  true, tag = 0, hasDefaultValue =  false, order=2)
	private AccessRules accessRules = null;

    public CertHash getCert() {
        return this.cert;
    }


    public boolean isCertPresent() {
        return this.cert != null;
    }


    public void setCert(CertHash value) {
        this.cert = value;
    }


    public AccessRules getAccessRules() {
        return this.accessRules;
    }


    public boolean isAccessRulesPresent() {
        return this.accessRules != null;
    }


    public void setAccessRules(AccessRules value) {
        this.accessRules = value;
    }


	/**
	 * Nothing to initialise, because neither field declares a default value.
	 */
	@Override
	public void initWithDefaults() {
		
	}
	
	

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
