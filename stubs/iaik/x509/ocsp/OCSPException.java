// Stand-in for IAIK's iaik.x509.ocsp.OCSPException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

public class OCSPException extends Exception {

	public OCSPException() {
	}

	public OCSPException(String mensaje) {
		super(mensaje);
	}
}
