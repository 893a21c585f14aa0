/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.EnvelopedDataStream (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * PKCS#7 EnvelopedData (version 0, content type id-data): made with BouncyCastle's CMSEnvelopedDataGenerator
 * (DES_EDE3_CBC, DES_CBC, RC2_CBC, AES128_CBC; RC4 through an own content encryptor, see
 * SignedDataStream.cifrador), opened with JceKeyTransEnvelopedRecipient.
 */
package iaik.pkcs.pkcs7;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.operator.OutputEncryptor;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

public class EnvelopedDataStream implements ContentStream {

	private InputStream entrada;
	private OutputEncryptor cifrador;
	private RecipientInfo[] destinatarios = new RecipientInfo[0];
	private EnvelopedData leido;
	private InputStream descifrado;

	public EnvelopedDataStream(InputStream datos, AlgorithmID algoritmo) throws NoSuchAlgorithmException {
		entrada = datos;
		cifrador = SignedDataStream.cifrador(algoritmo);
	}

	public EnvelopedDataStream(InputStream envelopedData) throws PKCSParsingException, IOException {
		this(SignedDataStream.leerASN1(envelopedData));
	}

	EnvelopedDataStream(ASN1Primitive p) throws PKCSParsingException {
		try {
			leido = EnvelopedData.getInstance(p);
			ASN1Set s = leido.getRecipientInfos();
			destinatarios = new RecipientInfo[s.size()];
			for (int i = 0; i < s.size(); i++) {
				destinatarios[i] = new RecipientInfo(s.getObjectAt(i));
			}
		} catch (RuntimeException e) {
			throw new PKCSParsingException("EnvelopedData mal formado: " + e.getMessage());
		}
	}

	public void setRecipientInfos(RecipientInfo[] r) {
		destinatarios = r.clone();
	}

	public RecipientInfo[] getRecipientInfos() {
		return destinatarios.clone();
	}

	/** Opens the content-encryption key of recipient i with the private key; getInputStream() then decrypts. */
	public void setupCipher(PrivateKey clave, int i) throws PKCSException, NoSuchAlgorithmException, InvalidKeyException {
		if (leido == null || i < 0 || i >= destinatarios.length) {
			throw new PKCSException("No hay destinatario " + i);
		}
		EncryptedContentInfo eci = leido.getEncryptedContentInfo();
		byte[] cifrado = eci.getEncryptedContent() == null ? new byte[0] : eci.getEncryptedContent().getOctets();
		descifrado = destinatarios[i].descifrar(clave, eci.getContentEncryptionAlgorithm(), cifrado);
	}

	public InputStream getInputStream() {
		return descifrado;
	}

	ContentInfo codificar() throws PKCSException, IOException {
		if (cifrador == null) {
			return new ContentInfo(CMSObjectIdentifiers.envelopedData, leido);
		}
		try {
			CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
			for (RecipientInfo r : destinatarios) {
				g.addRecipientInfoGenerator(r.generador());
			}
			// The whole input is read into memory and encrypted in one go when the object is
			// encoded, whereas the IAIK class encrypts the content as a stream while it is
			// written.
			return g.generate(new CMSProcessableByteArray(SignedDataStream.leerTodo(entrada)), cifrador).toASN1Structure();
		} catch (CMSException e) {
			throw new PKCSException("No se puede cifrar: " + e.getMessage());
		} catch (CertificateEncodingException e) {
			throw new PKCSException("Certificado de destinatario no válido: " + e.getMessage());
		}
	}
}
