/*
 * Stand-in for IAIK's iaik.x509.extensions.SubjectKeyIdentifier (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class SubjectKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.14");

	private byte[] id;

	public SubjectKeyIdentifier() {
	}

	public SubjectKeyIdentifier(byte[] id) {
		this.id = id;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public byte[] get() {
		return id;
	}

	/** Key identifier as lower-case hex octets separated by ':' (IAIK Util.toString form). */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (id != null) {
			for (byte b : id) {
				sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
			}
		}
		return sb.toString();
	}

	protected void decode(ASN1Primitive v) {
		id = ASN1OctetString.getInstance(v).getOctets();
	}

	protected ASN1Encodable encode() {
		return new DEROctetString(id);
	}
}
