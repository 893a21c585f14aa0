/*
 * Stand-in for IAIK's iaik.asn1.ObjectID (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * An OID with value equality and a small name table (no names for certificate-policy OIDs).
 */
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID {

	private static final Map<String, String> nombres = new HashMap<String, String>();

	static {
		// Only these OIDs have names in this stub, so getName and toString return the dotted text
		// for every other OID. IAIK's own class registers names for many more OIDs, algorithm OIDs
		// among them.
		String[] t = {
			"2.5.4.3", "commonName", "2.5.4.4", "surName", "2.5.4.5", "serialNumber", "2.5.4.6", "countryName",
			"2.5.4.7", "localityName", "2.5.4.8", "stateOrProvinceName", "2.5.4.9", "streetAddress",
			"2.5.4.10", "organizationName", "2.5.4.11", "organizationalUnitName", "2.5.4.12", "title",
			"2.5.4.42", "givenName", "2.5.4.46", "dnQualifier", "1.2.840.113549.1.9.1", "emailAddress",
			"0.9.2342.19200300.100.1.25", "domainComponent", "0.9.2342.19200300.100.1.1", "userID",
			"1.3.6.1.5.5.7.9.1", "dateOfBirth", "1.3.6.1.5.5.7.2.1", "cps", "1.3.6.1.5.5.7.2.2", "unotice",
			"1.3.6.1.5.5.7.48.1", "ocsp", "1.3.6.1.5.5.7.48.2", "caIssuers",
			"1.3.6.1.5.5.7.3.1", "TLS Web server authentication", "1.3.6.1.5.5.7.3.2", "TLS Web client authentication",
			"1.3.6.1.5.5.7.3.3", "Code signing", "1.3.6.1.5.5.7.3.4", "E-mail protection",
			"1.3.6.1.5.5.7.3.8", "Time Stamping", "1.3.6.1.5.5.7.3.9", "OCSPSigning",
			"1.2.840.113549.1.9.14", "extensionRequest",
		};
		for (int i = 0; i < t.length; i += 2) {
			nombres.put(t[i], t[i + 1]);
		}
	}

	public static final ObjectID commonName = new ObjectID("2.5.4.3");
	public static final ObjectID surName = new ObjectID("2.5.4.4");
	public static final ObjectID serialNumber = new ObjectID("2.5.4.5");
	public static final ObjectID country = new ObjectID("2.5.4.6");
	public static final ObjectID locality = new ObjectID("2.5.4.7");
	public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8");
	public static final ObjectID organization = new ObjectID("2.5.4.10");
	public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11");
	public static final ObjectID givenName = new ObjectID("2.5.4.42");
	public static final ObjectID dnQualifier = new ObjectID("2.5.4.46");
	public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1");
	public static final ObjectID dateOfBirth = new ObjectID("1.3.6.1.5.5.7.9.1");
	public static final ObjectID id_pkix_unotice = new ObjectID("1.3.6.1.5.5.7.2.2");
	public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1");
	public static final ObjectID caIssuers = new ObjectID("1.3.6.1.5.5.7.48.2");

	private final String id;

	/** From the dotted text (IllegalArgumentException if it is no OID). */
	public ObjectID(String dotted) {
		this.id = new ASN1ObjectIdentifier(dotted).getId();
	}

	public String getID() {
		return id;
	}

	/** Registered name, else the dotted OID. */
	public String getName() {
		String n = nombres.get(id);
		return n != null ? n : id;
	}

	public boolean equals(Object o) {
		return o instanceof ObjectID && id.equals(((ObjectID) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return getName();
	}
}
