/*
 * Stand-in for IAIK's iaik.asn1.structures.GeneralNames (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.asn1.structures;

import java.util.Enumeration;
import java.util.Vector;

public class GeneralNames {

	private final org.bouncycastle.asn1.x509.GeneralNames nombres;

	public GeneralNames(org.bouncycastle.asn1.x509.GeneralNames g) {
		nombres = g;
	}

	/** The GeneralName objects in encoded order. */
	public Enumeration getNames() {
		Vector<GeneralName> v = new Vector<GeneralName>();
		for (org.bouncycastle.asn1.x509.GeneralName g : nombres.getNames()) {
			v.addElement(new GeneralName(g));
		}
		return v.elements();
	}

	/** The names' texts, one a line. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Enumeration e = getNames(); e.hasMoreElements();) {
			sb.append(sb.length() > 0 ? "\n" : "").append(e.nextElement());
		}
		return sb.toString();
	}
}
