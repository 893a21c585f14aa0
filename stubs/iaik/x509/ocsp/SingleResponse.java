// Stand-in for IAIK's iaik.x509.ocsp.SingleResponse (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.x509.Extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/** One SingleResponse, handled at ASN.1 level so it can also be encoded and decoded on its own. */
public class SingleResponse {

	private org.bouncycastle.asn1.ocsp.SingleResponse resp;

	/** Empty; fill with decode(). */
	public SingleResponse() {
	}

	/** certID, status and thisUpdate, no nextUpdate. */
	public SingleResponse(ReqCert reqCert, CertStatus certStatus, Date thisUpdate) {
		resp = new org.bouncycastle.asn1.ocsp.SingleResponse(((CertID) reqCert.getReqCert()).id, certStatus.status,
				new DERGeneralizedTime(new Date(thisUpdate.getTime() / 1000 * 1000)), null, (Extensions) null);
	}

	SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse resp) {
		this.resp = resp;
	}

	public void decode(ASN1Object obj) throws CodingException {
		try {
			org.bouncycastle.asn1.ocsp.SingleResponse r = org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(obj.toASN1Primitive());
			r.getThisUpdate().getDate();
			resp = r;
		} catch (RuntimeException | ParseException e) {
			throw new CodingException("No es un SingleResponse: " + e.getMessage());
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		return new ASN1Object(resp);
	}

	public ReqCert getReqCert() {
		return new ReqCert(ReqCert.certID, new CertID(resp.getCertID()));
	}

	public CertStatus getCertStatus() {
		return new CertStatus(resp.getCertStatus());
	}

	public Date getThisUpdate() {
		try {
			return resp.getThisUpdate().getDate();
		} catch (ParseException e) {
			throw new IllegalStateException("thisUpdate incorrecto: " + e.getMessage());
		}
	}

	CertID certID() {
		return new CertID(resp.getCertID());
	}
}
