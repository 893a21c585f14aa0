// Stand-in for IAIK's iaik.x509.ocsp.BasicOCSPResponse (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

import iaik.x509.X509Certificate;

/** id-pkix-ocsp-basic response, backed by BouncyCastle's BasicOCSPResp. */
public class BasicOCSPResponse extends Response {

	private final BasicOCSPResp resp;
	private final X509Certificate[] certs;
	private final SingleResponse[] respuestas;

	/** Empty placeholder. */
	public BasicOCSPResponse() {
		resp = null;
		certs = new X509Certificate[0];
		respuestas = new SingleResponse[0];
	}

	BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse asn1) throws CertificateException, java.io.IOException {
		resp = new BasicOCSPResp(asn1);
		X509CertificateHolder[] h = resp.getCerts();
		certs = new X509Certificate[h.length];
		for (int i = 0; i < h.length; i++) {
			certs[i] = new X509Certificate(h[i].getEncoded());
		}
		ASN1Sequence lista = asn1.getTbsResponseData().getResponses();
		respuestas = new SingleResponse[lista.size()];
		for (int i = 0; i < respuestas.length; i++) {
			respuestas[i] = new SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(lista.getObjectAt(i)));
		}
	}

	/** The certificates sent with the response (responder's first), empty if none. */
	public X509Certificate[] getCertificates() {
		return certs.clone();
	}

	public Date getProducedAt() {
		return resp.getProducedAt();
	}

	public SingleResponse[] getSingleResponses() {
		return respuestas.clone();
	}

	/** The SingleResponse whose CertID equals the one of {@code reqCert}, or null. */
	public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
		CertID buscado = reqCert.certID();
		for (SingleResponse r : respuestas) {
			if (buscado.equals(r.certID())) {
				return r;
			}
		}
		return null;
	}

	/** Checks the response signature; a bad signature gives SignatureException. */
	public void verify(PublicKey key) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
		Signature sig = Signature.getInstance(new DefaultAlgorithmNameFinder().getAlgorithmName(resp.getSignatureAlgorithmID()));
		sig.initVerify(key);
		sig.update(resp.getTBSResponseData());
		if (!sig.verify(resp.getSignature())) {
			throw new SignatureException("Firma de la respuesta OCSP incorrecta");
		}
	}
}
