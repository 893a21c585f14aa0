/*
 * Stand-in for IAIK's iaik.pkcs.pkcs12.KeyBag (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * A private key with optional friendlyName and localKeyID; PKCS12 shrouds it on encrypt.
 */
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag {

	final PrivateKey clave;
	final String nombre;
	final byte[] idLocal;

	public KeyBag(PrivateKey clave) {
		this(clave, null, null);
	}

	public KeyBag(PrivateKey clave, String nombre, byte[] idLocal) {
		this.clave = clave;
		this.nombre = nombre;
		this.idLocal = idLocal;
	}

	public PrivateKey getPrivateKey() {
		return clave;
	}
}
