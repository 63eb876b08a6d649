/*
 * Wraps a single ASN.1 OCTET STRING named AID as a boxed type for the BN coders, handing back the
 * shared prepared metadata through getPreparedData.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1BoxedType;
import org.bn.annotations.ASN1OctetString;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;
import org.bn.types.BitString;

@ASN1BoxedType(
    name = "AID"
)
@ASN1PreparedElement
public class AID implements IASN1PreparedElement {
    /**
     * Built once per class from the annotations and shared by every instance.
     */
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(AID.class);
    
    @ASN1OctetString(
        name = "AID"
    )
    private byte[] value;
    
    public  AID() {
        this.value = null;
    }
    
    public  AID(BitString value) {
        this.setValue(value);
    }
    
    /**
     * Keeps the caller's array itself, so later changes to that array show up here.
     */
    public  AID(byte[] value) {
        this.value = value;
    }
    
    public void setValue(byte[] value) {
        this.value = value;
    }
    
    /**
     * Stores whatever getValue returns; a null BitString throws NullPointerException because it is
     * dereferenced.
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
