/*
 * Builds test PKI material with BouncyCastle: RSA key pairs, X.509 certificates chained to an
 * issuer, CRLs, PKCS#12 and PKCS#7 blobs, and a local HTTP server for responders. Every
 * certificate and CRL is signed through firmante with SHA256withRSA. All serial numbers come from
 * one shared counter. The static block registers the BC provider when the class loads, before any
 * method runs, which the PKCS#12 encryptors need because they ask for provider "BC" by name. A
 * chain is made by passing each new certificate's issuer certificate and private key to
 * certificado; a null issuer makes a self-signed certificate.
 */
package com.belvadex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import com.sun.net.httpserver.HttpServer;

/**
 * Certificados, CRLs, PKCS#12 y PKCS#7 de prueba hechos con BouncyCastle.
 */
public class PKIPruebas
{
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000; the long literal keeps the product
	 * long, so 365 * DIA = 31,536,000,000 does not overflow int.
	 */
	private static final long DIA = 24L * 60 * 60 * 1000;
	/**
	 * Seeded with the current time and advanced with incrementAndGet, so each certificate built in
	 * the run gets a distinct positive serial, even from several threads.
	 */
	private static final AtomicLong serie = new AtomicLong(System.currentTimeMillis());

	static
	{
		// Registers BC only if it is not there yet, so a provider already added elsewhere is left
		// as it is.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/** Un par de claves RSA. */
	public static KeyPair claves() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/**
	 * Un certificado valido desde ayer hasta dentro de un anio.
	 * @param dn DN en orden X.500 ("C=ES,O=...,CN=...").
	 * @param emisor Certificado del emisor, o null para uno autofirmado con claveEmisor.
	 * @param usos Bits de KeyUsage de BouncyCastle, o 0 para no poner la extension.
	 */
	public static X509Certificate certificado(String dn, PublicKey clave, X509Certificate emisor, PrivateKey claveEmisor,
			boolean ca, int usos, Extension... extras) throws Exception
	{
		Date ahora = new Date();
		// Example: created at time T, the certificate runs from T - 86,400,000 ms to T +
		// 31,536,000,000 ms, so it is already valid when checked right after creation.
		return certificado(dn, clave, emisor, claveEmisor, ca, usos, new Date(ahora.getTime() - DIA),
				new Date(ahora.getTime() + 365 * DIA), extras);
	}

	/** Un certificado con las fechas de validez dadas. */
	public static X509Certificate certificado(String dn, PublicKey clave, X509Certificate emisor, PrivateKey claveEmisor,
			boolean ca, int usos, Date desde, Date hasta, Extension... extras) throws Exception
	{
		X500Name sujeto = new X500Name(dn);
		// The issuer name is copied from the issuer's encoded subject, so it matches that subject
		// byte for byte; with no issuer the subject is reused, and the certificate is self-signed
		// only if claveEmisor belongs to clave.
		X500Name nombreEmisor = emisor == null ? sujeto : X500Name.getInstance(emisor.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(nombreEmisor,
				BigInteger.valueOf(serie.incrementAndGet()), desde, hasta, sujeto, clave);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		// Subject and authority key identifiers let a chain or CRL check link each certificate to
		// its issuer's key; a self-signed root gets no authority key identifier.
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(clave));
		if (emisor != null)
			b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(emisor));
		// Basic constraints are always present and critical, carrying only the CA flag and no path
		// length.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// Key usage is critical when present; for example keyCertSign | cRLSign gives a CA that
		// may sign certificates and CRLs.
		if (usos != 0)
			b.addExtension(Extension.keyUsage, true, new KeyUsage(usos));
		// Extra extensions are added as built, with their own criticality.
		for (Extension e : extras)
			b.addExtension(e);
		return new JcaX509CertificateConverter().getCertificate(b.build(firmante(claveEmisor)));
	}

