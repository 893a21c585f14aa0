/*
 * Stand-in for IAIK's iaik.x509.X509Certificate (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * A parsed certificate delegates to BC's CertificateFactory; the empty one is a builder (setters + sign).
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;


import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

public class X509Certificate extends java.security.cert.X509Certificate {

	private static final long serialVersionUID = 1L;

	static {
		// Loading this class registers the BouncyCastle provider for the whole process when none
		// named "BC" is present. The IAIK class has no such side effect. Parsing and signing below
		// both request the "BC" provider by name.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private java.security.cert.X509Certificate cert;
	private Certificate asn;

	// builder state (before sign)
	private Name emisor, sujeto;
	private BigInteger serie;
	private Date desde, hasta;
	private PublicKey clave;

	public X509Certificate() {
	}

	public X509Certificate(byte[] der) throws CertificateException {
		cargar(new ByteArrayInputStream(der));
	}

	public X509Certificate(InputStream in) throws IOException, CertificateException {
		cargar(in);
	}

	private void cargar(InputStream in) throws CertificateException {
		try {
			cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(in);
			if (cert == null) {
				throw new CertificateException("No hay certificado");
			}
			asn = Certificate.getInstance(cert.getEncoded());
		} catch (NoSuchProviderException e) {
			throw new CertificateException(e.toString());
		} catch (CertificateException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new CertificateException("Certificado incorrecto: " + e);
		}
	}

	private java.security.cert.X509Certificate c() {
		if (cert == null) {
			throw new IllegalStateException("Certificado no firmado");
		}
		return cert;
	}

	public byte[] toByteArray() {
		try {
			return c().getEncoded();
		} catch (CertificateEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		Extensions exts = asn == null ? null : asn.getTBSCertificate().getExtensions();
		Extension e = exts == null ? null : exts.getExtension(new ASN1ObjectIdentifier(oid.getID()));
		return e == null ? null : V3Extension.crear(e);
	}

	/** IAIK: verifies a self-signed certificate with its own key. */
	public void verify() throws NoSuchAlgorithmException, SignatureException, InvalidKeyException,
			CertificateException, NoSuchProviderException {
		verify(getPublicKey());
	}

	// ----- builder -----

	public void setIssuerDN(Principal p) {
		emisor = (Name) p;
	}

	public void setSubjectDN(Principal p) {
		sujeto = (Name) p;
	}

	public void setSerialNumber(BigInteger s) {
		serie = s;
	}

	public void setValidNotBefore(Date d) {
		desde = d;
	}

	public void setValidNotAfter(Date d) {
		hasta = d;
	}

	public void setPublicKey(PublicKey k) throws InvalidKeyException {
		if (k == null || k.getEncoded() == null) {
			throw new InvalidKeyException("Clave publica no codificable");
		}
		clave = k;
	}

	public void sign(AlgorithmID alg, PrivateKey k) throws NoSuchAlgorithmException, InvalidKeyException, CertificateException {
		if (emisor == null || sujeto == null || serie == null || desde == null || hasta == null || clave == null) {
			throw new CertificateException("Faltan datos del certificado");
		}
		try {
			// The certificate is built with no extensions, because this builder keeps none. IAIK's
			// certificates can carry extensions added before signing.
			X509v3CertificateBuilder b = new X509v3CertificateBuilder(X500Name.getInstance(emisor.getEncoded()), serie,
					desde, hasta, X500Name.getInstance(sujeto.getEncoded()), SubjectPublicKeyInfo.getInstance(clave.getEncoded()));
			byte[] der = b.build(new JcaContentSignerBuilder(alg.getImplementationName()).setProvider("BC").build(k)).getEncoded();
			cargar(new ByteArrayInputStream(der));
		} catch (OperatorCreationException e) {
			if (e.getCause() instanceof InvalidKeyException) {
				throw (InvalidKeyException) e.getCause();
			}
			throw new NoSuchAlgorithmException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		} catch (IOException e) {
			throw new CertificateException(e.toString());
		}
	}

	// ----- java.security.cert.X509Certificate, by delegation -----

	public Name getIssuerDN() {
		return cert == null ? emisor : new Name(asn.getIssuer());
	}

	public Name getSubjectDN() {
		return cert == null ? sujeto : new Name(asn.getSubject());
	}

	public BigInteger getSerialNumber() {
		return cert == null ? serie : cert.getSerialNumber();
	}

	public PublicKey getPublicKey() {
		return cert == null ? clave : cert.getPublicKey();
	}

	public Date getNotBefore() {
		return cert == null ? desde : cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert == null ? hasta : cert.getNotAfter();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		if (cert == null) {
			throw new CertificateEncodingException("Certificado no firmado");
		}
		return cert.getEncoded();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		c().checkValidity();
	}

	public void checkValidity(Date d) throws CertificateExpiredException, CertificateNotYetValidException {
		c().checkValidity(d);
	}

	public void verify(PublicKey k) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		c().verify(k);
	}

	public void verify(PublicKey k, String proveedor) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		c().verify(k, proveedor);
	}

	public boolean[] getKeyUsage() {
		return c().getKeyUsage();
	}

	public int getVersion() {
		return c().getVersion();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return c().getTBSCertificate();
	}

	public byte[] getSignature() {
		return c().getSignature();
	}

	public String getSigAlgName() {
		return c().getSigAlgName();
	}

	public String getSigAlgOID() {
		return c().getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return c().getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return c().getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return c().getSubjectUniqueID();
	}

	public int getBasicConstraints() {
		return c().getBasicConstraints();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return c().hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return c().getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return c().getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return c().getExtensionValue(oid);
	}

	public String toString() {
		return cert == null ? "X509Certificate (sin firmar)" : cert.toString();
	}
}
