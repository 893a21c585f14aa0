// Stand-in for IAIK's iaik.x509.ocsp.Request (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

/** One entry of an OCSPRequest's requestList. */
public class Request {

	final ReqCert reqCert;

	public Request(ReqCert reqCert) {
		this.reqCert = reqCert;
	}
}
