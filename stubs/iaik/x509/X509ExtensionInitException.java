/*
 * Stand-in for IAIK's iaik.x509.X509ExtensionInitException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

	public X509ExtensionInitException() {
	}

	public X509ExtensionInitException(String mensaje) {
		super(mensaje);
	}
}
