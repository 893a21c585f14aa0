/*
 * Stand-in for IAIK's iaik.x509.extensions.KeyUsage (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/** IAIK flags: 1 digitalSignature, 2 nonRepudiation, 4 keyEncipherment ... 256 decipherOnly (RFC 5280 bit i = flag 1 << i). */
public class KeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.15");

	private static final String[] NOMBRES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private int usos;

	public KeyUsage() {
	}

	public KeyUsage(int usos) {
		this.usos = usos;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	/** IAIK bit i is BC's (0x80 >> i) for i < 8, and 0x8000 for decipherOnly. */
	private static int bc(int i) {
		return i < 8 ? 0x80 >> i : 0x8000;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NOMBRES.length; i++) {
			if ((usos & (1 << i)) != 0) {
				sb.append(sb.length() > 0 ? " | " : "").append(NOMBRES[i]);
			}
		}
		return sb.toString();
	}

	protected void decode(ASN1Primitive v) {
		org.bouncycastle.asn1.x509.KeyUsage k = org.bouncycastle.asn1.x509.KeyUsage.getInstance(v);
		usos = 0;
		for (int i = 0; i < NOMBRES.length; i++) {
			if (k.hasUsages(bc(i))) {
				usos |= 1 << i;
			}
		}
	}

	protected ASN1Encodable encode() {
		int m = 0;
		for (int i = 0; i < NOMBRES.length; i++) {
			if ((usos & (1 << i)) != 0) {
				m |= bc(i);
			}
		}
		return new org.bouncycastle.asn1.x509.KeyUsage(m);
	}
}
