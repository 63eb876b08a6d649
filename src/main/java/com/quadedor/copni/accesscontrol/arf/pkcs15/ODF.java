package com.quadedor.copni.accesscontrol.arf.pkcs15;

import com.quadedor.copni.accesscontrol.arf.ExplicitPath;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1BoxedType;
import org.bn.annotations.ASN1Choice;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

/**
 * One record of the PKCS#15 object directory file (EF.ODF). Only the data-objects alternative
 * ([7], the path of the DODF) is known, so a record of another kind does not decode.
 */
@ASN1BoxedType(name = "ODF")
@ASN1PreparedElement
public class ODF implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(ODF.class);

	@ASN1Element(name = "ODF", isOptional = false, hasTag = false, hasDefaultValue = false)
	private PKCS15Objects value = null;

	public PKCS15Objects getValue() {
		return this.value;
	}

	public void setValue(PKCS15Objects value) {
		this.value = value;
	}

	@Override
	public void initWithDefaults() {

	}

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

	/**
	 * CHOICE of the PKCS#15 object kinds; only dataObjects [7] is declared.
	 */
	@ASN1Choice(name = "PKCS15Objects")
	@ASN1PreparedElement
	public static class PKCS15Objects implements IASN1PreparedElement {

		private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(PKCS15Objects.class);

		@ASN1Element(name = "dataObjects", isOptional = false, hasTag = true, tag = 7, hasDefaultValue = false, order = 1)
		private ExplicitPath dataObjects = null;

		public ExplicitPath getDataObjects() {
			return this.dataObjects;
		}

		public boolean isDataObjectsSelected() {
			return this.dataObjects != null;
		}

		public void selectDataObjects(ExplicitPath value) {
			this.dataObjects = value;
		}

		@Override
		public void initWithDefaults() {

		}

		@Override
		public IASN1PreparedElementData getPreparedData() {
			return preparedData;
		}
	}
}
