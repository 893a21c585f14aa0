/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * PKCS#7 SignedAndEnvelopedData (content type 4, RFC 2315 section 11), which BouncyCastle's CMS does not
 * offer, built by hand from BouncyCastle ASN.1 classes:
 *   SEQUENCE { version 1, recipientInfos SET, digestAlgorithms SET, encryptedContentInfo,
 *              certificates [0] IMPLICIT OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos SET }
 * Each encrypted digest is encrypted again with the content-encryption key (same algorithm and parameters).
 * writeTo writes it bare; the parser also takes it inside a ContentInfo.
 */
package iaik.pkcs.pkcs7;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.operator.OutputEncryptor;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

public class SignedAndEnvelopedDataStream extends SignedDataStream {

	private OutputEncryptor cifrador;
	private final List<RecipientInfo> destinatarios = new ArrayList<RecipientInfo>();
	private EncryptedContentInfo contenidoCifrado;
	private PrivateKey clave;
	private int destinatario;

	public SignedAndEnvelopedDataStream(InputStream datos, AlgorithmID algoritmo) throws NoSuchAlgorithmException {
		super(datos, 1);
		cifrador = cifrador(algoritmo);
	}

	public SignedAndEnvelopedDataStream(InputStream in) throws PKCSParsingException, IOException {
		super((InputStream) null, 1);
		try {
			ASN1Sequence s = ASN1Sequence.getInstance(leerASN1(in));
			if (s.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
				ContentInfo ci = ContentInfo.getInstance(s);
				if (!PKCSObjectIdentifiers.signedAndEnvelopedData.equals(ci.getContentType())) {
					throw new PKCSParsingException("El ContentInfo no es SignedAndEnvelopedData: " + ci.getContentType());
				}
				s = ASN1Sequence.getInstance(ci.getContent());
			}
			ASN1Set r = ASN1Set.getInstance(s.getObjectAt(1));
			for (int i = 0; i < r.size(); i++) {
				destinatarios.add(new RecipientInfo(r.getObjectAt(i)));
			}
			leerAlgoritmos(ASN1Set.getInstance(s.getObjectAt(2)));
			contenidoCifrado = EncryptedContentInfo.getInstance(s.getObjectAt(3));
			for (int i = 4; i < s.size() - 1; i++) {
				ASN1TaggedObject t = ASN1TaggedObject.getInstance(s.getObjectAt(i));
				if (t.getTagNo() == 0) {
					leerCertificados(ASN1Set.getInstance(t, false));
				} else {
					crls = ASN1Set.getInstance(t, false);
				}
			}
			leerFirmantes(ASN1Set.getInstance(s.getObjectAt(s.size() - 1)));
		} catch (RuntimeException e) {
			throw new PKCSParsingException("SignedAndEnvelopedData mal formado: " + e.getMessage());
		} catch (CertificateException e) {
			throw new PKCSParsingException("Certificado mal formado: " + e.getMessage());
		}
	}

	public void addRecipientInfo(RecipientInfo r) {
		destinatarios.add(r);
	}

	public RecipientInfo[] getRecipientInfos() {
		return destinatarios.toArray(new RecipientInfo[destinatarios.size()]);
	}

	/** Opens the content-encryption key of recipient i and decrypts the content (then getInputStream(), verify(i)). */
	public void setupCipher(PrivateKey clave, int i) throws PKCSException, NoSuchAlgorithmException, InvalidKeyException {
		if (contenidoCifrado == null || i < 0 || i >= destinatarios.size()) {
			throw new PKCSException("No hay destinatario " + i);
		}
		byte[] cifrado = contenidoCifrado.getEncryptedContent() == null ? new byte[0] : contenidoCifrado.getEncryptedContent().getOctets();
		try {
			// The whole content is decrypted into memory at this point, whereas the IAIK stream
			// class decrypts it as getInputStream() is read.
			contenido = leerTodo(destinatarios.get(i).descifrar(clave, contenidoCifrado.getContentEncryptionAlgorithm(), cifrado));
		} catch (IOException e) {
			throw new PKCSException("No se puede descifrar el contenido: " + e.getMessage());
		}
		this.clave = clave;
		this.destinatario = i;
	}

	byte[] cifrarFirma(byte[] firma) throws Exception {
		return cifrar(cifrador, firma);
	}

	byte[] descifrarFirma(byte[] firma) throws Exception {
		return leerTodo(destinatarios.get(destinatario).descifrar(clave, contenidoCifrado.getContentEncryptionAlgorithm(), firma));
	}

	ASN1ObjectIdentifier tipo() {
		return PKCSObjectIdentifiers.signedAndEnvelopedData;
	}

	ASN1Encodable codificar() throws PKCSException, IOException {
		if (cifrador == null) {
			throw new PKCSException("SignedAndEnvelopedData leído: no se vuelve a codificar");
		}
		// The whole content is buffered and then encrypted at once when the object is encoded,
		// where the IAIK class encrypts it as a stream while writing.
		byte[] c = leerContenido();
		ASN1EncodableVector r = new ASN1EncodableVector();
		try {
			for (RecipientInfo d : destinatarios) {
				r.add(d.generador().generate(cifrador.getKey()));
			}
		} catch (Exception e) {
			throw new PKCSException("No se puede cifrar la clave de contenido: " + e);
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(1));
		v.add(new DLSet(r));
		v.add(algoritmos());
		v.add(new EncryptedContentInfo(CMSObjectIdentifiers.data, cifrador.getAlgorithmIdentifier(),
				new DEROctetString(cifrar(cifrador, c == null ? new byte[0] : c))));
		ASN1Set certs = certificadosASN1();
		if (certs != null) {
			v.add(new DLTaggedObject(false, 0, certs));
		}
		if (crls != null) {
			v.add(new DLTaggedObject(false, 1, crls));
		}
		v.add(firmantesASN1(c));
		return new DLSequence(v);
	}
}
