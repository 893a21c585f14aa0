// Stand-in for IAIK's iaik.x509.ocsp.Response (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

/** The response carried in OCSPResponse.responseBytes; only the basic type exists. */
public abstract class Response {
}