	/** Extension no critica con el valor dado. */
	public static Extension extension(ASN1ObjectIdentifier oid, ASN1Encodable valor) throws Exception
	{
		// The value's DER encoding is wrapped in an OCTET STRING as the extension value, always
		// marked non-critical.
		return new Extension(oid, false, new DEROctetString(valor.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
	}

	/** ExtendedKeyUsage con el proposito dado. */
	public static Extension usoExtendido(KeyPurposeId proposito) throws Exception
	{
		return extension(Extension.extendedKeyUsage, new org.bouncycastle.asn1.x509.ExtendedKeyUsage(proposito));
	}

	/** AuthorityInfoAccess (metodo id-ad-ocsp) o SubjectInfoAccess (metodo id-ad-timeStamping) con la URL dada. */
	public static Extension acceso(ASN1ObjectIdentifier extension, ASN1ObjectIdentifier metodo, String url) throws Exception
	{
		// Holds one AccessDescription; the extension OID chooses between authority and subject
		// information access.
		return extension(extension, new DERSequence(new AccessDescription(metodo,
				new GeneralName(GeneralName.uniformResourceIdentifier, url))));
	}

	/** CRL del emisor, con los numeros de serie revocados, valida hasta dentro de una semana. */
	public static X509CRL crl(X509Certificate emisor, PrivateKey claveEmisor, BigInteger... revocados) throws Exception
	{
		Date ahora = new Date();
		// thisUpdate is one day back and nextUpdate one week ahead, so the CRL counts as current
		// during the test.
		X509v2CRLBuilder b = new JcaX509v2CRLBuilder(emisor.getSubjectX500Principal(), new Date(ahora.getTime() - DIA));
		b.setNextUpdate(new Date(ahora.getTime() + 7 * DIA));
		// The authority key identifier ties the CRL to the issuer's key, as with certificates.
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(emisor));
		for (BigInteger sn : revocados)
			b.addCRLEntry(sn, new Date(ahora.getTime() - DIA / 2), CRLReason.keyCompromise);
		return new JcaX509CRLConverter().getCRL(b.build(firmante(claveEmisor)));
	}

	/** PKCS#12 con la clave y la cadena; el primer certificado es el del usuario. */
	public static byte[] pkcs12(PrivateKey clave, String password, X509Certificate... cadena) throws Exception
	{
		char[] pass = password.toCharArray();
		// The same localKeyId goes on the key bag and on the first certificate, which is how a
		// PKCS#12 reader pairs the key with its certificate.
		byte[] id = new byte[] { 1, 2, 3, 4 };
		PKCS12SafeBag[] certs = new PKCS12SafeBag[cadena.length];
		for (int i = 0; i < cadena.length; i++)
		{
			PKCS12SafeBagBuilder cb = new JcaPKCS12SafeBagBuilder(cadena[i]);
			// Only the first certificate gets the attributes; the rest of cadena are carried as
			// the bare chain.
			if (i == 0)
			{
				cb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString("usuario"));
				cb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(id));
			}
			certs[i] = cb.build();
		}
		PKCS12SafeBagBuilder kb = new JcaPKCS12SafeBagBuilder(clave,
				new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC).setProvider("BC").build(pass));
		kb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString("usuario"));
		kb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(id));
		PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
		// The certificate bags are stored in one password-encrypted content block.
		pfx.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC)
				.setProvider("BC").build(pass), certs);
		pfx.addData(kb.build());
		// The whole PFX is protected by a SHA-256 MAC keyed from the same password and returned
		// DER-encoded.
		return pfx.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256), pass).getEncoded(ASN1Encoding.DER);
	}

	/** PKCS#7 SignedData sin firmantes que solo lleva los certificados. */
	public static byte[] pkcs7(X509Certificate... certs) throws Exception
	{
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addCertificates(new JcaCertStore(Arrays.asList(certs)));
		// Absent content and no signer give a certificates-only SignedData, used just to carry a
		// set of certificates.
		return gen.generate(new CMSAbsentContent()).getEncoded();
	}

	/** PKCS#7 detached de datos firmado con BouncyCastle por cert, con los certificados dados. */
	public static byte[] firmaAjena(byte[] datos, KeyPair claves, X509Certificate cert, X509Certificate... incluidos) throws Exception
	{
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Signs with SHA1withRSA as cert; the signer's certificate is embedded only if it is also
		// among incluidos.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA1withRSA").build(claves.getPrivate()), cert));
		gen.addCertificates(new JcaCertStore(Arrays.asList(incluidos)));
		// The false flag keeps the data out of the structure, so a verifier must be given datos
		// separately.
		return gen.generate(new CMSProcessableByteArray(datos), false).getEncoded();
	}

	/** Un directorio temporal nuevo que aun no existe. */
	public static File directorioNuevo() throws Exception
	{
		File dir = Files.createTempDirectory("cs").toFile();
		// Creating and then deleting the temporary directory leaves a unique path that does not
		// exist, for code that must create the directory itself.
		dir.delete();
		return dir;
	}

	/** Lo que contesta un servidor de pruebas a cada peticion. */
	public interface Respondedor
	{
		/**
		 * Takes the raw request body and returns the raw response body; throwing makes the server
		 * answer 500.
		 */
		byte[] responder(byte[] peticion) throws Exception;
	}

	/**
	 * Servidor HTTP en 127.0.0.1 (puerto libre) que contesta en la ruta dada lo que da el respondedor,
	 * con el Content-Type que da tipo (ninguno si es null), o 500 si falla.
	 */
	public static HttpServer servidor(String ruta, Supplier<String> tipo, Respondedor respondedor) throws IOException
	{
		// Port 0 lets the system pick a free port; the chosen one is read later from getAddress.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context matches ruta as a path prefix, so requests below it reach the same handler.
		servidor.createContext(ruta, intercambio -> {
			try
			{
				InputStream in = intercambio.getRequestBody();
				ByteArrayOutputStream peticion = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				// Reads the whole request body until read returns no bytes.
				for (int n; (n = in.read(b)) > 0;)
					peticion.write(b, 0, n);
				byte[] respuesta = respondedor.responder(peticion.toByteArray());
				// tipo is asked again on every request, so a test can change the Content-Type
				// between calls.
				if (tipo.get() != null)
					intercambio.getResponseHeaders().add("Content-Type", tipo.get());
				// With an empty response body the length 0 here makes HttpServer send a chunked
				// body instead of a fixed length.
				intercambio.sendResponseHeaders(200, respuesta.length);
				OutputStream out = intercambio.getResponseBody();
				out.write(respuesta);
				out.close();
			}
			catch (Exception e)
			{
				// Any failure gives status 500 with length -1, meaning no body, and closes the
				// exchange.
				intercambio.sendResponseHeaders(500, -1);
				intercambio.close();
			}
		});
		servidor.start();
		return servidor;
	}

	private static ContentSigner firmante(PrivateKey clave) throws Exception
	{
		// Needs an RSA private key; every certificate and CRL from this class is signed this way.
		return new JcaContentSignerBuilder("SHA256withRSA").build(clave);
	}
}
