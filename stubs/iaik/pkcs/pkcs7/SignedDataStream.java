/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.SignedDataStream (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * PKCS#7 SignedData (version 1, content type id-data) built and parsed with BouncyCastle's ASN.1 classes.
 * Mode 1 keeps the content inside (implicit), mode 2 leaves it out (explicit, detached). The content is
 * kept in memory as it is read through getInputStream(); signers added are signed when the object is encoded,
 * signers already present (co-signing) are written back unchanged.
 */
package iaik.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JceGenericKey;
import org.bouncycastle.util.io.Streams;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

public class SignedDataStream implements ContentStream {

	static {
		// Loading this class installs BouncyCastle as a JCA provider when none named BC is
		// present, a side effect the IAIK class, which does not rely on BouncyCastle, does not
		// have.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private int modo;
	private int tamBloque = 2048;
	/** The content once read completely (or taken from the encoding); null while unknown. */
	byte[] contenido;
	private InputStream entrada;
	private InputStream lector;
	private final Map<ASN1ObjectIdentifier, AlgorithmIdentifier> algoritmos = new LinkedHashMap<ASN1ObjectIdentifier, AlgorithmIdentifier>();
	final List<SignerInfo> firmantes = new ArrayList<SignerInfo>();
	private X509Certificate[] certificados = new X509Certificate[0];
	ASN1Set crls;

	public SignedDataStream(InputStream datos, int modo) {
		this.entrada = datos;
		this.modo = modo;
	}

	/** Detached verification: the content comes from datos, the signatures later from decode(). */
	public SignedDataStream(InputStream datos, AlgorithmID[] algoritmosDigest) throws IOException {
		// The digest algorithms are ignored here, whereas IAIK hashes the content with them while
		// it is read; this class keeps the content in memory and hashes it only in verify().
		this(datos, 2);
	}

	public SignedDataStream(InputStream signedData) throws PKCSParsingException, IOException {
		this(null, 1);
		decode(signedData);
	}

	SignedDataStream(ASN1Primitive signedData) throws PKCSParsingException, IOException {
		this(null, 1);
		leer(signedData);
	}

	public void decode(InputStream signedData) throws PKCSParsingException, IOException {
		leer(leerASN1(signedData));
	}

	private void leer(ASN1Primitive p) throws PKCSParsingException, IOException {
		if (!(p instanceof ASN1Sequence) || ((ASN1Sequence) p).size() < 4 || !(((ASN1Sequence) p).getObjectAt(0) instanceof ASN1Integer)) {
			throw new IOException("No es un SignedData PKCS#7");
		}
		SignedData sd;
		try {
			sd = SignedData.getInstance(p);
			if (!CMSObjectIdentifiers.data.equals(sd.getEncapContentInfo().getContentType())) {
				throw new IOException("El contenido del SignedData no es id-data: " + sd.getEncapContentInfo().getContentType());
			}
			ASN1Encodable c = sd.getEncapContentInfo().getContent();
			if (c == null) {
				modo = 2;
			} else {
				modo = 1;
				if (entrada == null) {	// no content stream was given: the content is the one inside
					contenido = ASN1OctetString.getInstance(c).getOctets();
					lector = null;
				}
			}
			algoritmos.clear();
			leerAlgoritmos(sd.getDigestAlgorithms());
			leerCertificados(sd.getCertificates());
			crls = sd.getCRLs();
			firmantes.clear();
			leerFirmantes(sd.getSignerInfos());
		} catch (RuntimeException e) {
			throw new PKCSParsingException("SignedData mal formado: " + e.getMessage());
		} catch (CertificateException e) {
			throw new PKCSParsingException("Certificado mal formado en el SignedData: " + e.getMessage());
		}
	}

	void leerAlgoritmos(ASN1Set s) {
		for (int i = 0; i < s.size(); i++) {
			AlgorithmIdentifier a = AlgorithmIdentifier.getInstance(s.getObjectAt(i));
			algoritmos.put(a.getAlgorithm(), a);
		}
	}

	void leerCertificados(ASN1Set s) throws CertificateException, IOException {
		List<X509Certificate> l = new ArrayList<X509Certificate>();
		for (int i = 0; s != null && i < s.size(); i++) {
			if (s.getObjectAt(i) instanceof ASN1Sequence) {	// other choices (extended, attribute certificates) are skipped
				l.add(new X509Certificate(s.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER)));
			}
		}
		certificados = l.toArray(new X509Certificate[l.size()]);
	}

	void leerFirmantes(ASN1Set s) {
		for (int i = 0; i < s.size(); i++) {
			firmantes.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(s.getObjectAt(i))));
		}
	}

	public InputStream getInputStream() {
		if (contenido != null) {
			return new ByteArrayInputStream(contenido);
		}
		if (entrada == null) {
			return null;
		}
		if (lector == null) {
			final ByteArrayOutputStream copia = new ByteArrayOutputStream();
			lector = new FilterInputStream(entrada) {
				public int read() throws IOException {
					int b = super.read();
					if (b < 0) {
						contenido = copia.toByteArray();
					} else {
						copia.write(b);
					}
					return b;
				}

				public int read(byte[] b, int o, int n) throws IOException {
					int r = super.read(b, o, n);
					if (r < 0) {
						contenido = copia.toByteArray();
					} else {
						copia.write(b, o, r);
					}
					return r;
				}
			};
		}
		return lector;
	}

	public void setInputStream(InputStream datos) {
		entrada = datos;
		lector = null;
		contenido = null;
	}

	/** The whole content (reading what is left of the input stream), or null if there is none. */
	byte[] leerContenido() throws IOException {
		InputStream in = contenido == null ? getInputStream() : null;
		if (in != null) {
			byte[] b = new byte[4096];
			while (in.read(b) >= 0) {
			}
		}
		return contenido;
	}

	public void setCertificates(X509Certificate[] certs) {
		certificados = certs == null ? new X509Certificate[0] : certs.clone();
	}

	public X509Certificate[] getCertificates() {
		return certificados;
	}

	public void addSignerInfo(SignerInfo s) throws NoSuchAlgorithmException {
		if (s.getAlgoritmo() == null) {
			throw new NoSuchAlgorithmException("Algoritmo de digest nulo");
		}
		AlgorithmIdentifier a = s.getAlgoritmo().toAlgorithmIdentifier();
		Signature.getInstance(nombreDigest(a) + "withRSA");
		algoritmos.put(a.getAlgorithm(), a);
		firmantes.add(s);
	}

	public SignerInfo[] getSignerInfos() {
		return firmantes.toArray(new SignerInfo[firmantes.size()]);
	}

	public void setBlockSize(int tam) {
		tamBloque = tam;
	}

	public int getBlockSize() {
		return tamBloque;
	}

	/**
	 * Verifies signer i over the content (also signers with authenticated attributes) with the certificate
	 * of getCertificates() named by its IssuerAndSerialNumber, and returns that certificate.
	 */
	public X509Certificate verify(int i) throws SignatureException {
		try {
			SignerInfo s = firmantes.get(i);
			org.bouncycastle.asn1.cms.SignerInfo si = s.getASN1();
			X509Certificate cert = null;
			for (X509Certificate c : certificados) {
				if (cert == null && s.getIssuerAndSerialNumber() != null && s.getIssuerAndSerialNumber().identifica(c.getEncoded())) {
					cert = c;
				}
			}
			if (si == null || cert == null) {
				throw new SignatureException(si == null ? "Firmante " + i + " aún sin firma" : "Certificado del firmante " + i + " no incluido");
			}
			byte[] datos = leerContenido();
			if (datos == null) {
				throw new SignatureException("No hay contenido para verificar la firma");
			}
			String digest = nombreDigest(si.getDigestAlgorithm());
			if (si.getAuthenticatedAttributes() != null) {
				Attribute md = new AttributeTable(si.getAuthenticatedAttributes()).get(CMSAttributes.messageDigest);
				if (md == null || !Arrays.equals(MessageDigest.getInstance(digest).digest(datos),
						ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets())) {
					throw new SignatureException("El digest del contenido no coincide con el firmado");
				}
				datos = si.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
			}
			Signature sig = Signature.getInstance(digest + "withRSA");
			sig.initVerify(cert.getPublicKey());
			sig.update(datos);
			if (!sig.verify(descifrarFirma(si.getEncryptedDigest().getOctets()))) {
				throw new SignatureException("Firma no válida del firmante " + i);
			}
			return cert;
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException("No se puede verificar la firma " + i + ": " + e);
		}
	}

	/** Writes the object (SignedData, not wrapped in a ContentInfo). */
	public void writeTo(OutputStream out, int tamBloque) throws IOException {
		try {
			// The object is always written in one piece with definite lengths, ignoring both the
			// tamBloque argument and setBlockSize(), whereas IAIK writes the content in blocks of
			// the given size.
			out.write(codificar().toASN1Primitive().getEncoded(ASN1Encoding.DL));
		} catch (PKCSException e) {
			throw new IOException(e.getMessage());
		}
	}

	ASN1ObjectIdentifier tipo() {
		return CMSObjectIdentifiers.signedData;
	}

	ASN1Encodable codificar() throws PKCSException, IOException {
		byte[] c = leerContenido();
		ContentInfo eci = new ContentInfo(CMSObjectIdentifiers.data, modo == 1 && c != null ? new DEROctetString(c) : null);
		return new SignedData(algoritmos(), eci, certificadosASN1(), crls, firmantesASN1(c));
	}

	ASN1Set algoritmos() {
		return new DLSet(algoritmos.values().toArray(new ASN1Encodable[0]));
	}

	ASN1Set certificadosASN1() throws IOException {
		if (certificados.length == 0) {
			return null;
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (X509Certificate c : certificados) {
			try {
				v.add(Certificate.getInstance(c.getEncoded()));
			} catch (CertificateException e) {
				throw new IOException(e.getMessage());
			}
		}
		return new DLSet(v);
	}

	/** The signer infos in order, signing the new ones over the content c. */
	ASN1Set firmantesASN1(byte[] c) throws PKCSException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (SignerInfo s : firmantes) {
			try {
				v.add(s.firmar(c == null ? new byte[0] : c, this));
			} catch (Exception e) {
				throw new PKCSException("No se puede firmar: " + e);
			}
		}
		return new DLSet(v);
	}

	/** Hook for SignedAndEnvelopedData: the encrypted digest is encrypted again with the content key. */
	byte[] cifrarFirma(byte[] firma) throws Exception {
		return firma;
	}

	byte[] descifrarFirma(byte[] firma) throws Exception {
		return firma;
	}

	// ---- helpers shared by the package ----

	/** Reads one ASN.1 object; anything that is not ASN.1 gives IOException. */
	static ASN1Primitive leerASN1(InputStream in) throws IOException {
		try {
			ASN1Primitive p = new ASN1InputStream(in).readObject();
			if (p == null) {
				throw new IOException("Entrada vacía");
			}
			return p;
		} catch (RuntimeException e) {
			throw new IOException("Entrada no ASN.1: " + e.getMessage());
		}
	}

	static byte[] leerTodo(InputStream in) throws IOException {
		return in == null ? new byte[0] : Streams.readAll(in);
	}

	/** JCA digest name ("SHA1", "MD5", "MD2", ...) of a digest algorithm. */
	static String nombreDigest(AlgorithmIdentifier a) {
		try {
			return new AlgorithmID(a).getImplementationName().replace("-", "");
		} catch (NoSuchAlgorithmException e) {
			return new DefaultAlgorithmNameFinder().getAlgorithmName(a.getAlgorithm());
		}
	}

	/** BouncyCastle content encryptor (fresh key and parameters) for a content-encryption algorithm. */
	static OutputEncryptor cifrador(AlgorithmID alg) throws NoSuchAlgorithmException {
		if (alg == null) {
			throw new NoSuchAlgorithmException("Algoritmo de cifrado nulo");
		}
		if (alg.equals(AlgorithmID.rc4)) {
			return rc4();
		}
		try {
			return new JceCMSContentEncryptorBuilder(alg.toAlgorithmIdentifier().getAlgorithm()).setProvider("BC").build();
		} catch (CMSException e) {
			throw new NoSuchAlgorithmException("Algoritmo de cifrado no soportado: " + alg.getName());
		}
	}

	/**
	 * RC4 (128-bit key) with the parameters absent, as OpenSSL writes and reads them (BouncyCastle's
	 * encryptor writes NULL, which OpenSSL rejects).
	 */
	private static OutputEncryptor rc4() throws NoSuchAlgorithmException {
		final KeyGenerator kg;
		try {
			kg = KeyGenerator.getInstance("RC4", "BC");
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		}
		kg.init(128);
		final SecretKey clave = kg.generateKey();
		final AlgorithmIdentifier id = AlgorithmID.rc4.toAlgorithmIdentifier();
		return new OutputEncryptor() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return id;
			}

			public OutputStream getOutputStream(OutputStream out) {
				try {
					Cipher c = Cipher.getInstance("RC4", "BC");
					c.init(Cipher.ENCRYPT_MODE, clave);
					return new CipherOutputStream(out, c);
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
			}

			public GenericKey getKey() {
				return new JceGenericKey(id, clave);
			}
		};
	}

	/** Encrypts with the encryptor's key and parameters (the JCA cipher starts afresh after each doFinal). */
	static byte[] cifrar(OutputEncryptor cifrador, byte[] datos) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		OutputStream o = cifrador.getOutputStream(b);
		o.write(datos);
		o.close();
		return b.toByteArray();
	}
}
