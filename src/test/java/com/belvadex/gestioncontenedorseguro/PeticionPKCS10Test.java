/*
 * Tests the console's PKCS#10 pickup flow against a test PKI. requestPKCS10_gestor writes a DER
 * request into a stream and adds one provisional entry to the container. emitir has the
 * subordinate CA sign a certificate for the request's subject and key, and insertPKCS10 takes that
 * certificate back. pendientes counts the provisional entries before and after, so the tests can
 * see whether insertion removed the request. Each test calls getInstance again before
 * insertPKCS10, points it at a local OCSP server, and closes that server in finally.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.ServidorOCSP;
import com.belvadex.autenticacionfuerte.CtesAutenticacion;

import iaik.x509.X509Certificate;

/**
 * "Recoger Certificado de Peticion PKCS#10" de la consola: la peticion que deja requestPKCS10_gestor
 * (plantilla de aplicacion tal como la arma la consola), un certificado emitido para ella por la CA
 * subordinada, e insertPKCS10 con el certificado leido del fichero.
 */
public class PeticionPKCS10Test
{
	/**
	 * Same password as the scenario, so getInstance opens the container that e.contenedor prepared
	 * in e.dir.
	 */
	private static final String PASS = EscenarioPKI.PASS;
	/** Issuer del certificado provisional, tal como lo compara eliminaCertificado de la consola. */
	private static final String PETICION = "caIssuers=Petici\u00ef\u00bf\u00bdn de PKCS10";

	/** Certificado emitido por la CA subordinada para la peticion; lleva politica porque la consulta OCSP la exige. */
	private static java.security.cert.X509Certificate emitir(EscenarioPKI e, JcaPKCS10CertificationRequest peticion) throws Exception
	{
		// The subject and public key come from the request, and e.subCA signs with its private
		// key. The key usage is digitalSignature | nonRepudiation, and the one extra extension is
		// certificatePolicies holding the single policy OID_POLITICA_BELVADEX_PEP.
		return PKIPruebas.certificado(peticion.getSubject().toString(), peticion.getPublicKey(), e.subCA, e.clavesSubCA.getPrivate(),
				false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, PKIPruebas.extension(Extension.certificatePolicies,
						new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP)))));
	}

	/**
	 * Counts the container entries whose issuer text equals PETICION, that is, requests still
	 * waiting for their certificate. enumCertsCS must return 0, or the assertion fails the test.
	 */
	private static int pendientes(String dir) throws Exception
	{
		Vector emisores = new Vector(), series = new Vector();
		assertEquals(0, GestionContenedorSeguro.getInstance(dir, PASS).enumCertsCS(emisores, series));
		int n = 0;
		for (Object emisor : emisores)
			if (emisor.toString().equals(PETICION))
				n++;
		return n;
	}

	@Test
	public void recogerCertificadoDePeticion() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		ServidorOCSP ocsp = new ServidorOCSP(e.ocsp, e.clavesOCSP.getPrivate(), e.subCA);
		try
		{
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
			ByteArrayOutputStream der = new ByteArrayOutputStream();
			// Passes a subject DN, 1024 and 1 as given. The DER request must come out in der, and
			// exactly one provisional entry must appear.
			assertEquals(0, cs.requestPKCS10_gestor("C=ES, O=Belvadex Pruebas, OU=Informatica, CN=Aplicacion X, "
					+ "EA=app@example.org, L=Bilbao, ST=Bizkaia", 1024, 1, der));
			assertEquals(1, pendientes(e.dir));
			JcaPKCS10CertificationRequest peticion = new JcaPKCS10CertificationRequest(der.toByteArray());
			PublicKey clave = peticion.getPublicKey();
			// The request must verify with the key it carries; that key is later matched against
			// the private key the container keeps.
			assertTrue(peticion.isSignatureValid(new JcaContentVerifierProviderBuilder().build(clave)));

			java.security.cert.X509Certificate emitido = emitir(e, peticion);
			// Writes the certificate to a .cer file named after a fresh test directory and reads
			// it back as raw DER, so insertPKCS10 gets bytes read from disk.
			File fichero = new File(PKIPruebas.directorioNuevo().getPath() + ".cer");
			FileOutputStream out = new FileOutputStream(fichero);
			out.write(emitido.getEncoded());
			out.close();
			byte[] leido = new byte[(int) fichero.length()];
			FileInputStream in = new FileInputStream(fichero);
			in.read(leido);
			in.close();

			// sin CRL de la CA subordinada la revocacion se pregunta al OCSP de pruebas
			cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
			cs.setResponder(ocsp.url());
			// A return of 0 means the certificate was accepted after the OCSP query; the
			// provisional entry must then be gone.
			assertEquals(0, cs.insertPKCS10(new X509Certificate(leido)));
			assertEquals(0, pendientes(e.dir));
			// The private key made at request time is now found under the issued certificate's
			// issuer and serial. Its modulus must equal the request's public modulus, which proves
			// it is the same key pair.
			RSAPrivateKey privada = (RSAPrivateKey) GestionContenedorSeguro.getInstance(e.dir, PASS).getPrivateKeyFromKeyStore(
					EscenarioPKI.emisor(emitido), emitido.getSerialNumber().toString());
			assertNotNull(privada);
			assertEquals(((RSAPublicKey) clave).getModulus(), privada.getModulus());
		}
		finally
		{
			// Closes the OCSP server even when an assertion has failed.
			ocsp.close();
		}
	}

	@Test
	public void recogerCertificadoRevocado() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		ServidorOCSP ocsp = new ServidorOCSP(e.ocsp, e.clavesOCSP.getPrivate(), e.subCA);
		try
		{
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
			ByteArrayOutputStream der = new ByteArrayOutputStream();
			// Uses a different subject and passes 4. The signature is not checked here, because
			// only the revocation path is under test.
			assertEquals(0, cs.requestPKCS10_gestor("C=ES, O=BELVADEX, CN=SELLO", 1024, 4, der));
			java.security.cert.X509Certificate emitido = emitir(e, new JcaPKCS10CertificationRequest(der.toByteArray()));
			// With the serial revoked before insertion, insertPKCS10 returns 64 and the request
			// stays pending, so the count is still 1.
			ocsp.revocar(emitido.getSerialNumber());
			cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
			cs.setResponder(ocsp.url());
			assertEquals(64, cs.insertPKCS10(new X509Certificate(emitido.getEncoded())));
			assertEquals(1, pendientes(e.dir));
		}
		finally
		{
			ocsp.close();
		}
	}
}
