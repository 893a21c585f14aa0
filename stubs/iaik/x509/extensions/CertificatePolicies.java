/*
 * Stand-in for IAIK's iaik.x509.extensions.CertificatePolicies (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;

public class CertificatePolicies extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.32");

	private org.bouncycastle.asn1.x509.CertificatePolicies valor;

	public CertificatePolicies() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public PolicyInformation[] getPolicyInformation() {
		org.bouncycastle.asn1.x509.PolicyInformation[] p = valor.getPolicyInformation();
		PolicyInformation[] r = new PolicyInformation[p.length];
		for (int i = 0; i < p.length; i++) {
			r[i] = new PolicyInformation(p[i]);
		}
		return r;
	}

	protected void decode(ASN1Primitive v) {
		valor = org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
