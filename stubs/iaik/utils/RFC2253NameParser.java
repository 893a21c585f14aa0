/*
 * Stand-in for IAIK's iaik.utils.RFC2253NameParser (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Parses RFC 2253 text (most specific RDN first) into a Name in encoding order. Keywords come from a static,
 * JVM-wide table that register() changes; dotted OIDs ("1.2.3" or "OID.1.2.3") and "#hex" values are accepted.
 */
package iaik.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

public class RFC2253NameParser {

	private static final Map<String, ObjectID> claves = new HashMap<String, ObjectID>();

	static {
		String[] t = {
			"C", "2.5.4.6", "O", "2.5.4.10", "OU", "2.5.4.11", "CN", "2.5.4.3", "L", "2.5.4.7", "ST", "2.5.4.8",
			"STREET", "2.5.4.9", "T", "2.5.4.12", "TITLE", "2.5.4.12", "SN", "2.5.4.4", "SURNAME", "2.5.4.4",
			"serialNumber", "2.5.4.5", "givenName", "2.5.4.42", "dnQualifier", "2.5.4.46",
			"E", "1.2.840.113549.1.9.1", "EMAIL", "1.2.840.113549.1.9.1", "emailAddress", "1.2.840.113549.1.9.1",
			"DC", "0.9.2342.19200300.100.1.25", "UID", "0.9.2342.19200300.100.1.1",
		};
		for (int i = 0; i < t.length; i += 2) {
			register(t[i], new ObjectID(t[i + 1]));
		}
	}

	private final String texto;

	public RFC2253NameParser(String texto) {
		this.texto = texto;
	}

	/** Maps a keyword (case-insensitive) to an OID for every later parse. */
	public static void register(String clave, ObjectID oid) {
		synchronized (claves) {
			claves.put(clave.toUpperCase(Locale.ROOT), oid);
		}
	}

	public Name parse() throws RFC2253NameParserException {
		try {
			RDN[] rdns = IETFUtils.rDNsFromString(texto, ESTILO);
			RDN[] invertidos = new RDN[rdns.length];
			for (int i = 0; i < rdns.length; i++) {
				invertidos[rdns.length - 1 - i] = rdns[i];
			}
			return new Name(new X500Name(invertidos));
		} catch (RuntimeException e) {
			RFC2253NameParserException ex = new RFC2253NameParserException("Nombre RFC 2253 incorrecto: " + texto);
			ex.initCause(e);
			throw ex;
		}
	}

	private static final BCStyle ESTILO = new BCStyle() {
		public ASN1ObjectIdentifier attrNameToOID(String nombre) {
			String n = nombre.trim();
			ObjectID oid;
			synchronized (claves) {
				oid = claves.get(n.toUpperCase(Locale.ROOT));
			}
			if (oid != null) {
				return new ASN1ObjectIdentifier(oid.getID());
			}
			if (n.toUpperCase(Locale.ROOT).startsWith("OID.")) {
				n = n.substring(4);
			}
			if (n.length() > 0 && Character.isDigit(n.charAt(0))) {
				return new ASN1ObjectIdentifier(n);
			}
			throw new IllegalArgumentException("Palabra clave desconocida: " + nombre);
		}
	};
}
