/*
 * Stand-in for IAIK's iaik.x509.extensions.SubjectDirectoryAttributes (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.x509.V3Extension;

public class SubjectDirectoryAttributes extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.9");

	private org.bouncycastle.asn1.x509.SubjectDirectoryAttributes valor;

	public SubjectDirectoryAttributes() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public Attribute[] getAttributes() {
		Vector<?> v = valor.getAttributes();
		Attribute[] r = new Attribute[v.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = new Attribute((org.bouncycastle.asn1.x509.Attribute) v.get(i));
		}
		return r;
	}

	protected void decode(ASN1Primitive v) {
		valor = org.bouncycastle.asn1.x509.SubjectDirectoryAttributes.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
