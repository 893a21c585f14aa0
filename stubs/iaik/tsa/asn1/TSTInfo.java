/*
 * Stand-in for IAIK's iaik.tsa.asn1.TSTInfo (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.tsa.asn1;

import java.math.BigInteger;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

public class TSTInfo {

	private final org.bouncycastle.asn1.tsp.TSTInfo info;

	/** Decodes a TSTInfo SEQUENCE; CodingException when the structure is not one. */
	public TSTInfo(ASN1Object obj) throws CodingException {
		try {
			info = org.bouncycastle.asn1.tsp.TSTInfo.getInstance(obj.toASN1Primitive());
		} catch (RuntimeException e) {
			throw new CodingException("TSTInfo incorrecto: " + e.getMessage());
		}
	}

	/** genTime as GeneralizedTime text "YYYYMMDDhhmmss[.f]Z". */
	public String getGenTime() {
		return info.getGenTime().getTimeString();
	}

	public MessageImprint getMessageImprint() {
		return new MessageImprint(info.getMessageImprint());
	}

	public BigInteger getSerialNumber() {
		return info.getSerialNumber().getValue();
	}
}
