/*
 * Stand-in for IAIK's iaik.pkcs.pkcs12.PKCS12 (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Writes with IAIK's defaults (certificates under pbeWithSHAAnd40BitRC2-CBC, key shrouded with
 * pbeWithSHAAnd3-KeyTripleDES-CBC, 2000 iterations, SHA-1 HMAC) and reads with BC's PKCS12PfxPdu.
 */
package iaik.pkcs.pkcs12;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

public class PKCS12 {

	private static final int ITERACIONES = 2000;

	static {
		// Loading this class installs BouncyCastle as a JCA provider for the whole JVM, which
		// IAIK's PKCS12 does not do.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private PKCS12PfxPdu pfx;
	private List<KeyBag> claves = new ArrayList<KeyBag>();
	private List<CertificateBag> certificados = new ArrayList<CertificateBag>();

	public PKCS12(KeyBag clave, CertificateBag[] certificados) throws PKCSException {
		this.claves.add(clave);
		this.certificados.addAll(Arrays.asList(certificados));
	}

	public PKCS12(InputStream in) throws PKCSParsingException, IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		try {
			pfx = new PKCS12PfxPdu(buf.toByteArray());
		} catch (Exception e) {
			throw new PKCSParsingException("No es un PKCS#12: " + e);
		}
	}

	/** Checks the MAC and decrypts every bag; wrong password or MAC -> PKCSException. */
	public void decrypt(char[] clave) throws PKCSException {
		if (pfx == null) {
			return;
		}
		claves.clear();
		certificados.clear();
		try {
			if (pfx.hasMac() && !pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider("BC"), clave)) {
				throw new PKCSException("MAC del PKCS#12 incorrecto (contrasena erronea)");
			}
			InputDecryptorProvider descifrador = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider("BC").build(clave);
			for (ContentInfo ci : pfx.getContentInfos()) {
				PKCS12SafeBagFactory f = PKCSObjectIdentifiers.encryptedData.equals(ci.getContentType())
						? new PKCS12SafeBagFactory(ci, descifrador) : new PKCS12SafeBagFactory(ci);
				for (PKCS12SafeBag bolsa : f.getSafeBags()) {
					leer(bolsa, descifrador);
				}
			}
		} catch (PKCSException e) {
			throw e;
		} catch (Exception e) {
			throw new PKCSException("No se puede descifrar el PKCS#12: " + e);
		}
		// the user's certificate (localKeyID of the key) goes first
		byte[] id = claves.isEmpty() ? null : claves.get(0).idLocal;
		for (int i = 0; id != null && i < certificados.size(); i++) {
			if (Arrays.equals(id, certificados.get(i).idLocal)) {
				certificados.add(0, certificados.remove(i));
				break;
			}
		}
	}

	private void leer(PKCS12SafeBag bolsa, InputDecryptorProvider descifrador) throws Exception {
		String nombre = null;
		byte[] id = null;
		for (Attribute a : bolsa.getAttributes() == null ? new Attribute[0] : bolsa.getAttributes()) {
			ASN1Encodable v = a.getAttrValues().getObjectAt(0);
			if (PKCS12SafeBag.friendlyNameAttribute.equals(a.getAttrType())) {
				nombre = DERBMPString.getInstance(v).getString();
			} else if (PKCS12SafeBag.localKeyIdAttribute.equals(a.getAttrType())) {
				id = ASN1OctetString.getInstance(v).getOctets();
			}
		}
		Object valor = bolsa.getBagValue();
		if (valor instanceof X509CertificateHolder) {
			CertificateBag c = new CertificateBag(new X509Certificate(((X509CertificateHolder) valor).getEncoded()));
			c.nombre = nombre;
			c.idLocal = id;
			certificados.add(c);
		} else if (valor instanceof PrivateKeyInfo || valor instanceof PKCS8EncryptedPrivateKeyInfo) {
			PrivateKeyInfo pki = valor instanceof PrivateKeyInfo ? (PrivateKeyInfo) valor
					: ((PKCS8EncryptedPrivateKeyInfo) valor).decryptPrivateKeyInfo(descifrador);
			claves.add(new KeyBag(new JcaPEMKeyConverter().getPrivateKey(pki), nombre, id));
		}
	}

	/** Builds the PFX with IAIK's default algorithms. */
	public void encrypt(char[] clave) throws PKCSException {
		try {
			OutputEncryptor cifradoCert = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC)
					.setProvider("BC").setIterationCount(ITERACIONES).build(clave);
			OutputEncryptor cifradoClave = new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
					.setProvider("BC").setIterationCount(ITERACIONES).build(clave);
			PKCS12SafeBag[] bolsas = new PKCS12SafeBag[certificados.size()];
			for (int i = 0; i < bolsas.length; i++) {
				CertificateBag c = certificados.get(i);
				bolsas[i] = atributos(new JcaPKCS12SafeBagBuilder(c.certificado), c.nombre, c.idLocal).build();
			}
			PKCS12PfxPduBuilder b = new PKCS12PfxPduBuilder();
			b.addEncryptedData(cifradoCert, bolsas);
			for (KeyBag k : claves) {
				b.addData(atributos(new JcaPKCS12SafeBagBuilder(k.clave, cifradoClave), k.nombre, k.idLocal).build());
			}
			pfx = b.build(new JcePKCS12MacCalculatorBuilder(OIWObjectIdentifiers.idSHA1).setProvider("BC")
					.setIterationCount(ITERACIONES), clave);
		} catch (Exception e) {
			throw new PKCSException("No se puede cifrar el PKCS#12: " + e);
		}
	}

	private static PKCS12SafeBagBuilder atributos(PKCS12SafeBagBuilder b, String nombre, byte[] id) {
		if (nombre != null) {
			b.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(nombre));
		}
		if (id != null) {
			b.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, new DEROctetString(id));
		}
		return b;
	}

	public CertificateBag[] getCertificateBags() {
		return certificados.toArray(new CertificateBag[certificados.size()]);
	}

	public KeyBag getKeyBag() {
		return claves.isEmpty() ? null : claves.get(0);
	}

	public void writeTo(OutputStream out) throws IOException {
		if (pfx == null) {
			throw new IOException("PKCS#12 sin cifrar: llame antes a encrypt()");
		}
		out.write(pfx.getEncoded(ASN1Encoding.DER));
	}
}
