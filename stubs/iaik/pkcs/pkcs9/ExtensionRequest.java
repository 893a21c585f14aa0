/*
 * Stand-in for IAIK's iaik.pkcs.pkcs9.ExtensionRequest (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * The PKCS#9 extensionRequest attribute value: an Extensions SEQUENCE.
 */
package iaik.pkcs.pkcs9;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class ExtensionRequest extends AttributeValue {

	private static final ObjectID TIPO = new ObjectID("1.2.840.113549.1.9.14");

	private final Map<ObjectID, Extension> extensiones = new LinkedHashMap<ObjectID, Extension>();

	public ExtensionRequest() {
	}

	/** Adds or replaces an extension; null is ignored. */
	public void addExtension(V3Extension e) throws X509ExtensionException {
		if (e != null) {
			extensiones.put(e.getObjectID(), e.toExtension());
		}
	}

	public ObjectID getAttributeType() {
		return TIPO;
	}

	public ASN1Object toASN1Object() throws CodingException {
		return new ASN1Object(new Extensions(extensiones.values().toArray(new Extension[extensiones.size()])));
	}
}
