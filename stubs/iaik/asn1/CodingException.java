/*
 * Stand-in for IAIK's iaik.asn1.CodingException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1;

public class CodingException extends Exception {

	public CodingException() {
	}

	public CodingException(String mensaje) {
		super(mensaje);
	}
}
