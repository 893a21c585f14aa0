// Stand-in for IAIK's iaik.x509.ocsp.OCSPRequest (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

/** OCSPRequest, built with BouncyCastle's OCSPReqBuilder; optionally signed. */
public class OCSPRequest {

	private Request[] peticiones = new Request[0];
	private GeneralName solicitante;
	private X509Certificate[] certificados;
	private OCSPReq firmada;

	public OCSPRequest() {
	}

	public void setRequestList(Request[] requestList) {
		peticiones = requestList;
		firmada = null;
	}

	public void setRequestorName(GeneralName requestorName) {
		solicitante = requestorName;
		firmada = null;
	}

	/** Certificates sent in optionalSignature.certs. */
	public void setCertificates(X509Certificate[] certs) {
		certificados = certs;
		firmada = null;
	}

	public void sign(AlgorithmID signatureAlgorithm, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, OCSPException {
		String alg = signatureAlgorithm.getImplementationName();
		ContentSigner firmante;
		try {
			firmante = new JcaContentSignerBuilder(alg).build(key);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(alg);
		} catch (OperatorCreationException e) {
			if (e.getCause() instanceof InvalidKeyException) {
				throw (InvalidKeyException) e.getCause();
			}
			if (e.getCause() instanceof NoSuchAlgorithmException) {
				throw (NoSuchAlgorithmException) e.getCause();
			}
			throw new OCSPException("No se pudo firmar: " + e.getMessage());
		}
		OCSPReqBuilder b = constructor();
		try {
			X509CertificateHolder[] cadena = null;
			if (certificados != null) {
				cadena = new X509CertificateHolder[certificados.length];
				for (int i = 0; i < cadena.length; i++) {
					cadena[i] = new X509CertificateHolder(certificados[i].getEncoded());
				}
			}
			firmada = b.build(firmante, cadena);
		} catch (Exception e) {
			throw new OCSPException("No se pudo firmar: " + e.getMessage());
		}
	}

	/** DER of the request: the signed one after sign(), else unsigned (used by HttpOCSPRequest). */
	public byte[] getEncoded() throws java.io.IOException {
		try {
			return (firmada != null ? firmada : constructor().build()).getEncoded();
		} catch (OCSPException | org.bouncycastle.cert.ocsp.OCSPException e) {
			throw new java.io.IOException(e.getMessage());
		}
	}

	private OCSPReqBuilder constructor() throws OCSPException {
		OCSPReqBuilder b = new OCSPReqBuilder();
		for (Request r : peticiones) {
			b.addRequest(new CertificateID(r.reqCert.certID().id));
		}
		if (solicitante != null) {
			b.setRequestorName(solicitante.toGeneralName());
		}
		return b;
	}
}
