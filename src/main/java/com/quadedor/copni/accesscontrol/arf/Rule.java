/*
 * Pairs a Target choice with the Path of the file that holds the rule's conditions. Both elements
 * are required and untagged, and they are encoded in the declared order.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1Sequence;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1Sequence(name = "Rule", isSet = false)
@ASN1PreparedElement
public class Rule implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(Rule.class);

    /**
     * Neither field has a presence check, so both must be set before encoding.
     */
    @ASN1Element(name = "target", isOptional =  false, hasTag =  false, hasDefaultValue =  false, order=1)
    private Target target = null;

    @ASN1Element(name = "conditionsFile", isOptional =  false, hasTag =  false, hasDefaultValue =  false, order=2)
    private Path conditionsFile = null;


    public Target getTarget() {
        return this.target;
    }


    public void setTarget(Target value) {
        this.target = value;
    }


    public Path getConditionsFile() {
        return this.conditionsFile;
    }


    public void setConditionsFile(Path value) {
        this.conditionsFile = value;
    }


	/**
	 * There are no defaults to apply.
	 */
	@Override
	public void initWithDefaults() {
		
	}
	
	

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
