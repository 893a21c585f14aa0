/*
 * Stand-in for IAIK's iaik.cms.CMSException (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.cms;

public class CMSException extends Exception {

	public CMSException() {
	}

	public CMSException(String mensaje) {
		super(mensaje);
	}
}
