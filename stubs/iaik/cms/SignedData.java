/*
 * Stand-in for IAIK's iaik.cms.SignedData (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.cms;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;

public class SignedData {

	private final org.bouncycastle.asn1.cms.SignedData datos;

	SignedData(org.bouncycastle.asn1.cms.SignedData datos) {
		this.datos = datos;
	}

	/** The encapsulated content bytes (eContent); empty when the content is absent. */
	public InputStream getInputStream() {
		ASN1Encodable contenido = datos.getEncapContentInfo().getContent();
		return new ByteArrayInputStream(contenido == null ? new byte[0] : ASN1OctetString.getInstance(contenido).getOctets());
	}
}
