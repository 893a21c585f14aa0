/*
 * Stand-in for IAIK's iaik.utils.RFC2253NameParserException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.utils;

public class RFC2253NameParserException extends Exception {

	public RFC2253NameParserException() {
	}

	public RFC2253NameParserException(String mensaje) {
		super(mensaje);
	}
}
