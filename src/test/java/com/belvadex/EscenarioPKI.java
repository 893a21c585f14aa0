package com.belvadex;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.DisplayText;

import com.belvadex.autenticacionfuerte.CtesAutenticacion;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

/**
 * Una PKI de prueba (raiz, CA subordinada, usuario y servidor OCSP) y un contenedor seguro
 * nuevo que confia en ella.
 */
public class EscenarioPKI
{
	public static final String PASS = "clave";
	public static final String PASS_P12 = "p12clave";
	public static final String AVISO = "Aviso de pruebas";

	public final KeyPair clavesRaiz, clavesSubCA, clavesUsuario, clavesOCSP;
	public final X509Certificate raiz, subCA, usuario, ocsp;
	public final String dir;

	public EscenarioPKI() throws Exception
	{
		clavesRaiz = PKIPruebas.claves();
		clavesSubCA = PKIPruebas.claves();
		clavesUsuario = PKIPruebas.claves();
		clavesOCSP = PKIPruebas.claves();
		int usosCA = KeyUsage.keyCertSign | KeyUsage.cRLSign;
		// The root is self-signed; subCA is signed by the root, and users and the OCSP responder
		// by subCA.
		raiz = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=Raiz", clavesRaiz.getPublic(), null, clavesRaiz.getPrivate(), true, usosCA);
		subCA = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=SubCA", clavesSubCA.getPublic(), raiz, clavesRaiz.getPrivate(), true, usosCA);
		usuario = usuario(clavesUsuario, "CN=Usuario", KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
		// The responder certificate carries the OCSPSigning extended usage and is not a CA.
		ocsp = PKIPruebas.certificado("C=ES,O=Belvadex Pruebas,CN=OCSP", clavesOCSP.getPublic(), subCA, clavesSubCA.getPrivate(), false,
				KeyUsage.digitalSignature, PKIPruebas.usoExtendido(KeyPurposeId.id_kp_OCSPSigning));
		// The path does not exist yet; contenedor builds a new store there.
		dir = PKIPruebas.directorioNuevo().getPath();
	}

	/** Un certificado de usuario emitido por la CA subordinada, con la politica PEP y su aviso. */
	public X509Certificate usuario(KeyPair claves, String cn, int usos, Extension... extras) throws Exception
	{
		Extension[] todas = new Extension[extras.length + 1];
		// The policy extension always comes first, then the extras in the order given.
		todas[0] = PKIPruebas.extension(Extension.certificatePolicies, new DERSequence(new PolicyInformation(
				new ASN1ObjectIdentifier(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP),
				new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, new DisplayText(AVISO)))))));
		System.arraycopy(extras, 0, todas, 1, extras.length);
		return PKIPruebas.certificado("C=ES,O=Belvadex Pruebas," + cn, claves.getPublic(), subCA, clavesSubCA.getPrivate(), false, usos, todas);
	}

	/** Crea el contenedor con la raiz y la CA subordinada; con crls carga tambien sus CRLs. */
	public GestionContenedorSeguro contenedor(boolean crls) throws Exception
	{
		// Each step must return 0 or the test fails at once.
		assertEquals(0, GestionContenedorSeguro.getInstance(dir, PASS).newKeyStore());
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(dir, PASS);
		assertEquals(0, cs.insertRootCertificate(raiz.getEncoded()));
		// The subordinate CA is inserted as a root certificate too, so the container holds both
		// CAs.
		assertEquals(0, cs.insertRootCertificate(subCA.getEncoded()));
		if (crls)
		{
			assertEquals(0, cs.writeCRL(PKIPruebas.crl(raiz, clavesRaiz.getPrivate()).getEncoded(), dir, PASS));
			assertEquals(0, cs.writeCRL(PKIPruebas.crl(subCA, clavesSubCA.getPrivate()).getEncoded(), dir, PASS));
		}
		// A fresh instance is fetched after the writes.
		return GestionContenedorSeguro.getInstance(dir, PASS);
	}

	/** Importa en el contenedor la clave y el certificado del usuario (hacen falta las CRLs o un OCSP). */
	public void importarUsuario() throws Exception
	{
		// The chain is ordered user, subCA, root, so the user's certificate gets the key's PKCS#12
		// attributes.
		byte[] p12 = PKIPruebas.pkcs12(clavesUsuario.getPrivate(), PASS_P12, usuario, subCA, raiz);
		assertEquals(0, GestionContenedorSeguro.getInstance(dir, PASS).insertKeyEntry(p12, PASS_P12));
	}

	/** Emisor del usuario tal como lo escribe el contenedor (alias sin el numero de serie). */
	public static String emisor(X509Certificate cert) throws Exception
	{
		return new iaik.x509.X509Certificate(cert.getEncoded()).getIssuerDN().toString();
	}
}
