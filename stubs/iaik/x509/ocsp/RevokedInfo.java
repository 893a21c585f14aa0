// Stand-in for IAIK's iaik.x509.ocsp.RevokedInfo (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;

public class RevokedInfo {

	final org.bouncycastle.asn1.ocsp.RevokedInfo info;

	/** Revocation time only, no reason. */
	public RevokedInfo(Date revocationTime) {
		info = new org.bouncycastle.asn1.ocsp.RevokedInfo(new DERGeneralizedTime(new Date(revocationTime.getTime() / 1000 * 1000)), null);
	}
}
