/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.RecipientInfo (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * PKCS#7 RecipientInfo (KeyTransRecipientInfo version 0, issuerAndSerialNumber, rsaEncryption), made and
 * opened with BouncyCastle's JceKeyTransRecipientInfoGenerator / JceKeyTransEnvelopedRecipient.
 */
package iaik.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

public class RecipientInfo {

	private final IssuerAndSerialNumber emisor;
	private X509Certificate certificado;
	private KeyTransRecipientInfo asn1;

	public RecipientInfo(X509Certificate certificado, AlgorithmID algoritmoClave) throws NoSuchAlgorithmException {
		if (!AlgorithmID.rsaEncryption.equals(algoritmoClave)) {
			throw new NoSuchAlgorithmException("Solo se cifra la clave con rsaEncryption");
		}
		this.certificado = certificado;
		this.emisor = new IssuerAndSerialNumber(certificado);
	}

	RecipientInfo(ASN1Encodable ri) {
		asn1 = KeyTransRecipientInfo.getInstance(org.bouncycastle.asn1.cms.RecipientInfo.getInstance(ri).getInfo());
		emisor = new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(asn1.getRecipientIdentifier().getId()));
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return emisor;
	}

	RecipientInfoGenerator generador() throws CertificateEncodingException {
		return new JceKeyTransRecipientInfoGenerator(certificado).setProvider("BC");
	}

	/** Decrypts the content-encryption key with the private key and returns the decrypting stream over cifrado. */
	InputStream descifrar(PrivateKey clave, AlgorithmIdentifier algContenido, byte[] cifrado)
			throws PKCSException, NoSuchAlgorithmException, InvalidKeyException {
		if (asn1 == null) {
			throw new PKCSException("RecipientInfo sin clave cifrada");
		}
		if (algContenido.getAlgorithm().equals(AlgorithmID.rc4.toAlgorithmIdentifier().getAlgorithm())) {
			algContenido = AlgorithmID.rc4.toAlgorithmIdentifier();	// RC4 has no parameters (OpenSSL may write an empty OCTET STRING)
		}
		try {
			return new JceKeyTransEnvelopedRecipient(clave).setProvider("BC")
					.getRecipientOperator(asn1.getKeyEncryptionAlgorithm(), algContenido, asn1.getEncryptedKey().getOctets())
					.getInputStream(new ByteArrayInputStream(cifrado));
		} catch (CMSException e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof NoSuchAlgorithmException || t instanceof javax.crypto.NoSuchPaddingException) {
					throw new NoSuchAlgorithmException(e.getMessage());
				}
			}
			if (e.getMessage() != null && e.getMessage().contains("unwrapping key")) {
				throw new InvalidKeyException(e.getMessage());
			}
			throw new PKCSException(e.getMessage());
		} catch (RuntimeException e) {	// e.g. an RSA key too short for the encrypted key
			throw new InvalidKeyException("No se puede descifrar la clave de contenido: " + e);
		}
	}
}
