/*
 * Stand-in for IAIK's iaik.cms.ContentInfo (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class ContentInfo {

	private final org.bouncycastle.asn1.cms.ContentInfo info;

	/** Bridge for the other stand-ins (TimeStampResp): wraps BouncyCastle's ContentInfo. */
	public ContentInfo(org.bouncycastle.asn1.cms.ContentInfo info) {
		this.info = info;
	}

	/** The content: a SignedData for id-signedData, null for other content types. */
	public Object getContent() {
		// IAIK also decodes types like Data; this stub gives null.
		if (!CMSObjectIdentifiers.signedData.equals(info.getContentType()))
			return null;
		return new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(info.getContent()));
	}

	/** The DER of the [0] content (for a time-stamp token, the bare SignedData SEQUENCE). */
	public InputStream getContentInputStream() {
		try {
			return new ByteArrayInputStream(info.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
