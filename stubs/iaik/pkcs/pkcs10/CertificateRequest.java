/*
 * Stand-in for IAIK's iaik.pkcs.pkcs10.CertificateRequest (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * PKCS#10 generation with BC's PKCS10CertificationRequestBuilder.
 */
package iaik.pkcs.pkcs10;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

public class CertificateRequest {

	static {
		// Loading this class installs BouncyCastle as a JCA provider for the whole JVM, which
		// IAIK's CertificateRequest does not do.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private final SubjectPublicKeyInfo clave;
	private final X500Name sujeto;
	private Attribute[] atributos = new Attribute[0];
	private PKCS10CertificationRequest peticion;

	public CertificateRequest(PublicKey k, Name sujeto) throws InvalidKeyException {
		try {
			this.clave = SubjectPublicKeyInfo.getInstance(k.getEncoded());
		} catch (RuntimeException e) {
			throw new InvalidKeyException("Clave publica incorrecta: " + e);
		}
		this.sujeto = X500Name.getInstance(sujeto.getEncoded());
	}

	public void setAttributes(Attribute[] atributos) {
		this.atributos = atributos;
	}

	public void sign(AlgorithmID alg, PrivateKey k) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
		PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(sujeto, clave);
		for (Attribute a : atributos) {
			org.bouncycastle.asn1.x509.Attribute bc = a.toAttribute();
			b.addAttribute(bc.getAttrType(), bc.getAttributeValues());
		}
		try {
			// Among the stub AlgorithmID constants only sha1WithRSAEncryption names a signature
			// algorithm, whereas IAIK also signs with others.
			peticion = b.build(new JcaContentSignerBuilder(alg.getImplementationName()).setProvider("BC").build(k));
		} catch (OperatorCreationException e) {
			if (e.getCause() instanceof InvalidKeyException) {
				throw (InvalidKeyException) e.getCause();
			}
			throw new SignatureException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		} catch (RuntimeException e) {
			throw new SignatureException(e.toString());
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(peticion.getEncoded());
	}
}
