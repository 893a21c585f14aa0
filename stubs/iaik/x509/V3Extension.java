/*
 * Stand-in for IAIK's iaik.x509.V3Extension (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Wraps one BC Extension; getExtension() of certificates and CRLs builds the registered subclass through crear().
 */
package iaik.x509;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.*;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;

public abstract class V3Extension {

	/** OID -> subclass; a holder class, so that it is filled only after the subclasses' own OID constants exist. */
	private static final class Registro {
		static final Map<ObjectID, Callable<V3Extension>> MAPA = new HashMap<ObjectID, Callable<V3Extension>>();

		static {
			MAPA.put(AuthorityInfoAccess.oid, AuthorityInfoAccess::new);
			MAPA.put(AuthorityKeyIdentifier.oid, AuthorityKeyIdentifier::new);
			MAPA.put(BasicConstraints.oid, BasicConstraints::new);
			MAPA.put(CRLDistributionPoints.oid, CRLDistributionPoints::new);
			MAPA.put(CertificatePolicies.oid, CertificatePolicies::new);
			MAPA.put(ExtendedKeyUsage.oid, ExtendedKeyUsage::new);
			MAPA.put(IssuerAltName.oid, IssuerAltName::new);
			MAPA.put(KeyUsage.oid, KeyUsage::new);
			MAPA.put(SubjectAltName.oid, SubjectAltName::new);
			MAPA.put(SubjectDirectoryAttributes.oid, SubjectDirectoryAttributes::new);
			MAPA.put(SubjectInfoAccess.oid, SubjectInfoAccess::new);
			MAPA.put(SubjectKeyIdentifier.oid, SubjectKeyIdentifier::new);
			MAPA.put(NetscapeCertType.oid, NetscapeCertType::new);
			MAPA.put(QCStatements.oid, QCStatements::new);
		}
	}

	boolean critico;

	/** The registered subclass for the extension's OID (a generic one otherwise), decoded from extnValue. */
	static V3Extension crear(Extension e) throws X509ExtensionInitException {
		ObjectID oid = new ObjectID(e.getExtnId().getId());
		Callable<V3Extension> fabrica = Registro.MAPA.get(oid);
		try {
			V3Extension ext = fabrica != null ? fabrica.call() : new Desconocida(oid);
			ext.critico = e.isCritical();
			ext.decode(ASN1Primitive.fromByteArray(e.getExtnValue().getOctets()));
			return ext;
		} catch (Exception ex) {
			throw new X509ExtensionInitException("No se puede decodificar la extension " + oid.getID() + ": " + ex);
		}
	}

	public abstract ObjectID getObjectID();

	/** Reads the decoded extnValue; BC's getInstance errors surface as X509ExtensionInitException. */
	protected abstract void decode(ASN1Primitive valor);

	/** The value to put into extnValue. */
	protected abstract ASN1Encodable encode();

	public String getName() {
		return getClass().getSimpleName();
	}

	public boolean isCritical() {
		return critico;
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		return new ASN1Object(encode());
	}

	/** Bridge: the BC Extension (OID, criticality, DER of the value). */
	public Extension toExtension() throws X509ExtensionException {
		try {
			return new Extension(new ASN1ObjectIdentifier(getObjectID().getID()), critico,
					new DEROctetString(encode().toASN1Primitive().getEncoded("DER")));
		} catch (Exception e) {
			throw new X509ExtensionException("No se puede codificar la extension: " + e);
		}
	}

	private static final class Desconocida extends V3Extension {
		private final ObjectID oid;
		private ASN1Primitive valor;

		Desconocida(ObjectID oid) {
			this.oid = oid;
		}

		public ObjectID getObjectID() {
			return oid;
		}

		public String getName() {
			return oid.getName();
		}

		protected void decode(ASN1Primitive valor) {
			this.valor = valor;
		}

		protected ASN1Encodable encode() {
			return valor;
		}
	}
}
