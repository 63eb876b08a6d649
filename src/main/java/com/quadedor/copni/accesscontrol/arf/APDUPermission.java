/*
 * Boxes a single ASN.1 BOOLEAN named APDUPermission for the BN coders, with one prepared metadata
 * object shared across instances.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Boolean;
import org.bn.annotations.ASN1BoxedType;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1BoxedType(
    name = "APDUPermission"
)
@ASN1PreparedElement
public class APDUPermission implements IASN1PreparedElement {
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(APDUPermission.class);
    
    @ASN1Boolean(
        name = "APDUPermission"
    )
    private Boolean value;
    
    public  APDUPermission() {
        this.value = null;
    }
    
    /**
     * Accepts null as well, which leaves the permission unset.
     */
    public  APDUPermission(Boolean value) {
        this.value = value;
    }
    
    public void setValue(Boolean value) {
        this.value = value;
    }
    
    public Boolean getValue() {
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
