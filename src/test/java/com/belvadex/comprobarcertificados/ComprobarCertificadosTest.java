/*
 * Covers the three ways ComprobarCertificados checks a certificate: against CRLs stored in the
 * container, through an OCSP responder, and as a PKCS#7 that carries its own chain. Each test
 * builds a scenario and fills its container with trust anchors and, where needed, CRLs signed by
 * the scenario CAs. It then compares the integer result for valid, revoked, expired, untrusted and
 * unreadable input. The OCSP tests run a local responder whose revocation list changes during the
 * test. The responder address comes from setResponder, from the certificate's own AIA, or from the
 * container's TSA certificate.
 */
package com.belvadex.comprobarcertificados;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.ServidorOCSP;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

public class ComprobarCertificadosTest
{
	/**
	 * Milliseconds in a day, 86,400,000. Making it a long keeps 30 * DIA (2,592,000,000) from
	 * overflowing the int range.
	 */
	private static final long DIA = 24L * 60 * 60 * 1000;

	/** Contenedor con la raiz y la CA subordinada y sus CRLs; la de la subordinada revoca las series dadas. */
	private static GestionContenedorSeguro contenedorConCRLs(EscenarioPKI pki, X509Certificate... revocados) throws Exception
	{
		GestionContenedorSeguro cs = pki.contenedor(false);
		// The serials are copied into an array because the CRL builder takes revoked serials, not
		// certificates. With no arguments, the sub-CA CRL revokes nothing.
		java.math.BigInteger[] series = new java.math.BigInteger[revocados.length];
		for (int i = 0; i < revocados.length; i++)
			series[i] = revocados[i].getSerialNumber();
		// writeCRL must return 0 for each CA, so no test starts with a partly filled container.
		assertEquals(0, cs.writeCRL(PKIPruebas.crl(pki.raiz, pki.clavesRaiz.getPrivate()).getEncoded(), pki.dir, EscenarioPKI.PASS));
		assertEquals(0, cs.writeCRL(PKIPruebas.crl(pki.subCA, pki.clavesSubCA.getPrivate(), series).getEncoded(), pki.dir, EscenarioPKI.PASS));
		return cs;
	}

