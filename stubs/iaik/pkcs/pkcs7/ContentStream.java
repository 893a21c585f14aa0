/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.ContentStream (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Marker for the PKCS#7 contents a ContentInfoStream can carry (SignedDataStream, EnvelopedDataStream).
 */
package iaik.pkcs.pkcs7;

/**
 * This stub declares no methods, unlike IAIK's ContentStream.
 */
public interface ContentStream {
}
