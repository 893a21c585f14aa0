/*
 * Stand-in for IAIK's iaik.utils.StreamCopier (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 */
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {

	private final InputStream in;
	private final OutputStream out;

	public StreamCopier(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/** Copies until end of input and returns the byte count; closes neither stream. */
	public long copyStream() throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}
}
