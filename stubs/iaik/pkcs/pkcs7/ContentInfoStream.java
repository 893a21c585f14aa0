/*
 * Stand-in for IAIK's iaik.pkcs.pkcs7.ContentInfoStream (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * PKCS#7 ContentInfo around a SignedData or EnvelopedData. Input that is not a ContentInfo at all (plain data)
 * gives IOException; a ContentInfo that cannot be parsed gives PKCSParsingException.
 */
package iaik.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

public class ContentInfoStream {

	private ContentStream contenido;
	private ContentInfo info;

	public ContentInfoStream(ContentStream contenido) {
		this.contenido = contenido;
	}

	public ContentInfoStream(InputStream in) throws PKCSParsingException, IOException {
		ASN1Primitive p = SignedDataStream.leerASN1(in);
		if (!(p instanceof ASN1Sequence) || ((ASN1Sequence) p).size() == 0
				|| !(((ASN1Sequence) p).getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
			throw new IOException("No es un ContentInfo PKCS#7");
		}
		try {
			info = ContentInfo.getInstance(p);
		} catch (RuntimeException e) {
			throw new PKCSParsingException("ContentInfo mal formado: " + e.getMessage());
		}
	}

	/** The content: a SignedDataStream for id-signedData, an EnvelopedDataStream for id-envelopedData. */
	public ContentStream getContent() throws PKCSParsingException, IOException {
		if (contenido == null) {
			ASN1ObjectIdentifier tipo = info.getContentType();
			// Only SignedData and EnvelopedData are handled here. IAIK's ContentInfoStream also
			// parses the other PKCS#7 content types, such as Data and SignedAndEnvelopedData.
			if (!tipo.equals(CMSObjectIdentifiers.signedData) && !tipo.equals(CMSObjectIdentifiers.envelopedData)) {
				throw new IOException("Tipo de contenido PKCS#7 no soportado: " + tipo);
			}
			if (info.getContent() == null) {
				throw new PKCSParsingException("ContentInfo sin contenido");
			}
			ASN1Primitive p = info.getContent().toASN1Primitive();
			contenido = tipo.equals(CMSObjectIdentifiers.signedData) ? new SignedDataStream(p) : new EnvelopedDataStream(p);
		}
		return contenido;
	}

	/** The DER of the inner content (bare SignedData / EnvelopedData). */
	public InputStream getContentInputStream() {
		try {
			return info == null || info.getContent() == null ? null
					: new ByteArrayInputStream(info.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DL));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void writeTo(OutputStream out) throws PKCSException, IOException {
		ContentInfo ci = info;
		if (contenido instanceof EnvelopedDataStream) {
			ci = ((EnvelopedDataStream) contenido).codificar();
		} else if (contenido instanceof SignedDataStream) {
			SignedDataStream s = (SignedDataStream) contenido;
			ci = new ContentInfo(s.tipo(), s.codificar());
		}
		out.write(ci.getEncoded(ASN1Encoding.DL));
	}
}
