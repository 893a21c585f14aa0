/*
 * Stand-in for IAIK's iaik.asn1.structures.GeneralName (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Wraps a BouncyCastle GeneralName; the type constants are its tag numbers.
 */
package iaik.asn1.structures;

import java.net.InetAddress;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class GeneralName {

	public static final int otherName = 0;
	public static final int rfc822Name = 1;
	public static final int dNSName = 2;
	public static final int x400Address = 3;
	public static final int directoryName = 4;
	public static final int ediPartyName = 5;
	public static final int uniformResourceIdentifier = 6;
	public static final int iPAddress = 7;
	public static final int registeredID = 8;

	private static final String[] TIPOS = {"otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
		"ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID"};

	private final org.bouncycastle.asn1.x509.GeneralName nombre;

	public GeneralName(org.bouncycastle.asn1.x509.GeneralName g) {
		nombre = g;
	}

	/** (type, value): a Name/Principal for directoryName, an ObjectID for registeredID, a String for the rest. */
	public GeneralName(int tipo, Object valor) {
		if (tipo == directoryName) {
			X500Name n = valor instanceof Name ? ((Name) valor).toX500Name()
					: valor instanceof javax.security.auth.x500.X500Principal
							? X500Name.getInstance(((javax.security.auth.x500.X500Principal) valor).getEncoded())
							: new X500Name(((Principal) valor).getName());
			nombre = new org.bouncycastle.asn1.x509.GeneralName(n);
		} else if (tipo == registeredID) {
			nombre = new org.bouncycastle.asn1.x509.GeneralName(tipo, new ASN1ObjectIdentifier(((ObjectID) valor).getID()));
		} else if (valor instanceof ASN1Object) {
			nombre = new org.bouncycastle.asn1.x509.GeneralName(tipo, ((ASN1Object) valor).toASN1Primitive());
		} else {
			nombre = new org.bouncycastle.asn1.x509.GeneralName(tipo, valor.toString());
		}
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
