/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.SignerInfo (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * A PKCS#7 SignerInfo (version 1, issuerAndSerialNumber) without authenticated attributes: the encrypted
 * digest is the RSA (PKCS#1 v1.5) signature of the DigestInfo of the content.
 */
package iaik.pkcs.pkcs7;

import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import iaik.asn1.structures.AlgorithmID;

public class SignerInfo {

	private IssuerAndSerialNumber emisor;
	private AlgorithmID algoritmo;
	private PrivateKey clave;
	/** The ASN.1 form: parsed, or made when the SignedData is encoded. */
	private org.bouncycastle.asn1.cms.SignerInfo asn1;

	public SignerInfo(IssuerAndSerialNumber emisor, AlgorithmID algoritmoDigest, PrivateKey clave) {
		this.emisor = emisor;
		this.algoritmo = algoritmoDigest;
		this.clave = clave;
	}

	SignerInfo(org.bouncycastle.asn1.cms.SignerInfo s) {
		asn1 = s;
		algoritmo = new AlgorithmID(s.getDigestAlgorithm());
		if (!s.getSID().isTagged()) {
			emisor = new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(s.getSID().getId()));
		}
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return emisor;
	}

	/**
	 * The provider is ignored in this stub; IAIK's SignerInfo uses the one set here for its RSA
	 * operations.
	 */
	public void setRSACipherProvider(RSACipherProvider proveedor) {
	}

	AlgorithmID getAlgoritmo() {
		return algoritmo;
	}

	org.bouncycastle.asn1.cms.SignerInfo getASN1() {
		return asn1;
	}

	/** Signs the content (once) and returns the ASN.1 SignerInfo; the encrypted digest goes through sd.cifrarFirma. */
	org.bouncycastle.asn1.cms.SignerInfo firmar(byte[] contenido, SignedDataStream sd) throws Exception {
		if (asn1 == null) {
			AlgorithmIdentifier digest = algoritmo.toAlgorithmIdentifier();
			Signature s = Signature.getInstance(SignedDataStream.nombreDigest(digest) + "withRSA");
			s.initSign(clave);
			s.update(contenido);
			ASN1OctetString firma = new DEROctetString(sd.cifrarFirma(s.sign()));
			asn1 = new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(emisor.toASN1()), digest, (ASN1Set) null,
					AlgorithmID.rsaEncryption.toAlgorithmIdentifier(), firma, (ASN1Set) null);
		}
		return asn1;
	}
}
