/*
 * Runs each console program as a separate JVM on the test classpath. Menu answers come from a file
 * on standard input, and standard output and error go to files. The tests then check the printed
 * text, the exit code, and what the console left in the container or on disk. The input lines
 * follow the menus keystroke by keystroke, so one answer too few or too many shifts every later
 * answer into the wrong prompt. Requests the consoles write are parsed back with Bouncy Castle to
 * check their subject, key usage and signature.
 */
package com.belvadex.gestioncontenedorseguro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;

/**
 * Los programas de consola como proceso hijo (java -cp con el classpath de las pruebas) con la
 * entrada por tuberia. La entrada acaba en "x"; si se acaba antes, la consola sale como con "x".
 */
public class InterfazConsolaTest
{
	/** Salida (stdout y stderr, en ISO-8859-1) de un programa de consola con esas lineas de entrada. */
	private static String[] ejecutar(String programa, String... lineas) throws Exception
	{
		// Each run gets its own temporary directory for its input and output files.
		File dir = Files.createTempDirectory("consola").toFile();
		File entrada = new File(dir, "entrada"), salida = new File(dir, "salida"), errores = new File(dir, "errores");
		FileOutputStream out = new FileOutputStream(entrada);
		// Lines are joined with "\n" and followed by a final "\n" so the last answer is a complete
		// line. ISO-8859-1 is also the charset used to decode the output.
		out.write((String.join("\n", lineas) + "\n").getBytes("ISO8859_1"));
		out.close();
		// Uses the same java binary that runs the tests.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Output goes to files rather than pipes, so the child never blocks waiting for the test
		// to read a full pipe.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), programa)
				.redirectInput(entrada).redirectOutput(salida).redirectError(errores).start();
		// After 60 seconds the child is killed and the test fails, so a console waiting forever
		// cannot hang the build.
		if (!p.waitFor(60, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			fail(programa + " no ha terminado");
		}
		// salir() termina con System.exit(-1); APIVersion acaba sin mas
		assertEquals(programa.equals("APIVersion") ? 0 : 255, p.exitValue());
		// Index 0 is standard output and index 1 is standard error.
		return new String[] { new String(Files.readAllBytes(salida.toPath()), "ISO8859_1"),
				new String(Files.readAllBytes(errores.toPath()), "ISO8859_1") };
	}

	@Test
	public void crearEntrarListarYSalir() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		File ficheros = PKIPruebas.directorioNuevo();
		ficheros.mkdirs();
		Files.write(new File(ficheros, "raiz.p7b").toPath(), PKIPruebas.pkcs7(e.raiz));

		// The input first creates the container and goes back, then logs in and inserts the root
		// from PKCS#7. It then lists certificates twice: first asking for detail of number -1,
		// then of number 0.
		String[] r = ejecutar("InterfazGestionContenedorSeguro",
				"1", "1", e.dir, "clave", "v", // Administrar > Nuevo Contenedor Seguro, volver
				"2", e.dir, "clave", // Logearse
				"2", "1", "3", ficheros.getPath(), "raiz.p7b", "v", "v", // Insertar certificado de CA desde PKCS#7
				"3", "1", "-1", // Consultar certificados, un numero que no existe
				"1", "0", // otra vez, ninguno en detalle
				"x");
		assertTrue(r[1], r[1].startsWith("ERROR: No existe un certificado con ese n"));
		// Together with the startsWith check, the first index equals the last, so "ERROR" appears
		// exactly once: only the -1 choice failed.
		assertEquals(r[1], r[1].indexOf("ERROR"), r[1].lastIndexOf("ERROR"));
		assertTrue(new File(e.dir, "jce.keystore").isFile());
		assertTrue(r[0].contains("Contenedor Seguro en " + e.dir));
		assertTrue(r[0].contains("CERTIFICADO 1:"));
		assertTrue(r[0].contains("\tSubject DN: CN=Raiz,O=Belvadex Pruebas,C=ES"));
		// Only the root was inserted, so the list stops at one certificate.
		assertFalse(r[0].contains("CERTIFICADO 2:"));
		assertTrue(r[0].contains("Saliendo..."));
	}

	@Test
	public void apiVersion() throws Exception
	{
		String[] r = ejecutar("APIVersion");
		// APIVersion reads no input and exits with 0.
		assertTrue(r[0], r[0].trim().endsWith(": 2.4.7"));
	}

	/** La consola _NoSeguro inserta las CA de un PKCS#7 con la tecla que su menu de CA muestra para ello, y las lista. */
	@Test
	public void noSeguroInsertaCAsDesdePKCS7() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		File ficheros = PKIPruebas.directorioNuevo();
		ficheros.mkdirs();
		// One PKCS#7 file holding both the root and the sub-CA.
		Files.write(new File(ficheros, "cas.p7b").toPath(), PKIPruebas.pkcs7(e.raiz, e.subCA));

