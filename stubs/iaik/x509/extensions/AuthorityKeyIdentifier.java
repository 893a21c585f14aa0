/*
 * Stand-in for IAIK's iaik.x509.extensions.AuthorityKeyIdentifier (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class AuthorityKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.35");

	private org.bouncycastle.asn1.x509.AuthorityKeyIdentifier valor;

	public AuthorityKeyIdentifier() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	/** keyIdentifier, or null when absent. */
	public byte[] getKeyIdentifier() {
		return valor == null ? null : valor.getKeyIdentifierOctets();
	}

	protected void decode(ASN1Primitive v) {
		valor = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
