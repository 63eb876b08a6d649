/*
 * Boxes an ordered SEQUENCE OF APDUFilter around a Java Collection for the BN coders. The default
 * constructor leaves the collection null, so initValue or setValue must run before add.
 */
package com.quadedor.copni.accesscontrol.arf;

import java.util.Collection;
import java.util.LinkedList;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1BoxedType;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1SequenceOf;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1BoxedType(
    name = "APDUFilters"
)
@ASN1PreparedElement
public class APDUFilters implements IASN1PreparedElement {
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(APDUFilters.class);
    
    /**
     * isSetOf false selects SEQUENCE OF rather than SET OF.
     */
    @ASN1SequenceOf(
        name = "APDUFilters",
        isSetOf =  false 
    )
    private Collection<APDUFilter> value;
    
    public  APDUFilters() {
        this.value = null;
    }
    
    public  APDUFilters(Collection<APDUFilter> value) {
        this.setValue(value);
    }
    
    /**
     * Keeps the caller's collection itself, so later changes to it show up here.
     */
    public void setValue(Collection<APDUFilter> value) {
        this.value = value;
    }
    
    public Collection<APDUFilter> getValue() {
        return value;
    }
    
    /**
     * Replaces any existing collection, dropping earlier filters, with an empty LinkedList that
     * keeps insertion order.
     */
    public void initValue() {
        setValue(new LinkedList<APDUFilter>());
    }
    
    /**
     * Throws NullPointerException while value is still null.
     */
    public void add(APDUFilter item) {
        value.add(item);
    }
    
    @Override
	public void initWithDefaults() {
		
	}

	@Override
	public IASN1PreparedElementData  getPreparedData(){
		return preparedData;
    }
}
