/*
 * Stand-in for IAIK's iaik.tsa.asn1.TimeStampReq (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.tsa.asn1;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;

public class TimeStampReq {

	private MessageImprint imprint;
	private BigInteger nonce;
	private boolean certReq;

	/** A version 1 request for the imprint, with no nonce and certReq false. */
	public TimeStampReq(MessageImprint imprint) {
		this.imprint = imprint;
	}

	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}

	public void setMessageImprint(MessageImprint imprint) {
		this.imprint = imprint;
	}

	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	/** The DER of the request (certReq is left out when false, its DEFAULT). */
	public byte[] getEncoded() throws IOException {
		return new org.bouncycastle.asn1.tsp.TimeStampReq(imprint.imprint, null,
				nonce == null ? null : new ASN1Integer(nonce), certReq ? ASN1Boolean.TRUE : null, null)
				.getEncoded(ASN1Encoding.DER);
	}
}
