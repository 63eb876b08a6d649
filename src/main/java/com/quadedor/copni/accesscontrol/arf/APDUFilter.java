/*
 * Holds one APDU filter as an ASN.1 OCTET STRING boxed type for the BN coders. The bytes are kept
 * as given, and the static prepared metadata is shared by all instances.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1BoxedType;
import org.bn.annotations.ASN1OctetString;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.constraints.ASN1SizeConstraint;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;
import org.bn.types.BitString;

@ASN1BoxedType(
    name = "APDUFilter"
)
@ASN1PreparedElement
public class APDUFilter implements IASN1PreparedElement {
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(APDUFilter.class);
    
    @ASN1OctetString(
        name = "APDUFilter"
    )
    @ASN1SizeConstraint(
        max = 0x08L
    )
    private byte[] value;
    
    public  APDUFilter() {
        this.value = null;
    }
    
    public  APDUFilter(BitString value) {
        this.setValue(value);
    }
    
    /**
     * Keeps the caller's array, not a copy.
     */
    public  APDUFilter(byte[] value) {
        this.value = value;
    }
    
    public void setValue(byte[] value) {
        this.value = value;
    }
    
    /**
     * A null BitString throws NullPointerException here.
     */
    public void setValue(BitString value) {
        this.value = value.getValue();
    }
    
    public byte[] getValue() {
        return value;
    }
    
    @Override
	public void initWithDefaults() {
		
	}

	@Override
	public IASN1PreparedElementData  getPreparedData(){
		return preparedData;
    }
}
