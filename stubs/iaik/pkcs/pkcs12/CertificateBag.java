/*
 * Stand-in for IAIK's iaik.pkcs.pkcs12.CertificateBag (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * An X.509 certificate with optional friendlyName and localKeyID.
 */
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag {

	final X509Certificate certificado;
	String nombre;
	byte[] idLocal;

	public CertificateBag(X509Certificate certificado) {
		this.certificado = certificado;
	}

	public X509Certificate getCertificate() {
		return certificado;
	}

	public static X509Certificate[] getCertificates(CertificateBag[] bolsas) {
		X509Certificate[] r = new X509Certificate[bolsas.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = bolsas[i].certificado;
		}
		return r;
	}

	public void setFriendlyName(String nombre) {
		this.nombre = nombre;
	}

	public void setLocalKeyID(byte[] idLocal) {
		this.idLocal = idLocal;
	}
}
