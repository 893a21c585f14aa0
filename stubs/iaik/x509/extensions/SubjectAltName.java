/*
 * Stand-in for IAIK's iaik.x509.extensions.SubjectAltName (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

public class SubjectAltName extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.17");

	private org.bouncycastle.asn1.x509.GeneralNames valor;

	public SubjectAltName() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public GeneralNames getGeneralNames() {
		return new GeneralNames(valor);
	}

	public String toString() {
		return getGeneralNames().toString();
	}

	protected void decode(ASN1Primitive v) {
		valor = org.bouncycastle.asn1.x509.GeneralNames.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
