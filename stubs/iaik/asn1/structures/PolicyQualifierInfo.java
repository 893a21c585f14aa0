/*
 * Stand-in for IAIK's iaik.asn1.structures.PolicyQualifierInfo (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.UserNotice;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class PolicyQualifierInfo {

	private final org.bouncycastle.asn1.x509.PolicyQualifierInfo calificador;

	public PolicyQualifierInfo(org.bouncycastle.asn1.x509.PolicyQualifierInfo q) {
		calificador = q;
	}

	public ObjectID getPolicyQualifier() {
		return new ObjectID(calificador.getPolicyQualifierId().getId());
	}

	/** The explicitText of a user notice, null if absent or for other qualifiers. */
	public ASN1Object getExplicitTest() {
		if (!PolicyQualifierId.id_qt_unotice.equals(calificador.getPolicyQualifierId())) {
			return null;
		}
		DisplayText t = UserNotice.getInstance(calificador.getQualifier()).getExplicitText();
		return t == null ? null : new ASN1Object(t);
	}
}