		String[] r = ejecutar("InterfazGestionContenedorSeguro_NoSeguro",
				"1", "1", e.dir, "clave", "v", "2", e.dir, "clave",
				"2", "1", "3", ficheros.getPath(), "cas.p7b", "v", "v",
				"3", "1", "0", // Consultar certificados, ninguno en detalle
				"x");
		assertFalse(r[1], r[1].contains("ERROR"));
		assertTrue(r[0].contains("3 - Insertar Certificado desde Fichero PKCS#7"));
		assertTrue(r[0].contains("\tSubject DN: CN=Raiz,O=Belvadex Pruebas,C=ES"));
		assertTrue(r[0].contains("\tSubject DN: CN=SubCA,O=Belvadex Pruebas,C=ES"));
	}

	/** Peticion PKCS#10 de un fichero PEM que deja la consola (lineas de 76 caracteres como mucho), con su firma comprobada. */
	private static JcaPKCS10CertificationRequest peticion(File dir, String nombre) throws Exception
	{
		String pem = new String(Files.readAllBytes(new File(dir, nombre).toPath()), "ISO8859_1");
		// The console writes CRLF line ends and no newline after the END line.
		assertTrue(pem.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----\r\n"));
		assertTrue(pem.endsWith("\r\n-----END NEW CERTIFICATE REQUEST-----"));
		for (String linea : pem.split("\r\n"))
			assertTrue(linea, linea.length() <= 76);
		// The body starts after the first line break and ends before the END marker. The MIME
		// decoder skips the CRLFs inside it.
		JcaPKCS10CertificationRequest p = new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(
				pem.substring(pem.indexOf('\n') + 1, pem.lastIndexOf("\r\n-----END"))));
		assertTrue(p.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p.getPublicKey())));
		return p;
	}

	private static String valor(X500Name nombre, ASN1ObjectIdentifier tipo)
	{
		RDN[] rdns = nombre.getRDNs(tipo);
		// null when the type is absent; otherwise the value of the last RDN of that type in the
		// encoded order.
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[rdns.length - 1].getFirst().getValue());
	}

	private static void comprobar(JcaPKCS10CertificationRequest p, String cn, int usos, int unidades)
	{
		X500Name sujeto = p.getSubject();
		assertEquals("ES", valor(sujeto, BCStyle.C));
		assertEquals(cn, valor(sujeto, BCStyle.CN));
		// Counts OU RDNs, since the consoles can add OUs beyond those typed.
		assertEquals(unidades, sujeto.getRDNs(BCStyle.OU).length);
		KeyUsage ku = KeyUsage.fromExtensions(p.getRequestedExtensions());
		// Key usage must match bit for bit; an extra or missing bit fails.
		assertEquals(new KeyUsage(usos), ku);
	}

	@Test
	public void generarPKCS10DesdeTecladoYDesdePlantilla() throws Exception
	{
		EscenarioPKI e = new EscenarioPKI();
		// The container exists before the console logs in to it.
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, EscenarioPKI.PASS).newKeyStore());
		File dir = PKIPruebas.directorioNuevo();
		dir.mkdirs();
		String oid = "1.3.6.1.4.1.18838.1.1";
		// Templates are one attribute=value per line; the last two use an OID as the attribute
		// name.
		Files.write(new File(dir, "aplicacion.txt").toPath(),
				"O=Ayuntamiento\nOU=Informatica\nCN=Aplicacion F\nEA=app@example.org\nL=Bilbao\nST=Bizkaia\n".getBytes("ISO8859_1"));
		Files.write(new File(dir, "organo.txt").toPath(), ("O=Ayuntamiento\nOU=Hacienda\nCN=Organo F\nDNQ=Q0000000J\nGIVENNAME=Ane\n"
				+ "SURNAME=Etxebarria\nSERIALNUMBER=S0000000A\nEA=organo@example.org\n" + oid + "=00000000T\nL=Bilbao\nST=Bizkaia\n").getBytes("ISO8859_1"));
		Files.write(new File(dir, "entidad.txt").toPath(), ("O=Empresa SA\nCN=Entidad F\nDNQ=A00000000\nGIVENNAME=Jon\n"
				+ "SURNAME=Garcia\nSERIALNUMBER=A00000000\n" + oid + "=00000001R\n").getBytes("ISO8859_1"));
		Files.write(new File(dir, "sello.txt").toPath(), "O=Ayuntamiento de Ejemplo\nCN=Sello F\n".getBytes("ISO8859_1"));
		String d = dir.getPath();

		// After login, option 6 opens the PKCS#10 menu. Each request gives its source (1 typed, 2
		// template) and its type 1 to 4, then the fields or the template path, then "s", the
		// output directory, the file name and key size 1024.
		String[] r = ejecutar("InterfazGestionContenedorSeguro_NoSeguro_Sello",
				"2", e.dir, EscenarioPKI.PASS, "6",
				"1", "1", "Ayuntamiento", "Informatica", "Aplicacion T", "app@example.org", "Bilbao", "Bizkaia", "s", d, "t1.p10", "1024",
				"1", "2", "Ayuntamiento", "Hacienda", "Organo T", "Q0000000J", "Ane", "Etxebarria", "S0000000A", "organo@example.org",
				"00000000T", "Bilbao", "Bizkaia", "s", d, "t2.p10", "1024",
				"1", "3", "Empresa SA", "Entidad T", "A00000000", "Jon", "Garcia", "A00000000", "00000001R", "s", d, "t3.p10", "1024",
				"1", "4", "Ayuntamiento de Ejemplo", "Sello t", "s", d, "t4.p10", "1024",
				"2", "1", d + "/aplicacion.txt", "s", d, "f1.p10", "1024",
				"2", "2", d + "/organo.txt", "s", d, "f2.p10", "1024",
				"2", "3", d + "/entidad.txt", "s", d, "f3.p10", "1024",
				"2", "4", d + "/sello.txt", "s", d, "f4.p10", "1024",
				"x");
		assertFalse(r[1], r[1].contains("ERROR"));

		// With Bouncy Castle's bit values (digitalSignature 128, nonRepudiation 64,
		// keyEncipherment 32, dataEncipherment 16) these are 192, 176 and 240.
		int aplicacion = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
		int organo = KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
		int sello = organo | KeyUsage.nonRepudiation;
		// i = 0 checks the typed requests (t*.p10, CN ending " T") and i = 1 the template ones
		// (f*.p10, CN ending " F").
		String[] origen = { "t", "f" };
		String[] letra = { "T", "F" };
		for (int i = 0; i < 2; i++)
		{
			JcaPKCS10CertificationRequest p = peticion(dir, origen[i] + "1.p10");
			comprobar(p, "Aplicacion " + letra[i], aplicacion, 1);
			assertEquals("app@example.org", valor(p.getSubject(), BCStyle.EmailAddress));
			assertEquals("Bizkaia", valor(p.getSubject(), BCStyle.ST));

			p = peticion(dir, origen[i] + "2.p10");
			// One OU was typed for the organ but the request has 4. The qualifier gains a "-CIF "
			// prefix.
			comprobar(p, "Organo " + letra[i], organo, 4);
			assertEquals("-CIF Q0000000J", valor(p.getSubject(), BCStyle.DN_QUALIFIER));
			assertEquals("Etxebarria", valor(p.getSubject(), BCStyle.SURNAME));
			assertEquals("S0000000A", valor(p.getSubject(), BCStyle.SERIALNUMBER));
			assertEquals("00000000T", valor(p.getSubject(), new ASN1ObjectIdentifier(oid)));

			p = peticion(dir, origen[i] + "3.p10");
			// The entity has no OU in its input yet gets 3.
			comprobar(p, "Entidad " + letra[i], organo, 3);
			assertEquals("Jon", valor(p.getSubject(), BCStyle.GIVENNAME));

			p = peticion(dir, origen[i] + "4.p10");
			// For the seal, the CN and O come out upper-cased ("Sello t" becomes "SELLO T") and
			// there are no OUs.
			comprobar(p, "SELLO " + letra[i], sello, 0);
			assertEquals("AYUNTAMIENTO DE EJEMPLO", valor(p.getSubject(), BCStyle.O));
		}

		// cada peticion deja su clave pendiente en el contenedor
		Vector emisores = new Vector(), series = new Vector();
		assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, EscenarioPKI.PASS).enumCertsCS(emisores, series));
		// The container was created empty, so all eight entries come from the eight requests.
		assertEquals(8, series.size());
	}

	private static final String[] CONSOLAS = { "InterfazGestionContenedorSeguro", "InterfazGestionContenedorSeguro_NoSeguro",
			"InterfazGestionContenedorSeguro_NoSeguro_Sello" };

	private static int veces(String texto, String parte)
	{
		// Counts occurrences by splitting. Limit -1 keeps trailing empty pieces, so "aXa" split on
		// "a" gives three pieces and a count of 2. Pattern.quote keeps the text from being read as
		// a regex.
		return texto.split(java.util.regex.Pattern.quote(parte), -1).length - 1;
	}

	/** Al acabarse la entrada sin "x" la consola sale igual (antes se quedaba leyendo sin fin). */
	@Test
	public void finDeLaEntrada() throws Exception
	{
		// Input ends after "1" and "v" with no "x".
		for (String consola : new String[] { CONSOLAS[0], CONSOLAS[1] })
			assertTrue(consola, ejecutar(consola, "1", "v")[0].contains("Saliendo..."));
	}

	/**
	 * Inicializar (un directorio que no existe, despues dos cadenas) y una plantilla PKCS#10 que no se
	 * puede leer, dos veces: cada trabajo vuelve a su menu y la consola sigue hasta la "x".
	 */
	@Test
	public void inicializarYPlantillaIlegibleVuelvenASuMenu() throws Exception
	{
		File elementos = PKIPruebas.directorioNuevo();
		elementos.mkdirs();
		String[] cadenas = { "A", "B" };
		for (String c : cadenas) // dos cadenas con nombres distintos
		{
			KeyPair kr = PKIPruebas.claves(), ks = PKIPruebas.claves(), ku = PKIPruebas.claves();
			int usosCA = KeyUsage.keyCertSign | KeyUsage.cRLSign;
			// Self-signed root, since the issuer argument is null. Chains A and B differ only in
			// their names and keys.
			X509Certificate raiz = PKIPruebas.certificado("C=ES,CN=Raiz " + c, kr.getPublic(), null, kr.getPrivate(), true, usosCA);
			X509Certificate subCA = PKIPruebas.certificado("C=ES,CN=SubCA " + c, ks.getPublic(), raiz, kr.getPrivate(), true, usosCA);
			Files.write(new File(elementos, c + "raiz.cer").toPath(), raiz.getEncoded());
			Files.write(new File(elementos, c + "raiz.arl").toPath(), PKIPruebas.crl(raiz, kr.getPrivate()).getEncoded());
			Files.write(new File(elementos, c + "subca.cer").toPath(), subCA.getEncoded());
			Files.write(new File(elementos, c + "subca.crl").toPath(), PKIPruebas.crl(subCA, ks.getPrivate()).getEncoded());
			Files.write(new File(elementos, c + "usuario.cer").toPath(), PKIPruebas.certificado("C=ES,CN=Usuario " + c,
					ku.getPublic(), subCA, ks.getPrivate(), false, KeyUsage.digitalSignature).getEncoded());
		}
		String d = elementos.getPath();
		for (String consola : CONSOLAS)
		{
			EscenarioPKI e = new EscenarioPKI();
			assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, EscenarioPKI.PASS).newKeyStore());
			// The first Initialize is given a directory that does not exist. The second loads
			// chain A. The third loads chain B and is given no path, which the count of 2 path
			// prompts confirms. Then a template path that is a directory is tried twice.
			String[] r = ejecutar(consola, "2", e.dir, EscenarioPKI.PASS,
					"1", d + "/no-existe", // Inicializar: el directorio no existe
					"1", d, "Araiz.cer", "Araiz.arl", "Asubca.cer", "Asubca.crl", "Ausuario.cer",
					"1", "Braiz.cer", "Braiz.arl", "Bsubca.cer", "Bsubca.crl", "Busuario.cer",
					"6", "2", "1", d, "1", d, "v", "v", // plantilla: un directorio
					"x");
			assertTrue(consola, r[0].contains("Saliendo..."));
			assertEquals(consola, 2, veces(r[0], "Introduce el path donde se encuentran los elementos"));
			assertEquals(consola, 1, veces(r[1], "ERROR: No existe el directorio indicado"));
			assertEquals(consola, 2, veces(r[1], "ERROR: Problemas con la carga del fichero que contiene la plantilla"));
			Vector emisores = new Vector(), series = new Vector();
			assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, EscenarioPKI.PASS).enumCertsCS(emisores, series));
			// Three certificates per chain times two chains gives 6.
			assertEquals(consola, 6, series.size());
		}
	}

	/** Un puerto LDAP que no es un numero (CA, CRL y ARL) deja el error en el menu del trabajo. */
	@Test
	public void puertoLdapNoNumerico() throws Exception
	{
		for (String consola : CONSOLAS)
		{
			EscenarioPKI e = new EscenarioPKI();
			assertEquals(0, GestionContenedorSeguro.getInstance(e.dir, EscenarioPKI.PASS).newKeyStore());
			// "uno" is given as the port for the CA certificate, then the ARL, then the CRL, each
			// from its own menu.
			String[] r = ejecutar(consola, "2", e.dir, EscenarioPKI.PASS,
					"2", "1", "2", "127.0.0.1", "uno", "cn=admin", "clave", "cn", "Raiz", "dc=pruebas", "v", "v",
					"4", "2", "127.0.0.1", "uno", "cn=admin", "clave", "cn", "Raiz", "dc=pruebas",
					"3", "127.0.0.1", "uno", "cn=admin", "clave", "cn", "Raiz", "dc=pruebas", "v",
					"x");
			assertEquals(consola, 3, veces(r[1], "ERROR: Debe introducir un n"));
			// The disconnect message never appears, so the bad port is rejected before any
			// connection is made.
			assertFalse(consola, r[0].contains("Desconectando"));
		}
	}
}
