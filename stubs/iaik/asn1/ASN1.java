/*
 * Stand-in for IAIK's iaik.asn1.ASN1 (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Reads one ASN.1 object from a stream.
 */
package iaik.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Exception;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ParsingException;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1 {

	private final ASN1Primitive valor;

	public ASN1(InputStream in) throws IOException, CodingException {
		valor = leer(in);
	}

	public ASN1Object toASN1Object() {
		return new ASN1Object(valor);
	}

	public byte[] toByteArray() {
		try {
			return valor.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One object from the stream: truncated input -> IOException, malformed ASN.1 -> CodingException. */
	static ASN1Primitive leer(InputStream in) throws IOException, CodingException {
		ASN1Primitive p;
		try {
			p = new ASN1InputStream(in).readObject();
		} catch (EOFException e) {
			throw e;
		} catch (ASN1Exception e) {
			throw error(e);
		} catch (ASN1ParsingException e) {
			throw error(e);
		} catch (IllegalArgumentException e) {
			throw error(e);
		} catch (IllegalStateException e) {
			throw error(e);
		} catch (IOException e) {
			if (e.getClass() == IOException.class) {
				throw error(e);
			}
			throw e;
		}
		if (p == null) {
			throw new EOFException("No hay objeto ASN.1");
		}
		return p;
	}

	static CodingException error(Exception causa) {
		CodingException e = new CodingException(causa.getMessage());
		e.initCause(causa);
		return e;
	}
}
