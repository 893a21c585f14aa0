// Stand-in for IAIK's iaik.x509.ocsp.CertStatus (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

import org.bouncycastle.asn1.DERNull;

public class CertStatus {

	final org.bouncycastle.asn1.ocsp.CertStatus status;

	/** good */
	public CertStatus() {
		status = new org.bouncycastle.asn1.ocsp.CertStatus();
	}

	/** revoked */
	public CertStatus(RevokedInfo revokedInfo) {
		status = new org.bouncycastle.asn1.ocsp.CertStatus(revokedInfo.info);
	}

	/** unknown */
	public CertStatus(UnknownInfo unknownInfo) {
		status = new org.bouncycastle.asn1.ocsp.CertStatus(2, DERNull.INSTANCE);
	}

	CertStatus(org.bouncycastle.asn1.ocsp.CertStatus status) {
		this.status = status;
	}

	/** "good", "revoked" or "unknown". */
	public String getCertStatusName() {
		switch (status.getTagNo()) {
		case 0:
			return "good";
		case 1:
			return "revoked";
		default:
			return "unknown";
		}
	}
}
