/*
 * Tests ProcesarReconocidos, which judges from the QCStatements extension whether a certificate is
 * qualified, and also queries certificate status over OCSP. The qualified checks use certificates
 * built here, each signed with its own key and carrying chosen statements. Each answer is a return
 * code plus the text true or false, written in ISO-8859-1 to a stream. The OCSP checks build an
 * EscenarioPKI container and a local ServidorOCSP, put its URL in the certificate's
 * authorityInfoAccess, and read the status word and the encoded response from two streams; the
 * server is closed in finally.
 */
package com.belvadex.procesarreconocidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.ServidorOCSP;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

public class ProcesarReconocidosTest
{
	/**
	 * Milliseconds in a day, 86,400,000. It is long, so 30 * DIA = 2,592,000,000 does not overflow
	 * int, whose maximum is 2,147,483,647.
	 */
	private static final long DIA = 24L * 60 * 60 * 1000;

	/** Extension QCStatements con las declaraciones dadas. */
	private static Extension declaraciones(QCStatement... qcs) throws Exception
	{
		// The given statements become the elements of one DER SEQUENCE, in order, which is the
		// extension's value.
		return PKIPruebas.extension(Extension.qCStatements, new DERSequence(qcs));
	}

	/**
	 * Makes a fresh key pair on each call, with null issuer, its own private key as signer and
	 * nonRepudiation only. Called with no extensions, it gives a certificate without QCStatements.
	 */
	private static X509Certificate certificado(Extension... extras) throws Exception
	{
		KeyPair k = PKIPruebas.claves();
		return PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Reconocido", k.getPublic(), null, k.getPrivate(), false,
				KeyUsage.nonRepudiation, extras);
	}

	private static Extension aia(ServidorOCSP ocsp) throws Exception
	{
		// One OCSP access description pointing at the local responder's URL.
		return PKIPruebas.acceso(Extension.authorityInfoAccess, AccessDescription.id_ad_ocsp, ocsp.url());
	}

	@Test
	public void verifyQualifiedCertDER() throws Exception
	{
		ProcesarReconocidos pr = new ProcesarReconocidos();
		ByteArrayOutputStream reconocido = new ByteArrayOutputStream();
		// With both the SSCD and Compliance statements, the call returns 0 and writes true.
		X509Certificate cert = certificado(declaraciones(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD),
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
		assertEquals(0, pr.verifyQualifiedCertDER(cert.getEncoded(), reconocido));
		assertEquals("true", reconocido.toString("ISO8859_1"));
	}

	@Test
	public void verifyQualifiedCertDERSinCumplimientoOSinDeclaraciones() throws Exception
	{
		ProcesarReconocidos pr = new ProcesarReconocidos();
		ByteArrayOutputStream reconocido = new ByteArrayOutputStream();
		// SSCD without Compliance still returns 0 but writes false, so Compliance is the statement
		// that decides.
		X509Certificate soloSSCD = certificado(declaraciones(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)));
		assertEquals(0, pr.verifyQualifiedCertDER(soloSSCD.getEncoded(), reconocido));
		assertEquals("false", reconocido.toString("ISO8859_1"));
		// Empties the stream so the size check below sees only what the next call writes.
		reconocido.reset();
		// A certificate with no QCStatements gives 1301 and writes nothing; bytes that do not
		// decode give 1302.
		assertEquals(1301, pr.verifyQualifiedCertDER(certificado().getEncoded(), reconocido));
		assertEquals(0, reconocido.size());
		assertEquals(1302, pr.verifyQualifiedCertDER(new byte[] { 1, 2, 3 }, reconocido));
	}

	@Test
	public void verifyQualifiedCertPKCS7() throws Exception
	{
		ProcesarReconocidos pr = new ProcesarReconocidos();
		X509Certificate reconocido = certificado(declaraciones(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		// Only the first certificate of the PKCS#7 counts. With the qualified one first the answer
		// is true, and with the same pair in the other order it is 1301.
		assertEquals(0, pr.verifyQualifiedCertPKCS7(PKIPruebas.pkcs7(reconocido, certificado()), salida));
		assertEquals("true", salida.toString("ISO8859_1"));
		assertEquals(1301, pr.verifyQualifiedCertPKCS7(PKIPruebas.pkcs7(certificado(), reconocido), new ByteArrayOutputStream()));
		assertEquals(1302, pr.verifyQualifiedCertPKCS7(new byte[] { 1, 2, 3 }, new ByteArrayOutputStream()));
	}

	@Test
	public void extractQCStatements() throws Exception
	{
		ProcesarReconocidos pr = new ProcesarReconocidos();
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		X509Certificate reconocido = certificado(declaraciones(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
		assertEquals(0, pr.extractQCStatements(reconocido.getEncoded(), salida));
		assertEquals("true", salida.toString("ISO8859_1"));
		salida.reset();
		// Unlike verifyQualifiedCertDER, a missing extension here still writes false along with
		// 1301.
		assertEquals(1301, pr.extractQCStatements(certificado().getEncoded(), salida));
		assertEquals("false", salida.toString("ISO8859_1"));
	}

	@Test
	public void verifyCertDER_OCSP() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		pki.contenedor(false);
		ServidorOCSP ocsp = new ServidorOCSP(pki.ocsp, pki.clavesOCSP.getPrivate(), pki.subCA);
		try
		{
			KeyPair k = PKIPruebas.claves();
			// pki.usuario issues a user certificate for this key and name, carrying the AIA to the
			// local responder.
			X509Certificate cert = pki.usuario(k, "CN=Con AIA", KeyUsage.nonRepudiation, aia(ocsp));
			ProcesarReconocidos pr = new ProcesarReconocidos();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream(), estado = new ByteArrayOutputStream();
			// The arguments are the certificate DER, the container directory and password, then
			// the streams for the encoded response and the status word.
			assertEquals(0, pr.verifyCertDER_OCSP(cert.getEncoded(), pki.dir, EscenarioPKI.PASS, respuesta, estado));
			assertEquals("good", estado.toString("ISO8859_1"));
			// The response bytes must parse as an OCSPResp with status SUCCESSFUL.
			assertEquals(OCSPResp.SUCCESSFUL, new OCSPResp(respuesta.toByteArray()).getStatus());
		}
		finally
		{
			ocsp.close();
		}
	}

	@Test
	public void verifyCertDER_OCSPRevocadoCaducadoYSinAIA() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		pki.contenedor(false);
		ServidorOCSP ocsp = new ServidorOCSP(pki.ocsp, pki.clavesOCSP.getPrivate(), pki.subCA);
		try
		{
			KeyPair k = PKIPruebas.claves();
			ProcesarReconocidos pr = new ProcesarReconocidos();
			// revocado: lo dice el estado
			X509Certificate revocado = pki.usuario(k, "CN=Revocado", KeyUsage.nonRepudiation, aia(ocsp));
			ocsp.revocar(revocado.getSerialNumber());
			ByteArrayOutputStream estado = new ByteArrayOutputStream();
			// For the revoked case only the status word is asserted, not the return code.
			pr.verifyCertDER_OCSP(revocado.getEncoded(), pki.dir, EscenarioPKI.PASS, new ByteArrayOutputStream(), estado);
			assertEquals("revoked", estado.toString("ISO8859_1"));
			Date hoy = new Date();
			// Valid from 30 days ago to 1 day ago (now minus 2,592,000,000 ms to now minus
			// 86,400,000 ms), so it has already expired and the call returns 32.
			X509Certificate caducado = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Caducado", k.getPublic(), pki.subCA,
					pki.clavesSubCA.getPrivate(), false, KeyUsage.nonRepudiation, new Date(hoy.getTime() - 30 * DIA),
					new Date(hoy.getTime() - DIA), aia(ocsp));
			assertEquals(32, pr.verifyCertDER_OCSP(caducado.getEncoded(), pki.dir, EscenarioPKI.PASS, new ByteArrayOutputStream(),
					new ByteArrayOutputStream()));
			// The scenario's own user certificate, which carries no AIA, gives 307.
			assertEquals(307, pr.verifyCertDER_OCSP(pki.usuario.getEncoded(), pki.dir, EscenarioPKI.PASS, new ByteArrayOutputStream(),
					new ByteArrayOutputStream()));
		}
		finally
		{
			ocsp.close();
		}
	}

	@Test
	public void verifyCertPKCS7_OCSP() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		// el contenedor solo confia en la raiz; la CA subordinada llega en el PKCS#7
		assertEquals(0, GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS).newKeyStore());
		assertEquals(0, GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS).insertRootCertificate(pki.raiz.getEncoded()));
		ServidorOCSP ocsp = new ServidorOCSP(pki.ocsp, pki.clavesOCSP.getPrivate(), pki.subCA);
		try
		{
			KeyPair k = PKIPruebas.claves();
			X509Certificate cert = pki.usuario(k, "CN=Con AIA", KeyUsage.nonRepudiation, aia(ocsp));
			ProcesarReconocidos pr = new ProcesarReconocidos();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream(), estado = new ByteArrayOutputStream();
			assertEquals(0, pr.verifyCertPKCS7_OCSP(PKIPruebas.pkcs7(cert, pki.subCA), pki.dir, EscenarioPKI.PASS, respuesta, estado));
			assertEquals("good", estado.toString("ISO8859_1"));
			assertTrue(respuesta.size() > 0);
			// la CA subordinada se borra despues
			ByteArrayOutputStream alias = new ByteArrayOutputStream();
			// The alias lookup of subCA by issuer and serial returns 0 but writes nothing.
			assertEquals(0, GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS).getCertificateAlias(
					EscenarioPKI.emisor(pki.subCA), pki.subCA.getSerialNumber().toString(), alias));
			assertEquals(0, alias.size());
			// Bytes that are not a PKCS#7 give 1302.
			assertEquals(1302, pr.verifyCertPKCS7_OCSP(new byte[] { 1, 2, 3 }, pki.dir, EscenarioPKI.PASS, new ByteArrayOutputStream(),
					new ByteArrayOutputStream()));
		}
		finally
		{
			ocsp.close();
		}
	}
}
