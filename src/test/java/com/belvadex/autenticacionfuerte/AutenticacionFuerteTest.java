/*
 * Tests AutenticacionFuerte's extractors on certificates built for the policy profiles in
 * CtesAutenticacion. A single CA and a single subject key pair are created once in the
 * @BeforeClass method, and every test certificate is signed with them. Only the DN, the key usage
 * bits and the extra extensions differ between certificates. Helpers build CertificatePolicies
 * with a user notice and SubjectDirectoryAttributes with one attribute. Extractors write into byte
 * streams that texto reads as ISO-8859-1 and then empties, so one stream serves many calls. The
 * expected codes are 0 on success, 301 for a missing extension, and 302 or 305 for unreadable
 * input. 303 or 304 mean a missing subject field, 306 a field the policy lacks or no policy at
 * all, and 307 an unknown policy or a missing AIA.
 */
package com.belvadex.autenticacionfuerte;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belvadex.PKIPruebas;

/**
 * Los extractores de AutenticacionFuerte sobre certificados de varios perfiles de CtesAutenticacion.
 */
public class AutenticacionFuerteTest
{
	/**
	 * extractIssuerSerialNumber returns this name with its RDNs in reverse order: CN first, C
	 * last.
	 */
	private static final String EMISOR = "C=ES,O=Belvadex Pruebas,CN=CA Autenticacion";
	private static KeyPair clavesCA, claves;
	private static X509Certificate ca;

	@BeforeClass
	public static void ca() throws Exception
	{
		clavesCA = PKIPruebas.claves();
		claves = PKIPruebas.claves();
		// Self-signed: a null issuer, signed with its own private key, with keyCertSign as its
		// only key usage.
		ca = PKIPruebas.certificado(EMISOR, clavesCA.getPublic(), null, clavesCA.getPrivate(), true, KeyUsage.keyCertSign);
	}

	private static X509Certificate certificado(String dn, int usos, Extension... extras) throws Exception
	{
		// Every subject certificate gets the same public key. extras are passed through in the
		// given order.
		return PKIPruebas.certificado(dn, claves.getPublic(), ca, clavesCA.getPrivate(), false, usos, extras);
	}

