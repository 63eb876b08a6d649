/*
 * Boxes a single ASN.1 BOOLEAN for the coder. The Boolean wrapper lets the value stay null until
 * it is set, which is distinct from true or false.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Boolean;
import org.bn.annotations.ASN1BoxedType;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1BoxedType(name = "NFCPermission")
@ASN1PreparedElement
public class NFCPermission implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(NFCPermission.class);

    /**
     * Null until it is given through the constructor or setValue.
     */
    @ASN1Boolean(name = "NFCPermission")
    private Boolean value = null;

    public NFCPermission() {
    }

    public NFCPermission(Boolean value) {
        this.value = value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }

    public Boolean getValue() {
        return this.value;
    }


	/**
	 * Empty because the boolean declares no default.
	 */
	@Override
	public void initWithDefaults() {
		
	}
	
	

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
