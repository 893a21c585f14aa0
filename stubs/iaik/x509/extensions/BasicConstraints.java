/*
 * Stand-in for IAIK's iaik.x509.extensions.BasicConstraints (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class BasicConstraints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.19");

	private org.bouncycastle.asn1.x509.BasicConstraints valor = new org.bouncycastle.asn1.x509.BasicConstraints(false);

	public BasicConstraints() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public boolean ca() {
		return valor.isCA();
	}

	/** IAIK text: "CA: yes" / "CA: no", plus "\nPathLenConstraint: n" for a CA with a path length. */
	public String toString() {
		BigInteger n = valor.getPathLenConstraint();
		return ca() ? "CA: yes" + (n != null ? "\nPathLenConstraint: " + n : "") : "CA: no";
	}

	protected void decode(ASN1Primitive v) {
		valor = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
