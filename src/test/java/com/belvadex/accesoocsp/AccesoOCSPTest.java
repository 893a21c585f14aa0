/*
 * Tests AccesoOCSP against local OCSP responders and against raw HTTP servers that send bad or
 * incomplete answers. Before each test, preparar builds an EscenarioPKI with its container and
 * starts a ServidorOCSP. That responder uses the scenario's OCSP certificate and key and is given
 * the subordinate CA certificate. Each test points an AccesoOCSP at a server URL with
 * setResponder, runs a query, and checks the numeric return code. It also checks the response,
 * date and status that the query writes into the three shared byte streams. Every server started
 * during a test is registered in cerrar, and the @After method stops it.
 */
package com.belvadex.accesoocsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.ServidorOCSP;
import com.sun.net.httpserver.HttpServer;

public class AccesoOCSPTest
{
	private EscenarioPKI esc;
	private ServidorOCSP servidor;
	/**
	 * Entries are closed in the order they were added, after every test, whether it passed or
	 * failed. HttpServer instances are registered as lambdas that call stop(0). An exception from
	 * one close ends the loop.
	 */
	private final List<AutoCloseable> cerrar = new ArrayList<AutoCloseable>();
	/**
	 * All query calls in a test share these three streams, and nothing resets them between calls.
	 * A test that checks estado after a second query calls reset() first; otherwise the new status
	 * text would be appended to the old one.
	 */
	private final ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
	private final ByteArrayOutputStream fecha = new ByteArrayOutputStream();
	private final ByteArrayOutputStream estado = new ByteArrayOutputStream();

	@Before
	public void preparar() throws Exception
	{
		esc = new EscenarioPKI();
		esc.contenedor(true);
		// Registered for closing right away, so its port is released even when the test fails.
		servidor = new ServidorOCSP(esc.ocsp, esc.clavesOCSP.getPrivate(), esc.subCA);
		cerrar.add(servidor);
	}

	@After
	public void cerrar() throws Exception
	{
		for (AutoCloseable c : cerrar)
			c.close();
	}

