/*
 * Stand-in for IAIK's iaik.tsa.asn1.TimeStampResp (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.tsa.asn1;

import java.io.IOException;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;

import org.bouncycastle.asn1.ASN1Encoding;

public class TimeStampResp {

	private final org.bouncycastle.asn1.tsp.TimeStampResp respuesta;

	/** Decodes a TimeStampResp {status, timeStampToken}; CodingException when the structure is not one. */
	public TimeStampResp(ASN1Object obj) throws CodingException {
		try {
			respuesta = org.bouncycastle.asn1.tsp.TimeStampResp.getInstance(obj.toASN1Primitive());
		} catch (RuntimeException e) {
			throw new CodingException("TimeStampResp incorrecto: " + e.getMessage());
		}
	}

	/** DER of the whole response. */
	public byte[] getEncoded() throws CMSException {
		try {
			return respuesta.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new CMSException("No se puede codificar la respuesta: " + e.getMessage());
		}
	}

	/** The token as a ContentInfo, or null when the response carries none. */
	public ContentInfo getTimeStampToken() {
		return respuesta.getTimeStampToken() == null ? null : new ContentInfo(respuesta.getTimeStampToken());
	}
}
