/*
 * Stand-in for IAIK's iaik.pkcs.PKCSException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.pkcs;

public class PKCSException extends Exception {

	public PKCSException() {
	}

	public PKCSException(String mensaje) {
		super(mensaje);
	}
}
