/*
 * Exercises FirmaElectronica's PKCS#7 signing and verification against a test PKI whose container
 * directory and password come from EscenarioPKI. Each test builds the secure container, with CRLs
 * or an OCSP responder plus imported key entries. It then signs detached or attached data,
 * choosing the signer by issuer plus serial number or by subject DN, and verifies the result.
 * Verification appends one certificate and one code per signer to the shared Vectors certs and
 * codigos, in signer order. firmantesValidos compares them by position and then clears them, so a
 * later verification in the same test starts from empty lists.
 */
package com.belvadex.firmaelectronica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Before;
import org.junit.Test;

import com.belvadex.AlgoritmosFirmaDigital;
import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.ServidorOCSP;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.structures.AlgorithmID;

public class FirmaElectronicaTest
{
	/**
	 * Same byte array on both sides of every sign and verify call, so the platform charset used by
	 * getBytes does not affect the result.
	 */
	private static final byte[] DATOS = "datos que se firman".getBytes();
	/**
	 * Digest for every signing call except in pasosDeTestKeystore, which takes its algorithm from
	 * AlgoritmosFirmaDigital instead.
	 */
	private static final AlgorithmID SHA1 = AlgorithmID.sha1;

	/**
	 * Rebuilt in preparar for every test, so keys, certificates and container are not shared
	 * between tests.
	 */
	private EscenarioPKI esc;
	private FirmaElectronica fe;
	/**
	 * Identify esc.usuario: issuer DN and decimal serial for lookups by serial, subject DN for
	 * lookups by DN.
	 */
	private String emisor, serie, sujeto;
	/**
	 * JUnit creates a new test instance per test method, so these start empty each time; within
	 * one test they accumulate across verify calls until limpiar runs.
	 */
	private final Vector certs = new Vector(), codigos = new Vector();

	@Before
	public void preparar() throws Exception
	{
		esc = new EscenarioPKI();
		fe = new FirmaElectronica();
		emisor = EscenarioPKI.emisor(esc.usuario);
		serie = esc.usuario.getSerialNumber().toString();
		// Subject DN in the string form produced by the IAIK certificate class, which is the form
		// given to signDettached and signAttached when selecting the signer by DN.
		sujeto = new iaik.x509.X509Certificate(esc.usuario.getEncoded()).getSubjectDN().toString();
	}

	/** Contenedor con CRLs y la clave del usuario. */
	private void contenedor() throws Exception
	{
		// The container must exist before the user's key entry can be imported into it.
		esc.contenedor(true);
		esc.importarUsuario();
	}

	/** Importa otra clave con su certificado (emitido por la CA subordinada) y devuelve el certificado. */
	private X509Certificate otroFirmante(KeyPair claves, String cn, int usos) throws Exception
	{
		X509Certificate cert = esc.usuario(claves, cn, usos);
		// The PKCS#12 carries the full chain up to the root, so the container can link the new
		// certificate to CAs it already holds.
		byte[] p12 = PKIPruebas.pkcs12(claves.getPrivate(), EscenarioPKI.PASS_P12, cert, esc.subCA, esc.raiz);
		// A nonzero result means the key was not stored, and any later signing with this serial
		// would fail.
		assertEquals(0, GestionContenedorSeguro.getInstance(esc.dir, EscenarioPKI.PASS).insertKeyEntry(p12, EscenarioPKI.PASS_P12));
		return cert;
	}

	/**
	 * p7In null starts a new signature; a previous PKCS#7 makes the call add this signer to it.
	 */
	private byte[] firmarDetached(String sn, byte[] p7In) throws Exception
	{
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// In these tests the final flag is true exactly when the signer argument is a subject DN,
		// and false when it is a serial number.
		assertEquals(0, fe.signDettached(emisor, sn, SHA1, DATOS, esc.dir, EscenarioPKI.PASS, p7In, p7, false));
		return p7.toByteArray();
	}

