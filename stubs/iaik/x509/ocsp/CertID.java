// Stand-in for IAIK's iaik.x509.ocsp.CertID (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

/** RFC 2560 CertID: hashes of the issuer's name (DER) and public key (BIT STRING value) plus the serial. */
public class CertID {

	final org.bouncycastle.asn1.ocsp.CertID id;

	public CertID(AlgorithmID hashAlgorithm, Name issuerName, PublicKey issuerKey, BigInteger serialNumber) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(hashAlgorithm.getImplementationName());
		byte[] hashNombre = md.digest(issuerName.getEncoded());
		byte[] hashClave = md.digest(SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded()).getPublicKeyData().getBytes());
		id = new org.bouncycastle.asn1.ocsp.CertID(hashAlgorithm.toAlgorithmIdentifier(), new DEROctetString(hashNombre),
				new DEROctetString(hashClave), new ASN1Integer(serialNumber));
	}

	/** For target certificate {@code cert} issued by {@code issuerCert}. */
	public CertID(AlgorithmID hashAlgorithm, X509Certificate issuerCert, X509Certificate cert) throws NoSuchAlgorithmException {
		this(hashAlgorithm, (Name) issuerCert.getSubjectDN(), issuerCert.getPublicKey(), cert.getSerialNumber());
	}

	CertID(org.bouncycastle.asn1.ocsp.CertID id) {
		this.id = id;
	}

	public AlgorithmID getHashAlgorithm() {
		return new AlgorithmID(id.getHashAlgorithm());
	}

	public byte[] getIssuerNameHash() {
		return id.getIssuerNameHash().getOctets();
	}

	public byte[] getIssuerKeyHash() {
		return id.getIssuerKeyHash().getOctets();
	}

	public BigInteger getSerialNumber() {
		return id.getSerialNumber().getValue();
	}

	/** Same hash algorithm (parameters ignored), hashes and serial. */
	public boolean equals(Object o) {
		if (!(o instanceof CertID)) {
			return false;
		}
		CertID c = (CertID) o;
		return id.getHashAlgorithm().getAlgorithm().equals(c.id.getHashAlgorithm().getAlgorithm())
				&& Arrays.equals(getIssuerNameHash(), c.getIssuerNameHash())
				&& Arrays.equals(getIssuerKeyHash(), c.getIssuerKeyHash()) && getSerialNumber().equals(c.getSerialNumber());
	}

	public int hashCode() {
		return getSerialNumber().hashCode() ^ Arrays.hashCode(getIssuerKeyHash());
	}
}
