/*
 * Tests FirmaCifradoDatos, which signs with the user's container key and encrypts for a recipient
 * in one PKCS#7 signed-and-enveloped structure, then decrypts and verifies it. Setup gives the
 * container the user's key and records the user's issuer and serial, which select the signing key.
 * Each case builds a message for some recipient and checks the integer code that encryption or
 * verification returns.
 */
package com.belvadex.firmacifradodatos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Before;
import org.junit.Test;

import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;

public class FirmaCifradoDatosTest
{
	private static final byte[] DATOS = "Datos firmados y cifrados de prueba".getBytes();

	private EscenarioPKI pki;
	private FirmaCifradoDatos fcd;
	private String emisor, serie;

	@Before
	public void preparar() throws Exception
	{
		pki = new EscenarioPKI();
		pki.contenedor(true);
		pki.importarUsuario();
		fcd = new FirmaCifradoDatos();
		emisor = EscenarioPKI.emisor(pki.usuario);
		serie = pki.usuario.getSerialNumber().toString();
	}

	/**
	 * Asserts the code that encrypAndSignData returns with SHA-1 and triple DES, then returns
	 * whatever bytes were written.
	 */
	private byte[] firmarYCifrar(X509Certificate destinatario, int esperado) throws Exception
	{
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(esperado, fcd.encrypAndSignData(emisor, serie, AlgorithmID.sha1, AlgorithmID.des_EDE3_CBC,
				destinatario.getEncoded(), DATOS, pki.dir, EscenarioPKI.PASS, p7));
		return p7.toByteArray();
	}

	private int verificar(byte[] p7, ByteArrayOutputStream datos) throws Exception
	{
		// No test inspects the second output stream.
		return fcd.verifyEncrypAndSign(p7, pki.dir, EscenarioPKI.PASS, datos, new ByteArrayOutputStream());
	}

	@Test
	public void firmaYCifraYLuegoDescifraYVerifica() throws Exception
	{
		byte[] p7 = firmarYCifrar(pki.usuario, 0);
		// ISO-8859-1 maps each byte to exactly one char, so this substring test amounts to a byte
		// search for the plaintext in the output.
		assertFalse("datos en claro", new String(p7, "ISO-8859-1").contains(new String(DATOS, "ISO-8859-1")));
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		assertEquals(0, verificar(p7, datos));
		assertArrayEquals(DATOS, datos.toByteArray());
	}

	@Test
	public void verificarSinLaClaveDelDestinatario() throws Exception
	{
		X509Certificate otro = pki.usuario(PKIPruebas.claves(), "CN=Otro", KeyUsage.keyEncipherment);
		// The message is encrypted for a certificate whose key the container lacks: signing and
		// encrypting succeed, and verification returns 604.
		assertEquals(604, verificar(firmarYCifrar(otro, 0), new ByteArrayOutputStream()));
	}

	@Test
	public void elDestinatarioNecesitaKeyEncipherment() throws Exception
	{
		X509Certificate soloDatos = pki.usuario(PKIPruebas.claves(), "CN=Solo datos", KeyUsage.dataEncipherment);
		// 606 is returned when the recipient lacks keyEncipherment, whether the certificate has
		// only dataEncipherment or no usages at all.
		firmarYCifrar(soloDatos, 606);
		firmarYCifrar(pki.usuario(PKIPruebas.claves(), "CN=Sin usos", 0), 606);
	}

	@Test
	public void rechazaUnaFirmaQueNoEsDelCertificado() throws Exception
	{
		// Firmado con otra clave en nombre del usuario, cifrado para el usuario
		SignedAndEnvelopedDataStream sed = new SignedAndEnvelopedDataStream(new ByteArrayInputStream(DATOS), AlgorithmID.des_EDE3_CBC);
		iaik.x509.X509Certificate usuario = new iaik.x509.X509Certificate(pki.usuario.getEncoded());
		sed.setCertificates(new iaik.x509.X509Certificate[] { usuario, new iaik.x509.X509Certificate(pki.subCA.getEncoded()) });
		// The signer identity names the user, but the signature is made with a freshly generated
		// key.
		sed.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(usuario), AlgorithmID.sha1, PKIPruebas.claves().getPrivate()));
		// The content is encrypted to the user, whose key is in the container, so verification
		// gets past decryption and 605 comes from the signature check.
		sed.addRecipientInfo(new RecipientInfo(usuario, AlgorithmID.rsaEncryption));
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// writeTo emits the streamed encoding, processing the content in blocks of 2048.
		sed.writeTo(p7, 2048);

		assertEquals(605, verificar(p7.toByteArray(), new ByteArrayOutputStream()));
	}
}
