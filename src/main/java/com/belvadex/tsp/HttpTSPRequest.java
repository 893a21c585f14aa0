package com.belvadex.tsp;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.Iterator;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPUtil;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Envía una solicitud de sellado de tiempo (RFC 3161) a una TSA por HTTP y trata su respuesta.</br>
 * La solicitud se envía con POST como application/timestamp-query y la respuesta debe llegar
 * como application/timestamp-reply.</br>
 */
public class HttpTSPRequest {

	// Bits de PKIFailureInfo y el código de error que les corresponde
	private static final int[][] FALLOS = {
		{PKIFailureInfo.badAlg, 1113},
		{PKIFailureInfo.badRequest, 1114},
		{PKIFailureInfo.badDataFormat, 1115},
		{PKIFailureInfo.timeNotAvailable, 1116},
		{PKIFailureInfo.unacceptedPolicy, 1117},
		{PKIFailureInfo.unacceptedExtension, 1118},
		{PKIFailureInfo.addInfoNotAvailable, 1119},
		{PKIFailureInfo.systemFailure, 1120}};

	private URL urlTSA;
	private TimeStampResp respuesta = null;
	private BigInteger numeroSerie = null;
	private String fechaSello = null;

	/**
	 * @param url
	 * 		URL de la TSA.
	 */
	public HttpTSPRequest(URL url) {
		urlTSA = url;
	}

	/**
	 * Envía la solicitud a la TSA, comprueba la respuesta y verifica la firma del sello con el
	 * certificado de la TSA guardado en el contenedor seguro.</br>
	 * @param peticion
	 * 		Solicitud de sellado de tiempo.
	 * @param path
	 * 		Archivo contenedor de certificados
	 * @param pass
	 * 		Clave de acceso al archivo contenedor de certificados
	 * @param errorSalida
	 * 		Devuelve el código del error en texto decimal ("0" si todo es correcto).
	 * @return
	 * 		1123 si no se ha podido acceder a la TSA, 0 en otro caso.
	 */
	public int postRequest(TimeStampReq peticion, String path, String pass, ByteArrayOutputStream errorSalida) throws IOException, CMSException {
		return enviar(peticion, path, pass, errorSalida, true);
	}

	/**
	 * Igual que postRequest, pero sin verificar la firma del sello.</br>
	 */
	public int postRequest_NoVerify(TimeStampReq peticion, String path, String pass, ByteArrayOutputStream errorSalida) throws IOException, CMSException {
		return enviar(peticion, path, pass, errorSalida, false);
	}

	/**
	 * @return La respuesta de la TSA.
	 */
	public TimeStampResp getTSPResponse() {
		return respuesta;
	}

	/**
	 * @return El número de serie del sello.
	 */
	public BigInteger getSerialNumber() {
		return numeroSerie;
	}

	/**
	 * @return La fecha del sello en UTC generalizado (YYYYMMDDhhmmss[.s…]Z).
	 */
	public String getGenTime() {
		return fechaSello;
	}

