/*
 * Stand-in for IAIK's iaik.asn1.ASN1Object (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * One concrete class wrapping a BouncyCastle ASN1Primitive.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;

public class ASN1Object {

	private final ASN1Primitive valor;

	public ASN1Object(ASN1Encodable v) {
		this.valor = v.toASN1Primitive();
	}

	public ASN1Primitive toASN1Primitive() {
		return valor;
	}

	/** Java value of a primitive: String, BigInteger, Boolean, byte[], ObjectID; null for constructed types. */
	public Object getValue() {
		if (valor instanceof ASN1BitString) {
			return ((ASN1BitString) valor).getBytes();
		}
		if (valor instanceof ASN1String) {
			return ((ASN1String) valor).getString();
		}
		if (valor instanceof ASN1GeneralizedTime) {
			return ((ASN1GeneralizedTime) valor).getTimeString();
		}
		if (valor instanceof ASN1UTCTime) {
			return ((ASN1UTCTime) valor).getTime();
		}
		if (valor instanceof ASN1Integer) {
			return ((ASN1Integer) valor).getValue();
		}
		if (valor instanceof ASN1Enumerated) {
			return ((ASN1Enumerated) valor).getValue();
		}
		if (valor instanceof ASN1Boolean) {
			return Boolean.valueOf(((ASN1Boolean) valor).isTrue());
		}
		if (valor instanceof ASN1OctetString) {
			return ((ASN1OctetString) valor).getOctets();
		}
		if (valor instanceof ASN1ObjectIdentifier) {
			return new ObjectID(((ASN1ObjectIdentifier) valor).getId());
		}
		return null;
	}
}
