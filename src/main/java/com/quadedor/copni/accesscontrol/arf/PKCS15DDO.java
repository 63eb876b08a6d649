/*
 * Describes a sequence holding a required object identifier and up to three optional Path entries,
 * each reached through plain accessors. Presence of an optional path is a non-null test, so
 * passing null to a setter removes that element. The coder uses the static prepared data and the
 * declared order to lay the elements out.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1ObjectIdentifier;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1Sequence;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;
import org.bn.types.ObjectIdentifier;

@ASN1Sequence(name = "PKCS15DDO", isSet = false)
@ASN1PreparedElement
public class PKCS15DDO implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(PKCS15DDO.class);

    /**
     * Mandatory first element, with no presence check, so it must be set before encoding.
     */
    @ASN1Element(name = "oid", isOptional =  false, hasTag =  false, hasDefaultValue =  false, order=1)
    @ASN1ObjectIdentifier(name = "")
    private ObjectIdentifier oid = null;

    @ASN1Element(name = "odfPath", isOptional =  true, hasTag =  false, hasDefaultValue =  false, order=2)
    private Path odfPath = null;

    /**
     * The [0] and [1] context tags on the last two paths let them be told apart from the untagged
     * odfPath and from each other. All three share the same type and any of them may be omitted.
     */
    @ASN1Element(name = "tokenInfoPath", isOptional =  true, hasTag =  true, tag = 0, hasDefaultValue =  false, order=3)
    private Path tokenInfoPath = null;

    @ASN1Element(name = "unusedPath", isOptional =  true, hasTag =  true, tag = 1, hasDefaultValue =  false, order=4)
    private Path unusedPath = null;


    public ObjectIdentifier getOid() {
        return this.oid;
    }


    public void setOid(ObjectIdentifier value) {
        this.oid = value;
    }


    public Path getOdfPath() {
        return this.odfPath;
    }


    public boolean isOdfPathPresent() {
        return this.odfPath != null;
    }


    public void setOdfPath(Path value) {
        this.odfPath = value;
    }


    public Path getTokenInfoPath() {
        return this.tokenInfoPath;
    }


    public boolean isTokenInfoPathPresent() {
        return this.tokenInfoPath != null;
    }


    public void setTokenInfoPath(Path value) {
        this.tokenInfoPath = value;
    }


    public Path getUnusedPath() {
        return this.unusedPath;
    }


    public boolean isUnusedPathPresent() {
        return this.unusedPath != null;
    }


    public void setUnusedPath(Path value) {
        this.unusedPath = value;
    }


	/**
	 * No field declares a default, so there is nothing to fill in.
	 */
	@Override
	public void initWithDefaults() {
		
	}
	
	

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
