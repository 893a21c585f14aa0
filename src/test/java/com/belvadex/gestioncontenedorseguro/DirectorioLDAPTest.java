/*
 * Starts an in-memory LDAP directory before each test and drives the container's extract calls
 * against it, feeding what comes back into the container. The directory holds a root CA entry with
 * its certificate and an ARL, a sub-CA entry with its certificate and a CRL, and a user entry.
 * Each test gets a fresh scenario and a fresh server, which @After shuts down. The listen port can
 * therefore change from test to test, so it is read back after listening starts.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import iaik.x509.X509Certificate;

/**
 * Trabajos de la consola contra un directorio LDAP (certificado de CA, CRL y ARL), con las llamadas
 * que hace: extract*_LDAP y despues insertRootCertificate o writeCRL. El directorio es un servidor
 * UnboundID en memoria en 127.0.0.1 que acepta el bind simple LDAPv2 del SDK de Netscape.
 */
public class DirectorioLDAPTest
{
	/**
	 * Bind DN and password registered as extra credentials on the server. Any other password makes
	 * the bind fail, which insertarCertificadoDeCA expects as 36.
	 */
	private static final String BASE = "ou=Autoridades,dc=pruebas", ADMIN = "cn=admin,dc=pruebas", CLAVE_LDAP = "secreto";
	/**
	 * Same password the scenario used for its container, so getInstance(e.dir, PASS) opens it.
	 */
	private static final String PASS = EscenarioPKI.PASS;

	private InMemoryDirectoryServer ldap;
	private EscenarioPKI e;
	private int puerto;

	@Before
	public void arrancar() throws Exception
	{
		// A new scenario per test gives a fresh e.dir and fresh keys, so containers and CRL files
		// from one test never reach another.
		e = new EscenarioPKI();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=pruebas");
		config.addAdditionalBindCredentials(ADMIN, CLAVE_LDAP);
		// Port 0 lets the system pick a free port; the real one is read into puerto after
		// startListening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// A null schema turns off schema checking, so the entries can use these object classes and
		// the ;binary attribute options without defining them.
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		// Entries go in parent first; the in-memory server rejects an entry whose parent DN does
		// not exist yet.
		ldap.add(new Entry("dc=pruebas", new Attribute("objectClass", "domain"), new Attribute("dc", "pruebas")));
		ldap.add(new Entry(BASE, new Attribute("objectClass", "organizationalUnit"), new Attribute("ou", "Autoridades")));
		// The root entry carries its revocation list only as authorityRevocationList, with no
		// certificateRevocationList. For that reason extractCrl_LDAP on cn=Raiz returns 51 in
		// cargarCRLyARL.
		ldap.add(new Entry("cn=Raiz," + BASE, new Attribute("objectClass", "certificationAuthority"), new Attribute("cn", "Raiz"),
				new Attribute("cACertificate", e.raiz.getEncoded()),
				new Attribute("authorityRevocationList;binary", PKIPruebas.crl(e.raiz, e.clavesRaiz.getPrivate()).getEncoded())));
		ldap.add(new Entry("cn=SubCA," + BASE, new Attribute("objectClass", "certificationAuthority"), new Attribute("cn", "SubCA"),
				new Attribute("cACertificate", e.subCA.getEncoded()),
				new Attribute("certificateRevocationList;binary", PKIPruebas.crl(e.subCA, e.clavesSubCA.getPrivate()).getEncoded())));
		ldap.add(new Entry("cn=Usuario," + BASE, new Attribute("objectClass", "inetOrgPerson"), new Attribute("cn", "Usuario"),
				new Attribute("userCertificate;binary", e.usuario.getEncoded())));
		ldap.startListening();
		puerto = ldap.getListenPort();
	}

	@After
	public void parar()
	{
		// true also closes connections still open, so a connection the container left open cannot
		// keep the server alive.
		ldap.shutDown(true);
	}

	/** Como insertaCertificadoCALDAP: lo leido se analiza como certificado y se inserta como CA. */
	private int insertarCA(String cn) throws Exception
	{
		// The extracted bytes are parsed as an IAIK certificate and re-encoded before insertion. A
		// value that is not a certificate therefore throws here instead of reaching
		// insertRootCertificate.
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		assertEquals(0, cs.extractCert_LDAP("127.0.0.1", puerto, ADMIN, CLAVE_LDAP, "cn", cn, BASE, cert));
		return cs.insertRootCertificate(new X509Certificate(cert.toByteArray()).toByteArray());
	}

	@Test
	public void insertarCertificadoDeCA() throws Exception
	{
		// The scenario does not build a container in this test, so it is created empty first.
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).newKeyStore());
		assertEquals(0, insertarCA("Raiz"));
		assertEquals(0, insertarCA("SubCA"));
		// Inserting the same root a second time gives 14, and the container keeps its first copy.
		assertEquals(14, insertarCA("Raiz"));
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
		assertEquals(51, cs.extractCert_LDAP("127.0.0.1", puerto, ADMIN, CLAVE_LDAP, "cn", "Nadie", BASE, new ByteArrayOutputStream()));
		// Wrong LDAP bind password gives 36 before any search result is used.
		assertEquals(36, cs.extractCert_LDAP("127.0.0.1", puerto, ADMIN, "mala", "cn", "Raiz", BASE, new ByteArrayOutputStream()));
	}

	@Test
	public void cargarCRLyARL() throws Exception
	{
		e.contenedor(false);
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
		// como insertaArlLDAP e insertaCrlLDAP, con bind anonimo la segunda
		ByteArrayOutputStream arl = new ByteArrayOutputStream();
		// The ARL is read with the admin bind, and writeCRL then stores it as a .crl file in
		// e.dir.
		assertEquals(0, cs.extractArl_LDAP("127.0.0.1", puerto, ADMIN, CLAVE_LDAP, "cn", "Raiz", BASE, arl));
		assertEquals(0, cs.writeCRL(arl.toByteArray(), e.dir, PASS));
		ByteArrayOutputStream crl = new ByteArrayOutputStream();
		// Empty DN and password make an anonymous bind, which the in-memory server allows for
		// reads.
		assertEquals(0, cs.extractCrl_LDAP("127.0.0.1", puerto, "", "", "cn", "SubCA", BASE, crl));
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).writeCRL(crl.toByteArray(), e.dir, PASS));
		// One file for the ARL and one for the CRL: the two writes did not overwrite each other.
		assertEquals(2, new File(e.dir).listFiles((d, n) -> n.endsWith(".crl")).length);
		assertEquals(51, cs.extractCrl_LDAP("127.0.0.1", puerto, "", "", "cn", "Raiz", BASE, new ByteArrayOutputStream()));
	}
}
