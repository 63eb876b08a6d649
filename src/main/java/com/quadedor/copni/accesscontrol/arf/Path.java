/*
 * Describes a file reference: required path bytes, optionally followed by an index and a length,
 * each limited to 0 through 65535. Rule, PKCS15DDO and ExplicitPath embed it, and index and length
 * are present only when non-null.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1Integer;
import org.bn.annotations.ASN1OctetString;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1Sequence;
import org.bn.annotations.constraints.ASN1ValueRangeConstraint;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1Sequence(name = "Path", isSet = false)
@ASN1PreparedElement
public class Path implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(Path.class);

	@ASN1Element(name = "path", isOptional = false, hasTag = false, hasDefaultValue = false, order = 1)
	@ASN1OctetString(name = "")
	private byte[] path = null;

	/**
	 * Integer rather than int, so null can mean the optional index is absent. A value such as
	 * 70000 falls outside the declared range.
	 */
	@ASN1Element(name = "index", isOptional = true, hasTag = false, hasDefaultValue = false, order = 2)
	@ASN1Integer(name = "")
	@ASN1ValueRangeConstraint(min = 0, max = 65535)
	private Integer index = null;

	/**
	 * Tagged [0] because index and length are both optional integers. Without the tag, a lone
	 * integer could not be assigned to either field.
	 */
	@ASN1Element(name = "length", isOptional = true, hasTag = true, tag = 0, hasDefaultValue = false, order = 3)
	@ASN1Integer(name = "")
	@ASN1ValueRangeConstraint(min = 0, max = 65535)
	private Integer length = null;

	public byte[] getPath() {
		return this.path;
	}

	public void setPath(byte[] value) {
		this.path = value;
	}

	public Integer getIndex() {
		return this.index;
	}

	public boolean isIndexPresent() {
		return this.index != null;
	}

	public void setIndex(Integer value) {
		this.index = value;
	}

	public Integer getLength() {
		return this.length;
	}

	public boolean isLengthPresent() {
		return this.length != null;
	}

	/**
	 * Accepts any Integer; the range is declared on the field and is not checked here.
	 */
	public void setLength(Integer value) {
		this.length = value;
	}

	@Override
	public void initWithDefaults() {

	}

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
