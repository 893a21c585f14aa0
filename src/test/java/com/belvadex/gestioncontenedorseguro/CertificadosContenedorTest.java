/*
 * Drives GestionContenedorSeguro and CargaCRL through container management on a container
 * directory from EscenarioPKI. It covers building an empty container, inserting CA and end-entity
 * certificates from files or PKCS#7, listing, reading and deleting entries, PKCS#12 import and
 * export, and a TSA certificate. Most calls take a fresh instance from
 * GestionContenedorSeguro.getInstance(dir, PASS), so each step works on what the previous one
 * stored. Results are checked through return codes and through entry counts from enumCertsCS.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.cargacrl.CargaCRL;

/**
 * Trabajos de la consola sobre los certificados del contenedor, con las llamadas que hace
 * InterfazGestionContenedorSeguro: inicializar, insertar (CA y final, de fichero y de PKCS#7),
 * consultar, eliminar, PKCS#12 y certificado de TSA.
 */
public class CertificadosContenedorTest
{
	private static final String PASS = EscenarioPKI.PASS;

	/**
	 * Creates the directory if needed, then writes one file with the given bytes.
	 */
	private static void escribir(File dir, String nombre, byte[] datos) throws Exception
	{
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, nombre));
		out.write(datos);
		out.close();
	}

	/**
	 * Replaces the container with an empty one, then returns an instance opened on it.
	 */
	private static GestionContenedorSeguro vacio(EscenarioPKI e) throws Exception
	{
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).newKeyStore());
		return GestionContenedorSeguro.getInstance(e.dir, PASS);
	}

	/**
	 * Number of entries listed by enumCertsCS, taken from the serial list.
	 */
	private static int entradas(EscenarioPKI e) throws Exception
	{
		Vector emisores = new Vector(), series = new Vector();
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).enumCertsCS(emisores, series));
		return series.size();
	}

	@Test
	public void inicializarDesdeDirectorio() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		File elementos = PKIPruebas.directorioNuevo();
		escribir(elementos, "raiz.cer", e.raiz.getEncoded());
		escribir(elementos, "raiz.arl", PKIPruebas.crl(e.raiz, e.clavesRaiz.getPrivate()).getEncoded());
		escribir(elementos, "subca.cer", e.subCA.getEncoded());
		escribir(elementos, "subca.crl", PKIPruebas.crl(e.subCA, e.clavesSubCA.getPrivate()).getEncoded());
		escribir(elementos, "usuario.cer", e.usuario.getEncoded());
		vacio(e);
		// Directory passed with a trailing separator; insertarCertificadoDeCA passes it without
		// one and also gets 0.
		String dir = elementos.getPath() + File.separator;

		// mismo orden que iniciarCS: raiz, ARL, CA subordinada, CRL, certificado final
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).insertCACertificateFile(dir, "raiz.cer"));
		assertEquals(0, new CargaCRL().loadCRLFile(dir, "raiz.arl", e.dir, PASS));
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).insertCACertificateFile(dir, "subca.cer"));
		assertEquals(0, new CargaCRL().loadCRLFile(dir, "subca.crl", e.dir, PASS));
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).insertCertificateFile(dir, "usuario.cer"));

		// Three entries: root, subordinate CA and user; CRLs are not keystore entries.
		assertEquals(3, entradas(e));
		// The ARL from raiz.arl is stored as a .crl file too, giving two CRL files.
		assertEquals(2, new File(e.dir).listFiles((d, n) -> n.endsWith(".crl")).length);
		// un contenedor ya inicializado falla en el primer paso con el certificado repetido
		assertEquals(14, GestionContenedorSeguro.getInstance(e.dir, PASS).insertCACertificateFile(dir, "raiz.cer"));
	}

	@Test
	public void insertarCertificadoDeCA() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		File ficheros = PKIPruebas.directorioNuevo();
		escribir(ficheros, "raiz.cer", e.raiz.getEncoded());
		escribir(ficheros, "usuario.cer", e.usuario.getEncoded());
		GestionContenedorSeguro cs = vacio(e);

		assertEquals(0, cs.insertCACertificateFile(ficheros.getPath(), "raiz.cer"));
		// "desde Fichero PKCS#7" del submenu de CA
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).insertRoot_PKCS7(PKIPruebas.pkcs7(e.subCA)));
		Vector emisores = new Vector(), series = new Vector();
		// listarCAs sees root and subordinate CA.
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).listarCAs(emisores, series));
		assertEquals(2, series.size());

		cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
		// The root is already present, so insertion fails with 14.
		assertEquals(14, cs.insertCACertificateFile(ficheros.getPath(), "raiz.cer"));
		// un certificado final ofrecido como CA
		assertEquals(52, cs.insertCACertificateFile(ficheros.getPath(), "usuario.cer"));
		// The PKCS#7 path also rejects an end-entity certificate with 52.
		assertEquals(52, cs.insertRoot_PKCS7(PKIPruebas.pkcs7(e.usuario)));
		// Still two entries: the rejected certificates were not stored.
		assertEquals(2, entradas(e));
	}

	@Test
	public void insertarCertificadoFinal() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		File ficheros = PKIPruebas.directorioNuevo();
		escribir(ficheros, "usuario.cer", e.usuario.getEncoded());
		// Created before the container, so its issuing subordinate CA is in the container when
		// otro is inserted.
		X509Certificate otro = e.usuario(PKIPruebas.claves(), "CN=Otro", KeyUsage.digitalSignature);
		e.contenedor(false);

		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).insertCertificateFile(ficheros.getPath(), "usuario.cer"));
		assertEquals(14, GestionContenedorSeguro.getInstance(e.dir, PASS).insertCertificateFile(ficheros.getPath(), "usuario.cer"));
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).insertCert_PKCS7(PKIPruebas.pkcs7(otro)));
		// Four entries: the two CAs from contenedor(false), plus usuario and otro; the rejected
		// duplicate adds nothing.
		assertEquals(4, entradas(e));
	}

	@Test
	public void consultarYEliminarCertificado() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
		// contenedor(false) leaves two CA entries, so this makes three.
		assertEquals(0, cs.insertCertificate(e.usuario.getEncoded()));

		// la lista: emisor y numero de serie de cada entrada, y su certificado
		Vector emisores = new Vector(), series = new Vector();
		cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
		assertEquals(0, cs.enumCertsCS(emisores, series));
		assertEquals(3, series.size());
		// series holds serial numbers as BigInteger objects, so indexOf with the certificate's
		// serial finds the user's position.
		int n = series.indexOf(e.usuario.getSerialNumber());
		String emisor = emisores.elementAt(n).toString(), serie = series.elementAt(n).toString();
		assertEquals("CN=SubCA,O=Belvadex Pruebas,C=ES", emisor);
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		// Lookup by the same issuer and serial strings the listing produced.
		assertEquals(0, cs.getCertCS(emisor, serie, cert));
		assertArrayEquals(e.usuario.getEncoded(), cert.toByteArray());

		// el detalle de uno
		ByteArrayOutputStream emisorOut = new ByteArrayOutputStream(), serieOut = new ByteArrayOutputStream(),
				sujeto = new ByteArrayOutputStream(), usos = new ByteArrayOutputStream(),
				desde = new ByteArrayOutputStream(), hasta = new ByteArrayOutputStream();
		// Each certificate field is written to its own stream; they are read back as ISO8859_1
		// text.
		assertEquals(0, cs.mostrarCertificado(cert.toByteArray(), emisorOut, serieOut, sujeto, usos, desde, hasta));
		assertEquals(emisor, emisorOut.toString("ISO8859_1"));
		assertEquals(serie, serieOut.toString("ISO8859_1"));
		assertEquals("CN=Usuario,O=Belvadex Pruebas,C=ES", sujeto.toString("ISO8859_1"));
		// Key usages are written as names joined by " | " in this fixed order.
		assertEquals("digitalSignature | nonRepudiation | keyEncipherment | dataEncipherment", usos.toString("ISO8859_1"));
		// The end date is written as Date.toString; the start date is not checked.
		assertEquals(e.usuario.getNotAfter().toString(), hasta.toString("ISO8859_1"));

		// eliminar
		assertEquals(0, cs.removeCertCS(emisor, serie));
		// After removal both lookup and a second removal return 13, the code for a missing entry.
		assertEquals(13, GestionContenedorSeguro.getInstance(e.dir, PASS).getCertCS(emisor, serie, new ByteArrayOutputStream()));
		assertEquals(13, GestionContenedorSeguro.getInstance(e.dir, PASS).removeCertCS(emisor, serie));
		assertEquals(2, entradas(e));
	}

	@Test
	public void eliminarSinPoderGrabar() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		GestionContenedorSeguro cs = e.contenedor(false);
		// el directorio del contenedor ha desaparecido: el cambio no se puede grabar
		assertTrue(new File(e.dir, "jce.keystore").delete() && new File(e.dir).delete());
		// The removal cannot be saved, so 12 is returned.
		assertEquals(12, cs.removeCertCS(EscenarioPKI.emisor(e.subCA), e.subCA.getSerialNumber().toString()));
	}

	@Test
	public void importarYExportarPKCS12() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(true);
		File ficheros = PKIPruebas.directorioNuevo();
		escribir(ficheros, "usuario.p12", PKIPruebas.pkcs12(e.clavesUsuario.getPrivate(), EscenarioPKI.PASS_P12, e.usuario, e.subCA, e.raiz));
		File p12 = new File(ficheros, "usuario.p12");
		byte[] datos = new byte[(int) p12.length()];
		FileInputStream in = new FileInputStream(p12);
		in.read(datos);
		in.close();

		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).insertKeyEntry(datos, EscenarioPKI.PASS_P12));
		// Importing the same PKCS#12 twice returns 14.
		assertEquals(14, GestionContenedorSeguro.getInstance(e.dir, PASS).insertKeyEntry(datos, EscenarioPKI.PASS_P12));
		String emisor = EscenarioPKI.emisor(e.usuario), serie = e.usuario.getSerialNumber().toString();

		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		// Exported under a new password, which must then open the PKCS#12.
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).exportPKCS12(emisor, serie, "exportada", pfx));
		// The export is read back with the BouncyCastle PKCS12 keystore to check the certificate
		// and private key inside.
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(new java.io.ByteArrayInputStream(pfx.toByteArray()), "exportada".toCharArray());
		String alias = ks.aliases().nextElement();
		assertArrayEquals(e.usuario.getEncoded(), ks.getCertificate(alias).getEncoded());
		assertArrayEquals(e.clavesUsuario.getPrivate().getEncoded(), ks.getKey(alias, "exportada".toCharArray()).getEncoded());
		// un certificado sin clave no se exporta
		assertEquals(19, GestionContenedorSeguro.getInstance(e.dir, PASS).exportPKCS12(EscenarioPKI.emisor(e.raiz),
				e.raiz.getSerialNumber().toString(), "exportada", new ByteArrayOutputStream()));
	}

	@Test
	public void importarPKCS12Revocado() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		// CRL revoking the user is loaded before the import.
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).writeCRL(
				PKIPruebas.crl(e.subCA, e.clavesSubCA.getPrivate(), e.usuario.getSerialNumber()).getEncoded(), e.dir, PASS));
		byte[] p12 = PKIPruebas.pkcs12(e.clavesUsuario.getPrivate(), EscenarioPKI.PASS_P12, e.usuario, e.subCA, e.raiz);
		// A revoked certificate is not imported: 21 is returned and the count stays at the two
		// CAs.
		assertEquals(21, GestionContenedorSeguro.getInstance(e.dir, PASS).insertKeyEntry(p12, EscenarioPKI.PASS_P12));
		assertEquals(2, entradas(e));
	}

	@Test
	public void insertarYEliminarCertificadoTSA() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		KeyPair claves = PKIPruebas.claves();
		String url = "http://127.0.0.1:8318/tsa";
		// getURLTSA returns the URL placed in the subjectInfoAccess extension of this certificate.
		X509Certificate tsa = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=TSA", claves.getPublic(), e.subCA,
				e.clavesSubCA.getPrivate(), false, KeyUsage.digitalSignature, PKIPruebas.usoExtendido(KeyPurposeId.id_kp_timeStamping),
				PKIPruebas.acceso(Extension.subjectInfoAccess, X509ObjectIdentifiers.id_ad.branch("3"), url));

		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).insertTSACertificate(tsa.getEncoded()));
		ByteArrayOutputStream leida = new ByteArrayOutputStream();
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).getURLTSA(leida));
		assertEquals(url, leida.toString("ISO8859_1"));
		// A second identical TSA certificate returns 14.
		assertEquals(14, GestionContenedorSeguro.getInstance(e.dir, PASS).insertTSACertificate(tsa.getEncoded()));

		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, PASS).removeTSACertificate());
		// Once removed, reading the TSA URL returns 54 and removing again returns 58.
		assertEquals(54, GestionContenedorSeguro.getInstance(e.dir, PASS).getURLTSA(new ByteArrayOutputStream()));
		assertEquals(58, GestionContenedorSeguro.getInstance(e.dir, PASS).removeTSACertificate());
	}
}
