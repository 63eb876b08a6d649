/*
 * Models the AccessRule CHOICE between an APDUAccessRule (context tag 0) and an NFCAccessRule
 * (context tag 1). Only one alternative is meant to be set: each select method stores its value
 * and nulls the other field. The is...Selected checks test for non-null, so a rule built with a
 * null argument reports neither alternative.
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
    name = "AccessRule"
)
public class AccessRule implements IASN1PreparedElement {
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(AccessRule.class);
    
    @ASN1Element(
        name = "apduAccessRule",
        isOptional =  false ,
        hasTag =  true ,
        tag = 0,
        hasDefaultValue =  false ,
        order = 1
    )
    private APDUAccessRule apduAccessRule;
    
    /**
     * The distinct tags 0 and 1 are what let a decoder tell the two alternatives apart, so they
     * must stay unique.
     */
    @ASN1Element(
        name = "nfcAccessRule",
        isOptional =  false ,
        hasTag =  true ,
        tag = 1,
        hasDefaultValue =  false ,
        order = 2
    )
    private NFCAccessRule nfcAccessRule;
    
    public APDUAccessRule getApduAccessRule() {
        return apduAccessRule;
    }
    
    public boolean isApduAccessRuleSelected() {
        return apduAccessRule != null;
    }
    
    /**
     * Private so the two fields can only change together through the select methods.
     */
    private void setApduAccessRule(APDUAccessRule value) {
        this.apduAccessRule = value;
    }
    
    public void selectApduAccessRule(APDUAccessRule value) {
        this.setApduAccessRule(value);
        this.setNfcAccessRule(null);
    }
    
    public NFCAccessRule getNfcAccessRule() {
        return nfcAccessRule;
    }
    
    public boolean isNfcAccessRuleSelected() {
        return nfcAccessRule != null;
    }
    
    /**
     * Private for the same reason; selectNfcAccessRule is the public entry and clears
     * apduAccessRule.
     */
    private void setNfcAccessRule(NFCAccessRule value) {
        this.nfcAccessRule = value;
    }
    
    public void selectNfcAccessRule(NFCAccessRule value) {
        this.setNfcAccessRule(value);
        this.setApduAccessRule(null);
    }
    
    @Override
	public void initWithDefaults() {
		
	}

	@Override
	public IASN1PreparedElementData  getPreparedData(){
		return preparedData;
    }
}
