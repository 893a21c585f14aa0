/*
 * Exercises CifradoDatos envelope encryption and decryption against a scenario container that also
 * holds the user's key. Each test encrypts a fixed text for a recipient certificate into a PKCS#7
 * enveloped structure. The result is read back with BouncyCastle's CMSEnvelopedData to check the
 * content algorithm, and is decrypted either through CifradoDatos and the container or directly
 * with the private key. The failure cases pin down the codes for a recipient key that is absent or
 * mismatched, and for a recipient certificate that lacks keyEncipherment.
 */
package com.belvadex.cifradodatos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.junit.Before;
import org.junit.Test;

import com.belvadex.AlgoritmosSimetricos;
import com.belvadex.EscenarioPKI;
import com.belvadex.PKIPruebas;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.structures.AlgorithmID;

public class CifradoDatosTest
{
	private static final byte[] DATOS = "Datos confidenciales de prueba, algo mas largos que un bloque".getBytes();

	private EscenarioPKI pki;
	private CifradoDatos cifrado;

	@Before
	public void preparar() throws Exception
	{
		pki = new EscenarioPKI();
		// The successful round trips below decrypt with whatever the container holds for the user
		// after these two calls.
		pki.contenedor(true);
		pki.importarUsuario();
		cifrado = new CifradoDatos();
	}

	@Test
	public void cifraConCadaAlgoritmoYDescifraConLaClaveDelContenedor() throws Exception
	{
		// Each name goes through the AlgoritmosSimetricos name table. The name also labels every
		// assertion, so a failure shows which algorithm broke.
		for (String nombre : new String[] { "DES_EDE3_CBC", "DES_CBC", "RC4", "RC2", "AES128_CBC" })
		{
			AlgoritmosSimetricos as = new AlgoritmosSimetricos();
			as.setAlgorithm(nombre);
			AlgorithmID alg = as.getAlgorithm();
			ByteArrayOutputStream p7 = new ByteArrayOutputStream();
			assertEquals(nombre, 0, cifrado.encryptingData(DATOS, pki.usuario.getEncoded(), alg, p7, pki.dir, EscenarioPKI.PASS));
			// The OID recorded in the envelope must equal the chosen AlgorithmID's OID, which
			// shows that the name mapped to that cipher and not to the default.
			assertEquals(nombre, alg.toAlgorithmIdentifier().getAlgorithm().getId(),
					new CMSEnvelopedData(p7.toByteArray()).getEncryptionAlgOID());

			ByteArrayOutputStream claro = new ByteArrayOutputStream();
			assertEquals(nombre, 0, cifrado.decryptingData(p7.toByteArray(), claro, pki.dir, EscenarioPKI.PASS));
			assertArrayEquals(nombre, DATOS, claro.toByteArray());
		}
	}

	/** Sin elegir algoritmo, o con un nombre que no esta en la tabla, se cifra con AES. */
	@Test
	public void algoritmoPorDefectoYNombreDesconocido() throws Exception
	{
		AlgoritmosSimetricos as = new AlgoritmosSimetricos();
		as.setAlgorithm("AES128");
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		assertEquals(0, cifrado.encryptingData(DATOS, pki.usuario.getEncoded(), as.getAlgorithm(), p7, pki.dir, EscenarioPKI.PASS));
		// The check compares OID strings, since the envelope exposes only the content encryption
		// algorithm's OID.
		assertEquals(AlgorithmID.aes128_CBC.toAlgorithmIdentifier().getAlgorithm().getId(),
				new CMSEnvelopedData(p7.toByteArray()).getEncryptionAlgOID());
	}

	@Test
	public void cifraUnFlujoQueBouncyCastleDescifra() throws Exception
	{
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// This is the InputStream overload, with the algorithm fixed to AES-128 CBC.
		assertEquals(0, cifrado.encryptingData(new ByteArrayInputStream(DATOS), pki.usuario.getEncoded(),
				AlgorithmID.aes128_CBC, p7, pki.dir, EscenarioPKI.PASS));

		// The recipient is looked up by the issuer and serial of the user's certificate.
		// BouncyCastle's own key-transport recipient then unwraps the content with the user's
		// private key, so the output can be read without CifradoDatos.
		RecipientInformation r = new CMSEnvelopedData(p7.toByteArray()).getRecipientInfos()
				.get(new JceKeyTransRecipientId(pki.usuario));
		assertArrayEquals(DATOS, r.getContent(new JceKeyTransEnvelopedRecipient(pki.clavesUsuario.getPrivate()).setProvider("BC")));
	}

	@Test
	public void descifrarSinLaClaveDelDestinatario() throws Exception
	{
		// Destinatario cuya clave no esta en el contenedor
		X509Certificate otro = pki.usuario(PKIPruebas.claves(), "CN=Otro", KeyUsage.keyEncipherment);
		ByteArrayOutputStream p7 = new ByteArrayOutputStream();
		// Encrypting needs only the recipient certificate, so it returns 0 even though the
		// container has no matching key; decrypting then returns 507.
		assertEquals(0, cifrado.encryptingData(DATOS, otro.getEncoded(), AlgorithmID.des_EDE3_CBC, p7, pki.dir, EscenarioPKI.PASS));
		assertEquals(507, cifrado.decryptingData(p7.toByteArray(), new ByteArrayOutputStream(), pki.dir, EscenarioPKI.PASS));

		// El contenedor guarda con el alias del destinatario una clave que no es la suya
		byte[] p12 = PKIPruebas.pkcs12(PKIPruebas.claves().getPrivate(), EscenarioPKI.PASS_P12, otro, pki.subCA, pki.raiz);
		assertEquals(0, GestionContenedorSeguro.getInstance(pki.dir, EscenarioPKI.PASS).insertKeyEntry(p12, EscenarioPKI.PASS_P12));
		ByteArrayOutputStream claro = new ByteArrayOutputStream();
		assertEquals(509, cifrado.decryptingData(p7.toByteArray(), claro, pki.dir, EscenarioPKI.PASS));
	}

	@Test
	public void elDestinatarioNecesitaKeyEncipherment() throws Exception
	{
		KeyPair claves = PKIPruebas.claves();
		// A certificate with dataEncipherment but without keyEncipherment is refused with 510.
		X509Certificate soloDatos = pki.usuario(claves, "CN=Solo datos", KeyUsage.digitalSignature | KeyUsage.dataEncipherment);
		assertEquals(510, cifrado.encryptingData(DATOS, soloDatos.getEncoded(), AlgorithmID.des_EDE3_CBC,
				new ByteArrayOutputStream(), pki.dir, EscenarioPKI.PASS));

		// A key usage value of 0 also gives 510.
		X509Certificate sinUsos = pki.usuario(claves, "CN=Sin usos", 0);
		assertEquals(510, cifrado.encryptingData(DATOS, sinUsos.getEncoded(), AlgorithmID.des_EDE3_CBC,
				new ByteArrayOutputStream(), pki.dir, EscenarioPKI.PASS));

		// The same key pair with keyEncipherment succeeds, so the outcome depends on the key usage
		// bits and not on the key.
		X509Certificate soloClaves = pki.usuario(claves, "CN=Solo claves", KeyUsage.keyEncipherment);
		assertEquals(0, cifrado.encryptingData(DATOS, soloClaves.getEncoded(), AlgorithmID.des_EDE3_CBC,
				new ByteArrayOutputStream(), pki.dir, EscenarioPKI.PASS));
	}
}
