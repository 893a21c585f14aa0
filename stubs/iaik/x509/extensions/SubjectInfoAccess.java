/*
 * Stand-in for IAIK's iaik.x509.extensions.SubjectInfoAccess (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/** Same ASN.1 syntax as AuthorityInfoAccess (SEQUENCE OF AccessDescription), under its own OID. */
public class SubjectInfoAccess extends AuthorityInfoAccess {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.11");

	public SubjectInfoAccess() {
	}

	public ObjectID getObjectID() {
		return oid;
	}
}
