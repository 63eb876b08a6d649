/*
 * Represents an ASN.1 CHOICE whose only alternative is an NFC permission tagged [0]; selecting
 * that alternative is the only public way to give the choice a value.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Choice;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1Choice(name = "NFCAccessRule")
@ASN1PreparedElement
public class NFCAccessRule implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(NFCAccessRule.class);

	@ASN1Element(name = "nfcPermission", isOptional =  false, hasTag =  true, tag = 0, hasDefaultValue =  false, order=1)
	private NFCPermission nfcPermission = null;

    public NFCPermission getNfcPermission() {
        return this.nfcPermission;
    }


    /**
     * A null permission means no alternative is selected, for example on a freshly constructed
     * rule.
     */
    public boolean isNfcPermissionSelected() {
        return this.nfcPermission != null;
    }


    private void setNfcPermission(NFCPermission value) {
        this.nfcPermission = value;
    }


    /**
     * With a single alternative there is nothing else to clear, unlike the select methods in
     * Target.
     */
    public void selectNfcPermission(NFCPermission value) {
        this.nfcPermission = value;
    }


	@Override
	public void initWithDefaults() {
		
	}
	
	

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
