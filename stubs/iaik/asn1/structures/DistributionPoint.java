/*
 * Stand-in for IAIK's iaik.asn1.structures.DistributionPoint (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DistributionPointName;

public class DistributionPoint {

	private final org.bouncycastle.asn1.x509.DistributionPoint punto;

	public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint d) {
		punto = d;
	}

	/** GeneralNames for a fullName, a one-RDN Name for nameRelativeToCRLIssuer, null if absent. */
	public Object getDistributionPointName() {
		DistributionPointName n = punto.getDistributionPoint();
		if (n == null) {
			return null;
		}
		if (n.getType() == DistributionPointName.FULL_NAME) {
			return new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(n.getName()));
		}
		return new Name(new X500Name(new RDN[] {RDN.getInstance(n.getName())}));
	}
}
