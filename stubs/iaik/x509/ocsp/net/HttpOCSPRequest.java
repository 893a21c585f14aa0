// Stand-in for IAIK's iaik.x509.ocsp.net.HttpOCSPRequest (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

/** Sends an OCSPRequest by HTTP POST (RFC 2560 appendix A) and parses the reply. */
public class HttpOCSPRequest {

	private final URL url;
	private OCSPResponse respuesta;

	public HttpOCSPRequest(URL responderUrl) {
		url = responderUrl;
	}

	/**
	 * Posts the DER request and parses the reply; returns the HTTP status code. Transport errors come out as
	 * IOException (ConnectException, UnknownHostException, ...); a reply that is no OCSPResponse as
	 * UnknownResponseException.
	 */
	public int postRequest(OCSPRequest request) throws IOException, UnknownResponseException {
		respuesta = null;
		byte[] cuerpo = request.getEncoded();
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			con.setFixedLengthStreamingMode(cuerpo.length);
			try (OutputStream os = con.getOutputStream()) {
				os.write(cuerpo);
			}
			int codigo = con.getResponseCode();
			if (codigo != HttpURLConnection.HTTP_OK) {
				throw new UnknownResponseException("Respuesta HTTP " + codigo + " del servidor OCSP");
			}
			ByteArrayOutputStream leido = new ByteArrayOutputStream();
			try (InputStream is = con.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) != -1;) {
					leido.write(buf, 0, n);
				}
			}
			try {
				respuesta = new OCSPResponse(leido.toByteArray());
			} catch (CodingException e) {
				throw new UnknownResponseException(e.getMessage());
			}
			return codigo;
		} finally {
			con.disconnect();
		}
	}

	/** The response of the last postRequest, or null. */
	public OCSPResponse getOCSPResponse() {
		return respuesta;
	}
}
