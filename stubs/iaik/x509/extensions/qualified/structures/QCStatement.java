/*
 * Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCStatement (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;

public class QCStatement {

	private final org.bouncycastle.asn1.x509.qualified.QCStatement valor;

	public QCStatement(org.bouncycastle.asn1.x509.qualified.QCStatement valor) {
		this.valor = valor;
	}

	public ObjectID getStatementID() {
		return new ObjectID(valor.getStatementId().getId());
	}
}