	private int enviar(TimeStampReq peticion, String path, String pass, ByteArrayOutputStream errorSalida, boolean verificar) throws IOException, CMSException {

		/* Codigos de error:
		0		Ejecución Correcta
		1107	El content-type de la respuesta no es application/timestamp-reply
		1108	El sello no corresponde a la solicitud o su firma no es correcta
		1109-1112	Estado (PKIStatus) de la respuesta
		1113-1120	Motivo del fallo (PKIFailureInfo) de la respuesta
		1121	El certificado de la TSA no tiene permisos para realizar sellos de tiempo
		1123	No se ha podido acceder a la TSA
		Otros: errores del contenedor seguro.
		 */

		int error = 0;
		// Cleared first so a failed call never leaves the previous stamp's data visible through
		// the getters.
		respuesta = null;
		numeroSerie = null;
		fechaSello = null;
		byte[] der = peticion.getEncoded();

		// Enviamos la solicitud
		URLConnection conexion = urlTSA.openConnection();
		if (!(conexion instanceof HttpURLConnection))
			throw new MalformedURLException("La URL de la TSA no es HTTP: " + urlTSA);
		HttpURLConnection con = (HttpURLConnection) conexion;
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		// Sends a Content-Length equal to the DER size; writing any other number of bytes makes
		// the stream fail.
		con.setFixedLengthStreamingMode(der.length);
		try {
			OutputStream salida = con.getOutputStream();
			salida.write(der);
			salida.close();
			// Any status other than 200 counts as TSA unreachable (1123).
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				error = 1123;
		} catch (ConnectException ce) {
			// Only a ConnectException maps to 1123; other IOExceptions propagate to the caller.
			error = 1123;
		}
		if (error != 0) {
			con.disconnect();
			errorSalida.write(Integer.toString(error).getBytes("ISO8859_1"));
			return error;
		}

		// Comprobamos el content-type de la respuesta
		String tipo = con.getContentType();
		// Trimmed, lowercased prefix match, so parameters after the media type, such as a charset,
		// are accepted.
		if (tipo == null || !tipo.trim().toLowerCase().startsWith("application/timestamp-reply")) {
			con.disconnect();
			errorSalida.write("1107".getBytes("ISO8859_1"));
			// error is still 0 here, so the call returns 0 and 1107 reaches the caller only
			// through errorSalida.
			return error;
		}

		// Leemos la respuesta
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		InputStream entrada = con.getInputStream();
		byte[] buffer = new byte[1024];
		int leidos;
		while ((leidos = entrada.read(buffer)) != -1)
			datos.write(buffer, 0, leidos);
		entrada.close();
		con.disconnect();
		byte[] contenido = datos.toByteArray();

		try {
			// Parsed once with IAIK to keep for getTSPResponse, and again below with BouncyCastle
			// for the checks.
			respuesta = new TimeStampResp(new ASN1(new ByteArrayInputStream(contenido)).toASN1Object());
		} catch (CodingException ce) {
			throw new IOException(ce.getMessage());
		}
		TimeStampResponse respuestaTSP;
		try {
			respuestaTSP = new TimeStampResponse(contenido);
		} catch (TSPException tspe) {
			throw new CMSException(tspe.getMessage());
		}

		// Comprobamos el estado de la respuesta
		int estado = respuestaTSP.getStatus();
		// Both GRANTED and GRANTED_WITH_MODS are accepted; any other status becomes a code in
		// 1109-1120.
		if (estado != PKIStatus.GRANTED && estado != PKIStatus.GRANTED_WITH_MODS)
			error = errorEstado(estado, respuestaTSP.getFailInfo());

		// Comprobamos que el sello corresponde a la solicitud
		if (error == 0) {
			try {
				// The request is rebuilt from the same DER that was sent, so the message imprint,
				// nonce and policy are compared with what the TSA received.
				respuestaTSP.validate(new TimeStampRequest(der));
			} catch (TSPException tspe) {
				error = 1108;
			}
		}

		if (error == 0) {
			TimeStampToken sello = respuestaTSP.getTimeStampToken();
			numeroSerie = sello.getTimeStampInfo().getSerialNumber();
			fechaSello = sello.getTimeStampInfo().toASN1Structure().getGenTime().getTimeString();

			// Verificamos la firma con el certificado de la TSA del contenedor seguro
			if (verificar)
				error = verificarSello(sello, path, pass);
		}

		errorSalida.write(Integer.toString(error).getBytes("ISO8859_1"));
		// The outcome code, 0 or an error, goes only to errorSalida; the return value here is
		// always 0.
		return 0;
	}

	// Código de error de una respuesta rechazada: el motivo del fallo si lo trae, si no el estado
	private int errorEstado(int estado, PKIFailureInfo fallo) {
		if (fallo != null) {
			// Bits are tested in table order and the first set one wins, so a reply with both
			// badAlg and systemFailure gives 1113.
			for (int i = 0; i < FALLOS.length; i++) {
				if ((fallo.intValue() & FALLOS[i][0]) != 0)
					return FALLOS[i][1];
			}
		}
		// Without a listed failure bit the status decides; rejection and any unlisted status give
		// 1109.
		switch (estado) {
		case PKIStatus.WAITING:
			return 1110;
		case PKIStatus.REVOCATION_WARNING:
			return 1111;
		case PKIStatus.REVOCATION_NOTIFICATION:
			return 1112;
		default:
			return 1109;
		}
	}

	// Verifica la firma del sello con el certificado de la TSA guardado en el contenedor seguro
	private int verificarSello(TimeStampToken sello, String path, String pass) throws IOException {
		int error = 0;

		// Identificamos el certificado firmante entre los certificados del sello
		SignerId firmante = sello.getSID();
		// Picks the token certificate matching the signer identifier; no match gives 54.
		Iterator certs = sello.getCertificates().getMatches(firmante).iterator();
		if (!certs.hasNext())
			return 54;
		X509Certificate cert;
		try {
			// Only the first match is used.
			cert = new X509Certificate(((X509CertificateHolder) certs.next()).getEncoded());
		} catch (CertificateException ce) {
			throw new IOException(ce.getMessage());
		}

		// Obtenemos el certificado de la TSA del contenedor seguro
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
		ByteArrayOutputStream certSalida = new ByteArrayOutputStream();
		// The container is searched by IAIK issuer DN text and decimal serial; its code 13 is
		// reported as 54, like a missing signer certificate.
		error = cs.getCertCS(cert.getIssuerDN().toString(), cert.getSerialNumber().toString(), certSalida);
		if (error == 13)
			return 54;
		if (error != 0)
			return error;
		// The signature is checked with the container's copy, not the one carried in the token.
		X509CertificateHolder certTSA = new X509CertificateHolder(certSalida.toByteArray());

		// El certificado debe tener el uso extendido timeStamping (crítico y único)
		try {
			// Any failure of the timeStamping extended-usage check, including a malformed
			// extension, gives 1121.
			TSPUtil.validateCertificate(certTSA);
		} catch (TSPException tspe) {
			return 1121;
		} catch (IllegalArgumentException iae) {
			return 1121;
		}

		// Verificamos la firma
		try {
			// Signature, certificate and algorithm problems all collapse into 1108.
			sello.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certTSA));
		} catch (TSPException tspe) {
			error = 1108;
		} catch (OperatorCreationException oce) {
			error = 1108;
		} catch (CertificateException ce) {
			error = 1108;
		}
		return error;
	}
}
