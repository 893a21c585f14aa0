/*
 * Stand-in for IAIK's iaik.asn1.structures.GeneralName (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Wraps a BouncyCastle GeneralName; the type constants are its tag numbers.
 */
package iaik.asn1.structures;

import java.net.InetAddress;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class GeneralName {

	public static final int directoryName = 4;
	private static final int iPAddress = 7;
	private static final int registeredID = 8;

	private static final String[] TIPOS = {"otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
		"ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID"};

	private final org.bouncycastle.asn1.x509.GeneralName nombre;

	public GeneralName(org.bouncycastle.asn1.x509.GeneralName g) {
		nombre = g;
	}

	/** (directoryName, Name), the form the project uses. */
	public GeneralName(int tipo, Object valor) {
		// Any value other than a Name throws ClassCastException in this stub, while IAIK also
		// takes a String for text name types.
		nombre = new org.bouncycastle.asn1.x509.GeneralName(tipo, ((Name) valor).toX500Name());
	}

	public org.bouncycastle.asn1.x509.GeneralName toGeneralName() {
		return nombre;
	}

	/** String for rfc822Name, dNSName, URI and iPAddress; Name for directoryName; ObjectID for registeredID. */
	public Object getName() {
		switch (nombre.getTagNo()) {
		case directoryName:
			return new Name(X500Name.getInstance(nombre.getName()));
		case registeredID:
			return new ObjectID(ASN1ObjectIdentifier.getInstance(nombre.getName()).getId());
		case iPAddress:
			byte[] b = ASN1OctetString.getInstance(nombre.getName()).getOctets();
			try {
				return InetAddress.getByAddress(b).getHostAddress();
			} catch (java.net.UnknownHostException e) {
				return new ASN1Object(nombre.getName());
			}
		default:
			if (nombre.getName() instanceof ASN1String) {
				return ((ASN1String) nombre.getName()).getString();
			}
			return new ASN1Object(nombre.getName());
		}
	}

	/** "<typeName>: <value>", e.g. "uniformResourceIdentifier: http://x". */
	public String toString() {
		return TIPOS[nombre.getTagNo()] + ": " + getName();
	}
}
