/*
 * Stand-in for IAIK's iaik.tsa.request.TimeStampClientManager (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.tsa.request;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsa.asn1.MessageImprint;
import iaik.tsa.asn1.TimeStampReq;

public class TimeStampClientManager {

	public TimeStampClientManager() {
	}

	/** A request whose MessageImprint is the SHA-1 of the data. */
	public TimeStampReq generateTimeStampReq(byte[] datos) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(datos);
			return new TimeStampReq(new MessageImprint(AlgorithmID.sha1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
