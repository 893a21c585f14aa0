/*
 * Stand-in for IAIK's iaik.asn1.structures.PolicyInformation (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.ASN1Sequence;

import iaik.asn1.ObjectID;

public class PolicyInformation {

	private final org.bouncycastle.asn1.x509.PolicyInformation politica;

	public PolicyInformation(org.bouncycastle.asn1.x509.PolicyInformation p) {
		politica = p;
	}

	public ObjectID getPolicyIdentifier() {
		return new ObjectID(politica.getPolicyIdentifier().getId());
	}

	/** The qualifiers, null when there are none. */
	public PolicyQualifierInfo[] getPolicyQualifiers() {
		ASN1Sequence s = politica.getPolicyQualifiers();
		if (s == null) {
			return null;
		}
		PolicyQualifierInfo[] r = new PolicyQualifierInfo[s.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = new PolicyQualifierInfo(org.bouncycastle.asn1.x509.PolicyQualifierInfo.getInstance(s.getObjectAt(i)));
		}
		return r;
	}
}