	private void limpiar()
	{
		certs.clear();
		codigos.clear();
	}

	/** Comprueba que los firmantes devueltos son los dados, todos con codigo 0. */
	private void firmantesValidos(X509Certificate... esperados) throws Exception
	{
		// Each verify call appends one entry per signer, so the sizes must match before comparing
		// by position.
		assertEquals(esperados.length, certs.size());
		for (int i = 0; i < esperados.length; i++)
		{
			// Compared by DER encoding because certs holds IAIK certificate objects while the
			// expected ones are JCA certificates.
			assertArrayEquals(esperados[i].getEncoded(), ((iaik.x509.X509Certificate) certs.get(i)).getEncoded());
			// codigos.get returns Object, so this is assertEquals(Object, Object): the stored code
			// must be an Integer equal to 0, not a Long or other number type.
			assertEquals(0, codigos.get(i));
		}
		// Clearing here lets the same test run another verification and check it from index 0.
		limpiar();
	}

	@Test
	public void firmaDetachedPorSerieYVerificacion() throws Exception
	{
		contenedor();
		byte[] p7 = firmarDetached(serie, null);
		assertEquals(0, fe.verifySignDettached(p7, DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
		firmantesValidos(esc.usuario);
	}

	@Test
	public void firmaDetachedPorDN() throws Exception
	{
		contenedor();
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// Signer selected by subject DN, with the flag set to true to match.
		assertEquals(0, fe.signDettached(emisor, sujeto, SHA1, DATOS, esc.dir, EscenarioPKI.PASS, null, p7, true));
		assertEquals(0, fe.verifySignDettached(p7.toByteArray(), DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
		firmantesValidos(esc.usuario);
	}

	@Test
	public void firmaDetachedDesdeStreams() throws Exception
	{
		contenedor();
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// Stream overloads; the output must verify exactly like the byte-array one.
		assertEquals(0, fe.signDettached(emisor, sujeto, SHA1, new ByteArrayInputStream(DATOS), esc.dir, EscenarioPKI.PASS,
				null, p7, true));
		assertEquals(0, fe.verifySignDettached(new ByteArrayInputStream(p7.toByteArray()), new ByteArrayInputStream(DATOS),
				esc.dir, EscenarioPKI.PASS, certs, codigos));
		firmantesValidos(esc.usuario);
	}

	@Test
	public void anadirFirmanteDetached() throws Exception
	{
		contenedor();
		X509Certificate otro = otroFirmante(PKIPruebas.claves(), "CN=Otro", KeyUsage.digitalSignature);
		byte[] p7 = firmarDetached(serie, null);
		// Passing the first PKCS#7 makes this a co-signature over the same DATOS, not a new
		// signature.
		byte[] p7Doble = firmarDetached(otro.getSerialNumber().toString(), p7);
		assertEquals(0, fe.verifySignDettached(p7Doble, DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
		// Existing signer first, added signer second: verification reports signers in the order
		// they were added.
		firmantesValidos(esc.usuario, otro);
	}

	@Test
	public void anadirFirmanteDetachedDesdeStreams() throws Exception
	{
		contenedor();
		X509Certificate otro = otroFirmante(PKIPruebas.claves(), "CN=Otro", KeyUsage.digitalSignature);
		byte[] p7 = firmarDetached(serie, null);
		ByteArrayOutputStream p7Doble = new ByteArrayOutputStream();
		// Both the data and the earlier PKCS#7 are streams here; the result is checked with the
		// byte-array verifier.
		assertEquals(0, fe.signDettached(emisor, otro.getSerialNumber().toString(), SHA1, new ByteArrayInputStream(DATOS),
				esc.dir, EscenarioPKI.PASS, new ByteArrayInputStream(p7), p7Doble, false));
		assertEquals(0, fe.verifySignDettached(p7Doble.toByteArray(), DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
		firmantesValidos(esc.usuario, otro);
	}

	@Test
	public void firmaAttachedYVerificacion() throws Exception
	{
		contenedor();
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signAttached(emisor, serie, SHA1, DATOS, esc.dir, EscenarioPKI.PASS, p7, false));
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		// Attached verification writes the embedded content to datos, which must equal the signed
		// bytes.
		assertEquals(0, fe.verifySignAttached(p7.toByteArray(), esc.dir, EscenarioPKI.PASS, datos, certs, codigos));
		assertArrayEquals(DATOS, datos.toByteArray());
		firmantesValidos(esc.usuario);
	}

	@Test
	public void firmaAttachedAnadeFirmanteYVerificacionDesdeStreams() throws Exception
	{
		contenedor();
		X509Certificate otro = otroFirmante(PKIPruebas.claves(), "CN=Otro", KeyUsage.digitalSignature);
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// Attached signature from a stream, signer chosen by DN.
		assertEquals(0, fe.signAttached(emisor, sujeto, SHA1, new ByteArrayInputStream(DATOS), esc.dir, EscenarioPKI.PASS, p7, true));
		ByteArrayOutputStream p7Doble = new ByteArrayOutputStream();
		// The previous attached PKCS#7 is passed as the data argument. Verification then finds
		// both signers and recovers the original DATOS, so the call detects the existing signature
		// and adds a signer instead of signing the PKCS#7 bytes as new content.
		assertEquals(0, fe.signAttached(emisor, otro.getSerialNumber().toString(), SHA1, p7.toByteArray(), esc.dir,
				EscenarioPKI.PASS, p7Doble, false));
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		assertEquals(0, fe.verifySignAttached(new ByteArrayInputStream(p7Doble.toByteArray()), esc.dir, EscenarioPKI.PASS, datos,
				certs, codigos));
		assertArrayEquals(DATOS, datos.toByteArray());
		firmantesValidos(esc.usuario, otro);
	}

	@Test
	public void verificacionAttached2() throws Exception
	{
		contenedor();
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signAttached(emisor, serie, SHA1, new ByteArrayInputStream(DATOS), esc.dir, EscenarioPKI.PASS, p7, false));
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		// verifySignAttached2 must give the same content, certificates and codes as
		// verifySignAttached.
		assertEquals(0, fe.verifySignAttached2(new ByteArrayInputStream(p7.toByteArray()), esc.dir, EscenarioPKI.PASS, datos,
				certs, codigos));
		assertArrayEquals(DATOS, datos.toByteArray());
		firmantesValidos(esc.usuario);

		// Los datos tambien se escriben en un fichero
		File fichero = File.createTempFile("datos", ".bin");
		fichero.deleteOnExit();
		// FileOutputStream is unbuffered, so whatever the verifier wrote is already in the file
		// when it is read back below.
		assertEquals(0, fe.verifySignAttached2(new ByteArrayInputStream(p7.toByteArray()), esc.dir, EscenarioPKI.PASS,
				new FileOutputStream(fichero), certs, codigos));
		assertArrayEquals(DATOS, Files.readAllBytes(fichero.toPath()));
		// Second call on the same Vectors, which firmantesValidos emptied after the first check.
		firmantesValidos(esc.usuario);
	}

	/** El PKCS#7 no lleva el certificado del firmante: la firma no se verifica (402) y su certificado es null. */
	@Test
	public void firmaSinElCertificadoDelFirmante() throws Exception
	{
		contenedor();
		// PKCS#7 built outside FirmaElectronica, with no certificate supplied for the signer.
		byte[] p7 = PKIPruebas.firmaAjena(DATOS, esc.clavesUsuario, esc.usuario);
		// Overall result 420 with the reason per signer in codigos; a failing signer makes the
		// whole verification fail.
		assertEquals(420, fe.verifySignDettached(p7, DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
		assertEquals(Arrays.asList(402), codigos);
		// A null entry keeps certs aligned with codigos when no certificate is found for the
		// signer.
		assertEquals(Arrays.asList((Object) null), certs);
	}

	/** CAs que se emiten una a otra, sin raiz autofirmada: la verificacion termina. */
	@Test(timeout = 30000)
	public void cadenaConCAsCruzadas() throws Exception
	{
		contenedor();
		KeyPair a = PKIPruebas.claves(), b = PKIPruebas.claves(), u = PKIPruebas.claves();
		int usosCA = KeyUsage.keyCertSign | KeyUsage.cRLSign;
		// First B certificate, self-issued with B's key; it is not placed in the PKCS#7 below.
		X509Certificate b0 = PKIPruebas.certificado("C=ES,CN=Cruzada B", b.getPublic(), null, b.getPrivate(), true, usosCA);
		X509Certificate caA = PKIPruebas.certificado("C=ES,CN=Cruzada A", a.getPublic(), b0, b.getPrivate(), true, usosCA);
		// B again, now issued by A, so within the PKCS#7 A is issued by B and B by A, and no
		// self-signed root appears.
		X509Certificate caB = PKIPruebas.certificado("C=ES,CN=Cruzada B", b.getPublic(), caA, a.getPrivate(), true, usosCA);
		X509Certificate cert = PKIPruebas.certificado("C=ES,CN=Firmante", u.getPublic(), caA, a.getPrivate(), false, KeyUsage.digitalSignature);
		// The PKCS#7 carries cert, caA and caB; the timeout fails the test if chain building loops
		// between the two CAs.
		assertEquals(420, fe.verifySignDettached(PKIPruebas.firmaAjena(DATOS, u, cert, cert, caA, caB), DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
		// Only one code is asserted: the lone signer gets exactly one entry, whatever its value.
		assertEquals(1, codigos.size());
	}

	@Test
	public void certificadosFinalesDelPKCS7() throws Exception
	{
		contenedor();
		// The PKCS#7 also holds the issuing CA, as bouncyCastleVerificaLaFirma shows, but
		// extraction returns only the signer's end-entity certificate.
		assertEquals(0, fe.extractCertsPKCS7(firmarDetached(serie, null), certs));
		assertEquals(1, certs.size());
		assertArrayEquals(esc.usuario.getEncoded(), ((iaik.x509.X509Certificate) certs.get(0)).getEncoded());
	}

	@Test
	public void cabeceraSeparadaYUnida() throws Exception
	{
		ByteArrayOutputStream junto = new ByteArrayOutputStream(), datos = new ByteArrayOutputStream(), cabecera = new ByteArrayOutputStream();
		// Header, then '#', then data: "cab" and "a#b" give "cab#a#b".
		assertEquals(0, fe.appendHead("a#b".getBytes(), "cab".getBytes(), junto));
		assertEquals("cab#a#b", junto.toString());
		// Splitting at the first '#' gives header "cab" and leaves the '#' inside the data intact.
		assertEquals(0, fe.extractHead(junto.toByteArray(), datos, cabecera));
		assertEquals("a#b", datos.toString());
		assertEquals("cab", cabecera.toString());
	}

	/** Sin CRLs la verificacion pregunta al OCSP de setResponder; sin el, al AIA que el certificado no tiene. */
	@Test
	public void verificacionConResponderOCSP() throws Exception
	{
		// Container without CRLs, so revocation can only be checked through OCSP.
		GestionContenedorSeguro cs = esc.contenedor(false);
		// try-with-resources stops the local OCSP server even when an assertion fails.
		try (ServidorOCSP ocsp = new ServidorOCSP(esc.ocsp, esc.clavesOCSP.getPrivate(), esc.subCA, esc.raiz))
		{
			// The container's responder is set before the user's key is imported.
			cs.setResponder(ocsp.url());
			esc.importarUsuario();
			byte[] p7 = firmarDetached(serie, null);
			// FirmaElectronica keeps its own responder setting, separate from the container's.
			fe.setResponder(ocsp.url());
			assertEquals(0, fe.verifySignDettached(p7, DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
			firmantesValidos(esc.usuario);
			ocsp.revocar(esc.usuario.getSerialNumber());
			// After revocation the same PKCS#7 fails with 420 and per-signer code 64, yet the
			// signer's certificate is still returned.
			assertEquals(420, fe.verifySignDettached(p7, DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
			assertEquals(Arrays.asList(64), codigos);
			assertEquals(1, certs.size());
			limpiar();
			// With no responder configured, the certificate gives no other place to ask; the
			// per-signer code becomes 307.
			fe.deleteResponder();
			assertEquals(420, fe.verifySignDettached(p7, DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
			assertEquals(307, codigos.get(0));
		}
	}

	/** Firmante emitido por la raiz (el PKCS#7 solo lleva su certificado) y revocado en la CRL: 21, y un certificado por firmante. */
	@Test
	public void firmanteDeLaRaizRevocado() throws Exception
	{
		GestionContenedorSeguro cs = esc.contenedor(true);
		KeyPair claves = PKIPruebas.claves();
		// Signer issued directly by the root, with no subordinate CA in between.
		X509Certificate cert = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Directo", claves.getPublic(), esc.raiz,
				esc.clavesRaiz.getPrivate(), false, KeyUsage.digitalSignature);
		// The PKCS#12 chain has only the signer and the root.
		assertEquals(0, cs.insertKeyEntry(PKIPruebas.pkcs12(claves.getPrivate(), EscenarioPKI.PASS_P12, cert, esc.raiz), EscenarioPKI.PASS_P12));
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, fe.signDettached(EscenarioPKI.emisor(cert), cert.getSerialNumber().toString(), SHA1, DATOS, esc.dir,
				EscenarioPKI.PASS, null, p7, false));
		// The revoking CRL is written after signing, so signing succeeds and only verification
		// sees the revocation; this call is expected to return 201.
		assertEquals(201, cs.writeCRL(PKIPruebas.crl(esc.raiz, esc.clavesRaiz.getPrivate(), cert.getSerialNumber()).getEncoded(),
				esc.dir, EscenarioPKI.PASS));
		assertEquals(420, fe.verifySignDettached(p7.toByteArray(), DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
		assertEquals(Arrays.asList(21), codigos);
	}

	@Test
	public void datosCambiadosNoVerifican() throws Exception
	{
		contenedor();
		byte[] p7 = firmarDetached(serie, null);
		// Changed data fails with 402, but the signer's certificate is still reported.
		assertEquals(420, fe.verifySignDettached(p7, "otros datos".getBytes(), esc.dir, EscenarioPKI.PASS, certs, codigos));
		assertEquals(Arrays.asList(402), codigos);
		assertArrayEquals(esc.usuario.getEncoded(), ((iaik.x509.X509Certificate) certs.get(0)).getEncoded());

		// Una firma attached se verifica con los datos que se dan, no con los que lleva dentro
		limpiar();
		ByteArrayOutputStream adjunta = new ByteArrayOutputStream();
		// Attached signature whose content is DATOS.
		assertEquals(0, fe.signAttached(emisor, serie, SHA1, DATOS, esc.dir, EscenarioPKI.PASS, adjunta, false));
		// Verified as detached against other bytes: the embedded content is ignored and 402
		// results.
		assertEquals(420, fe.verifySignDettached(adjunta.toByteArray(), "otros datos".getBytes(), esc.dir, EscenarioPKI.PASS, certs, codigos));
		assertEquals(Arrays.asList(402), codigos);
	}

	/** Sin digitalSignature no se firma (401), y la firma hecha fuera se da por no valida con 401. */
	@Test
	public void firmanteSinDigitalSignature() throws Exception
	{
		contenedor();
		KeyPair claves = PKIPruebas.claves();
		// Certificate with nonRepudiation only, imported with its key like any other signer.
		X509Certificate cert = otroFirmante(claves, "CN=Sin firma", KeyUsage.nonRepudiation);
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// Signing refuses this key with 401 and produces no signature.
		assertEquals(401, fe.signDettached(emisor, cert.getSerialNumber().toString(), SHA1, DATOS, esc.dir, EscenarioPKI.PASS, null, p7, false));

		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Signed directly with BouncyCastle, which does not check key usage, so a signature from
		// this key exists to verify.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA1withRSA").build(claves.getPrivate()), cert));
		gen.addCertificates(new JcaCertStore(Arrays.asList(cert, esc.subCA)));
		// true encapsulates DATOS, giving an attached PKCS#7 carrying the signer and subordinate
		// CA certificates.
		byte[] ajeno = gen.generate(new CMSProcessableByteArray(DATOS), true).getEncoded();
		assertEquals(420, fe.verifySignAttached(ajeno, esc.dir, EscenarioPKI.PASS, new ByteArrayOutputStream(), certs, codigos));
		assertEquals(Arrays.asList(401), codigos);
	}

	/** Datos sueltos donde va un PKCS#7: 409; un PKCS#7 con un certificado ilegible: 411, y no se firma como datos nuevos. */
	@Test
	public void entradaQueNoEsPKCS7() throws Exception
	{
		// Plain bytes in place of a PKCS#7 give 409 before any signer is examined.
		assertEquals(409, fe.verifySignDettached(DATOS, DATOS, esc.dir, EscenarioPKI.PASS, certs, codigos));
		// Well-formed SignedData with no signers, whose certificate set holds a sequence
		// containing only an integer, so no certificate can be parsed from it.
		byte[] malo = new ContentInfo(CMSObjectIdentifiers.signedData, new SignedData(new DERSet(),
				new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(DATOS)), new DERSet(new DERSequence(new ASN1Integer(0))),
				null, new DERSet())).getEncoded();
		// The unreadable certificate gives 411 for attached verification.
		assertEquals(411, fe.verifySignAttached(malo, esc.dir, EscenarioPKI.PASS, new ByteArrayOutputStream(), certs, codigos));
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// signAttached also parses the data argument as a PKCS#7; it fails with 411 and writes
		// nothing instead of treating the bytes as new content.
		assertEquals(411, fe.signAttached(emisor, serie, SHA1, malo, esc.dir, EscenarioPKI.PASS, p7, false));
		assertEquals(0, p7.size());
	}

	@Test
	public void firmanteQueNoEstaEnElContenedor() throws Exception
	{
		contenedor();
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// Serial 12345 is not in the container, so signing returns 13.
		assertEquals(13, fe.signDettached(emisor, "12345", SHA1, DATOS, esc.dir, EscenarioPKI.PASS, null, p7, false));
	}

	/** La firma es un PKCS#7 estandar: BouncyCastle la verifica, con sus dos firmantes y la cadena sin la raiz. */
	@Test
	public void bouncyCastleVerificaLaFirma() throws Exception
	{
		contenedor();
		X509Certificate otro = otroFirmante(PKIPruebas.claves(), "CN=Otro", KeyUsage.digitalSignature);
		// Inner call signs as the user; outer call adds the second signer to that PKCS#7.
		byte[] p7 = firmarDetached(otro.getSerialNumber().toString(), firmarDetached(serie, null));
		// The PKCS#7 is detached, so BouncyCastle needs DATOS supplied to check the digests.
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(DATOS), p7);
		Collection<SignerInformation> firmantes = sd.getSignerInfos().getSigners();
		assertEquals(2, firmantes.size());
		for (SignerInformation si : firmantes)
		{
			// Each SignerInformation is matched to its certificate by the serial number in its
			// signer identifier.
			X509Certificate cert = si.getSID().getSerialNumber().equals(otro.getSerialNumber()) ? otro : esc.usuario;
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		}
		// Three certificates: both signers plus the subordinate CA; the root is not embedded.
		assertEquals(3, sd.getCertificates().getMatches(null).size());
	}

	/** Los pasos de TestKeystore sobre un contenedor con un certificado con sus DNs. */
	@Test
	public void pasosDeTestKeystore() throws Exception
	{
		// Same DNs as the certificates below but with RDNs in the opposite order, starting with
		// CN; lookups by these strings must find the stored certificates.
		String emisorTK = "CN=CA personal de AAPP vascas (2) - DESARROLLO,OU=AZZ Ziurtagiri publikoa - Certificado publico SCA,O=BELVADEX S.A.,C=ES";
		String sujetoTK = "CN=DIRECCION DE EJEMPLO,serialNumber=X0000000X,OU=sello electr\u00f3nico,OU=ZIURTAGIRI ONARTUA - CERTIFICADO RECONOCIDO,O=ORGANIZACION DE EJEMPLO,C=ES";
		KeyPair clavesCA = PKIPruebas.claves(), claves = PKIPruebas.claves();
		int usosCA = KeyUsage.keyCertSign | KeyUsage.cRLSign;
		X509Certificate ca = PKIPruebas.certificado("C=ES,O=BELVADEX S.A.,OU=AZZ Ziurtagiri publikoa - Certificado publico SCA,"
				+ "CN=CA personal de AAPP vascas (2) - DESARROLLO", clavesCA.getPublic(), null, clavesCA.getPrivate(), true, usosCA);
		X509Certificate cert = PKIPruebas.certificado("C=ES,O=ORGANIZACION DE EJEMPLO,OU=ZIURTAGIRI ONARTUA - CERTIFICADO RECONOCIDO,"
				+ "OU=sello electr\u00f3nico,serialNumber=X0000000X,CN=DIRECCION DE EJEMPLO", claves.getPublic(), ca, clavesCA.getPrivate(),
				false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		// newKeyStore starts an empty container in esc.dir; a fresh instance is then fetched to
		// work on it.
		assertEquals(0, GestionContenedorSeguro.getInstance(esc.dir, EscenarioPKI.PASS).newKeyStore());
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(esc.dir, EscenarioPKI.PASS);
		assertEquals(0, cs.insertRootCertificate(ca.getEncoded()));
		// The CA's CRL without revoked serials is loaded so revocation checks for the signer can
		// be answered.
		assertEquals(0, cs.writeCRL(PKIPruebas.crl(ca, clavesCA.getPrivate()).getEncoded(), esc.dir, EscenarioPKI.PASS));
		byte[] p12 = PKIPruebas.pkcs12(claves.getPrivate(), EscenarioPKI.PASS_P12, cert, ca);
		assertEquals(0, GestionContenedorSeguro.getInstance(esc.dir, EscenarioPKI.PASS).insertKeyEntry(p12, EscenarioPKI.PASS_P12));

		// Fresh instance so the lookup sees the key entry written by the previous instance.
		cs = GestionContenedorSeguro.getInstance(esc.dir, EscenarioPKI.PASS);
		ByteArrayOutputStream certArray = new ByteArrayOutputStream();
		// Certificate found by issuer and subject DN, the lookup used when signing by DN.
		assertEquals(0, cs.getCertIssuerSubjectCS(emisorTK, sujetoTK, certArray));
		AlgoritmosFirmaDigital alg = new AlgoritmosFirmaDigital();
		// The signature algorithm is set by name and passed as the digest argument of
		// signDettached.
		alg.setAlgorithm("SHAWITHRSASIGNATURE");
		ByteArrayOutputStream firma = new ByteArrayOutputStream();
		// A separate FirmaElectronica instance signs, and the shared fe verifies.
		assertEquals(0, new FirmaElectronica().signDettached(emisorTK, sujetoTK, alg.getAlgorithm(), "test".getBytes(), esc.dir,
				EscenarioPKI.PASS, null, firma, true));
		assertEquals(0, fe.verifySignDettached(firma.toByteArray(), "test".getBytes(), esc.dir, EscenarioPKI.PASS, certs, codigos));
		firmantesValidos(cert);
	}
}
