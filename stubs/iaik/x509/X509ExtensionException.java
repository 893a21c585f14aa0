/*
 * Stand-in for IAIK's iaik.x509.X509ExtensionException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509;

public class X509ExtensionException extends Exception {

	public X509ExtensionException() {
	}

	public X509ExtensionException(String mensaje) {
		super(mensaje);
	}
}
