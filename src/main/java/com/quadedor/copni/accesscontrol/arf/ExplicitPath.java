/*
 * Wraps one required Path in a single-field sequence; the getter and setter only hold the
 * reference that the coder reads and writes.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1Sequence;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1Sequence(name = "ExplicitPath", isSet = false)
@ASN1PreparedElement
public class ExplicitPath implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(ExplicitPath.class);

    /**
     * Marked non-optional with no presence check, so it must be set before the structure is
     * encoded.
     */
    @ASN1Element(name = "path", isOptional =  false, hasTag =  false, hasDefaultValue =  false, order=1)
    private Path path = null;


    public Path getPath() {
        return this.path;
    }


    public void setPath(Path value) {
        this.path = value;
    }


	@Override
	public void initWithDefaults() {
		
	}
	
	

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
