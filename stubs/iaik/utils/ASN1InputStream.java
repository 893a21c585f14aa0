/*
 * Stand-in for IAIK's iaik.utils.ASN1InputStream (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * A plain pass-through stream; iaik.asn1.ASN1 and DerCoder do the decoding.
 */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ASN1InputStream extends FilterInputStream {

	public ASN1InputStream(InputStream in) {
		super(in);
	}
}
