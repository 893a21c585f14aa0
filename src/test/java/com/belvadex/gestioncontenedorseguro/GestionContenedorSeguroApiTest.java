/*
 * Calls container operations directly and checks their return codes and the bytes or Vector
 * elements they fill. A shared container, built once in @BeforeClass, serves the lookups that do
 * not change it. Tests that insert CAs, write CRLs, create requests or change the OCSP responder
 * build their own EscenarioPKI, so the shared container stays as built. Certificates made with the
 * JCA and Bouncy Castle APIs are turned into IAIK X509Certificate objects through their DER
 * encoding before being passed in.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.ServidorOCSP;
import com.belvadex.autenticacionfuerte.CtesAutenticacion;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

/**
 * Llamadas del contenedor seguro a las que no llega ningun menu de consola.
 */
public class GestionContenedorSeguroApiTest
{
	/**
	 * Milliseconds in one day: 24·60·60·1000 = 86,400,000. The long literal keeps 365 * DIA =
	 * 31,536,000,000 from overflowing int.
	 */
	private static final long DIA = 24L * 60 * 60 * 1000;
	/** PKI con su contenedor (CRLs cargadas y el usuario importado) para las consultas que no lo cambian. */
	private static EscenarioPKI pki;
	/**
	 * Opened once and shared by every lookup test, so those tests must not insert or remove
	 * anything through it.
	 */
	private static GestionContenedorSeguro cs;

