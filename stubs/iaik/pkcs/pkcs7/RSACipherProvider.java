/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.RSACipherProvider (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * The provider names are not used: the RSA operations go to the JCA providers installed.
 */
package iaik.pkcs.pkcs7;

public class RSACipherProvider {

	public RSACipherProvider(String proveedorCifrado, String proveedorDescifrado) {
	}
}
