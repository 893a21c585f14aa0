/*
 * Tests TSP's time-stamp requests, parsing and checks against a local ServidorTSA. Before each
 * test a fresh EscenarioPKI is built, the TSA signs with the subordinate CA's key, and guardarEn
 * stores it in the scenario container; after each test the server is closed. Requests write three
 * outputs into the shared streams sello, fecha and serie: the encoded response, its generation
 * time and its serial. comprobarSello checks all three against the parsed response. Error cases
 * come from changing the server (another signing key, rejection, Content-Type, closing it) or from
 * pointing TSP at a container without the TSA.
 */
package com.belvadex.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.util.io.Streams;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.ServidorTSA;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

public class TSPTest
{
	private static final byte[] DATOS = "Datos que se sellan".getBytes();

	private EscenarioPKI e;
	private ServidorTSA tsa;
	/**
	 * JUnit creates a new instance for each test, so these streams start empty in every test.
	 */
	private final TSP tsp = new TSP();
	private final ByteArrayOutputStream sello = new ByteArrayOutputStream();
	private final ByteArrayOutputStream fecha = new ByteArrayOutputStream();
	private final ByteArrayOutputStream serie = new ByteArrayOutputStream();

	@Before
	public void preparar() throws Exception
	{
		e = new EscenarioPKI();
		tsa = new ServidorTSA(e.subCA, e.clavesSubCA.getPrivate());
		// contenedor(false) returns the container that guardarEn fills; guardarEn must return 0.
		assertEquals(0, tsa.guardarEn(e.contenedor(false)));
	}

	@After
	public void cerrar()
	{
		tsa.close();
	}

