/*
 * Models the APDUAccessRule CHOICE: either an APDUPermission value (context tag 0) or an
 * APDUFilters list (context tag 1). The select methods keep only one alternative set by storing
 * one field and nulling the other. The is...Selected methods report which field is non-null, and
 * that is how callers tell the alternatives apart.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Choice;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1PreparedElement
@ASN1Choice(
    name = "APDUAccessRule"
)
public class APDUAccessRule implements IASN1PreparedElement {
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(APDUAccessRule.class);
    
    @ASN1Element(
        name = "apduPermission",
        isOptional =  false ,
        hasTag =  true ,
        tag = 0,
        hasDefaultValue =  false ,
        order = 1
    )
    private APDUPermission apduPermission;
    
    @ASN1Element(
        name = "apduFilter",
        isOptional =  false ,
        hasTag =  true ,
        tag = 1,
        hasDefaultValue =  false ,
        order = 2
    )
    private APDUFilters apduFilters;
    
    public APDUPermission getApduPermission() {
        return apduPermission;
    }
    
    /**
     * Selection is judged only by non-null, so passing null to selectApduPermission leaves neither
     * alternative selected.
     */
    public boolean isApduPermissionSelected() {
        return apduPermission != null;
    }
    
    /**
     * Private so callers must go through selectApduPermission, which also clears the filter
     * alternative.
     */
    private void setApduPermission(APDUPermission value) {
        this.apduPermission = value;
    }
    
    public void selectApduPermission(APDUPermission value) {
        this.setApduPermission(value);
        this.setApduFilters(null);
    }
    
    public APDUFilters getApduFilters() {
        return apduFilters;
    }
    
    public boolean isApduFilterSelected() {
        return apduFilters != null;
    }
    
    /**
     * Private for the same reason: selectApduFilters is the only public way in, and it also nulls
     * apduPermission.
     */
    private void setApduFilters(APDUFilters value) {
        this.apduFilters = value;
    }
    
    public void selectApduFilters(APDUFilters value) {
        this.setApduFilters(value);
        this.setApduPermission(null);
    }
    
    @Override
	public void initWithDefaults() {
		
	}

	@Override
	public IASN1PreparedElementData  getPreparedData(){
		return preparedData;
    }
}
