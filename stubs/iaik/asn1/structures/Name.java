/*
 * Stand-in for IAIK's iaik.asn1.structures.Name (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Wraps a BouncyCastle X500Name. toString() and getName() give the IAIK text: RDNs most specific first,
 * "," without space, short names (dotted OID for others); equality by the (normalised) DN.
 */
package iaik.asn1.structures;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UniversalString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

import iaik.asn1.ObjectID;

public class Name implements Principal {

	private static final Map<String, String> cortos = new HashMap<String, String>();

	static {
		String[] t = {
			"2.5.4.6", "C", "2.5.4.10", "O", "2.5.4.11", "OU", "2.5.4.3", "CN", "2.5.4.7", "L", "2.5.4.8", "ST",
			"2.5.4.9", "STREET", "2.5.4.12", "T", "2.5.4.4", "SN", "2.5.4.5", "serialNumber", "2.5.4.42", "givenName",
			"2.5.4.46", "dnQualifier", "1.2.840.113549.1.9.1", "EMAIL", "0.9.2342.19200300.100.1.25", "DC",
			"0.9.2342.19200300.100.1.1", "UID", "1.3.6.1.5.5.7.48.2", "caIssuers",
		};
		for (int i = 0; i < t.length; i += 2) {
			cortos.put(t[i], t[i + 1]);
		}
	}

	private X500Name nombre;

	public Name() {
		nombre = new X500Name(new RDN[0]);
	}

	public Name(X500Name n) {
		nombre = n;
	}

	public X500Name toX500Name() {
		return nombre;
	}

	public byte[] getEncoded() {
		try {
			return nombre.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Appends a single-valued RDN with a String value at the end of the encoding. */
	public void addRDN(ObjectID tipo, Object valor) {
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(tipo.getID());
		ASN1Encodable v;
		String s = valor.toString();
		String id = oid.getId();
		if (id.equals("1.2.840.113549.1.9.1") || id.equals("0.9.2342.19200300.100.1.25")) {
			v = new DERIA5String(s);
		} else if ((id.equals("2.5.4.6") || id.equals("2.5.4.5") || id.equals("2.5.4.46"))
				&& DERPrintableString.isPrintableString(s)) {
			v = new DERPrintableString(s);
		} else {
			v = new DERUTF8String(s);
		}
		RDN[] viejos = nombre.getRDNs();
		RDN[] nuevos = new RDN[viejos.length + 1];
		System.arraycopy(viejos, 0, nuevos, 0, viejos.length);
		nuevos[viejos.length] = new RDN(oid, v);
		nombre = new X500Name(nuevos);
	}

	/** String value of the first AVA of that type, null if there is none. */
	public String getRDN(ObjectID tipo) {
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(tipo.getID());
		for (RDN rdn : nombre.getRDNs()) {
			for (AttributeTypeAndValue ava : rdn.getTypesAndValues()) {
				if (ava.getType().equals(oid)) {
					return texto(ava.getValue());
				}
			}
		}
		return null;
	}

	/** Same text as toString(). */
	public String getName() {
		return toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		RDN[] rdns = nombre.getRDNs();
		for (int i = rdns.length - 1; i >= 0; i--) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			AttributeTypeAndValue[] avas = rdns[i].getTypesAndValues();
			for (int j = 0; j < avas.length; j++) {
				if (j > 0) {
					sb.append('+');
				}
				String id = avas[j].getType().getId();
				String corto = cortos.get(id);
				sb.append(corto != null ? corto : id).append('=').append(citar(texto(avas[j].getValue())));
			}
		}
		return sb.toString();
	}

	public boolean equals(Object o) {
		return o instanceof Name && nombre.equals(((Name) o).nombre);
	}

	public int hashCode() {
		return nombre.hashCode();
	}

	static String texto(ASN1Encodable valor) {
		if (valor instanceof ASN1String && !(valor instanceof ASN1UniversalString)) {
			return ((ASN1String) valor).getString();
		}
		try {
			return "#" + Hex.toHexString(valor.toASN1Primitive().getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Values holding RFC 2253 special characters are written in double quotes. */
	private static String citar(String v) {
		boolean especial = v.length() > 0 && (v.charAt(0) == ' ' || v.charAt(v.length() - 1) == ' ');
		for (int i = 0; i < v.length() && !especial; i++) {
			especial = ",=+;<>\"\\".indexOf(v.charAt(i)) >= 0;
		}
		if (!especial) {
			return v;
		}
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}
}
