/*
 * Tests FirmaAvanzada, which takes a detached or attached PKCS#7 signature, verifies it, and fills
 * caller-supplied containers with signer certificates, one error code per signer, OCSP responses,
 * a timestamp response and one further non-empty output. Setup builds a scenario whose container
 * holds the user's key, starts local TSA and OCSP servers, stores the TSA certificate in the
 * container, and points the instance at the OCSP server. Each test signs with FirmaElectronica and
 * passes the result to one of the array, stream, verifying or NoVerify variants. The output fields
 * are shared with the helpers and start empty in every test, because JUnit creates a new instance
 * for each test method.
 */
package com.belvadex.firmaavanzada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.ServidorOCSP;
import com.belvadex.ServidorTSA;
import com.belvadex.autenticacionfuerte.CtesAutenticacion;
import com.belvadex.constanteserrores.ConstantesErrores;
import com.belvadex.firmaelectronica.FirmaElectronica;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.tsp.TSP;

import iaik.asn1.structures.AlgorithmID;

public class FirmaAvanzadaTest
{
	private static final byte[] DATOS = "Documento firmado".getBytes();

	private EscenarioPKI e;
	private ServidorTSA tsa;
	private ServidorOCSP ocsp;
	private final FirmaAvanzada fa = new FirmaAvanzada();
	/**
	 * Per signer, the Vectors gain one certificate, one error code and one OCSP response stream.
	 * sello receives a response that TSP checks against the PKCS#7, fecha must end up non-empty,
	 * and datos receives the attached content.
	 */
	private final Vector firmantes = new Vector(), errores = new Vector(), respuestasOCSP = new Vector();
	private final ByteArrayOutputStream sello = new ByteArrayOutputStream(), fecha = new ByteArrayOutputStream();
	private final ByteArrayOutputStream datos = new ByteArrayOutputStream();

	@Before
	public void preparar() throws Exception
	{
		e = new EscenarioPKI();
		e.contenedor(true);
		e.importarUsuario();
		tsa = new ServidorTSA(e.subCA, e.clavesSubCA.getPrivate());
		// The TSA's certificate must be in the container, since setResponderTSA and the timestamp
		// steps read it from there.
		assertEquals(0, tsa.guardarEn(GestionContenedorSeguro.getInstance(e.dir, EscenarioPKI.PASS)));
		ocsp = new ServidorOCSP(e.ocsp, e.clavesOCSP.getPrivate(), e.subCA, e.raiz);
		fa.setResponder(ocsp.url());
	}

	@After
	public void cerrar()
	{
		tsa.close();
		ocsp.close();
	}

	/** Firma DATOS con la clave del usuario: desacoplada o adjunta. */
	private byte[] firmar(boolean adjunta) throws Exception
	{
		FirmaElectronica fe = new FirmaElectronica();
		// FirmaElectronica has its own responder setting, separate from the one on fa, so both
		// point at the same local server.
		fe.setResponder(ocsp.url());
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		String emisor = EscenarioPKI.emisor(e.usuario), serie = e.usuario.getSerialNumber().toString();
		if (adjunta)
			assertEquals(0, fe.signAttached(emisor, serie, AlgorithmID.sha1, DATOS, e.dir, EscenarioPKI.PASS, p7));
		else
			assertEquals(0, fe.signDettached(emisor, serie, AlgorithmID.sha1, DATOS, e.dir, EscenarioPKI.PASS, null, p7));
		return p7.toByteArray();
	}

	/** Un firmante, el usuario, sin errores y con respuesta OCSP; el sello cubre los bytes del PKCS#7. */
	private void comprobar(byte[] p7) throws Exception
	{
		assertEquals(1, firmantes.size());
		assertArrayEquals(e.usuario.getEncoded(), ((java.security.cert.X509Certificate) firmantes.get(0)).getEncoded());
		// errores holds one 0 for each signer that passes, so a single good signer gives exactly
		// [0].
		assertEquals(Arrays.asList(0), errores);
		assertEquals(1, respuestasOCSP.size());
		assertTrue(((ByteArrayOutputStream) respuestasOCSP.get(0)).size() > 0);
		assertEquals(0, new TSP().checkTSPResponse(sello.toByteArray(), p7, new ByteArrayOutputStream()));
		assertTrue(fecha.size() > 0);
	}

	/** Un contenedor nuevo y vacio. */
	private static String vacio() throws Exception
	{
		// Each call gets its own directory, so the empty container never shares files with the
		// scenario's container.
		String dir = PKIPruebas.directorioNuevo().getPath();
		assertEquals(0, GestionContenedorSeguro.getInstance(dir, EscenarioPKI.PASS).newKeyStore());
		return dir;
	}