	/** CertificatePolicies con una politica y su aviso al usuario. */
	private static Extension politica(String oid, String aviso) throws Exception
	{
		// One policy with a single qualifier of type id_qt_unotice, whose explicit text is aviso
		// and which has no notice reference. extractPolicy writes the OID to its first stream and
		// this text to its second.
		return PKIPruebas.extension(Extension.certificatePolicies, new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier(oid),
				new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, new DisplayText(aviso)))))));
	}

	/** SubjectDirectoryAttributes con el atributo dado. */
	private static Extension atributos(ASN1ObjectIdentifier tipo, ASN1Encodable valor) throws Exception
	{
		// One attribute whose SET holds a single value.
		return PKIPruebas.extension(Extension.subjectDirectoryAttributes, new DERSequence(new Attribute(tipo, new DERSet(valor))));
	}

	private static String texto(ByteArrayOutputStream b) throws Exception
	{
		String s = b.toString("ISO8859_1");
		// Resetting after each read is what makes the later a.size() == 0 checks mean that nothing
		// was written.
		b.reset();
		return s;
	}

	@Test
	public void perfilPersonaPEP() throws Exception
	{
		Extension san = PKIPruebas.extension(Extension.subjectAlternativeName, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.rfc822Name, "ana@belvadex.example"), new GeneralName(GeneralName.dNSName, "belvadex.example") }));
		// caIssuers comes before ocsp, and getAuthorityInfoAccessOCSP returns the ocsp URL, not
		// the first entry. Port 1 is never contacted by these extractors.
		Extension aia = PKIPruebas.extension(Extension.authorityInfoAccess, new DERSequence(new ASN1Encodable[] {
				new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:1/ca.crt")),
				new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:1/ocsp")) }));
		X509Certificate cert = certificado("C=ES,O=Belvadex Pruebas,OU=Jefe de pruebas,OU=Servicio,OU=Area,OU=Departamento,"
				+ "CN=Ana Garcia Lopez,GIVENNAME=Ana,SURNAME=Garcia Lopez,DN=-DNI 12345678Z",
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation, politica(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP, "Aviso PEP"),
				san, aia, atributos(BCStyle.DATE_OF_BIRTH, new DERGeneralizedTime("19700115120000Z")),
				PKIPruebas.usoExtendido(KeyPurposeId.id_kp_clientAuth));
		byte[] d = cert.getEncoded();
		AutenticacionFuerte af = new AutenticacionFuerte();
		ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();

		assertEquals(0, af.extractKeyUsage(d, a));
		// Key usage names are joined with " | ".
		assertEquals("digitalSignature | nonRepudiation", texto(a));
		assertEquals(0, af.extractExtendedKeyUsage(d, a));
		assertEquals("TLS Web client authentication", texto(a));
		assertEquals(0, af.extractPolicy(d, a, b));
		assertEquals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP, texto(a));
		assertEquals("Aviso PEP", texto(b));
		assertEquals(0, af.extractSubject(d, a));
		// The RDNs come out in the reverse of the order written in the DN string above.
		assertEquals("dnQualifier=-DNI 12345678Z,SN=Garcia Lopez,givenName=Ana,CN=Ana Garcia Lopez,"
				+ "OU=Departamento,OU=Area,OU=Servicio,OU=Jefe de pruebas,O=Belvadex Pruebas,C=ES", texto(a));
		assertEquals(0, af.parseSubject(d, "SN", a));
		assertEquals("Garcia Lopez", texto(a));
		assertEquals(0, af.extractSubjectAltName(d, a));
		assertEquals("ana@belvadex.example,belvadex.example", texto(a));
		assertEquals(0, af.extractIssuerSerialNumber(d, a, b));
		assertEquals("CN=CA Autenticacion,O=Belvadex Pruebas,C=ES", texto(a));
		assertEquals(cert.getSerialNumber().toString(), texto(b));
		// For BasicConstraints, the first stream gets the value text "false" and the second gets
		// the criticality "true".
		assertEquals(0, af.parseCert(d, "2.5.29.19", a, b));
		assertEquals("false", texto(a));
		assertEquals("true", texto(b));
		// For SubjectDirectoryAttributes the value is the birth date's GeneralizedTime text, and
		// the extension is not critical.
		assertEquals(0, af.parseCert(d, "2.5.29.9", a, b));
		assertEquals("19700115120000Z", texto(a));
		assertEquals("false", texto(b));
		// With the prefix "-DNI", the value "-DNI 12345678Z" yields 12345678Z.
		assertEquals(0, af.extractIdentificativo(d, "-DNI", null, a));
		assertEquals("12345678Z", texto(a));
		// extractDatos returns the value directly rather than a code, and "-1" when the field is
		// absent or the input is unreadable.
		assertEquals("Ana Garcia Lopez", af.extractDatos(d, "CN"));
		assertEquals(0, af.getAuthorityInfoAccessOCSP(d, a));
		assertEquals("http://127.0.0.1:1/ocsp", texto(a));

		// identidad segun la politica PEP
		assertEquals(0, af.extractIDPersona(d, a));
		assertEquals("12345678Z", texto(a));
		assertEquals(0, af.extractNombre(d, a));
		assertEquals("Ana", texto(a));
		assertEquals(0, af.extractApellidos(d, a));
		assertEquals("Garcia Lopez", texto(a));
		assertEquals(0, af.extractEntidad(d, a));
		assertEquals("Belvadex Pruebas", texto(a));
		assertEquals(0, af.extractEmail(d, a));
		assertEquals("ana@belvadex.example", texto(a));
		assertEquals(0, af.extractFechaNac(d, a));
		assertEquals("19700115120000Z", texto(a));
		assertEquals(0, af.extractTitle(d, a));
		assertEquals("Jefe de pruebas", texto(a));
		// la politica PEP no lleva TIS, TISR ni identidad de entidad
		assertEquals(306, af.extractTIS(d, a));
		assertEquals(306, af.extractTISR(d, a));
		assertEquals(306, af.extractIdentidad(d, a));
		assertEquals(0, a.size());
	}

	@Test
	public void perfilSanitarioARSSE() throws Exception
	{
		// A single dnQualifier packs three identifiers. Each extractor returns only its own
		// segment, so "-TIS" gives 1111111111, not text from the "-TISR" part.
		byte[] d = certificado("C=ES,O=Belvadex Pruebas,CN=Juan Perez,DN=-DNI 12345678Z-TIS 1111111111-TISR 2222222222", 0,
				politica(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE, "Aviso ARSSE")).getEncoded();
		AutenticacionFuerte af = new AutenticacionFuerte();
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		assertEquals(0, af.extractIDPersona(d, a));
		assertEquals("12345678Z", texto(a));
		assertEquals(0, af.extractTIS(d, a));
		assertEquals("1111111111", texto(a));
		assertEquals(0, af.extractTISR(d, a));
		assertEquals("2222222222", texto(a));
		// An empty third argument gives the same result as the prefix lookup.
		assertEquals(0, af.extractIdentificativo(d, "-TISR", "", a));
		assertEquals("2222222222", texto(a));
	}

	@Test
	public void perfilACASinSegundoApellido() throws Exception
	{
		// SURNAME holds one surname only, and extractApellidos returns it unchanged.
		byte[] d = certificado("C=ES,O=Belvadex Pruebas,CN=Luis Martin,SURNAME=Martin", KeyUsage.digitalSignature,
				politica(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO, "Aviso ACA")).getEncoded();
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		assertEquals(0, new AutenticacionFuerte().extractApellidos(d, a));
		assertEquals("Martin", texto(a));
	}

	@Test
	public void perfilEntidadOA() throws Exception
	{
		// The DN uses a raw OID as an attribute key that carries the person's DNI. SERIALNUMBER
		// holds the entity's identifier, which extractIdentidad returns.
		byte[] d = certificado("C=ES,O=Empresa Pruebas SL,CN=Empresa Pruebas,SERIALNUMBER=B12345678,"
				+ CtesAutenticacion.OID_DNI_BELVADEX_OA + "=12345678Z,E=contacto@empresa.example", KeyUsage.digitalSignature,
				politica(CtesAutenticacion.OID_POLITICA_BELVADEX_OA, "Aviso OA")).getEncoded();
		AutenticacionFuerte af = new AutenticacionFuerte();
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		assertEquals(0, af.extractIDPersona(d, a));
		assertEquals("12345678Z", texto(a));
		assertEquals(0, af.extractIdentidad(d, a));
		assertEquals("B12345678", texto(a));
		assertEquals(0, af.extractEmail(d, a));
		assertEquals("contacto@empresa.example", texto(a));
		assertEquals(0, af.extractEntidad(d, a));
		assertEquals("Empresa Pruebas SL", texto(a));
		// An empty prefix plus an attribute OID selects the value of that attribute.
		assertEquals(0, af.extractIdentificativo(d, "", CtesAutenticacion.OID_DNI_BELVADEX_OA, a));
		assertEquals("12345678Z", texto(a));
	}

	@Test
	public void sinLaExtensionPedida() throws Exception
	{
		// Key usage bits 0 and no extra extensions.
		X509Certificate cert = certificado("C=ES,O=Belvadex Pruebas,CN=Sin extensiones", 0);
		byte[] d = cert.getEncoded();
		AutenticacionFuerte af = new AutenticacionFuerte();
		ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
		assertEquals(301, af.extractKeyUsage(d, a));
		assertEquals(301, af.extractExtendedKeyUsage(d, a));
		assertEquals(301, af.extractPolicy(d, a, b));
		assertEquals(301, af.extractSubjectAltName(d, a));
		assertEquals(301, af.extractFechaNac(d, a));
		// la criticidad de la extension que falta no es la de la pedida antes (BasicConstraints, critica)
		assertEquals(0, af.parseCert(d, "2.5.29.19", a, b));
		a.reset();
		b.reset();
		// AIA is absent: the criticality stream still receives "false" and the value stream stays
		// empty.
		assertEquals(301, af.parseCert(d, "1.3.6.1.5.5.7.1.1", a, b));
		assertEquals("false", texto(b));
		assertEquals(0, a.size());
		// campos del sujeto que no estan
		assertEquals(303, af.parseSubject(d, "SN", a));
		// A missing identifier gives 304 here, where the missing SN field gave 303 from
		// parseSubject.
		assertEquals(304, af.extractIdentificativo(d, "", null, a));
		assertEquals("-1", af.extractDatos(d, "SN"));
		assertEquals(0, a.size());
		// sin AIA el codigo es 307
		assertEquals(307, af.getAuthorityInfoAccessOCSP(d, a));
		// sin politica no hay identidad
		assertEquals(306, af.extractIDPersona(d, a));
		assertEquals(306, af.extractNombre(d, a));
		assertEquals(0, a.size());
		// emisor y serie se escriben aunque falte la politica
		b.reset();
		// The 301 for the missing policy still comes with the issuer and serial written.
		assertEquals(301, af.extractIssuerSerialNumber(d, a, b));
		assertEquals("CN=CA Autenticacion,O=Belvadex Pruebas,C=ES", texto(a));
		assertEquals(cert.getSerialNumber().toString(), texto(b));
		// atributos de directorio sin fecha de nacimiento
		d = certificado("C=ES,O=Belvadex Pruebas,CN=Sin fecha", 0, atributos(BCStyle.COUNTRY_OF_CITIZENSHIP, new DERPrintableString("ES")))
				.getEncoded();
		// A SubjectDirectoryAttributes extension with no date of birth also gives 301.
		assertEquals(301, af.extractFechaNac(d, a));
	}

	@Test
	public void politicaDesconocida() throws Exception
	{
		// This policy OID is used instead of the CtesAutenticacion constants, so the identity
		// extractors treat the profile as unknown.
		byte[] d = certificado("C=ES,O=Belvadex Pruebas,CN=Otra politica,GIVENNAME=Ana,SURNAME=Garcia", KeyUsage.digitalSignature,
				politica("1.3.6.1.4.1.99999.1", "Otra")).getEncoded();
		AutenticacionFuerte af = new AutenticacionFuerte();
		ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
		assertEquals(0, af.extractPolicy(d, a, b));
		assertEquals("1.3.6.1.4.1.99999.1", texto(a));
		assertEquals(307, af.extractIDPersona(d, a));
		assertEquals(307, af.extractTIS(d, a));
		assertEquals(307, af.extractTISR(d, a));
		assertEquals(307, af.extractIdentidad(d, a));
		assertEquals(307, af.extractNombre(d, a));
		assertEquals(307, af.extractApellidos(d, a));
		assertEquals(307, af.extractEntidad(d, a));
		assertEquals(307, af.extractEmail(d, a));
		assertEquals(307, af.extractTitle(d, a));
		b.reset();
		assertEquals(307, af.extractIssuerSerialNumber(d, a, b));
		// Unlike the no-policy case, an unknown policy writes neither the issuer nor the serial.
		assertEquals(0, a.size() + b.size());
	}

	@Test
	public void certificadoIlegible() throws Exception
	{
		byte[] d = new byte[] { 1, 2, 3 };
		AutenticacionFuerte af = new AutenticacionFuerte();
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		// Three bytes that are not a DER certificate give 302 for most extractors, 305 for
		// extractIdentificativo and "-1" from extractDatos.
		assertEquals(302, af.extractKeyUsage(d, a));
		assertEquals(302, af.extractSubject(d, a));
		assertEquals(302, af.getAuthorityInfoAccessOCSP(d, a));
		assertEquals(305, af.extractIdentificativo(d, "", null, a));
		assertEquals("-1", af.extractDatos(d, "CN"));
	}
}
