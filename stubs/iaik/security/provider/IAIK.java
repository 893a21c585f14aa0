/*
 * Stand-in for IAIK's iaik.security.provider.IAIK (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * Provider "IAIK" with KeyStore "IAIKKeyStore" (kept in a BouncyCastle BKS key store: aliases exact, certificates
 * returned as iaik.x509.X509Certificate) and KeyPairGenerator "RSA" (the JDK's, else BouncyCastle's).
 */
package iaik.security.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IAIK extends Provider {

	public IAIK() {
		super("IAIK", 1.0, "IAIK stand-in (BouncyCastle / JDK)");
		putService(new Service(this, "KeyStore", "IAIKKeyStore", AlmacenIAIK.class.getName(), null, null) {
			public Object newInstance(Object parametro) throws NoSuchAlgorithmException {
				return new AlmacenIAIK();
			}
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", GeneradorRSA.class.getName(), null, null) {
			public Object newInstance(Object parametro) throws NoSuchAlgorithmException {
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

	private static Certificate convertir(Certificate c) {
		if (c == null || c instanceof iaik.x509.X509Certificate) {
			return c;
		}
		try {
			return new iaik.x509.X509Certificate(c.getEncoded());
		} catch (CertificateException e) {
			return c;
		}
	}

	/** KeyStore "IAIKKeyStore": a BouncyCastle BKS key store underneath. */
	private static final class AlmacenIAIK extends KeyStoreSpi {
		private final KeyStore ks;

		AlmacenIAIK() throws NoSuchAlgorithmException {
			if (Security.getProvider("BC") == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			try {
				ks = KeyStore.getInstance("BKS", "BC");
			} catch (GeneralSecurityException e) {
				throw new NoSuchAlgorithmException(e.toString());
			}
		}

		public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return ks.getKey(alias, password);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				Certificate[] c = ks.getCertificateChain(alias);
				if (c != null) {
					c = c.clone();
					for (int i = 0; i < c.length; i++) {
						c[i] = convertir(c[i]);
					}
				}
				return c;
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Certificate engineGetCertificate(String alias) {
			try {
				return convertir(ks.getCertificate(alias));
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public Date engineGetCreationDate(String alias) {
			try {
				return ks.getCreationDate(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			ks.setKeyEntry(alias, key, password, chain);
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			ks.setKeyEntry(alias, key, chain);
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			ks.setCertificateEntry(alias, cert);
		}

		public void engineDeleteEntry(String alias) throws KeyStoreException {
			ks.deleteEntry(alias);
		}

		public Enumeration<String> engineAliases() {
			try {
				return ks.aliases();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean engineContainsAlias(String alias) {
			try {
				return ks.containsAlias(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public int engineSize() {
			try {
				return ks.size();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean engineIsKeyEntry(String alias) {
			try {
				return ks.isKeyEntry(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean engineIsCertificateEntry(String alias) {
			try {
				return ks.isCertificateEntry(alias);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public String engineGetCertificateAlias(Certificate cert) {
			try {
				return ks.getCertificateAlias(cert);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			try {
				ks.store(out, password);
			} catch (KeyStoreException e) {
				throw new IOException(e.toString(), e);
			}
		}

		/** A wrong password gives IOException (BKS integrity check). */
		public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			ks.load(in, password);
		}
	}

	/** KeyPairGenerator "RSA": the JDK's (SunRsaSign), else BouncyCastle's. */
	private static final class GeneradorRSA extends KeyPairGeneratorSpi {
		private final KeyPairGenerator kpg;

		GeneradorRSA() throws NoSuchAlgorithmException {
			KeyPairGenerator g;
			try {
				g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			} catch (GeneralSecurityException e) {
				if (Security.getProvider("BC") == null) {
					Security.addProvider(new BouncyCastleProvider());
				}
				g = KeyPairGenerator.getInstance("RSA", Security.getProvider("BC"));
			}
			kpg = g;
		}

		public void initialize(int bits, SecureRandom random) {
			kpg.initialize(bits, random);
		}

		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidAlgorithmParameterException {
			kpg.initialize(params, random);
		}

		public KeyPair generateKeyPair() {
			return kpg.generateKeyPair();
		}
	}
}
