/*
 * Stand-in for IAIK's iaik.asn1.DerCoder (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encoding;

public final class DerCoder {

	private DerCoder() {
	}

	public static ASN1Object decode(byte[] der) throws CodingException {
		try {
			return new ASN1Object(ASN1.leer(new java.io.ByteArrayInputStream(der)));
		} catch (IOException e) {
			throw ASN1.error(e);
		}
	}

	public static ASN1Object decode(InputStream in) throws IOException, CodingException {
		return new ASN1Object(ASN1.leer(in));
	}

	public static byte[] encode(ASN1Object obj) {
		try {
			return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
