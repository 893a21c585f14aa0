/*
 * Stand-in for IAIK's iaik.x509.RevokedCertificate (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * One entry of a CRL's revokedCertificates, read from BC's TBSCertList.CRLEntry.
 */
package iaik.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.TBSCertList;

public class RevokedCertificate extends X509CRLEntry {

	private final TBSCertList.CRLEntry entrada;

	/**
	 * Entries are made here from entries already parsed by BouncyCastle and read-only; IAIK's own
	 * RevokedCertificate also has public constructors and an addExtension method for building
	 * entries of a new CRL, which this stub lacks.
	 */
	RevokedCertificate(TBSCertList.CRLEntry entrada) {
		this.entrada = entrada;
	}

	public BigInteger getSerialNumber() {
		return entrada.getUserCertificate().getValue();
	}

	public Date getRevocationDate() {
		return entrada.getRevocationDate().getDate();
	}

	public byte[] getEncoded() throws CRLException {
		try {
			return entrada.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new CRLException(e.toString());
		}
	}

	public boolean hasExtensions() {
		return entrada.hasExtensions();
	}

	private Set<String> oids(boolean criticas) {
		Extensions exts = entrada.getExtensions();
		if (exts == null) {
			return null;
		}
		Set<String> s = new HashSet<String>();
		for (ASN1ObjectIdentifier o : criticas ? exts.getCriticalExtensionOIDs() : exts.getNonCriticalExtensionOIDs()) {
			s.add(o.getId());
		}
		return s;
	}

	public Set<String> getCriticalExtensionOIDs() {
		return oids(true);
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return oids(false);
	}

	public byte[] getExtensionValue(String oid) {
		Extensions exts = entrada.getExtensions();
		Extension e = exts == null ? null : exts.getExtension(new ASN1ObjectIdentifier(oid));
		try {
			return e == null ? null : e.getExtnValue().getEncoded(ASN1Encoding.DER);
		} catch (IOException ex) {
			return null;
		}
	}

	public boolean hasUnsupportedCriticalExtension() {
		Set<String> s = getCriticalExtensionOIDs();
		return s != null && !s.isEmpty();
	}

	public String toString() {
		return "serialNumber: " + getSerialNumber() + ", revocationDate: " + getRevocationDate();
	}
}
