/*
 * Stand-in for IAIK's iaik.x509.extensions.qualified.QCStatements (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions.qualified;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.extensions.qualified.structures.QCStatement;

public class QCStatements extends V3Extension {

	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3");

	private ASN1Sequence valor;

	public QCStatements() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public QCStatement[] getQCStatements() {
		QCStatement[] r = new QCStatement[valor.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = new QCStatement(org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(valor.getObjectAt(i)));
		}
		return r;
	}

	protected void decode(ASN1Primitive v) {
		valor = ASN1Sequence.getInstance(v);
	}

	protected ASN1Encodable encode() {
		return valor;
	}
}
