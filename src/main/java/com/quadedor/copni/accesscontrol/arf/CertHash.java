/*
 * Wraps a certificate hash as one ASN.1 OCTET STRING of at most 20 bytes. The BinaryNotes coder
 * reads the annotations and the shared prepared metadata to encode or decode the single value
 * field.
 */
package com.quadedor.copni.accesscontrol.arf;

import org.bn.CoderFactory;
import org.bn.annotations.ASN1BoxedType;
import org.bn.annotations.ASN1OctetString;
import org.bn.annotations.ASN1PreparedElement;
import org.bn.annotations.constraints.ASN1SizeConstraint;
import org.bn.coders.IASN1PreparedElement;
import org.bn.coders.IASN1PreparedElementData;
import org.bn.types.BitString;

@ASN1BoxedType(name = "CertHash")
@ASN1PreparedElement
public class CertHash implements IASN1PreparedElement {

    /**
     * Built once when the class loads and shared by every instance; getPreparedData hands this
     * same object to the coder each time.
     */
    private static IASN1PreparedElementData preparedData = CoderFactory.getInstance().newPreparedElementData(CertHash.class);

    /**
     * The size constraint limits the octet string to 20 bytes. A null value means no hash has been
     * set yet.
     */
    @ASN1OctetString(name = "CertHash")
    @ASN1SizeConstraint(max = 20)
    private byte[] value = null;

    public CertHash() {
    }

    public CertHash(BitString value) {
        this.setValue(value);
    }

    public CertHash(byte[] value) {
        // Stores the caller's array reference as given, so later changes to that array show up
        // here.
        this.value = value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * Only the byte array of the BitString is kept, so the hash is stored the same way as the
     * byte[] setter stores it.
     */
    public void setValue(BitString btStr) {
        this.value = btStr.getValue();
    }

    public byte[] getValue() {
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
