/*
 * Stand-in for IAIK's iaik.pkcs.PKCSParsingException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

	public PKCSParsingException() {
	}

	public PKCSParsingException(String mensaje) {
		super(mensaje);
	}
}
