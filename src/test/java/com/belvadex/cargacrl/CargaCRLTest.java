/*
 * Drives CRL loading and lookup end to end against a fresh PKI scenario whose secure container is
 * created for each test. CRLs are built and signed with the scenario keys, then either served from
 * a local HTTP server or written to a new directory, and handed to CargaCRL, whose integer return
 * codes the tests check. Loaded CRLs end up as .crl files in the scenario directory. The last test
 * reads them back through the container's listing, extraction and parsing calls, which fill the
 * Vectors and byte streams passed to them.
 */
package com.belvadex.cargacrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import com.sun.net.httpserver.HttpServer;

import iaik.x509.RevokedCertificate;

/**
 * Menu "Carga CRL" (desde URL y desde fichero) y "Consultar CRLs" de la consola, con las llamadas
 * que hace: CargaCRL.loadCRL / loadCRLFile, y listarCAs, extractCrl y mostrarCrl.
 */
public class CargaCRLTest
{
	private static final String PASS = EscenarioPKI.PASS;

	/**
	 * Writes the bytes to a file in a fresh directory, so each CRL gets its own location and
	 * loadCRLFile can receive it as a parent directory plus a name.
	 */
	private static File fichero(String nombre, byte[] datos) throws Exception
	{
		File dir = PKIPruebas.directorioNuevo();
		dir.mkdirs();
		File f = new File(dir, nombre);
		FileOutputStream out = new FileOutputStream(f);
		out.write(datos);
		out.close();
		return f;
	}

	@Test
	public void cargarDesdeURL() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		// The root's CRL is encoded once, and these same bytes are returned for every request the
		// server gets.
		final byte[] arl = PKIPruebas.crl(e.raiz, e.clavesRaiz.getPrivate()).getEncoded();
		HttpServer servidor = PKIPruebas.servidor("/raiz.crl", () -> null, peticion -> arl);
		try
		{
			String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
			assertEquals(0, new CargaCRL().loadCRL(base + "/raiz.crl", null, null, null, null, e.dir, PASS));
			// A path the server does not serve yields 211, the same code given for a failing
			// server or a missing file further on.
			assertEquals(211, new CargaCRL().loadCRL(base + "/no.crl", null, null, null, null, e.dir, PASS));
		}
		finally
		{
			servidor.stop(0);
		}
		// el servidor contesta 500: no se ha guardado nada
		HttpServer fallo = PKIPruebas.servidor("/", () -> null, peticion -> { throw new java.io.IOException("500"); });
		try
		{
			assertEquals(211, new CargaCRL().loadCRL("http://127.0.0.1:" + fallo.getAddress().getPort() + "/subca.crl", null, null, null,
					null, e.dir, PASS));
		}
		finally
		{
			fallo.stop(0);
		}
		File crl = fichero("subca.crl", PKIPruebas.crl(e.subCA, e.clavesSubCA.getPrivate()).getEncoded());
		// loadCRL also accepts a file URI, so the sub-CA CRL goes through the URL path without
		// needing a server.
		assertEquals(0, new CargaCRL().loadCRL(crl.toURI().toString(), null, null, null, null, e.dir, PASS));
		// Two .crl files are expected: the root CRL from HTTP and the sub-CA CRL from the file
		// URI, because the failed loads stored nothing.
		assertEquals(2, new File(e.dir).listFiles((d, n) -> n.endsWith(".crl")).length);
	}

	@Test
	public void cargarDesdeFichero() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		File crl = fichero("subca.crl", PKIPruebas.crl(e.subCA, e.clavesSubCA.getPrivate()).getEncoded());
		assertEquals(0, new CargaCRL().loadCRLFile(crl.getParent(), crl.getName(), e.dir, PASS));
		// la segunda vez la sobrescribe y avisa
		assertEquals(201, new CargaCRL().loadCRLFile(crl.getParent(), crl.getName(), e.dir, PASS));
		// A name that is not in the directory returns 211.
		assertEquals(211, new CargaCRL().loadCRLFile(crl.getParent(), "no.crl", e.dir, PASS));
	}

	@Test
	public void crlConFirmaIncorrecta() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		// dice ser de la CA subordinada pero la firma otra clave
		File crl = fichero("falsa.crl", PKIPruebas.crl(e.subCA, e.clavesUsuario.getPrivate()).getEncoded());
		// The forged CRL is rejected with 205, and the count that follows shows that nothing was
		// stored.
		assertEquals(205, new CargaCRL().loadCRLFile(crl.getParent(), crl.getName(), e.dir, PASS));
		assertEquals(0, new File(e.dir).listFiles((d, n) -> n.endsWith(".crl")).length);
	}

	@Test
	public void consultarCRLs() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		e.contenedor(false);
		BigInteger revocado = e.usuario.getSerialNumber();
		// The sub-CA CRL lists the user's serial as revoked, so the parsed entry can be matched
		// against that serial later.
		File crl = fichero("subca.crl", PKIPruebas.crl(e.subCA, e.clavesSubCA.getPrivate(), revocado).getEncoded());
		assertEquals(0, new CargaCRL().loadCRLFile(crl.getParent(), crl.getName(), e.dir, PASS));

		// como consultarCSCRL: las CAs, y la CRL de las que la tienen
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(e.dir, PASS);
		Vector emisores = new Vector(), series = new Vector();
		// listarCAs fills parallel Vectors of issuer names and serial strings; the root and the
		// sub-CA give two entries, and indexOf on a serial string finds each CA's position.
		assertEquals(0, cs.listarCAs(emisores, series));
		assertEquals(2, series.size());
		int n = series.indexOf(e.subCA.getSerialNumber().toString());
		int r = series.indexOf(e.raiz.getSerialNumber().toString());
		// In this test only the sub-CA has a stored CRL, and extractCrl returns 57 for the root,
		// which has none.
		assertEquals(57, cs.extractCrl(emisores.elementAt(r).toString(), series.elementAt(r).toString(), new ByteArrayOutputStream()));
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		assertEquals(0, cs.extractCrl(emisores.elementAt(n).toString(), series.elementAt(n).toString(), datos));

		ByteArrayOutputStream emisor = new ByteArrayOutputStream(), siguiente = new ByteArrayOutputStream(),
				esta = new ByteArrayOutputStream();
		Vector revocados = new Vector();
		// mostrarCrl parses the extracted bytes: it writes the issuer name into one stream and
		// data into two others that must not be empty, and adds RevokedCertificate objects to the
		// Vector.
		assertEquals(0, cs.mostrarCrl(datos.toByteArray(), emisor, revocados, siguiente, esta));
		// The issuer DN is read back from the stream as ISO-8859-1 text.
		assertEquals("CN=SubCA,O=Belvadex Pruebas,C=ES", emisor.toString("ISO8859_1"));
		assertTrue(siguiente.size() > 0 && esta.size() > 0);
		assertEquals(1, revocados.size());
		assertEquals(revocado, ((RevokedCertificate) revocados.elementAt(0)).getSerialNumber());
	}
}
