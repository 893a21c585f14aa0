/*
 * Stand-in for IAIK's iaik.asn1.structures.AttributeValue (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class AttributeValue {

	public abstract ObjectID getAttributeType();

	public abstract ASN1Object toASN1Object() throws CodingException;
}
