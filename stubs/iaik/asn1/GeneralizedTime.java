/*
 * Stand-in for IAIK's iaik.asn1.GeneralizedTime (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1GeneralizedTime;

public class GeneralizedTime extends ASN1Object {

	/** From the GeneralizedTime text "YYYYMMDDhhmmss[.f]Z" (IllegalArgumentException if malformed). */
	public GeneralizedTime(String tiempo) {
		super(new ASN1GeneralizedTime(tiempo));
	}

	/** The time text, unchanged. */
	public Object getValue() {
		return ((ASN1GeneralizedTime) toASN1Primitive()).getTimeString();
	}
}
