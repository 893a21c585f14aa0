// Stand-in for IAIK's iaik.x509.ocsp.UnknownResponseException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

/** Raised when a reply is no OCSPResponse or carries a response type other than id-pkix-ocsp-basic. */
public class UnknownResponseException extends OCSPException {

	public UnknownResponseException() {
	}

	public UnknownResponseException(String mensaje) {
		super(mensaje);
	}
}
