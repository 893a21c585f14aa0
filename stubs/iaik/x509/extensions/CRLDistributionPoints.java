/*
 * Stand-in for IAIK's iaik.x509.extensions.CRLDistributionPoints (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

public class CRLDistributionPoints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.31");

	private CRLDistPoint valor;

	public CRLDistributionPoints() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public Enumeration getDistributionPoints() {
		Vector<DistributionPoint> v = new Vector<DistributionPoint>();
		for (org.bouncycastle.asn1.x509.DistributionPoint d : valor.getDistributionPoints()) {
			v.add(new DistributionPoint(d));
		}
		return v.elements();
	}

	protected void decode(ASN1Primitive v) {
		valor = CRLDistPoint.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