	@Test
	public void requestOCSPVerificaElServidor() throws Exception
	{
		AccesoOCSP ao = conServidor(servidor.url());
		assertEquals(0, ao.requestOCSP(esc.usuario.getEncoded(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals("good", estado.toString("ISO8859_1"));
		BasicOCSPResp basica = (BasicOCSPResp) new OCSPResp(respuesta.toByteArray()).getResponseObject();
		// The date stream holds producedAt in java.util.Date.toString() form. This differs from
		// the UTC yyyyMMddHHmmss'Z' text that parseResponseOCSP writes further down.
		assertEquals(basica.getProducedAt().toString(), fecha.toString("ISO8859_1"));
		assertEquals(esc.usuario.getSerialNumber(), basica.getResponses()[0].getCertID().getSerialNumber());
	}

	/** Con setResponder, un certificado sin CertificatePolicies tambien se consulta. */
	@Test
	public void requestOCSP_NoVerify() throws Exception
	{
		AccesoOCSP ao = conServidor(servidor.url());
		// sinPolitica() has no CertificatePolicies extension, yet the _NoVerify variant still
		// returns 0 with status "good" once a responder is set.
		assertEquals(0, ao.requestOCSP_NoVerify(sinPolitica().getEncoded(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals("good", estado.toString("ISO8859_1"));
		assertTrue(respuesta.size() > 0);
	}

	@Test
	public void signedRequestOCSPFirmaLaPeticion() throws Exception
	{
		// Runs before the signed queries, which name the signer by esc.usuario's issuer string and
		// its serial in decimal.
		esc.importarUsuario();
		X509Certificate consultado = sinPolitica();
		AccesoOCSP ao = conServidor(servidor.url());
		assertEquals(0, ao.signedRequestOCSP(consultado.getEncoded(), EscenarioPKI.emisor(esc.usuario),
				esc.usuario.getSerialNumber().toString(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals("good", estado.toString("ISO8859_1"));
		// The signed request must ask about the queried certificate, not about the user who signed
		// it.
		comprobarFirmada(servidor.peticiones, consultado);
	}

	@Test
	public void signedRequestOCSP_NoVerifyFirmaLaPeticion() throws Exception
	{
		esc.importarUsuario();
		X509Certificate consultado = sinPolitica();
		AccesoOCSP ao = conServidor(servidor.url());
		assertEquals(0, ao.signedRequestOCSP_NoVerify(consultado.getEncoded(), EscenarioPKI.emisor(esc.usuario),
				esc.usuario.getSerialNumber().toString(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals("good", estado.toString("ISO8859_1"));
		comprobarFirmada(servidor.peticiones, consultado);
	}

	@Test
	public void parseResponseOCSPDeRespuestaYDeSingleResponse() throws Exception
	{
		// Marked revoked before the query, so the parsed status further down is "revoked".
		servidor.revocar(esc.usuario.getSerialNumber());
		assertEquals(0, conServidor(servidor.url()).requestOCSP_NoVerify(esc.usuario.getEncoded(), esc.dir, EscenarioPKI.PASS,
				respuesta, fecha, estado));
		BasicOCSPResp basica = (BasicOCSPResp) new OCSPResp(respuesta.toByteArray()).getResponseObject();
		// These are the expected CertID issuer hashes. The first is SHA-1 over the sub-CA's DER
		// subject name. The second is SHA-1 over the bits of its public key, not the whole
		// SubjectPublicKeyInfo.
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] hashNombre = sha1.digest(esc.subCA.getSubjectX500Principal().getEncoded());
		byte[] hashClave = sha1.digest(SubjectPublicKeyInfo.getInstance(esc.subCA.getPublicKey().getEncoded()).getPublicKeyData().getBytes());
		// UTC format with a literal Z. For example, 15 Jan 1970 12:00:00 UTC formats as
		// 19700115120000Z.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The six outputs are, in order: hash algorithm name, issuer name hash, issuer key hash,
		// decimal serial, date and status.
		ByteArrayOutputStream[] s = salidas();
		// For a full OCSPResp, the date written is the response's producedAt.
		assertEquals(0, new AccesoOCSP().parseResponseOCSP(respuesta.toByteArray(), s[0], s[1], s[2], s[3], s[4], s[5]));
		assertEquals("SHA", s[0].toString("ISO8859_1"));
		assertArrayEquals(hashNombre, s[1].toByteArray());
		assertArrayEquals(hashClave, s[2].toByteArray());
		assertEquals(esc.usuario.getSerialNumber().toString(), s[3].toString("ISO8859_1"));
		assertEquals(df.format(basica.getProducedAt()), s[4].toString("ISO8859_1"));
		assertEquals("revoked", s[5].toString("ISO8859_1"));

		// Una SingleResponse suelta: la fecha es su thisUpdate
		byte[] single = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(new OCSPResp(respuesta.toByteArray())
				.toASN1Structure().getResponseBytes().getResponse().getOctets()).getTbsResponseData().getResponses().getObjectAt(0).toASN1Primitive().getEncoded();
		// Fresh streams, so the second parse does not append to the output of the first.
		s = salidas();
		assertEquals(0, new AccesoOCSP().parseResponseOCSP(single, s[0], s[1], s[2], s[3], s[4], s[5]));
		assertArrayEquals(hashNombre, s[1].toByteArray());
		assertEquals(esc.usuario.getSerialNumber().toString(), s[3].toString("ISO8859_1"));
		assertEquals(df.format(basica.getResponses()[0].getThisUpdate()), s[4].toString("ISO8859_1"));
		assertEquals("revoked", s[5].toString("ISO8859_1"));

		s = salidas();
		// Three bytes that are neither an OCSPResp nor a SingleResponse give 1029.
		assertEquals(1029, new AccesoOCSP().parseResponseOCSP(new byte[] { 1, 2, 3 }, s[0], s[1], s[2], s[3], s[4], s[5]));
	}

	@Test
	public void checkOCSPResponseEmparejaRespuestasYFirmantes() throws Exception
	{
		// p7 has exactly one signer, the user, so each extra response has no signer to pair with.
		byte[] p7 = firmadoPorUsuario();
		Vector<byte[]> respuestas = new Vector<byte[]>();
		respuestas.add(respuestaPara(esc.usuario));
		Vector certs = new Vector(), fechas = new Vector(), errores = new Vector();
		// One response for one signer. errores gets "0" for that position, certs gets the matched
		// certificate as an iaik X509Certificate, and fechas gets a single entry.
		assertEquals(0, new AccesoOCSP().checkOCSPResponse(respuestas, p7, certs, fechas, errores));
		assertEquals(Arrays.asList("0"), errores);
		assertEquals(esc.usuario.getSerialNumber(), ((iaik.x509.X509Certificate) certs.get(0)).getSerialNumber());
		assertEquals(1, fechas.size());
	}

	@Test
	public void checkOCSPResponseRevocadoDesconocidoYAjeno() throws Exception
	{
		byte[] p7 = firmadoPorUsuario();
		X509Certificate otro = esc.usuario(PKIPruebas.claves(), "CN=Otro", KeyUsage.digitalSignature);
		// Todas buenas pero mas respuestas que firmantes
		byte[] buena = respuestaPara(esc.usuario);
		// Both responses are "good", but two responses for one signer make the whole check return
		// 1021.
		assertEquals(1021, new AccesoOCSP().checkOCSPResponse(new Vector<byte[]>(Arrays.asList(buena, buena)), p7,
				new Vector(), new Vector(), new Vector()));

		servidor.revocar(esc.usuario.getSerialNumber());
		byte[] revocada = respuestaPara(esc.usuario);
		// Both responses are for the same serial. The second one is fetched only after
		// desconocido, and the test expects it to come back as unknown.
		servidor.desconocido(esc.usuario.getSerialNumber());
		byte[] desconocida = respuestaPara(esc.usuario);
		Vector<byte[]> respuestas = new Vector<byte[]>(Arrays.asList(revocada, desconocida, respuestaPara(otro)));
		Vector certs = new Vector(), fechas = new Vector(), errores = new Vector();
		// The overall result is 1019, with one code per response in input order: 1022 for revoked,
		// 1023 for unknown, and 1018 for the response about otro, which signed nothing in p7. That
		// third slot in certs holds the string "-1" instead of a certificate.
		assertEquals(1019, new AccesoOCSP().checkOCSPResponse(respuestas, p7, certs, fechas, errores));
		assertEquals(Arrays.asList("1022", "1023", "1018"), errores);
		assertEquals("-1", certs.get(2));
	}

	@Test
	public void servidorElegidoPorSetResponderYSiNoPorAIA() throws Exception
	{
		// This second responder uses the same keys. Its URL goes into conAIA's AIA extension, and
		// only this server marks conAIA revoked, so the returned status shows which server
		// answered.
		ServidorOCSP delCertificado = new ServidorOCSP(esc.ocsp, esc.clavesOCSP.getPrivate(), esc.subCA);
		cerrar.add(delCertificado);
		X509Certificate conAIA = esc.usuario(PKIPruebas.claves(), "CN=Con AIA", KeyUsage.digitalSignature,
				PKIPruebas.acceso(Extension.authorityInfoAccess, AccessDescription.id_ad_ocsp, delCertificado.url()));
		delCertificado.revocar(conAIA.getSerialNumber());

		// With a responder set, the configured URL is used instead of the AIA URL, so the status
		// is "good".
		AccesoOCSP ao = conServidor(servidor.url());
		assertEquals(0, ao.requestOCSP(conAIA.getEncoded(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals("good", estado.toString("ISO8859_1"));

		// After deleteResponder the AIA URL is used, giving "revoked". estado is reset so the text
		// does not follow the earlier "good".
		ao.deleteResponder();
		estado.reset();
		assertEquals(0, ao.requestOCSP(conAIA.getEncoded(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals("revoked", estado.toString("ISO8859_1"));

		// Sin servidor ni AIA
		assertEquals(307, ao.requestOCSP(esc.usuario.getEncoded(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
	}

	@Test
	public void certificadoRevocadoYDesconocido() throws Exception
	{
		X509Certificate otro = esc.usuario(PKIPruebas.claves(), "CN=Otro", KeyUsage.digitalSignature);
		servidor.revocar(esc.usuario.getSerialNumber());
		// The user's certificate is revoked and otro is unknown on the same responder.
		servidor.desconocido(otro.getSerialNumber());
		AccesoOCSP ao = conServidor(servidor.url());
		assertEquals(0, ao.requestOCSP(esc.usuario.getEncoded(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals("revoked", estado.toString("ISO8859_1"));
		estado.reset();
		assertEquals(0, ao.requestOCSP(otro.getEncoded(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals("unknown", estado.toString("ISO8859_1"));
	}

	@Test
	public void firmaDelServidorIncorrecta() throws Exception
	{
		// The server now signs with a fresh key that does not match its certificate. Both the
		// verifying and the non-verifying variants expect 1009.
		servidor.firmarCon(PKIPruebas.claves().getPrivate());
		AccesoOCSP ao = conServidor(servidor.url());
		assertEquals(1009, ao.requestOCSP(esc.usuario.getEncoded(), esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));
		assertEquals(1009, ao.requestOCSP_NoVerify(esc.usuario.getEncoded(), esc.dir, EscenarioPKI.PASS,
				new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()));
	}

	@Test
	public void servidorSinOCSPSigningOFueraDelContenedor() throws Exception
	{
		// Same OCSP key, but the certificate carries only digitalSignature key usage and no
		// extended key usage extension. requestOCSP gives 1005.
		X509Certificate sinEKU = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=OCSP sin EKU", esc.clavesOCSP.getPublic(),
				esc.subCA, esc.clavesSubCA.getPrivate(), false, KeyUsage.digitalSignature);
		ServidorOCSP s = new ServidorOCSP(sinEKU, esc.clavesOCSP.getPrivate(), esc.subCA);
		cerrar.add(s);
		assertEquals(1005, conServidor(s.url()).requestOCSP(esc.usuario.getEncoded(), esc.dir, EscenarioPKI.PASS,
				respuesta, fecha, estado));

		// The responder comes from a separate scenario unrelated to esc's container, and its
		// answer gives 1043.
		EscenarioPKI ajeno = new EscenarioPKI();
		s = new ServidorOCSP(ajeno.ocsp, ajeno.clavesOCSP.getPrivate(), ajeno.subCA);
		cerrar.add(s);
		assertEquals(1043, conServidor(s.url()).requestOCSP(esc.usuario.getEncoded(), esc.dir, EscenarioPKI.PASS,
				new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()));
	}

	@Test
	public void conexionRechazadaURLIncorrectaYRespuestaIncorrecta() throws Exception
	{
		int libre;
		// Port 0 with a backlog of 1 reserves a free local port. The socket closes at the end of
		// the block, so nothing listens there and the connection fails with 1007.
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			libre = ss.getLocalPort();
		}
		byte[] cert = esc.usuario.getEncoded();
		assertEquals(1007, conServidor("http://127.0.0.1:" + libre + "/").requestOCSP(cert, esc.dir, EscenarioPKI.PASS,
				respuesta, fecha, estado));
		assertEquals(1007, conServidor("http://127.0.0.1:" + libre + "/").requestOCSP_NoVerify(cert, esc.dir, EscenarioPKI.PASS,
				respuesta, fecha, estado));
		// A string that is not a URL gives 1014 from requestOCSP.
		assertEquals(1014, conServidor("no es una url").requestOCSP(cert, esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado));

		// The content-type supplier returns null and the body is three arbitrary bytes.
		// requestOCSP answers 1013.
		HttpServer basura = PKIPruebas.servidor("/", () -> null, peticion -> new byte[] { 1, 2, 3 });
		cerrar.add(() -> basura.stop(0));
		assertEquals(1013, conServidor("http://127.0.0.1:" + basura.getAddress().getPort() + "/").requestOCSP(cert, esc.dir,
				EscenarioPKI.PASS, respuesta, fecha, estado));
	}

	/** Una respuesta que no es "successful", o que no trae certificados, es un error en las cuatro consultas. */
	@Test
	public void respuestaSinExitoOSinCertificados() throws Exception
	{
		esc.importarUsuario();
		// A TRY_LATER status with no response body: all four query methods return 1013.
		HttpServer ocupado = PKIPruebas.servidor("/", () -> null,
				peticion -> new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded());
		cerrar.add(() -> ocupado.stop(0));
		assertArrayEquals(new int[] { 1013, 1013, 1013, 1013 }, consultas(ocupado));

		// A correctly signed SUCCESSFUL BasicOCSPResp for the request's first CertID. Passing null
		// as the chain means no certificates are embedded.
		HttpServer sinCertificados = PKIPruebas.servidor("/", () -> null, peticion -> {
			BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(esc.ocsp.getSubjectX500Principal().getEncoded())));
			b.addResponse(new OCSPReq(peticion).getRequestList()[0].getCertID(), CertificateStatus.GOOD);
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
					b.build(new JcaContentSignerBuilder("SHA256withRSA").build(esc.clavesOCSP.getPrivate()), null, new Date())).getEncoded();
		});
		cerrar.add(() -> sinCertificados.stop(0));
		// Without embedded certificates, the first three methods return 1009 and
		// signedRequestOCSP_NoVerify returns 1013.
		assertArrayEquals(new int[] { 1009, 1009, 1009, 1013 }, consultas(sinCertificados));
	}

	/** Lo que devuelven requestOCSP, requestOCSP_NoVerify, signedRequestOCSP y signedRequestOCSP_NoVerify con ese servidor. */
	private int[] consultas(HttpServer s) throws Exception
	{
		// The four methods run in a fixed order against the same shared streams. Array positions 0
		// to 3 follow that order.
		AccesoOCSP ao = conServidor("http://127.0.0.1:" + s.getAddress().getPort() + "/");
		byte[] cert = esc.usuario.getEncoded();
		String emisor = EscenarioPKI.emisor(esc.usuario), serie = esc.usuario.getSerialNumber().toString();
		return new int[] { ao.requestOCSP(cert, esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado),
				ao.requestOCSP_NoVerify(cert, esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado),
				ao.signedRequestOCSP(cert, emisor, serie, esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado),
				ao.signedRequestOCSP_NoVerify(cert, emisor, serie, esc.dir, EscenarioPKI.PASS, respuesta, fecha, estado) };
	}

	private static AccesoOCSP conServidor(String url)
	{
		AccesoOCSP ao = new AccesoOCSP();
		ao.setResponder(url);
		return ao;
	}

	private static ByteArrayOutputStream[] salidas()
	{
		ByteArrayOutputStream[] s = new ByteArrayOutputStream[6];
		for (int i = 0; i < s.length; i++)
			s[i] = new ByteArrayOutputStream();
		return s;
	}

	/** La respuesta OCSP del servidor para el certificado, pedida con requestOCSP_NoVerify. */
	private byte[] respuestaPara(X509Certificate cert) throws Exception
	{
		// Asserting 0 here stops the test at the fetch instead of passing an empty array on to
		// checkOCSPResponse.
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		assertEquals(0, conServidor(servidor.url()).requestOCSP_NoVerify(cert.getEncoded(), esc.dir, EscenarioPKI.PASS, r,
				new ByteArrayOutputStream(), new ByteArrayOutputStream()));
		return r.toByteArray();
	}

	/** PKCS#7 firmado por el usuario, sin atributos firmados, con su cadena. */
	private byte[] firmadoPorUsuario() throws Exception
	{
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// setDirectSignature(true) leaves out signed attributes, so the signature covers the
		// content itself.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setDirectSignature(true).build(new JcaContentSignerBuilder("SHA256withRSA").build(esc.clavesUsuario.getPrivate()), esc.usuario));
		gen.addCertificates(new JcaCertStore(Arrays.asList(esc.usuario, esc.subCA, esc.raiz)));
		// true encapsulates the content bytes inside the PKCS#7.
		return gen.generate(new CMSProcessableByteArray("datos".getBytes("ISO8859_1")), true).getEncoded();
	}

	/** Certificado de la CA subordinada sin CertificatePolicies. */
	private X509Certificate sinPolitica() throws Exception
	{
		// A new key pair on each call. The certificate is issued by subCA with only
		// digitalSignature key usage and no extra extensions.
		return PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Sin politica", PKIPruebas.claves().getPublic(), esc.subCA,
				esc.clavesSubCA.getPrivate(), false, KeyUsage.digitalSignature);
	}

	/** La unica peticion recibida, por el certificado consultado, esta firmada por el usuario y lo nombra como solicitante. */
	private void comprobarFirmada(List<byte[]> peticiones, X509Certificate consultado) throws Exception
	{
		// The server records every request it receives, so exactly one entry means only the query
		// under test reached it.
		assertEquals(1, peticiones.size());
		OCSPReq req = new OCSPReq(peticiones.get(0));
		assertTrue(req.isSigned());
		// The signature must verify with the user's public key, and the requestor name must equal
		// the user's subject as an X500Name.
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(esc.usuario.getPublicKey())));
		assertEquals(X500Name.getInstance(esc.usuario.getSubjectX500Principal().getEncoded()),
				X500Name.getInstance(req.getRequestorName().getName()));
		X509CertificateHolder[] certs = req.getCerts();
		// Two certificates go with the request, the user's first. The single request entry carries
		// the queried certificate's serial.
		assertEquals(2, certs.length);
		assertEquals(esc.usuario.getSerialNumber(), certs[0].getSerialNumber());
		assertEquals(consultado.getSerialNumber(), req.getRequestList()[0].getCertID().getSerialNumber());
	}
}
