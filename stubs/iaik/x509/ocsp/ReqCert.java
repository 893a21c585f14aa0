// Stand-in for IAIK's iaik.x509.ocsp.ReqCert (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
package iaik.x509.ocsp;

/** The certificate a request asks about; only the CertID form is supported. */
public class ReqCert {

	public static final int certID = 0;

	private final int tipo;
	private final Object valor;

	public ReqCert(int type, Object reqCert) {
		tipo = type;
		valor = reqCert;
	}

	public Object getReqCert() {
		return valor;
	}

	/** The CertID held, or OCSPException when this ReqCert is of another type. */
	CertID certID() throws OCSPException {
		if (tipo != certID || !(valor instanceof CertID)) {
			throw new OCSPException("ReqCert sin CertID (tipo " + tipo + ")");
		}
		return (CertID) valor;
	}
}
