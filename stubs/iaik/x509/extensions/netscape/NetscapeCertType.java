/*
 * Stand-in for IAIK's iaik.x509.extensions.netscape.NetscapeCertType (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions.netscape;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class NetscapeCertType extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1");

	private static final String[] TIPOS = { "SSL client", "SSL server", "S/MIME", "Object Signing", "reserved",
			"SSL CA", "S/MIME CA", "Object Signing CA" };

	private DERBitString valor;

	public NetscapeCertType() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	/** "NetscapeCertType: " and the certificate types, e.g. "NetscapeCertType: SSL client, S/MIME". */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		byte[] b = valor.getBytes();
		for (int i = 0; i < TIPOS.length; i++) {
			if (b.length > 0 && (b[0] & (0x80 >> i)) != 0) {
				sb.append(sb.length() > 0 ? ", " : "").append(TIPOS[i]);
			}
		}
		return "NetscapeCertType: " + sb;
	}

	protected void decode(ASN1Primitive v) {
		valor = DERBitString.convert(org.bouncycastle.asn1.ASN1BitString.getInstance(v));
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
