/*
 * Stand-in for IAIK's iaik.asn1.ASN1Object (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * One concrete class wrapping a BouncyCastle ASN1Primitive.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public class ASN1Object {

	private final ASN1Primitive valor;

	public ASN1Object(ASN1Encodable v) {
		this.valor = v.toASN1Primitive();
	}

	public ASN1Primitive toASN1Primitive() {
		return valor;
	}

	/** Java value of a string (String) or a GeneralizedTime (its text); null for other types. */
	public Object getValue() {
		if (valor instanceof ASN1String) {
			return ((ASN1String) valor).getString();
		}
		if (valor instanceof ASN1GeneralizedTime) {
			return ((ASN1GeneralizedTime) valor).getTimeString();
		}
		// Every other type gives null in this stub, whereas IAIK's own ASN.1 types return their
		// values.
		return null;
	}
}
