/*
 * Stand-in for IAIK's iaik.tsa.asn1.MessageImprint (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.tsa.asn1;

import iaik.asn1.structures.AlgorithmID;

public class MessageImprint {

	final org.bouncycastle.asn1.tsp.MessageImprint imprint;

	public MessageImprint(AlgorithmID algoritmo, byte[] hash) {
		this(new org.bouncycastle.asn1.tsp.MessageImprint(algoritmo.toAlgorithmIdentifier(), hash));
	}

	MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint imprint) {
		this.imprint = imprint;
	}

	/** The hash algorithm; named from the AlgorithmID table ("SHA", "MD5", "MD2", ...). */
	public AlgorithmID getHashAlgorithm() {
		return new AlgorithmID(imprint.getHashAlgorithm());
	}

	public byte[] getHashedMessage() {
		return imprint.getHashedMessage();
	}
}
