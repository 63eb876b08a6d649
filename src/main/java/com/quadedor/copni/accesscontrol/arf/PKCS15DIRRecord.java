/*
 * Wraps a directory record. The outer boxed type puts an application-class tag 1 around an inner
 * sequence holding the AID bytes, an optional label, the path bytes and an optional PKCS15DDO.
 * Callers build the inner sequence, pass it to setValue and read it back with getValue. The outer
 * and inner classes each keep their own prepared metadata, and the inner elements carry
 * application tags 15, 16, 17 and 19.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1BoxedType;
import org.bn.annotations.ASN1Element;
import org.bn.annotations.ASN1OctetString;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.ASN1Sequence;
import org.bn.annotations.ASN1String;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;

@ASN1BoxedType(name = "PKCS15DIRRecord")
@ASN1PreparedElement
public class PKCS15DIRRecord implements IASN1PreparedElement {

	private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(PKCS15DIRRecord.class);

	/**
	 * tagClass 0x40 selects the application class, so the whole sequence is wrapped in
	 * [APPLICATION 1]. This field starts null and stays null until setValue is called.
	 */
	@ASN1Element(name = "PKCS15DIRRecord", isOptional = false, hasTag = true, tagClass = 0x40, tag = 1, hasDefaultValue = false)
	private PKCS15DIRRecordSequenceType value;

	@ASN1Sequence(name = "PKCS15DIRRecord", isSet = false)
	@ASN1PreparedElement
	public static class PKCS15DIRRecordSequenceType implements IASN1PreparedElement {

		/**
		 * A separate name keeps this field from shadowing the outer class's preparedData, which
		 * describes the wrapper rather than this sequence.
		 */
		private static IASN1PreparedElementData preparedData_PKCS15DIRRecordSequenceType = CoderFactory.getInstance().newPreparedElementData(PKCS15DIRRecordSequenceType.class);

		@ASN1Element(name = "aid", isOptional = false, hasTag = true, tagClass = 0x40, tag = 15, hasDefaultValue = false)
		@ASN1OctetString(name = "")
		private byte[] aid = null;

		/**
		 * Optional, so a null label counts as absent through isLabelPresent.
		 */
		@ASN1Element(name = "label", isOptional = true, hasTag = true, tagClass = 0x40, tag = 16, hasDefaultValue = false)
		@ASN1String(name = "", stringType = 12, isUCS = false)
		private String label = null;

		@ASN1Element(name = "path", isOptional = false, hasTag = true, tagClass = 0x40, tag = 17, hasDefaultValue = false)
		@ASN1OctetString(name = "")
		private byte[] path = null;

		/**
		 * Optional nested DDO, absent whenever it is null.
		 */
		@ASN1Element(name = "ddo", isOptional = true, hasTag = true, tagClass = 0x40, tag = 19, hasDefaultValue = false)
		private PKCS15DDO ddo = null;

		public byte[] getAid() {
			return this.aid;
		}

		public void setAid(byte[] value) {
			this.aid = value;
		}

		public String getLabel() {
			return this.label;
		}

		public boolean isLabelPresent() {
			return this.label != null;
		}

		public void setLabel(String value) {
			this.label = value;
		}

		public byte[] getPath() {
			return this.path;
		}

		public void setPath(byte[] value) {
			this.path = value;
		}

		public PKCS15DDO getDdo() {
			return this.ddo;
		}

		public boolean isDdoPresent() {
			return this.ddo != null;
		}

		public void setDdo(PKCS15DDO value) {
			this.ddo = value;
		}

		@Override
		public void initWithDefaults() {

		}

		/**
		 * Returns the inner sequence's metadata, not the wrapper's.
		 */
		@Override
		public IASN1PreparedElementData getPreparedData() {
			return preparedData_PKCS15DIRRecordSequenceType;
		}

	}

	public void setValue(PKCS15DIRRecordSequenceType value) {
		this.value = value;
	}

	public PKCS15DIRRecordSequenceType getValue() {
		return this.value;
	}

	@Override
	public void initWithDefaults() {

	}

	@Override
	public IASN1PreparedElementData getPreparedData() {
		return preparedData;
	}

}