	@BeforeClass
	public static void contenedorComun() throws Exception
	{
		pki = new EscenarioPKI();
		// The container is built before the user is imported into it. cs is taken afterwards so
		// that it opens the stored result of both steps.
		pki.contenedor(true);
		pki.importarUsuario();
		cs = GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS);
	}

	private static X509Certificate iaik(java.security.cert.X509Certificate c) throws Exception
	{
		// IAIK parses exactly the DER bytes of the JCA certificate, so encodings compared later
		// match byte for byte.
		return new X509Certificate(c.getEncoded());
	}

	/** Un certificado de una CA que el contenedor no conoce. */
	private static X509Certificate ajeno() throws Exception
	{
		// One key pair signs both the self-signed CA and the leaf. Neither certificate is in any
		// scenario container, so chain, root and revocation lookups on it fail.
		KeyPair otra = PKIPruebas.claves();
		return iaik(PKIPruebas.certificado("C=ES,O=Otra,CN=Ajeno", otra.getPublic(),
				PKIPruebas.certificado("C=ES,O=Otra,CN=CA", otra.getPublic(), null, otra.getPrivate(), true, 0), otra.getPrivate(), false, 0));
	}

	private static String serie(java.security.cert.X509Certificate c)
	{
		// Serial in decimal, the form the issuer-plus-serial lookups are given throughout.
		return c.getSerialNumber().toString();
	}

	@Test
	public void requestPKCS10() throws Exception
	{
		EscenarioPKI propia = new EscenarioPKI();
		GestionContenedorSeguro contenedor = propia.contenedor(false);
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		// The subject string has two OUs. The request's subject keeps only OU=Segunda and comes
		// back in C, O, OU, CN order.
		assertEquals(0, contenedor.requestPKCS10("CN=Peticion, C=ES, O=Belvadex Pruebas, OU=Primera, OU=Segunda", 1024, der));
		PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(der.toByteArray());
		assertEquals(new X500Name("C=ES,O=Belvadex Pruebas,OU=Segunda,CN=Peticion"), p10.getSubject());
		assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getSubjectPublicKeyInfo())));
		// la clave queda pendiente en el contenedor con un certificado provisional
		Vector emisores = new Vector(), series = new Vector();
		// A new instance reads the saved container, so the count of 3 shows the pending entry was
		// written to disk.
		assertEquals(0, GestionContenedorSeguro.getInstance(propia.dir, EscenarioPKI.PASS).enumCertsCS(emisores, series));
		assertEquals(3, emisores.size());
		// A three-letter country value makes the request fail with 62.
		assertEquals(62, contenedor.requestPKCS10("CN=Peticion,C=ESP", 1024, new ByteArrayOutputStream()));
	}

	@Test
	public void getPrivateKeyFromPKCS12File() throws Exception
	{
		File dir = PKIPruebas.directorioNuevo();
		// directorioNuevo returns a path that does not exist yet, so it is created before the
		// PKCS#12 file is written.
		dir.mkdir();
		FileOutputStream f = new FileOutputStream(new File(dir, "usuario.p12"));
		f.write(PKIPruebas.pkcs12(pki.clavesUsuario.getPrivate(), EscenarioPKI.PASS_P12, pki.usuario, pki.subCA));
		f.close();
		assertArrayEquals(pki.clavesUsuario.getPrivate().getEncoded(),
				cs.getPrivateKeyFromPKCS12File(dir.getPath(), "usuario.p12", EscenarioPKI.PASS_P12).getEncoded());
		// A wrong PKCS#12 password gives null, not an exception.
		assertNull(cs.getPrivateKeyFromPKCS12File(dir.getPath(), "usuario.p12", "otra"));
	}

	@Test
	public void importPKCS12() throws Exception
	{
		byte[] p12 = PKIPruebas.pkcs12(pki.clavesUsuario.getPrivate(), EscenarioPKI.PASS_P12, pki.usuario, pki.subCA);
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		// The imported certificate is written to the stream as its DER encoding, the same bytes
		// the scenario holds.
		assertEquals(0, cs.importPKCS12(p12, EscenarioPKI.PASS_P12, null, cert));
		assertArrayEquals(pki.usuario.getEncoded(), cert.toByteArray());
		// A wrong password gives 38.
		assertEquals(38, cs.importPKCS12(p12, "otra", null, new ByteArrayOutputStream()));
	}

	@Test
	public void extractUserCertificate_LDAP() throws Exception
	{
		// This server has no extra bind credentials, so the lookups use an empty DN and password
		// (an anonymous bind). finally shuts it down even when an assertion fails.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=belvadex,dc=example");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		config.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add(new Entry("dc=belvadex,dc=example", new Attribute("objectClass", "domain"), new Attribute("dc", "belvadex")));
		ldap.add(new Entry("cn=Usuario,dc=belvadex,dc=example", new Attribute("objectClass", "person"), new Attribute("cn", "Usuario"),
				new Attribute("userCertificate;binary", pki.usuario.getEncoded())));
		ldap.startListening();
		try
		{
			int puerto = ldap.getListenPort();
			ByteArrayOutputStream cert = new ByteArrayOutputStream();
			assertEquals(0, cs.extractUserCertificate_LDAP("127.0.0.1", puerto, "", "", "cn", "Usuario", "dc=belvadex,dc=example", cert));
			assertArrayEquals(pki.usuario.getEncoded(), cert.toByteArray());
			// A cn with no entry gives 51.
			assertEquals(51, cs.extractUserCertificate_LDAP("127.0.0.1", puerto, "", "", "cn", "Nadie", "dc=belvadex,dc=example",
					new ByteArrayOutputStream()));
		}
		finally
		{
			ldap.shutDown(true);
		}
	}

	@Test
	public void getCertCS() throws Exception
	{
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		assertEquals(0, cs.getCertCS(EscenarioPKI.emisor(pki.usuario), serie(pki.usuario), cert));
		assertArrayEquals(pki.usuario.getEncoded(), cert.toByteArray());
		// The issuer is right but the serial belongs to the sub-CA, so no certificate matches and
		// the result is 13.
		assertEquals(13, cs.getCertCS(EscenarioPKI.emisor(pki.usuario), serie(pki.subCA), new ByteArrayOutputStream()));
	}

	@Test
	public void getCertIssuerSubjectCS() throws Exception
	{
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		// The subject is passed as the string IAIK produces for the DN.
		String sujeto = iaik(pki.usuario).getSubjectDN().toString();
		assertEquals(0, cs.getCertIssuerSubjectCS(EscenarioPKI.emisor(pki.usuario), sujeto, cert));
		assertArrayEquals(pki.usuario.getEncoded(), cert.toByteArray());
		// Right subject under the wrong issuer also gives 13.
		assertEquals(13, cs.getCertIssuerSubjectCS(EscenarioPKI.emisor(pki.raiz), sujeto, new ByteArrayOutputStream()));
	}

	@Test
	public void getPrivateKeyFromKeyStore() throws Exception
	{
		assertArrayEquals(pki.clavesUsuario.getPrivate().getEncoded(),
				cs.getPrivateKeyFromKeyStore(EscenarioPKI.emisor(pki.usuario), serie(pki.usuario)).getEncoded());
		// The sub-CA entry has a certificate but no private key, so the result is null.
		assertNull(cs.getPrivateKeyFromKeyStore(EscenarioPKI.emisor(pki.subCA), serie(pki.subCA)));
	}

	@Test
	public void getPKAliasYgetCertificateAlias() throws Exception
	{
		String emisorUsuario = EscenarioPKI.emisor(pki.usuario), emisorSubCA = EscenarioPKI.emisor(pki.subCA);
		ByteArrayOutputStream alias = new ByteArrayOutputStream();
		assertEquals(0, cs.getPKAlias(emisorUsuario, serie(pki.usuario), alias));
		// The alias is the issuer string followed by the decimal serial: issuer "X" and serial "5"
		// give "X5".
		assertEquals(emisorUsuario + serie(pki.usuario), alias.toString("ISO8859_1"));
		alias = new ByteArrayOutputStream();
		assertEquals(0, cs.getCertificateAlias(emisorSubCA, serie(pki.subCA), alias));
		assertEquals(emisorSubCA + serie(pki.subCA), alias.toString("ISO8859_1"));
		// la CA no tiene clave: no hay alias de clave
		alias = new ByteArrayOutputStream();
		// For a certificate without a key the call still returns 0 but writes nothing, so callers
		// must check the stream size.
		assertEquals(0, cs.getPKAlias(emisorSubCA, serie(pki.subCA), alias));
		assertEquals(0, alias.size());
	}

	@Test
	public void getCertificateChainDeCertificado() throws Exception
	{
		Vector cadena = new Vector();
		// The chain is filled leaf first: user, sub-CA, root.
		assertEquals(0, cs.getCertificateChain(iaik(pki.usuario), cadena));
		assertEquals(3, cadena.size());
		assertArrayEquals(pki.usuario.getEncoded(), ((X509Certificate) cadena.get(0)).getEncoded());
		assertArrayEquals(pki.subCA.getEncoded(), ((X509Certificate) cadena.get(1)).getEncoded());
		assertArrayEquals(pki.raiz.getEncoded(), ((X509Certificate) cadena.get(2)).getEncoded());
		// A certificate whose issuer is not in the container gives 43.
		assertEquals(43, cs.getCertificateChain(ajeno(), new Vector()));
	}

	@Test
	public void getCertificateChainDeCRL() throws Exception
	{
		Vector cadena = new Vector();
		// For a CRL the chain starts at the CA that signed it, so it holds two certificates, not
		// three.
		assertEquals(0, cs.getCertificateChain(new X509CRL(PKIPruebas.crl(pki.subCA, pki.clavesSubCA.getPrivate()).getEncoded()), cadena));
		assertEquals(2, cadena.size());
		assertArrayEquals(pki.subCA.getEncoded(), ((X509Certificate) cadena.get(0)).getEncoded());
		assertArrayEquals(pki.raiz.getEncoded(), ((X509Certificate) cadena.get(1)).getEncoded());
	}

	@Test
	public void getRoot() throws Exception
	{
		ByteArrayOutputStream raiz = new ByteArrayOutputStream();
		assertEquals(0, cs.getRoot(iaik(pki.subCA), raiz));
		assertArrayEquals(pki.raiz.getEncoded(), raiz.toByteArray());
		// con la politica de CA de Camerfirma se sube por la cadena hasta la raiz
		X509Certificate camerfirma = iaik(PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Camerfirma", pki.clavesUsuario.getPublic(),
				pki.subCA, pki.clavesSubCA.getPrivate(), false, KeyUsage.digitalSignature, PKIPruebas.extension(Extension.certificatePolicies,
						new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CA))))));
		// The same stream is reused, so it is emptied before the second call writes into it.
		raiz.reset();
		assertEquals(0, cs.getRoot(camerfirma, raiz));
		assertArrayEquals(pki.raiz.getEncoded(), raiz.toByteArray());
		// An unknown issuer gives 45.
		assertEquals(45, cs.getRoot(ajeno(), new ByteArrayOutputStream()));
	}

	@Test
	public void getCertIssuer() throws Exception
	{
		Vector cadena = new Vector();
		assertEquals(0, cs.getCertIssuer(iaik(pki.usuario), cadena));
		assertEquals(2, cadena.size());
		// Only index 1, the issuer, is checked against the sub-CA.
		assertArrayEquals(pki.subCA.getEncoded(), ((X509Certificate) cadena.get(1)).getEncoded());
	}

	@Test
	public void getCertIssuerConDosCAsDelMismoNombre() throws Exception
	{
		// la CA subordinada renovada: mismo nombre, otra clave
		EscenarioPKI propia = new EscenarioPKI();
		GestionContenedorSeguro contenedor = propia.contenedor(false);
		KeyPair claves2 = PKIPruebas.claves();
		java.security.cert.X509Certificate subCA2 = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=SubCA", claves2.getPublic(),
				propia.raiz, propia.clavesRaiz.getPrivate(), true, KeyUsage.keyCertSign | KeyUsage.cRLSign);
		// Both sub-CAs share one DN but have different keys, so the name alone cannot tell them
		// apart.
		assertEquals(0, contenedor.insertRootCertificate(subCA2.getEncoded()));
		// Reopened so the lookup sees the sub-CA just saved.
		contenedor = GestionContenedorSeguro.getInstance(propia.dir, EscenarioPKI.PASS);
		java.security.cert.X509Certificate usuario2 = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Usuario2",
				propia.clavesUsuario.getPublic(), subCA2, claves2.getPrivate(), false, KeyUsage.digitalSignature);
		Vector cadena = new Vector();
		assertEquals(0, contenedor.getCertIssuer(iaik(propia.usuario), cadena));
		// Each user's certificate must resolve to the sub-CA whose key signed it, not to whichever
		// same-named CA comes first.
		assertArrayEquals(propia.subCA.getEncoded(), ((X509Certificate) cadena.get(1)).getEncoded());
		cadena = new Vector();
		assertEquals(0, contenedor.getCertIssuer(iaik(usuario2), cadena));
		assertArrayEquals(subCA2.getEncoded(), ((X509Certificate) cadena.get(1)).getEncoded());
	}

	@Test
	public void getCAFromKeyStoreSinIdentificadorDeAutoridad() throws Exception
	{
		ByteArrayOutputStream ca = new ByteArrayOutputStream();
		// With a null authority identifier the CA is found from the subject DN alone.
		assertEquals(0, cs.getCAFromKeyStore(iaik(pki.subCA).getSubjectDN().toString(), null, ca));
		assertArrayEquals(pki.subCA.getEncoded(), ca.toByteArray());
	}

	@Test
	public void isRevoked() throws Exception
	{
		EscenarioPKI propia = new EscenarioPKI();
		GestionContenedorSeguro contenedor = propia.contenedor(false);
		KeyPair k = PKIPruebas.claves();
		X509Certificate revocado = iaik(propia.usuario(k, "CN=Revocado", KeyUsage.digitalSignature));
		// Root CRL first, with no serials revoked, then the sub-CA CRL revoking the serial of
		// revocado.
		assertEquals(0, contenedor.writeCRL(PKIPruebas.crl(propia.raiz, propia.clavesRaiz.getPrivate()).getEncoded(), propia.dir, EscenarioPKI.PASS));
		assertEquals(0, contenedor.writeCRL(PKIPruebas.crl(propia.subCA, propia.clavesSubCA.getPrivate(), revocado.getSerialNumber()).getEncoded(),
				propia.dir, EscenarioPKI.PASS));
		// Expected results: 0 when not listed, 21 when listed, 22 for an issuer with no CRL in the
		// container.
		assertEquals(0, contenedor.isRevoked(iaik(propia.usuario)));
		assertEquals(21, contenedor.isRevoked(revocado));
		assertEquals(22, contenedor.isRevoked(ajeno()));
		// la raiz revoca la CA subordinada: la CRL de esa CA ya no vale
		assertEquals(201, contenedor.writeCRL(PKIPruebas.crl(propia.raiz, propia.clavesRaiz.getPrivate(), propia.subCA.getSerialNumber())
				.getEncoded(), propia.dir, EscenarioPKI.PASS));
		assertEquals(48, contenedor.isRevoked(iaik(propia.usuario)));
	}

	@Test
	public void isRevokedConUnaCASinIdentificadorDeClave() throws Exception
	{
		EscenarioPKI propia = new EscenarioPKI();
		GestionContenedorSeguro contenedor = propia.contenedor(false);
		// una raiz antigua, sin SubjectKeyIdentifier
		KeyPair k = PKIPruebas.claves();
		X500Name nombre = new X500Name("C=ES,O=Antigua,CN=Raiz");
		// Valid from a day ago to a year ahead. Only BasicConstraints is added, so the certificate
		// has no SubjectKeyIdentifier.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(nombre, BigInteger.ONE, new Date(System.currentTimeMillis() - DIA),
				new Date(System.currentTimeMillis() + 365 * DIA), nombre, k.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		assertEquals(0, contenedor.insertRootCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())).getEncoded()));
		// With that CA stored, an unknown issuer still gives the usual 22.
		assertEquals(22, GestionContenedorSeguro.getInstance(propia.dir, EscenarioPKI.PASS).isRevoked(ajeno()));
	}

	@Test
	public void isRevokedPorOCSP() throws Exception
	{
		EscenarioPKI propia = new EscenarioPKI();
		GestionContenedorSeguro contenedor = propia.contenedor(false);
		ServidorOCSP ocsp = new ServidorOCSP(propia.ocsp, propia.clavesOCSP.getPrivate(), propia.subCA);
		// un respondedor cuyo certificado el contenedor no conoce
		KeyPair k = PKIPruebas.claves();
		// A self-signed responder certificate with the OCSP signing purpose that appears nowhere
		// in the container.
		ServidorOCSP otro = new ServidorOCSP(PKIPruebas.certificado("C=ES,O=Otra,CN=OCSP", k.getPublic(), null, k.getPrivate(), false,
				KeyUsage.digitalSignature, PKIPruebas.usoExtendido(KeyPurposeId.id_kp_OCSPSigning)), k.getPrivate());
		try
		{
			// setResponder changes state on this instance, so each call below is checked against
			// the responder set just before it.
			contenedor.setResponder(ocsp.url());
			assertEquals(0, contenedor.isRevoked(iaik(propia.usuario)));
			contenedor.setResponder(otro.url());
			// A response signed by the unknown responder gives 1043.
			assertEquals(1043, contenedor.isRevoked(iaik(propia.usuario)));
			contenedor.setResponder(ocsp.url());
			ocsp.revocar(propia.usuario.getSerialNumber());
			// Once the responder lists the serial as revoked, the result is 64.
			assertEquals(64, contenedor.isRevoked(iaik(propia.usuario)));
		}
		finally
		{
			// Both servers are closed even if an assertion fails.
			ocsp.close();
			otro.close();
		}
	}

	@Test
	public void comprobar() throws Exception
	{
		// The array is ordered leaf first, ending at the root.
		assertEquals(0, cs.comprobar(new X509Certificate[] { iaik(pki.usuario), iaik(pki.subCA), iaik(pki.raiz) }));
		KeyPair k = PKIPruebas.claves();
		Date hoy = new Date();
		// Valid from 30 days ago until yesterday, and signed by the real sub-CA, so only the date
		// is wrong.
		X509Certificate caducado = iaik(PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Caducado", k.getPublic(), pki.subCA,
				pki.clavesSubCA.getPrivate(), false, KeyUsage.digitalSignature, new Date(hoy.getTime() - 30 * DIA),
				new Date(hoy.getTime() - DIA)));
		// Expired leaf in an otherwise good chain gives 32.
		assertEquals(32, cs.comprobar(new X509Certificate[] { caducado, iaik(pki.subCA), iaik(pki.raiz) }));
		// firmado por otra clave que la de la CA siguiente
		assertEquals(34, cs.comprobar(new X509Certificate[] { iaik(pki.usuario), iaik(pki.raiz) }));
	}
}
