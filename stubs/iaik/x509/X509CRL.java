/*
 * Stand-in for IAIK's iaik.x509.X509CRL (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Delegates to the CRL parsed by BC's CertificateFactory; the ASN.1 form gives extensions and entries in order.
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;


import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

public class X509CRL extends java.security.cert.X509CRL {

	static {
		// Loading this class installs BouncyCastle as a JVM-wide provider, because cargar asks for
		// the "BC" CertificateFactory; IAIK's own X509CRL parses the DER with its own code and
		// does not add BouncyCastle.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private java.security.cert.X509CRL crl;
	private CertificateList asn;

	public X509CRL(byte[] der) throws CRLException {
		cargar(new ByteArrayInputStream(der));
	}

	public X509CRL(InputStream in) throws IOException, CRLException {
		cargar(in);
	}

	private void cargar(InputStream in) throws CRLException {
		try {
			crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", "BC").generateCRL(in);
			if (crl == null) {
				throw new CRLException("No hay CRL");
			}
			asn = CertificateList.getInstance(crl.getEncoded());
		} catch (CRLException e) {
			throw e;
		} catch (Exception e) {
			throw new CRLException("CRL incorrecta: " + e);
		}
	}

	public byte[] toByteArray() {
		try {
			return crl.getEncoded();
		} catch (CRLException e) {
			throw new IllegalStateException(e);
		}
	}

	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		Extensions exts = asn.getTBSCertList().getExtensions();
		Extension e = exts == null ? null : exts.getExtension(new ASN1ObjectIdentifier(oid.getID()));
		return e == null ? null : V3Extension.crear(e);
	}

	/** RevokedCertificate entries in CRL order; empty when nothing is revoked. */
	public Enumeration listCertificates() {
		Vector<RevokedCertificate> v = new Vector<RevokedCertificate>();
		for (TBSCertList.CRLEntry e : asn.getRevokedCertificates()) {
			v.add(new RevokedCertificate(e));
		}
		return v.elements();
	}

	public Name getIssuerDN() {
		return new Name(asn.getIssuer());
	}

	public Date getThisUpdate() {
		return crl.getThisUpdate();
	}

	public Date getNextUpdate() {
		return crl.getNextUpdate();
	}

	public boolean isRevoked(Certificate c) {
		return c instanceof java.security.cert.X509Certificate
				&& crl.getRevokedCertificate(((java.security.cert.X509Certificate) c).getSerialNumber()) != null;
	}

	public void verify(PublicKey k) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		crl.verify(k);
	}

	public void verify(PublicKey k, String proveedor) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		crl.verify(k, proveedor);
	}

	public byte[] getEncoded() throws CRLException {
		return crl.getEncoded();
	}

	public int getVersion() {
		return crl.getVersion();
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serie) {
		return crl.getRevokedCertificate(serie);
	}

	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		return crl.getRevokedCertificates();
	}

	public byte[] getTBSCertList() throws CRLException {
		return crl.getTBSCertList();
	}

	public byte[] getSignature() {
		return crl.getSignature();
	}

	public String getSigAlgName() {
		return crl.getSigAlgName();
	}

	public String getSigAlgOID() {
		return crl.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return crl.getSigAlgParams();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return crl.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return crl.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return crl.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return crl.getExtensionValue(oid);
	}

	public String toString() {
		return crl.toString();
	}
}