	/** El sello cubre el SHA-1 de DATOS y las salidas de fecha y serie son las del sello. */
	private void comprobarSello() throws Exception
	{
		// sello holds a full TimeStampResponse, and its imprint must be the SHA-1 of DATOS.
		TimeStampTokenInfo info = new TimeStampResponse(sello.toByteArray()).getTimeStampToken().getTimeStampInfo();
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATOS), info.getMessageImprintDigest());
		// serie must hold the serial as decimal text, and fecha the GeneralizedTime text exactly
		// as it appears in the token.
		assertEquals(info.getSerialNumber().toString(), serie.toString());
		assertEquals(info.toASN1Structure().getGenTime().getTimeString(), fecha.toString());
	}

	/** Un contenedor nuevo y vacio. */
	private static String vacio() throws Exception
	{
		String dir = PKIPruebas.directorioNuevo().getPath();
		// The new container has no TSA entry; the 54 cases below rely on that.
		assertEquals(0, GestionContenedorSeguro.getInstance(dir, EscenarioPKI.PASS).newKeyStore());
		return dir;
	}

	/** Pide un sello de DATOS con requestTSP(byte[]) y lo devuelve. */
	private byte[] sellar() throws Exception
	{
		assertEquals(0, tsp.requestTSP(DATOS, sello, fecha, serie, e.dir, EscenarioPKI.PASS));
		return sello.toByteArray();
	}

	@Test
	public void requestTSP_bytes() throws Exception
	{
		sellar();
		comprobarSello();
	}

	@Test
	public void requestTSP_stream() throws Exception
	{
		assertEquals(0, tsp.requestTSP(new ByteArrayInputStream(DATOS), sello, fecha, serie, e.dir, EscenarioPKI.PASS));
		comprobarSello();
	}

	@Test
	public void requestTSP_NoVerify_bytes() throws Exception
	{
		assertEquals(0, tsp.requestTSP_NoVerify(DATOS, sello, fecha, serie, e.dir, EscenarioPKI.PASS));
		comprobarSello();
	}

	@Test
	public void requestTSP_NoVerify_stream() throws Exception
	{
		assertEquals(0, tsp.requestTSP_NoVerify(new ByteArrayInputStream(DATOS), sello, fecha, serie, e.dir, EscenarioPKI.PASS));
		comprobarSello();
	}

	@Test
	public void parseTSP() throws Exception
	{
		byte[] token = sellar();
		ByteArrayOutputStream hash = new ByteArrayOutputStream(), alg = new ByteArrayOutputStream();
		ByteArrayOutputStream fecha2 = new ByteArrayOutputStream(), serie2 = new ByteArrayOutputStream();
		// parseTSP splits the response into the raw digest bytes, the algorithm name (SHA for this
		// SHA-1 imprint) and the same time and serial text that requestTSP wrote.
		assertEquals(0, tsp.parseTSP(token, hash, alg, fecha2, serie2));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATOS), hash.toByteArray());
		assertEquals("SHA", alg.toString());
		assertEquals(fecha.toString(), fecha2.toString());
		assertEquals(serie.toString(), serie2.toString());
	}

	@Test
	public void checkTSPResponse() throws Exception
	{
		ByteArrayOutputStream fecha2 = new ByteArrayOutputStream();
		// Besides returning 0 for matching data, checkTSPResponse writes the same time text as the
		// request did.
		assertEquals(0, tsp.checkTSPResponse(sellar(), DATOS, fecha2));
		assertEquals(fecha.toString(), fecha2.toString());
	}

	@Test
	public void isTSPResponseRFCStandar() throws Exception
	{
		assertEquals(0, tsp.isTSPResponseRFCStandar(sellar()));
	}

	@Test
	public void selloComprobadoConOtrosDatos() throws Exception
	{
		// Data that does not match the imprint gives 1122.
		assertEquals(1122, tsp.checkTSPResponse(sellar(), "Otros datos".getBytes(), new ByteArrayOutputStream()));
	}

	@Test
	public void selloQueNoVerifica() throws Exception
	{
		// The TSA now signs with an unrelated key. The verifying request returns 1108, NoVerify
		// returns 0, and checking that response returns 1108 again.
		tsa.firmarCon(PKIPruebas.claves().getPrivate());
		assertEquals(1108, tsp.requestTSP(DATOS, sello, fecha, serie, e.dir, EscenarioPKI.PASS));
		assertEquals(0, tsp.requestTSP_NoVerify(DATOS, sello, fecha, serie, e.dir, EscenarioPKI.PASS));
		assertEquals(1108, tsp.checkTSPResponse(sello.toByteArray(), DATOS, new ByteArrayOutputStream()));
	}

	/** Un sello de la TSA sobre el SHA-256 de los datos se comprueba con ese algoritmo. */
	@Test
	public void selloConSHA256() throws Exception
	{
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(true);
		// setCertReq(true) asks the TSA to put its certificate in the token. The request is posted
		// raw over HTTP, and the whole response body is read back.
		byte[] peticion = gen.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(DATOS)).getEncoded();
		HttpURLConnection con = (HttpURLConnection) new URL(tsa.url()).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(peticion);
		byte[] token = Streams.readAll(con.getInputStream());
		assertEquals(0, tsp.checkTSPResponse(token, DATOS, new ByteArrayOutputStream()));
	}

	@Test
	public void sinCertificadoDeTSA() throws Exception
	{
		String dir = vacio();
		// With no TSA entry in the container, both forms return 54, even the NoVerify stream form.
		assertEquals(54, tsp.requestTSP(DATOS, sello, fecha, serie, dir, EscenarioPKI.PASS));
		assertEquals(54, tsp.requestTSP_NoVerify(new ByteArrayInputStream(DATOS), sello, fecha, serie, dir, EscenarioPKI.PASS));
	}

	@Test
	public void certificadoDeTSASinSelladoDeTiempo() throws Exception
	{
		String dir = vacio();
		// A second server with the same CA certificate and key, path /tsa and false. The verifying
		// request rejects it with 1121, while NoVerify accepts it; try-with-resources closes it.
		try (ServidorTSA correo = new ServidorTSA(e.subCA, e.clavesSubCA.getPrivate(), "/tsa", false))
		{
			assertEquals(0, correo.guardarEn(GestionContenedorSeguro.getInstance(dir, EscenarioPKI.PASS)));
			assertEquals(1121, tsp.requestTSP(DATOS, sello, fecha, serie, dir, EscenarioPKI.PASS));
			assertEquals(0, tsp.requestTSP_NoVerify(DATOS, sello, fecha, serie, dir, EscenarioPKI.PASS));
		}
	}

	/** Respuesta rechazada (el motivo da el codigo), de otro Content-Type, y TSA que no contesta. */
	@Test
	public void tsaQueNoSella() throws Exception
	{
		// A rejection with timeNotAvailable gives 1116 and a wrong Content-Type gives 1107. After
		// close() the server does not answer, which gives 1123 even without verification; cerrar
		// calls close again afterwards.
		tsa.rechazar(PKIFailureInfo.timeNotAvailable);
		assertEquals(1116, tsp.requestTSP(new ByteArrayInputStream(DATOS), sello, fecha, serie, e.dir, EscenarioPKI.PASS));
		tsa.tipoContenido("application/octet-stream");
		assertEquals(1107, tsp.requestTSP(DATOS, sello, fecha, serie, e.dir, EscenarioPKI.PASS));
		tsa.close();
		assertEquals(1123, tsp.requestTSP_NoVerify(DATOS, sello, fecha, serie, e.dir, EscenarioPKI.PASS));
	}
}
