/*
 * Stand-in for IAIK's iaik.x509.extensions.AuthorityInfoAccess (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

public class AuthorityInfoAccess extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1");

	private AuthorityInformationAccess valor;

	public AuthorityInfoAccess() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public Enumeration getAccessDescriptions() {
		Vector<AccessDescription> v = new Vector<AccessDescription>();
		for (org.bouncycastle.asn1.x509.AccessDescription a : valor.getAccessDescriptions()) {
			v.add(new AccessDescription(a));
		}
		return v.elements();
	}

	protected void decode(ASN1Primitive v) {
		valor = AuthorityInformationAccess.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