	/**
	 * Shorthand for the verifying detached byte-array variant, using the scenario container and
	 * the shared output fields.
	 */
	private int dettached(byte[] p7, byte[] datos)
	{
		return fa.generateESCSignDettached(p7, datos, e.dir, EscenarioPKI.PASS, firmantes, errores, sello, respuestasOCSP, fecha);
	}

	@Test
	public void generateESCSignDettached() throws Exception
	{
		byte[] p7 = firmar(false);
		assertEquals(0, dettached(p7, DATOS));
		comprobar(p7);
	}

	@Test
	public void generateESCSignDettached_stream() throws Exception
	{
		byte[] p7 = firmar(false);
		// The stream forms must produce the same outputs as the array forms, and comprobar checks
		// them in the same way.
		assertEquals(0, fa.generateESCSignDettached(new ByteArrayInputStream(p7), new ByteArrayInputStream(DATOS), e.dir,
				EscenarioPKI.PASS, firmantes, errores, sello, respuestasOCSP, fecha));
		comprobar(p7);
	}

	@Test
	public void generateESCSignDettached_NoVerify() throws Exception
	{
		byte[] p7 = firmar(false);
		// The NoVerify variants, given a valid signature, still produce the signer, a 0 error
		// code, the OCSP response and the timestamp.
		assertEquals(0, fa.generateESCSignDettached_NoVerify(p7, DATOS, e.dir, EscenarioPKI.PASS, firmantes, errores, sello,
				respuestasOCSP, fecha));
		comprobar(p7);
	}

	@Test
	public void generateESCSignDettached_NoVerify_stream() throws Exception
	{
		byte[] p7 = firmar(false);
		assertEquals(0, fa.generateESCSignDettached_NoVerify(new ByteArrayInputStream(p7), new ByteArrayInputStream(DATOS), e.dir,
				EscenarioPKI.PASS, firmantes, errores, sello, respuestasOCSP, fecha));
		comprobar(p7);
	}

	@Test
	public void generateESCSignAttached() throws Exception
	{
		byte[] p7 = firmar(true);
		// The attached variant also writes the embedded content into datos.
		assertEquals(0, fa.generateESCSignAttached(p7, e.dir, EscenarioPKI.PASS, datos, firmantes, errores, sello, respuestasOCSP, fecha));
		assertArrayEquals(DATOS, datos.toByteArray());
		comprobar(p7);
	}

	/** El sello de la forma stream cubre los bytes del PKCS#7 (no un stream ya leido). */
	@Test
	public void generateESCSignAttached_stream() throws Exception
	{
		byte[] p7 = firmar(true);
		assertEquals(0, fa.generateESCSignAttached(new ByteArrayInputStream(p7), e.dir, EscenarioPKI.PASS, datos, firmantes, errores,
				sello, respuestasOCSP, fecha));
		assertArrayEquals(DATOS, datos.toByteArray());
		comprobar(p7);
	}

	@Test
	public void generateESCSignAttached_NoVerify() throws Exception
	{
		byte[] p7 = firmar(true);
		assertEquals(0, fa.generateESCSignAttached_NoVerify(p7, e.dir, EscenarioPKI.PASS, datos, firmantes, errores, sello,
				respuestasOCSP, fecha));
		assertArrayEquals(DATOS, datos.toByteArray());
		comprobar(p7);
	}

	@Test
	public void generateESCSignAttached_NoVerify_stream() throws Exception
	{
		byte[] p7 = firmar(true);
		assertEquals(0, fa.generateESCSignAttached_NoVerify(new ByteArrayInputStream(p7), e.dir, EscenarioPKI.PASS, datos, firmantes,
				errores, sello, respuestasOCSP, fecha));
		assertArrayEquals(DATOS, datos.toByteArray());
		comprobar(p7);
	}

	/** Sin responder, la direccion OCSP es la AIA del firmante, que no tiene: 307. */
	@Test
	public void deleteResponder() throws Exception
	{
		byte[] p7 = firmar(false);
		fa.deleteResponder();
		assertEquals(307, dettached(p7, DATOS));
		// firmantes stays empty, so the call stops before any signer is recorded.
		assertEquals(0, firmantes.size());
	}