	@Test
	public void verifyCertDER() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		KeyPair k = PKIPruebas.claves();
		X509Certificate revocado = pki.usuario(k, "CN=Revocado", KeyUsage.digitalSignature);
		Date hoy = new Date();
		// Signed by the sub-CA and valid from 30 days ago until yesterday, so its end date is
		// already past when it is checked.
		X509Certificate caducado = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Caducado", k.getPublic(), pki.subCA,
				pki.clavesSubCA.getPrivate(), false, KeyUsage.digitalSignature, new Date(hoy.getTime() - 30 * DIA), new Date(hoy.getTime() - DIA));
		contenedorConCRLs(pki, revocado);
		ComprobarCertificados cc = new ComprobarCertificados();
		assertEquals(0, cc.verifyCertDER(pki.usuario.getEncoded(), pki.dir, EscenarioPKI.PASS));
		// 21 comes from the sub-CA CRL listing this serial, and 32 from the expired validity
		// period.
		assertEquals(21, cc.verifyCertDER(revocado.getEncoded(), pki.dir, EscenarioPKI.PASS));
		assertEquals(32, cc.verifyCertDER(caducado.getEncoded(), pki.dir, EscenarioPKI.PASS));
	}

	@Test
	public void verifyCertDERSinCadenaOIlegible() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		contenedorConCRLs(pki);
		KeyPair otra = PKIPruebas.claves();
		// The CA and the leaf are both signed with the same unrelated key, and the CA is
		// self-issued, so no chain reaches a root in the container.
		X509Certificate ajeno = PKIPruebas.certificado("C=ES,O=Otra,CN=Ajeno", otra.getPublic(),
				PKIPruebas.certificado("C=ES,O=Otra,CN=CA", otra.getPublic(), null, otra.getPrivate(), true, 0), otra.getPrivate(), false, 0);
		ComprobarCertificados cc = new ComprobarCertificados();
		assertEquals(43, cc.verifyCertDER(ajeno.getEncoded(), pki.dir, EscenarioPKI.PASS));
		// Three bytes that are not a DER certificate give 108.
		assertEquals(108, cc.verifyCertDER(new byte[] { 1, 2, 3 }, pki.dir, EscenarioPKI.PASS));
	}

	@Test
	public void verifyCertDEROCSP() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		contenedorConCRLs(pki);
		ServidorOCSP ocsp = new ServidorOCSP(pki.ocsp, pki.clavesOCSP.getPrivate(), pki.subCA);
		try
		{
			ComprobarCertificados cc = new ComprobarCertificados();
			// setResponder overrides where the OCSP request goes. The first check returns 0; after
			// the local responder marks the serial as revoked, the same call returns 64.
			cc.setResponder(ocsp.url());
			assertEquals(0, cc.verifyCertDEROCSP(pki.usuario.getEncoded(), pki.dir, EscenarioPKI.PASS));
			ocsp.revocar(pki.usuario.getSerialNumber());
			assertEquals(64, cc.verifyCertDEROCSP(pki.usuario.getEncoded(), pki.dir, EscenarioPKI.PASS));
		}
		finally
		{
			ocsp.close();
		}
	}

	@Test
	public void deleteResponderVuelveALaDireccionDelCertificado() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		contenedorConCRLs(pki);
		ServidorOCSP ocsp = new ServidorOCSP(pki.ocsp, pki.clavesOCSP.getPrivate(), pki.subCA);
		try
		{
			KeyPair k = PKIPruebas.claves();
			X509Certificate conAIA = pki.usuario(k, "CN=Con AIA", KeyUsage.digitalSignature,
					PKIPruebas.acceso(Extension.authorityInfoAccess, AccessDescription.id_ad_ocsp, ocsp.url()));
			ocsp.revocar(conAIA.getSerialNumber());
			ComprobarCertificados cc = new ComprobarCertificados();
			// Port 1 gets no answer. After deleteResponder, a 64 can only come from the local
			// responder named in the certificate's AIA, which has this serial revoked.
			cc.setResponder("http://127.0.0.1:1/");
			cc.deleteResponder();
			assertEquals(64, cc.verifyCertDEROCSP(conAIA.getEncoded(), pki.dir, EscenarioPKI.PASS));
		}
		finally
		{
			ocsp.close();
		}
	}

	@Test
	public void verifyCertPKCS7() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		// el contenedor solo confia en la raiz; la CA subordinada llega en el PKCS#7
		assertEquals(0, GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS).newKeyStore());
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS);
		assertEquals(0, cs.insertRootCertificate(pki.raiz.getEncoded()));
		ServidorOCSP ocsp = new ServidorOCSP(pki.ocsp, pki.clavesOCSP.getPrivate(), pki.subCA);
		try
		{
			// The OCSP address is set on the container, not on the ComprobarCertificados instance,
			// and the later 64 shows that the PKCS#7 check still reaches this responder.
			cs.setResponder(ocsp.url());
			ComprobarCertificados cc = new ComprobarCertificados();
			byte[] p7 = PKIPruebas.pkcs7(pki.usuario, pki.subCA, pki.raiz);
			assertEquals(0, cc.verifyCertPKCS7(p7, pki.dir, EscenarioPKI.PASS));
			// lo insertado para la comprobacion se borra despues
			ByteArrayOutputStream alias = new ByteArrayOutputStream();
			cs = GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS);
			// An empty alias means that no entry for the sub-CA's issuer and serial remains.
			assertEquals(0, cs.getCertificateAlias(EscenarioPKI.emisor(pki.subCA), pki.subCA.getSerialNumber().toString(), alias));
			assertEquals(0, alias.size());
			ocsp.revocar(pki.usuario.getSerialNumber());
			assertEquals(64, cc.verifyCertPKCS7(p7, pki.dir, EscenarioPKI.PASS));
			// 107 is returned for bytes that are not a PKCS#7, a different code from the 108 that
			// verifyCertDER gives for the same bytes.
			assertEquals(107, cc.verifyCertPKCS7(new byte[] { 1, 2, 3 }, pki.dir, EscenarioPKI.PASS));
			// una cadena que no llega a ninguna raiz del contenedor tampoco deja nada insertado
			KeyPair otra = PKIPruebas.claves();
			X509Certificate caAjena = PKIPruebas.certificado("C=ES,O=Otra,CN=CA", otra.getPublic(),
					PKIPruebas.certificado("C=ES,O=Otra,CN=Raiz", otra.getPublic(), null, otra.getPrivate(), true, 0), otra.getPrivate(), true, 0);
			X509Certificate hoja = PKIPruebas.certificado("C=ES,O=Otra,CN=Hoja", otra.getPublic(), caAjena, otra.getPrivate(), false, 0);
			assertEquals(43, cc.verifyCertPKCS7(PKIPruebas.pkcs7(hoja, caAjena), pki.dir, EscenarioPKI.PASS));
			Vector emisores = new Vector(), series = new Vector();
			// One certificate remains, the root inserted earlier, so the foreign CA was not kept
			// either.
			assertEquals(0, GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS).enumCertsCS(emisores, series));
			assertEquals(1, series.size());
		}
		finally
		{
			ocsp.close();
		}
	}

	@Test
	public void setResponderTSA() throws Exception
	{
		EscenarioPKI pki = new EscenarioPKI();
		GestionContenedorSeguro cs = pki.contenedor(false);
		ComprobarCertificados cc = new ComprobarCertificados();
		// With no TSA certificate in the container, the call returns 54 and urlOCSP stays empty.
		assertEquals(54, cc.setResponderTSA(pki.dir, EscenarioPKI.PASS));
		assertEquals("", cc.urlOCSP);
		KeyPair k = PKIPruebas.claves();
		X509Certificate tsa = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=TSA", k.getPublic(), pki.subCA,
				pki.clavesSubCA.getPrivate(), false, KeyUsage.digitalSignature,
				PKIPruebas.acceso(Extension.subjectInfoAccess, AccessDescription.id_ad_caIssuers, "http://127.0.0.1:1/tsades"));
		// The TSA certificate carries its address in subjectInfoAccess. A /tsades path leads to
		// one responder address, and the /tsa path used later leads to another.
		assertEquals(0, cs.insertTSACertificate(tsa.getEncoded()));
		// solo se mira la direccion elegida; no se contacta con ella
		assertEquals(0, cc.setResponderTSA(pki.dir, EscenarioPKI.PASS));
		assertEquals("http://ocsp-pre.example:8094", cc.urlOCSP);
		// removeTSACertificate clears the first TSA certificate before a second one, with the /tsa
		// path, is stored.
		assertEquals(0, GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS).removeTSACertificate());
		tsa = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=TSA", k.getPublic(), pki.subCA, pki.clavesSubCA.getPrivate(), false,
				KeyUsage.digitalSignature, PKIPruebas.acceso(Extension.subjectInfoAccess, AccessDescription.id_ad_caIssuers, "http://127.0.0.1:1/tsa"));
		assertEquals(0, GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS).insertTSACertificate(tsa.getEncoded()));
		assertEquals(0, cc.setResponderTSA(pki.dir, EscenarioPKI.PASS));
		assertEquals("http://ocsp.example:8094", cc.urlOCSP);
	}
}
