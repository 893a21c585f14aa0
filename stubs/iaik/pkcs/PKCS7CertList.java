/*
 * Stand-in for IAIK's iaik.pkcs.PKCS7CertList (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Reads a degenerate PKCS#7 SignedData (certificates only, DER/BER or PEM) with BC's CMSSignedData.
 */
package iaik.pkcs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;

import iaik.x509.X509Certificate;

public class PKCS7CertList {

	private final X509Certificate[] certificados;

	public PKCS7CertList(InputStream in) throws PKCSParsingException, IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		byte[] datos = buf.toByteArray();
		try {
			String texto = new String(datos, "ISO-8859-1");
			if (texto.startsWith("-----BEGIN")) {
				datos = Base64.decode(texto.replaceAll("-----[^-]*-----", "").replaceAll("\\s", ""));
			}
			List<X509Certificate> l = new ArrayList<X509Certificate>();
			for (Object o : new CMSSignedData(datos).getCertificates().getMatches(null)) {
				l.add(new X509Certificate(((X509CertificateHolder) o).getEncoded()));
			}
			certificados = l.toArray(new X509Certificate[l.size()]);
		} catch (Exception e) {
			throw new PKCSParsingException("No es un PKCS#7 con certificados: " + e);
		}
	}

	public X509Certificate[] getCertificateList() {
		return certificados;
	}
}
