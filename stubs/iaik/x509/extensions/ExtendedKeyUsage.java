/*
 * Stand-in for IAIK's iaik.x509.extensions.ExtendedKeyUsage (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class ExtendedKeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.37");
	/**
	 * Only three key purposes are defined in this stub. IAIK's class also names others, such as
	 * serverAuth.
	 */
	public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2");
	public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4");
	public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9");

	private final List<ObjectID> usos = new ArrayList<ObjectID>();

	public ExtendedKeyUsage() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public void addKeyPurposeID(ObjectID id) {
		usos.add(id);
	}

	public ObjectID[] getKeyPurposeIDs() {
		return usos.toArray(new ObjectID[usos.size()]);
	}

	protected void decode(ASN1Primitive v) {
		for (ASN1Encodable e : ASN1Sequence.getInstance(v)) {
			usos.add(new ObjectID(ASN1ObjectIdentifier.getInstance(e).getId()));
		}
	}

	protected ASN1Encodable encode() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (ObjectID o : usos) {
			v.add(new ASN1ObjectIdentifier(o.getID()));
		}
		return new DERSequence(v);
	}
}
