/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.IssuerAndSerialNumber (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.pkcs.pkcs7;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;

import iaik.asn1.structures.Name;

public class IssuerAndSerialNumber {

	private final X500Name emisor;
	private final BigInteger serie;

	public IssuerAndSerialNumber(X509Certificate cert) {
		Certificate c;
		try {
			c = Certificate.getInstance(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException("Certificado no codificable: " + e.getMessage());
		}
		emisor = c.getIssuer();
		serie = c.getSerialNumber().getValue();
	}

	IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias) {
		emisor = ias.getName();
		serie = ias.getSerialNumber().getValue();
	}

	public Name getIssuer() {
		return new Name(emisor);
	}

	public BigInteger getSerialNumber() {
		return serie;
	}

	org.bouncycastle.asn1.cms.IssuerAndSerialNumber toASN1() {
		return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(emisor, serie);
	}

	/** True if the certificate (DER) has this issuer and serial number. */
	boolean identifica(byte[] certificado) {
		Certificate c = Certificate.getInstance(certificado);
		return c.getIssuer().equals(emisor) && c.getSerialNumber().getValue().equals(serie);
	}
}