	/** El OCSP de desarrollo si la URL de la TSA lleva "tsades", el de produccion si no. */
	@Test
	public void setResponderTSA() throws Exception
	{
		// The scenario's TSA certificate gives one address. A second, empty container holding only
		// the /tsades server's certificate gives the other, so the choice follows the stored TSA
		// certificate.
		assertEquals(0, fa.setResponderTSA(e.dir, EscenarioPKI.PASS));
		assertEquals("http://ocsp.firma.example:8094", fa.urlOCSP);
		String dir = vacio();
		// try-with-resources stops this extra TSA server even if an assertion fails.
		try (ServidorTSA des = new ServidorTSA(e.subCA, e.clavesSubCA.getPrivate(), "/tsades", true))
		{
			assertEquals(0, des.guardarEn(GestionContenedorSeguro.getInstance(dir, EscenarioPKI.PASS)));
			assertEquals(0, fa.setResponderTSA(dir, EscenarioPKI.PASS));
			assertEquals("http://ocspdes.firma.example:8094", fa.urlOCSP);
		}
	}

	@Test
	public void firmanteRevocado() throws Exception
	{
		byte[] p7 = firmar(false);
		ocsp.revocar(e.usuario.getSerialNumber());
		// The call as a whole reports ERR_VERIFYINGSIGN, while the per-signer code gives the
		// cause: CERT_REV, once the responder has revoked the serial.
		assertEquals(ConstantesErrores.ERR_VERIFYINGSIGN, dettached(p7, DATOS));
		assertEquals(Arrays.asList(ConstantesErrores.CERT_REV), errores);
	}

	@Test
	public void firmaQueNoVerifica() throws Exception
	{
		byte[] p7 = firmar(false);
		// Data that differ from what was signed give SIGN_ERR, yet the signer certificate is still
		// listed.
		assertEquals(ConstantesErrores.ERR_VERIFYINGSIGN, dettached(p7, "Otro documento".getBytes()));
		assertEquals(Arrays.asList(ConstantesErrores.SIGN_ERR), errores);
		assertEquals(1, firmantes.size());
	}

	/** El PKCS#7 no lleva el certificado del firmante: la firma no se verifica y su certificado es null. */
	@Test
	public void firmaSinElCertificadoDelFirmante() throws Exception
	{
		assertEquals(ConstantesErrores.ERR_VERIFYINGSIGN, dettached(PKIPruebas.firmaAjena(DATOS, e.clavesUsuario, e.usuario), DATOS));
		assertEquals(Arrays.asList(ConstantesErrores.SIGN_ERR), errores);
		// firmantes still gets one entry, null, matching the single entry in errores.
		assertEquals(Arrays.asList((Object) null), firmantes);
	}

	/** La CA del firmante esta en el contenedor, pero no su emisora; en el PKCS#7 las CAs se emiten una a otra. */
	@Test(timeout = 30000)
	public void cadenaConCAsCruzadas() throws Exception
	{
		KeyPair a = PKIPruebas.claves(), b = PKIPruebas.claves(), u = PKIPruebas.claves();
		int usosCA = KeyUsage.keyCertSign | KeyUsage.cRLSign;
		// b0 is a self-signed B. caA is issued under B's name and key, and caB reuses B's name and
		// key but is issued by A, so each CA names the other as its issuer.
		X509Certificate b0 = PKIPruebas.certificado("C=ES,CN=Cruzada B", b.getPublic(), null, b.getPrivate(), true, usosCA);
		X509Certificate caA = PKIPruebas.certificado("C=ES,CN=Cruzada A", a.getPublic(), b0, b.getPrivate(), true, usosCA);
		X509Certificate caB = PKIPruebas.certificado("C=ES,CN=Cruzada B", b.getPublic(), caA, a.getPrivate(), true, usosCA);
		X509Certificate cert = PKIPruebas.certificado("C=ES,CN=Firmante", u.getPublic(), caA, a.getPrivate(), false, KeyUsage.digitalSignature,
				PKIPruebas.extension(Extension.certificatePolicies, new DERSequence(new PolicyInformation(
						new ASN1ObjectIdentifier(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP)))));
		// Only caA is inserted as a root. The timeout fails the test if verification keeps
		// following the A–B loop instead of returning.
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, EscenarioPKI.PASS).insertRootCertificate(caA.getEncoded()));
		assertEquals(ConstantesErrores.ERR_VERIFYINGSIGN, dettached(PKIPruebas.firmaAjena(DATOS, u, cert, cert, caA, caB), DATOS));
		// There is a single signer, so exactly one error code is recorded.
		assertEquals(1, errores.size());
	}

	@Test
	public void sinCertificadoDeTSA() throws Exception
	{
		// An empty container has no TSA certificate, which gives 54, the same code
		// ComprobarCertificados returns.
		assertEquals(54, fa.setResponderTSA(vacio(), EscenarioPKI.PASS));
	}
}
