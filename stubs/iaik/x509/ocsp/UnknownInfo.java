// Stand-in for IAIK's iaik.x509.ocsp.UnknownInfo (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

/** Marker for the "unknown" certificate status (encoded as [2] NULL). */
public class UnknownInfo {

	public UnknownInfo() {
	}
}
