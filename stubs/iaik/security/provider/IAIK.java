/*
 * Stand-in for IAIK's iaik.security.provider.IAIK (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Provider "IAIK" with KeyStore "IAIKKeyStore" (BouncyCastle's BKS key store: aliases kept exactly, certificates
 * returned as iaik.x509.X509Certificate, wrong password -> IOException) and KeyPairGenerator "RSA" (the JDK's, else BC's).
 */
package iaik.security.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IAIK extends Provider {

	public IAIK() {
		super("IAIK", 1.0, "IAIK stand-in (BouncyCastle / JDK)");
		// This key store keeps BouncyCastle's BKS format, not the IAIK library's own key store
		// format.
		putService(new Service(this, "KeyStore", "IAIKKeyStore", AlmacenIAIK.class.getName(), null, null) {
			public Object newInstance(Object parametro) {
				return new AlmacenIAIK();
			}
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", GeneradorRSA.class.getName(), null, null) {
			public Object newInstance(Object parametro) {
				return new GeneradorRSA();
			}
		});
	}

	/** Installs the IAIK provider (first if asked, else last) and BouncyCastle's, once. */
	public static synchronized void addAsProvider(boolean primero) {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		if (Security.getProvider("IAIK") == null) {
			if (primero) {
				Security.insertProviderAt(new IAIK(), 1);
			} else {
				Security.addProvider(new IAIK());
			}
		}
	}

	/** KeyStore "IAIKKeyStore": BouncyCastle's BKS, handing out iaik.x509.X509Certificate objects. */
	private static final class AlmacenIAIK extends BcKeyStoreSpi.Std {

		public Certificate engineGetCertificate(String alias) {
			return convertir(super.engineGetCertificate(alias));
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate[] c = super.engineGetCertificateChain(alias);
			if (c != null) {
				c = c.clone();
				for (int i = 0; i < c.length; i++) {
					c[i] = convertir(c[i]);
				}
			}
			return c;
		}

		private static Certificate convertir(Certificate c) {
			if (c == null || c instanceof iaik.x509.X509Certificate) {
				return c;
			}
			try {
				return new iaik.x509.X509Certificate(c.getEncoded());
			} catch (CertificateException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** KeyPairGenerator "RSA": the JDK's (SunRsaSign), else BouncyCastle's. */
	private static final class GeneradorRSA extends KeyPairGeneratorSpi {
		private final KeyPairGenerator kpg;

		GeneradorRSA() {
			try {
				kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		public void initialize(int bits, SecureRandom random) {
			kpg.initialize(bits, random);
		}

		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			kpg.initialize(params, random);
		}

		public KeyPair generateKeyPair() {
			return kpg.generateKeyPair();
		}
	}
}
