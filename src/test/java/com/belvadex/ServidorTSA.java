package com.belvadex;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.sun.net.httpserver.HttpServer;

/**
 * Autoridad de sellado de tiempo (RFC 3161) de pruebas en 127.0.0.1, contesta como
 * application/timestamp-reply. Su certificado lleva el uso extendido timeStamping (critico y
 * unico) y un SubjectInfoAccess con la URL del servidor.
 */
public class ServidorTSA implements AutoCloseable
{
	/**
	 * Policy OID put in every token this TSA issues.
	 */
	public static final ASN1ObjectIdentifier POLITICA = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");

	public final KeyPair claves;
	public final X509Certificate certificado;
	/** Con el que firma el generador de BouncyCastle, que exige timeStamping: el mismo certificado con ese uso. */
	private final X509Certificate firmante;
	private final HttpServer servidor;
	/**
	 * Token serial numbers run 1, 2, 3… in request order. The counter is atomic because the
	 * server's handler threads share it.
	 */
	private final AtomicLong serie = new AtomicLong(1);
	/**
	 * The setters below run on the test thread while responses are built on the server's threads.
	 * Volatile makes a change visible to the next request.
	 */
	private volatile PrivateKey claveFirma;
	private volatile String tipoContenido = "application/timestamp-reply";
	/**
	 * -1 means accept. Any other value is the failure bit sent in every later rejection.
	 */
	private volatile int fallo = -1;

	/** Una TSA con certificado emitido por emisor, con la URL http://127.0.0.1:puerto/tsa. */
	public ServidorTSA(X509Certificate emisor, PrivateKey claveEmisor) throws Exception
	{
		this(emisor, claveEmisor, "/tsa", true);
	}

	/**
	 * @param ruta Ruta de la URL del SubjectInfoAccess.
	 * @param selladoTiempo Si el certificado lleva el uso extendido timeStamping (si no, emailProtection).
	 */
	public ServidorTSA(X509Certificate emisor, PrivateKey claveEmisor, String ruta, boolean selladoTiempo) throws Exception
	{
		claves = PKIPruebas.claves();
		claveFirma = claves.getPrivate();
		// The server is created before the certificate because url() needs its port for the
		// SubjectInfoAccess. The lambda reads tipoContenido on each reply, so later calls to
		// tipoContenido() take effect.
		servidor = PKIPruebas.servidor("/", () -> tipoContenido, peticion -> responder(new TimeStampRequest(peticion)));
		KeyPurposeId uso = selladoTiempo ? KeyPurposeId.id_kp_timeStamping : KeyPurposeId.id_kp_emailProtection;
		certificado = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=TSA", claves.getPublic(), emisor, claveEmisor, false,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
				new Extension(Extension.extendedKeyUsage, true, new DEROctetString(new ExtendedKeyUsage(uso))),
				PKIPruebas.acceso(Extension.subjectInfoAccess, X509ObjectIdentifiers.id_ad.branch("3"), url() + ruta.substring(1)));
		// Without timeStamping, the generator would refuse the published certificate. The issuer
		// re-signs a copy with only that usage for signing. Tokens still carry the emailProtection
		// certificate (see addCertificates below).
		firmante = selladoTiempo ? certificado : new JcaX509CertificateConverter().getCertificate(
				new X509v3CertificateBuilder(new JcaX509CertificateHolder(certificado))
						.replaceExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(claveEmisor)));
	}

	/** URL base del servidor, acabada en "/". */
	public String url()
	{
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
	}

	/** Guarda el certificado de la TSA en el contenedor (insertTSACertificate) y devuelve su codigo. */
	public int guardarEn(GestionContenedorSeguro cs) throws Exception
	{
		return cs.insertTSACertificate(certificado.getEncoded());
	}

	/** Firma los sellos con otra clave, que no es la del certificado. */
	public void firmarCon(PrivateKey clave)
	{
		claveFirma = clave;
	}

	/** Contesta con otro Content-Type. */
	public void tipoContenido(String tipo)
	{
		tipoContenido = tipo;
	}

	/** Rechaza las peticiones con el motivo dado (bit de PKIFailureInfo). */
	public void rechazar(int motivo)
	{
		fallo = motivo;
	}

	private byte[] responder(TimeStampRequest peticion) throws Exception
	{
		// The SHA-1 calculator hashes the signing certificate for the token's ESSCertID. It does
		// not hash the request.
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build()
				.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", claveFirma, firmante), sha1, POLITICA);
		gen.addCertificates(new JcaCertStore(Collections.singletonList(certificado)));
		TimeStampResponseGenerator respuestas = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED);
		// Checked after building the generator. Once rechazar is called, every request is rejected
		// until rechazar(-1).
		if (fallo != -1)
			return respuestas.generateFailResponse(PKIStatus.REJECTION, fallo, "Rechazada").getEncoded();
		return respuestas.generate(peticion, BigInteger.valueOf(serie.getAndIncrement()), new Date()).getEncoded();
	}

	public void close()
	{
		servidor.stop(0);
	}
}
