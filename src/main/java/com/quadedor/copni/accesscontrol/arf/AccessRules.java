/*
 * Boxes the ordered SEQUENCE OF AccessRule as a Java Collection for the BN coders. The no-argument
 * constructor leaves the collection null, so initValue or setValue must come before add.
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
    name = "AccessRules"
)
@ASN1PreparedElement
public class AccessRules implements IASN1PreparedElement {
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(AccessRules.class);
    
    @ASN1SequenceOf(
        name = "AccessRules",
        isSetOf =  false 
    )
    private Collection<AccessRule> value;
    
    public  AccessRules() {
        this.value = null;
    }
    
    /**
     * Keeps the caller's collection itself, so later changes to it show up here.
     */
    public  AccessRules(Collection<AccessRule> value) {
        this.setValue(value);
    }
    
    public void setValue(Collection<AccessRule> value) {
        this.value = value;
    }
    
    public Collection<AccessRule> getValue() {
        return value;
    }
    
    /**
     * Discards any current rules and starts an empty LinkedList that keeps insertion order.
     */
    public void initValue() {
        setValue(new LinkedList<AccessRule>());
    }
    
    /**
     * Throws NullPointerException if the collection was never set.
     */
    public void add(AccessRule item) {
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
