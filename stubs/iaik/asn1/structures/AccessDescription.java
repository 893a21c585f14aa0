/*
 * Stand-in for IAIK's iaik.asn1.structures.AccessDescription (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AccessDescription {

	private final org.bouncycastle.asn1.x509.AccessDescription descripcion;

	public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription a) {
		descripcion = a;
	}

	public ObjectID getAccessMethod() {
		return new ObjectID(descripcion.getAccessMethod().getId());
	}

	public GeneralName getAccessLocation() {
		return new GeneralName(descripcion.getAccessLocation());
	}
}
