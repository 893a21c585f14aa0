/*
 * Runs an OCSP responder on a local server: each request body is kept in peticiones, parsed as an
 * OCSP request and answered with a successful basic response signed by claveFirma. The status of
 * each requested serial comes from estados, filled by revocar and desconocido; any serial not
 * there is reported good. The responder is identified by the subject name of certificado, which
 * also comes first in the response's certificate list, followed by cadena. Tests can change states
 * or the signing key between requests, and close stops the server.
 */
package com.belvadex;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;

/**
 * Servidor OCSP de pruebas en 127.0.0.1: contesta "good" salvo a los numeros de serie
 * marcados como revocados o desconocidos, y envia primero su propio certificado. Guarda las
 * peticiones que recibe.
 */
public class ServidorOCSP implements AutoCloseable
{
	private final HttpServer servidor;
	/**
	 * Keyed by serial number only, so certificates from different issuers with the same serial
	 * share a status.
	 */
	private final Map<BigInteger, CertificateStatus> estados = new HashMap<BigInteger, CertificateStatus>();
	/**
	 * Volatile so a key changed by firmarCon on the test thread is seen by the server's handler
	 * thread.
	 */
	private volatile PrivateKey claveFirma;
	/** Las peticiones recibidas, en orden. */
	public final List<byte[]> peticiones = new CopyOnWriteArrayList<byte[]>();

	public ServidorOCSP(final X509Certificate certificado, PrivateKey clave, final X509Certificate... cadena) throws Exception
	{
		claveFirma = clave;
		servidor = PKIPruebas.servidor("/", () -> "application/ocsp-response", peticion -> {
			peticiones.add(peticion);
			return responder(new OCSPReq(peticion), certificado, cadena);
		});
	}

	public String url()
	{
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
	}

	public void revocar(BigInteger serie)
	{
		// Revocation time is one minute in the past, with reason keyCompromise.
		estados.put(serie, new RevokedStatus(new Date(System.currentTimeMillis() - 60000), CRLReason.keyCompromise));
	}

	public void desconocido(BigInteger serie)
	{
		estados.put(serie, new UnknownStatus());
	}

	/** Firma las respuestas con otra clave, que no es la del certificado enviado. */
	public void firmarCon(PrivateKey clave)
	{
		claveFirma = clave;
	}

	private byte[] responder(OCSPReq peticion, X509Certificate certificado, X509Certificate[] cadena) throws Exception
	{
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(
				new RespID(X500Name.getInstance(certificado.getSubjectX500Principal().getEncoded())));
		// One single response per requested certificate ID, looked up only by its serial number.
		for (Req r : peticion.getRequestList())
			b.addResponse(r.getCertID(), estados.containsKey(r.getCertID().getSerialNumber())
					? estados.get(r.getCertID().getSerialNumber()) : CertificateStatus.GOOD);
		// One slot more than cadena, so the responder's own certificate goes first.
		X509CertificateHolder[] certs = new X509CertificateHolder[cadena.length + 1];
		certs[0] = new X509CertificateHolder(certificado.getEncoded());
		for (int i = 0; i < cadena.length; i++)
			certs[i + 1] = new X509CertificateHolder(cadena[i].getEncoded());
		// The overall status is always successful, and thisUpdate is the time of the reply.
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(claveFirma), certs, new Date())).getEncoded();
	}

	public void close()
	{
		// Zero means the server stops without waiting for exchanges in progress.
		servidor.stop(0);
	}
}
