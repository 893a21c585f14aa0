/*
 * Stand-in for IAIK's iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ObjectID;

public class QcEuCompliance {

	/** id-etsi-qcs-QcCompliance. */
	public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.1");
}
