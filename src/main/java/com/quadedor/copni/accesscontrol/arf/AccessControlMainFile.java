/*
 * Maps the AccessControlMainFile ASN.1 SEQUENCE: a refresh tag octet string followed by a
 * rulesFile Path. Both elements are mandatory and untagged, so their order attributes fix the
 * encoded layout. Values go in through plain setters and come back through getters, with one
 * prepared metadata object shared across instances.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1OctetString;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1Sequence;
import org.bn.annotations.constraints.ASN1SizeConstraint;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1PreparedElement
@ASN1Sequence(
    name = "AccessControlMainFile",
    isSet =  false 
)
public class AccessControlMainFile implements IASN1PreparedElement {
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(AccessControlMainFile.class);
    
    /**
     * order 1 puts refreshTag first; changing either order value changes the encoded sequence.
     */
    @ASN1Element(
        name = "refreshTag",
        isOptional =  false ,
        hasTag =  false ,
        hasDefaultValue =  false ,
        order = 1
    )
    @ASN1OctetString(
        name = ""
    )
    @ASN1SizeConstraint(
        max = 0x08L
    )
    private byte[] refreshTag;
    
    /**
     * Untagged and mandatory like refreshTag, so it is recognised by its position as the second
     * element.
     */
    @ASN1Element(
        name = "rulesFile",
        isOptional =  false ,
        hasTag =  false ,
        hasDefaultValue =  false ,
        order = 2
    )
    private Path rulesFile;
    
    public byte[] getRefreshTag() {
        return refreshTag;
    }
    
    public void setRefreshTag(byte[] value) {
        this.refreshTag = value;
    }
    
    public Path getRulesFile() {
        return rulesFile;
    }
    
    public void setRulesFile(Path value) {
        this.rulesFile = value;
    }
    
    @Override
	public void initWithDefaults() {
		
	}

	@Override
	public IASN1PreparedElementData  getPreparedData(){
		return preparedData;
    }
}
