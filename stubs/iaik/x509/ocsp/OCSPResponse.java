// Stand-in for IAIK's iaik.x509.ocsp.OCSPResponse (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.ocsp.OCSPResp;

import iaik.asn1.CodingException;

/** OCSPResponse envelope (status + optional responseBytes), backed by BouncyCastle's OCSPResp. */
public class OCSPResponse {

	private final OCSPResp resp;
	private final Response respuesta;

	public OCSPResponse(byte[] der) throws CodingException, UnknownResponseException {
		try {
			resp = new OCSPResp(der);
		} catch (IOException | RuntimeException e) {
			throw new CodingException("No es una respuesta OCSP: " + e.getMessage());
		}
		ResponseBytes rb = resp.toASN1Structure().getResponseBytes();
		if (resp.getStatus() != OCSPResp.SUCCESSFUL || rb == null) {
			respuesta = null;
			return;
		}
		if (!OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(rb.getResponseType())) {
			throw new UnknownResponseException("Tipo de respuesta OCSP desconocido: " + rb.getResponseType().getId());
		}
		try {
			respuesta = new BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(rb.getResponse().getOctets()));
		} catch (Exception e) {
			throw new CodingException("BasicOCSPResponse incorrecta: " + e.getMessage());
		}
	}

	/** The BasicOCSPResponse, or null when the status is not successful. */
	public Response getResponse() {
		return respuesta;
	}

	public void writeTo(OutputStream os) throws IOException {
		os.write(resp.getEncoded());
	}
}
