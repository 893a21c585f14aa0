/*
 * Stand-in for IAIK's iaik.x509.extensions.IssuerAltName (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.GeneralNames;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class IssuerAltName extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.18");

	private GeneralNames valor;

	public IssuerAltName() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	protected void decode(ASN1Primitive v) {
		valor = GeneralNames.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
