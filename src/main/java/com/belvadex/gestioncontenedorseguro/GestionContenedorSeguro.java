package com.belvadex.gestioncontenedorseguro;

import com.belvadex.AlgoritmosAsimetricos;
import com.belvadex.AlgoritmosHash;
import com.belvadex.accesoocsp.AccesoOCSP;
import com.belvadex.autenticacionfuerte.AutenticacionFuerte;
import com.belvadex.autenticacionfuerte.CtesAutenticacion;
import com.belvadex.miscelanea.Miscelanea;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 *    Gestion del contenedor seguro (keystore "jce.keystore" del proveedor IAIK).
 *
 *    getInstance(String path, String pass) Devuelve la instancia del contenedor
 *    seguro del path indicado. Si el keystore existe, lo carga y verifica que no
 *    se haya modificado.
 * 
 *    newKeyStore() Crea un keystore vacio en blanco en el path del contenedor.
 * 
 *    deleteKeyStore() Borra el keystore actual.
 * 
 *    insertCertificateFile(String pathFichero, String nombreFichero) Inserta en el
 *    keyStore el certificado del fichero pasado por parámetro.
 *
 *    insertKeyEntry(byte[] p12In, String passP12) Inserta una entrada de tipo
 *    keyEntry que contiene un certificado con su clave privada, almacenados en
 *    un PKCS12.
 * 
 *    enumCertsCS(Vector issuerOut, Vector snOut) Lista el emisor y el número de
 *    serie de los certificados del KeyStore
 * 
 *    openKeyStore() Abre el almacen de contenido criptográfico (keystore)
 *
 *    getCertCS(String issuerIn, String snIn, ByteArrayOutputStream certOut) Esta
 *    función devuelve el certificado con el emisor y número de serie pasados
 *    por parametros 
 *
 *    getCertIssuerSubjectCS(String issuerIn, String subjectIn, ByteArrayOutputStream certOut)
 *    Esta función devuelve el certificado con el emisor y sujeto pasados por
 *    parámetros 
 * 
 *    removeCertCS(String issuerIn, String snIn) Esta función eliminara un
 *    certificado del keyStore. El certificado con el issuer y la serie pasado por
 *    parametro sera eliminado. Si no lo encuentra en el keyStore devolvera error 
 * 
 *    changePasswordCS(String oldPassword, String newPassword) Cambia la contraseña
 *    del keyStore abierto
 *
 *    getPrivateKeyFromKeyStore(String issuerIn, String snIn) Esta funcion como su
 *    nombre indica devolvera la clave privada perteneciente al certificado
 *    almacenado en el keyStore 
 *
 *    getPrivateKeyFromPKCS12File(String path, String fichero, String pass)
 *    Funcion que devuelve la privateKey de un fichero PKCS12 que se le pasa
 *    Descifra el fichero y extrae la privateKey. Devuelve el objeto privatekey 
 * 
 *    getCertificateChain(X509Certificate cert, Vector cadena) Esta funcion
 *    devolvera la cadena de certificación completa del certificado pasado por
 *    parametro. Para ello, buscará en el KeyStore los certificados de las CAs que
 *    forman parte de la cadena de certificación. 
 * 
 *    getRoot(X509Certificate cert, ByteArrayOutputStream certOut) Busca en el
 *    keyStore el certificado raiz del certificado que se le pase y lo almacena
 *    en el ByteArrayOutputStream 
 *
 *    exportPKCS12(String issuerIn, String snIn, String pass12, ByteArrayOutputStream pfx)
 *    Esta función devuelve un fichero PKCS12 almacenado en un ByteArrayOutputStream
 *    La contraseña que se utilizará para cifrar el fichero será la pasada por
 *    parametro. El nombre y número de serie del certificado serán pasados también
 *    por parámetros 
 * 
 *    requestPKCS10(String DNIn, int longitud, ByteArrayOutputStream pkcs10)
 *    Esta función genera una petición de certificado PKCS10. Los datos del DN
 *    se pasan en una cadena de texto tipo ["CN=Nombre, C=XX"], donde los
 *    atributos se separan por comas, y éstos por un "=". Por último se pasa la
 *    longitud de la clave RSA que se desea generar. La clave privada queda
 *    almacenada en el KeyStore como entrada KeyEntry cuyo alias es el hash de
 *    la clave pública.
 *
 *    requestPKCS10_gestor(String DNIn, int longitud, int tipo, ByteArrayOutputStream pkcs10)
 *    Igual que requestPKCS10, con los usos de clave según el tipo indicado.
 *
 *    importPKCS12(byte[] pkcs12, String passIn, PrivateKey pkOut, ByteArrayOutputStream certOut)
 *    Descifra un PKCS12 y devuelve su certificado
 * 
 *    insertCert_PKCS7(byte[] p7) Inserta un PKCS7 con los certificados de una
 *    cadena de certificación 
 * 
 *    insertRoot_PKCS7(byte[] p7) Inserta un PKCS7 con los certificados de una
 *    cadena de certificación, pero solo inserta los certificados de CA
 * 
 *    getCAFromKeyStore(String issuerIn, byte[] authorityIn, ByteArrayOutputStream certOut)
 *    Esta funcion como su nombre indica buscará la CA con el nombre pasado por
 *    parámetros dentro del keyStore, y lo devolverá en el ByteArrayOutputStream 
 * 
 *    extractCert_LDAP(String servidor, int puerto, String login, String ldappass,
 *    String rama, String nombreat, String valorat, ByteArrayOutputStream certOut)
 *    Esta función extrae un certificado de CA del directorio LDAP y lo devuelve
 *    en el ByteArrayOutputStream 
 *
 *    extractArl_LDAP(String servidor, int puerto, String login, String ldappass, String rama, String nombreat, String valorat, ByteArrayOutputStream crlOut)
 *    Función que extrae la authorityRevocationList del LDAP
 * 
 *    extractCrl_LDAP(String servidor, int puerto, String login, String ldappass,
 *    String rama, String nombreat, String valorat, ByteArrayOutputStream crlOut)
 *    Función que extrae la crl del LDAP
 * 
 *    extractUserCertificate_LDAP(String servidor, int puerto, String login,
 *    String ldappass, String rama, String nombreat, String valorat, ByteArrayOutputStream certOut)
 *    Esta función devuelve un certificado de usuario del directorio LDAP 
 * 
 *    extractCrl(String issuer, String sn, ByteArrayOutputStream crlOut) Esta
 *    función extrae una crl de los ficheros crl en el contenedor seguro de una
 *    CA cuyo nombre y numero de serie es pasado por parametros 
 * 
 *    comprobar(X509Certificate[] certChain) Comprueba que la cadena de
 *    certificados es válida. Una vez que se comprueba que no estan revocados se
 *    verifica que la firma de cada certificado sea correcta 
 * 
 *    isRevoked(X509Certificate cert) Comprueba que el certificado no este
 *    revocado, mediante la CRL almacenada o el OCSP.
 * 
 *    getPKAlias(String issuer, String serial, ByteArrayOutputStream salida) Esta
 *    funcion dadas las propiedades del certificado devuelve el alias con el que
 *    esta almacenado en el keyStore si este contiene la clave privada.
 * 
 *    getCertificateAlias(String issuer, String serial, ByteArrayOutputStream salida)
 *    Esta funcion dadas las propiedades del certificado devuelve el alias con el
 *    que esta almacenado en el keyStore 
 *
 *    getCertIssuer(X509Certificate cert, Vector cadena) Esta funcion devolvera el
 *    emisor del certificado pasado por parametro. Para ello buscará en el keyStore
 *    el certificado de la CA que emitio el certificado.
 * 
 *    listarCAs(Vector issuerOut, Vector snOut) Esta función nos devolverá todos
 *    los certificados de CAs que se encuentran almacenados en el KeyStore. 
 * 
 *    mostrarCertificado(byte[] certificado, ByteArrayOutputStream issuer,
 *    ByteArrayOutputStream serial, ByteArrayOutputStream subject, ByteArrayOutputStream keyUsage,
 *    ByteArrayOutputStream validFromDate, ByteArrayOutputStream expirationDate)
 *    Esta función nos mostrará algunos datos del certificado pasado por
 *    parámetros. 
 * 
 *    mostrarCrl(byte[] crl, ByteArrayOutputStream issuer, Vector certsRevoked,
 *    ByteArrayOutputStream nextUpdate, ByteArrayOutputStream thisUpdate) Esta
 *    función nos mostrará algunos datos de la CRL pasada por parámetros. 
 * 
 *    insertCACertificateFile(String pathFichero, String nombreFichero)
 *    Inserta en el keyStore el certificado de CA del fichero pasado por parámetro. 
 * 
 *    insertCertificate(byte[] certificado) Inserta en el keyStore el certificado
 *    pasado como parámetro.
 * 
 *    insertPKCS10(X509Certificate pkcs10) Esta función está pensada para
 *    insertar los certificados que provienen de solicitudes de pkcs10, es
 *    decir, cambiará el alias del certificado por emisor + número de serie. En
 *    las solicitudes pkcs10 el alias que se generó como entrada KeyEntry al
 *    generar la petición es un hash de la clave publica.
 * 
 *    insertRootCertificate(byte[] certificado) Esta función inserta un
 *    certificado de CA en el keyStore 
 * 
 *    insertTSACertificate(byte[] certificado) Esta función inserta el certificado
 *    de la TSA en el contenedor seguro, en la entrada TSACertificate. 
 *
 *    setResponder(String urlOCSP) Establece la url del responder a petición del
 *    usuario 
 * 
 *    deleteResponder() Borra la url del responder establecida por el usuario
 *
 *    writeCRL(byte[] crlbyte, String path, String pass)
 *    Esta funcion almacena en el path indicado la crl pasada como parametro
 * 
 *    existKeyStore() Verifica la existencia del keyStore dentro del contenedor
 *    seguro
 *
 *  Errores que pueden devolver estas funciones: 1 El keystore ya existe 2 No
 *    existe el fichero del keystore 4 No existe el keystore a borrar 5 No existe
 *    el fichero del certificado 6 Error de formato de certificado 8 El
 *    certificado no es una CA 10 No hay certificados en el keystore 11 No se ha
 *    podido abrir el keystore o la contraseña antigua es incorrecta 12 Error de
 *    KeyStore 13 No se ha encontrado el certificado en el keystore 14 Error al
 *    insertar, el certificado ya existe 15 Error al cambiar la password 16 Error
 *    de formato del certificado del fichero 19 Error extraer la clave privada 21
 *    Certificado Revocado 22 No se ha encontrado la CA emisora en el
 *    ContenedorSeguro 23 Fichero de entrada no existe 25 NoSuchProvider 26
 *    KeyStore error 27 NoSuchAlgorithm 28 Error en el formato del certificado 29
 *    Error de entrada salida 30 Error de formato de extensiones 31 Error en el
 *    formato del PKCS7 o PKCS12 32 Certificado caducado 33 Certificado no es
 *    valido aun 34 Error al verificar la firma 35 Clave Incorrecta 36 Error de
 *    conexion con el directorio 37 CRLException 38 Error al desempaquetar el
 *    PKCS12 39 CodingException 40 FileNotFoundException 41
 *    UnrecoverableKeyException 42 Error en el certificado 43 La cadena de
 *    certificacion no es completa, falta la raiz 44 El contenedor seguro no se
 *    ha podido borrar 45 La cadena de certificacion no tiene raiz 46 No se ha
 *    podido crear el contenedor seguro 47 PKCSException 48 La cadena de la CRL no
 *    es valida 49 No se ha podido obtener la cadena de la CRL 50 No se ha
 *    encontrado la CA emisora de la CRL 51 No se ha encontrado en el directorio
 *    52 El certificado no se pudo insertar ya que no es una CA 53 No se ha
 *    podido obtener la url del SubjectInfoAccess del certificado de la TSA 54 No
 *    hay certificado de la TSA 55 No se ha encontrado el emisor del certificado
 *    56 IO exception 57 El CRL no ha sido descargado 58 No hay certificado
 *    almacenado en la entrada de la TSA 59 El certificado es de una TSA, no
 *    puede salvarse por esta funcion 60 El certificado es de una CA no puede
 *    insertarse con esta funcion 61 Error en el email del certificado 62 El
 *    campo C del certificado solo puede estar formado por dos caracteres 63 El
 *    keystore no esta abierto 64 El status del responder no es good 201 La CRL
 *    ya existia y se ha sobrescrito 1024 Error al leer la url de la TSA 1201
 *    Certificado de una CA excluida de la validacion OCSP
 **/
public class GestionContenedorSeguro implements ConstantesContenedorSeguro {

	// path del fichero de la key store
	String pathContenedorSeguro = "";
	String passContenedorSeguro = ""; // password del fichero de la key store
	/**
	 * Null when no password was given or the file failed to open; every method guards on this.
	 */
	KeyStore repositorio = null; // objeto keyStore

	/**
	 * Code from a failed open in the constructor; it stays 0 when no open was attempted. Methods
	 * return it while repositorio is null.
	 */
	public int error_keystore = 0;

	/**
	 * Hash of the keystore file as last loaded or written by this instance, kept as an ISO8859_1
	 * string. getInstance compares it with the file on disk.
	 */
	private String hash_repositorio = ""; // hash del fichero

	// contenedor para las distintas instancias de repositorios a los que se
	// está accediendo, junto con los hash de sus contraseñas
	private static Hashtable contenedor_instancias = new Hashtable();

	// url del servidor ocsp
	protected String urlOCSP = "";
	/**
	 * setResponderTSA picks urlOCSPDes or urlOCSPProd from the TSA address.
	 */
	private String urlOCSPDes = "http://ocspdes.pki-provider.example:8094";
	private String urlOCSPProd = "http://ocsp.pki-provider.example:8094";

	/*
	 * Constructor se carga el provider de IAIK
	 */
	protected GestionContenedorSeguro(String path, String pass) {
		// The IAIK provider must be registered before KeyStore.getInstance("IAIKKeyStore", "IAIK")
		// can find it, otherwise NoSuchProviderException is thrown. getInstance registers it as
		// well because it may run before any constructor.
		new IAIK();
		IAIK.addAsProvider(false);
		try {

			// inicializamos los datos del repositorio si está la contraseña
			// puesta y no vacia
			if (!pass.equals("")) {
				// An empty password leaves repositorio null with error_keystore still 0, so every
				// method that guards on the store answers 63.
				this.repositorio = KeyStore.getInstance("IAIKKeyStore", "IAIK");
				pathContenedorSeguro = path.trim();
				if (!pathContenedorSeguro.endsWith(File.separator))
					pathContenedorSeguro = pathContenedorSeguro
							+ File.separator;
				// The trimmed password is the one used to open and later store the file, while the
				// hash registered below is taken from the password as given.
				passContenedorSeguro = pass.trim();

				// carga del fichero
				int errorOpen = openKeyStore();
				// After a failed open, the code is kept in error_keystore and repositorio is
				// dropped. Every later method then returns that code instead of working on a
				// half-loaded store.
				if (errorOpen != 0) {
					error_keystore = errorOpen;
					repositorio = null;
				}
			}// fin de null o vacio
			else
				repositorio = null;
			// The table holds two kinds of entries: the path mapped to this instance, and the hash
			// of the path mapped to the hash of the password. getInstance reads both. The instance
			// is registered even when the keystore failed to open, so later callers see its
			// error_keystore.
			contenedor_instancias.put(path, this);

			// obtenemos el hash de la instancia
			Miscelanea funciones = new Miscelanea();
			AlgoritmosHash alg = new AlgoritmosHash();
			alg.setAlgorithm("sha");
			ByteArrayOutputStream hashPath = new ByteArrayOutputStream();
			ByteArrayOutputStream hashPass = new ByteArrayOutputStream();

			// Hash bytes are turned into strings with ISO8859_1, which maps each byte to exactly
			// one char and back. The stored hash strings therefore compare exactly as the bytes
			// would.
			funciones.newHash(alg.getAlgorithm(), path.getBytes("ISO8859_1"),
					hashPath);
			funciones.newHash(alg.getAlgorithm(), pass.getBytes("ISO8859_1"),
					hashPass);

			// se mete el hash del path junto con el hash de la contraseña
			contenedor_instancias.put(hashPath.toString("ISO8859_1"), hashPass
					.toString("ISO8859_1"));

			hashPath.close();
			hashPass.close();

		} catch (UnsupportedEncodingException uee) {
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NoSuchProviderException nspe) {
			nspe.printStackTrace();
		} catch (KeyStoreException kse) {
			kse.printStackTrace();
		} catch (NullPointerException npe) {
		}
	}// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Devuelve la instancia del contenedor seguro del path indicado. Se crea
	 * una nueva si no existe, si el keystore ha cambiado o si la contraseña no
	 * coincide.
	 * 
	 * @param String
	 *            path
	 * @param String
	 *            pass
	 */
	public static GestionContenedorSeguro getInstance(String path, String pass) {
		new IAIK();
		IAIK.addAsProvider(false);
		GestionContenedorSeguro instancia = null;
		// The path is normalized to end in the separator before the lookup, so "dir" and "dir/"
		// reach the same cache entry. The constructor is always given this normalized form.
		if (!path.endsWith(File.separator))
			path = path + File.separator;

		// si no hay nada en el contenedor
		if (contenedor_instancias.isEmpty())
			instancia = new GestionContenedorSeguro(path, pass);

		// si se encuentra el path dentro del contenedor
		else if (contenedor_instancias.containsKey(path)) {

			// A cached path whose keystore file has gone always gets a new instance. That instance
			// then fails to open with 2 and keeps the code in error_keystore.
			File ficheroks = new File(path + KS_FILENAME);
			// si no existe el fichero
			if (!ficheroks.exists()) {
				instancia = new GestionContenedorSeguro(path, pass);
			} else {
				try {
					// The cached instance is fetched before the file is read. If the read below
					// fails, the FileNotFoundException or IOException is swallowed and this cached
					// instance is what gets returned.
					instancia = (GestionContenedorSeguro) contenedor_instancias
							.get(path);

					// cargamos el fichero de la keyStore
					BufferedInputStream buffer = new BufferedInputStream(
							new FileInputStream(ficheroks));
					byte[] temp = new byte[buffer.available()];
					buffer.read(temp);

					Miscelanea funciones = new Miscelanea();
					AlgoritmosHash alg = new AlgoritmosHash();
					alg.setAlgorithm("sha");

					ByteArrayOutputStream temphash = new ByteArrayOutputStream();
					ByteArrayOutputStream temphashpath = new ByteArrayOutputStream();
					ByteArrayOutputStream temphashpass = new ByteArrayOutputStream();

					funciones.newHash(alg.getAlgorithm(), temp, temphash);

					funciones.newHash(alg.getAlgorithm(), path
							.getBytes("ISO8859_1"), temphashpath);
					funciones.newHash(alg.getAlgorithm(), pass
							.getBytes("ISO8859_1"), temphashpass);

					// The file on disk is hashed again and compared with hash_repositorio, which
					// openKeyStore, recordKeyStore and changePasswordCS set after every load or
					// write by this instance. A mismatch means the file changed through some other
					// path since this instance last touched it. In that case a new instance is
					// built and the file reloaded, instead of handing back an in-memory store that
					// no longer matches the file.
					if (!temphash.toString("ISO8859_1").equals(
							instancia.hash_repositorio)) {

						instancia = new GestionContenedorSeguro(path, pass);

					} else {
						// si coincide el hash del fichero compruebo con lo que
						// tenemos
						String hashdelPass = (String) contenedor_instancias
								.get(temphashpath.toString("ISO8859_1"));
						// contenedor_instancias maps the hash of the path to the hash of the
						// password the cached instance was built with. A caller who presents a
						// different password gets a new instance that must open the file with that
						// password, so it does not reuse the store already opened with the old
						// one.
						if (!hashdelPass.equals(temphashpass
								.toString("ISO8859_1")))
							instancia = new GestionContenedorSeguro(path, pass);
					}

					temphash.close();
					buffer.close();

				} catch (FileNotFoundException fnfe) {
					// La ruta es incorrecta
				} catch (IOException e) {
					// Error al leer del fichero
				}
			}// else si el fichero existe

		} else
			instancia = new GestionContenedorSeguro(path, pass);

		return instancia;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Se graba el contenedor seguro despues de modificar el KeyStore
	 * 
	 */
	private synchronized void recordKeyStore() throws KeyStoreException {
		// Every checked failure is rethrown as KeyStoreException, so callers map any failure to
		// write the store onto their own KeyStoreException code.
		try {
			FileOutputStream grabarks = new FileOutputStream(
					pathContenedorSeguro + KS_FILENAME);
			repositorio.store(grabarks, passContenedorSeguro.toCharArray());
			grabarks.close();
			// The file is read back and hashed right after it is written, so hash_repositorio
			// matches what is now on disk. Without this, the next getInstance would take this
			// instance's own write for an outside change and rebuild the instance.
			FileInputStream ff = new FileInputStream(pathContenedorSeguro
					+ KS_FILENAME);
			byte[] temp = new byte[ff.available()];
			ff.read(temp);

			Miscelanea funciones = new Miscelanea();
			AlgoritmosHash alg = new AlgoritmosHash();
			alg.setAlgorithm("sha");

			ByteArrayOutputStream temphash = new ByteArrayOutputStream();
			funciones.newHash(alg.getAlgorithm(), temp, temphash);

			hash_repositorio = temphash.toString("ISO8859_1");
			ff.close();
			temphash.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new KeyStoreException(ioe);
		} catch (CertificateException ce) {
			ce.printStackTrace();
			throw new KeyStoreException(ce);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			throw new KeyStoreException(nsae);
		} catch (KeyStoreException kse) {
			kse.printStackTrace();
			throw kse;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * 
	 * newKeyStore se crea un keystore VACIO en blanco. donde tendremos los
	 * certificados, en nuesto directorio
	 * 
	 * @return 0 si el fichero ha sido creado o el código del error
	 */
	public int newKeyStore() {

		int error = 0;
		Miscelanea funciones = new Miscelanea();

		AlgoritmosHash alg = new AlgoritmosHash();
		alg.setAlgorithm("sha");

		// obtenemos el hash de la referencia del contenedor seguro para el
		// contenedor temporal
		ByteArrayOutputStream hashPath = new ByteArrayOutputStream();
		try {
			funciones.newHash(alg.getAlgorithm(), pathContenedorSeguro
					.getBytes("ISO8859_1"), hashPath);

			// The current KeyStore object is replaced by a new one before the file checks, so even
			// when this returns 1 the instance no longer holds the entries it had loaded.
			repositorio = KeyStore.getInstance("IAIKKeyStore", "IAIK");
			File ficheroks = new File(pathContenedorSeguro + KS_FILENAME);
			File dir = new File(this.pathContenedorSeguro);

			// mkdir creates only the last directory of the path, so a missing parent gives 46.
			if (!dir.isDirectory()) {
				if (dir.mkdir()) {
					if (!ficheroks.exists()) {
						// load(null, null) initializes an empty keystore, which KeyStore requires
						// before store can be called.
						repositorio.load(null, null);
						recordKeyStore();
						// Both cache entries for this path are removed, so the next getInstance
						// builds a new instance over the new file instead of reusing one
						// registered for the old file.
						contenedor_instancias.remove(hashPath
								.toString("ISO8859_1"));
						contenedor_instancias.remove(pathContenedorSeguro);
					} else
						error = 1; // no debe existir
				} else
					error = 46;
			} else {
				// si no existe el fichero se crea en blanco
				if (!ficheroks.exists()) {
					repositorio.load(null, null);
					recordKeyStore();

					contenedor_instancias.remove(hashPath
							.toString("ISO8859_1"));
					contenedor_instancias.remove(pathContenedorSeguro);
				} else
					error = 1; // no debe existir
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (CertificateException ce) {
			error = 6;
		} catch (NoSuchAlgorithmException nsae) {
			error = 27;
		} catch (KeyStoreException kse) {
			error = 27;
		} catch (NoSuchProviderException kse) {
			error = 27;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * deleteKeyStore borra el keystore actual. Para ello lo borramos de la ruta
	 * donde se encuentre.
	 * 
	 * @return 0 si el fichero ha podido ser borrado o el código del error
	 */
	public int deleteKeyStore() {
		int error = 0;

		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}
			}
			File ficheroks = new File(pathContenedorSeguro + KS_FILENAME);
			FileInputStream is = new FileInputStream(ficheroks);
			// The file is loaded with the current password before deletion, so it is deleted only
			// when that password still opens it. A wrong password or a missing file surfaces as
			// IOException and gives 29.
			repositorio.load(is, passContenedorSeguro.toCharArray());
			is.close();

			if (ficheroks.exists()) {
				ficheroks.delete();
				// delete() is checked by testing existence again; a file that is still there gives
				// 44.
				if (!ficheroks.exists())
					error = 0;
				else
					error = 44;
			} else
				error = 4;

		} catch (IOException ioe) {
			error = 29;
		} catch (CertificateException ce) {
			error = 28;
		} catch (NoSuchAlgorithmException nsae) {
			error = 27;
		}

		return error;
	}
	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * 
	 * insertCertificateFile(String pathFichero, String nombreFichero)
	 * Inserta en el keyStore el certificado pasado por parámetro.
	 * 
	 * @param pathFichero
	 *            es la ruta del fichero del certificado
	 * @param nombreFichero
	 *            es el nombre del certificado
	 * @return 0 si el certificado ha sido guardado en el keyStore o el código
	 *         del error
	 */
	public int insertCertificateFile(String pathFichero, String nombreFichero) {

		int error = 0;

		try {
			if (!pathFichero.endsWith(File.separator))
				pathFichero = pathFichero + File.separator;

			File fcertificado = new File(pathFichero + nombreFichero);
			if (!fcertificado.exists())
				error = 5;
			else {

				X509Certificate x509cert = new X509Certificate(
						new FileInputStream(fcertificado));

				// Aquí estamos insertando el certificado en el llavero
				error = insertCertificate(x509cert.toByteArray());
			}

		} catch (IOException ioe) {
			error = 29;
		} catch (CertificateException ce) {
			error = 16;
		}

		return error;

	}// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * 
	 * insertCACertificateFile(String pathFichero, String nombreFichero) Inserta
	 * en el keyStore el certificado de CA pasado por parámetro
	 * 
	 * @param pathFichero
	 *            es la ruta del fichero del certificado
	 * @param nombreFichero
	 *            es el nombre del certificado
	 * @return 0 si el certificado ha sido guardado en el keyStore o el código
	 *         del error
	 */
	public int insertCACertificateFile(String pathFichero, String nombreFichero) {

		int error = 0;

		try {
			if (!pathFichero.endsWith(File.separator))
				pathFichero = pathFichero + File.separator;

			File fcertificado = new File(pathFichero + nombreFichero);
			if (!fcertificado.exists())
				error = 5;
			else {

				X509Certificate x509cert = new X509Certificate(
						new FileInputStream(fcertificado));

				// Aquí estamos insertando el certificado en el llavero
				error = insertRootCertificate(x509cert.toByteArray());
			}
		} catch (IOException ioe) {
			error = 29;
		} catch (CertificateException ce) {
			error = 6;
		}

		return error;
	}// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * 
	 * insertCertificate(byte[] certificado) Inserta en el keyStore el
	 * certificado pasado como parámetro.
	 * 
	 * @param certificado
	 *            es el certificado codificado en un byte[]
	 * @return 0 si el certificado ha sido guardado en el keyStore o el código
	 *         del error
	 */
	public int insertCertificate(byte[] certificado) {
		int error = 0;

		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}
			}

			// Construimos el certificado a partir de los bytes
			X509Certificate cert = new X509Certificate(certificado);

			// Certificates with SubjectInfoAccess are refused with 59. TSA certificates go only
			// through insertTSACertificate, into the fixed alias "TSACertificate".
			SubjectInfoAccess SIA = (SubjectInfoAccess) cert
					.getExtension(SubjectInfoAccess.oid);
			if (SIA == null) {

				// Alias rule shared by every entry except the TSA entry and pending PKCS10 keys:
				// the issuer DN string followed directly by the decimal serial. For example,
				// "CN=CA1,O=Org" and serial 4660 give "CN=CA1,O=Org4660". removeCertCS and
				// getPrivateKeyFromKeyStore rebuild aliases by plain concatenation, so this format
				// must not change.
				String alias = cert.getIssuerDN().toString()
						+ cert.getSerialNumber().toString();

				BasicConstraints BC = (BasicConstraints) cert
						.getExtension(BasicConstraints.oid);
				// Only end-entity certificates pass here. BasicConstraints with ca() true gives
				// 60, and such certificates belong in insertRootCertificate.
				if (BC == null || !BC.ca()) {
					// comprobamos que el certificado aun no haya expirado
					try {
						// An expired certificate is refused with 32. One that is not yet valid is
						// accepted.
						cert.checkValidity();
					} catch (CertificateExpiredException cee) {
						error = 32;
						return error;
					} catch (CertificateNotYetValidException cnyve) {
					}

					int revocado = 0;

					if (revocado == 0) {

						boolean encontrado = false;
						Vector listaAlias = new Vector();

						// obtenemos todos los alias del keyStore
						error = getAliasKeyStore(listaAlias);
						// Duplicates are detected by alias, so an issuer and serial already
						// present keep their existing entry and 14 is returned.
						for (int i = 0; i < listaAlias.size(); i++) {

							if (alias.equals((String) listaAlias.elementAt(i))) {
								encontrado = true; // nos ha encontrado un
													// certificado con el
													// mismo alias
								break;
							}
						}
						// Aquí estamos insertando el certificado en el llavero
						if (!encontrado)
							repositorio.setCertificateEntry(alias, cert);
						else
							error = 14;
						// The store is written even when nothing was added.
						recordKeyStore();
					} else {
						error = revocado;
					}
				} // si es  una CA
				else {
					error = 60;
				}
			} // si es una Autoridad de sellado de tiempo
			else {
				error = 59;
			}
		} catch (CertificateException ce) {
			error = 6;
		} catch (X509ExtensionInitException xeie) {
			error = 30;
		} catch (KeyStoreException kse) {
			error = 12;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	public int insertCert_PKCS7(byte[] p7) {

		int error = 0;

		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(p7);
			PKCS7CertList plist = new PKCS7CertList(bais);
			X509Certificate[] x = plist.getCertificateList();
			// Each certificate goes through insertCertificate, so CA and TSA certificates in the
			// list are refused one by one. Only the code of the last certificate is returned,
			// because earlier results are overwritten.
			for (int i = 0; i < x.length; i++) {
				X509Certificate x509cert = x[i];
				error = insertCertificate(x509cert.toByteArray());
			}
			// insertCertificate already writes the store for each certificate; this final write
			// also runs when the list is empty.
			recordKeyStore();
			bais.close();
		} catch (IOException ioe) {
			error = 29;
		} catch (PKCSParsingException ppe) {
			error = 31;
		} catch (KeyStoreException kse) {
			error = 12;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	public int insertRoot_PKCS7(byte[] p7) {

		int error = 0;

		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(p7);
			PKCS7CertList plist = new PKCS7CertList(bais);
			X509Certificate[] x = plist.getCertificateList();
			for (int i = 0; i < x.length; i++) {
				X509Certificate x509cert = x[i];
				BasicConstraints BC = (BasicConstraints) x509cert
						.getExtension(BasicConstraints.oid);

				// A certificate without BasicConstraints, or whose extension prints as "CA: no",
				// stops the loop with 52. Certificates handled before it stay inserted and
				// written.
				if (BC != null && !(BC.toString().equals("CA: no"))) {

					if (BC.ca()) {
						// Only the code of the last CA inserted is returned.
						error = insertRootCertificate(x509cert
								.toByteArray());
					}
				} else {
					// este certificado no es una CA
					error = 52;
					return error;
				}
			}

			recordKeyStore();
			bais.close();

		} catch (IOException ioe) {
			error = 29;
		} catch (X509ExtensionInitException xeie) {
			error = 30;
		} catch (PKCSParsingException ppe) {
			error = 31;
		} catch (KeyStoreException kse) {
			error = 12;
		}
		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * insertRootCertificate(byte[] certificado) Inserta en el keyStore el CA
	 * pasado como parámetro.
	 * 
	 * @param certificado
	 *            es el certificado codificado en un byte[]
	 * @return 0 si el certificado ha sido guardado en el keyStore o el código
	 *         del error
	 */
	public int insertRootCertificate(byte[] certificado) {
		int error = 0;

		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}
			}
			X509Certificate cert = new X509Certificate(certificado);

			String alias = cert.getIssuerDN().toString()
					+ cert.getSerialNumber().toString();

			// chequeamos que sea una autoridad
			BasicConstraints BC = (BasicConstraints) cert
					.getExtension(BasicConstraints.oid);

			// The extension must exist and must not print as "CA: no". An extension that passes
			// this text test but whose ca() is false gives 8.
			if (BC != null && !(BC.toString().equals("CA: no"))) {
				// Unlike insertCertificate, both expired (32) and not yet valid (33) CA
				// certificates are refused, through the exceptions caught at the end.
				if (BC.ca()) {
					// comprobamos que el certificado aun no haya expirado
					cert.checkValidity();
					int revocado = 0;

					if (revocado == 0) {

						boolean encontrado = false;
						Vector listaAlias = new Vector();

						// obtenemos todos los alias del keyStore
						error = getAliasKeyStore(listaAlias);
						for (int i = 0; i < listaAlias.size(); i++) {

							if (alias.equals((String) listaAlias.elementAt(i))) {
								encontrado = true; // nos ha encontrado un
													// certificado con el
													// mismo alias
								break;
							}
						}
						// Aquí estamos insertando el certificado en el
						// llavero
						if (!encontrado)
							repositorio.setCertificateEntry(alias, cert);
						else
							error = 14;
						recordKeyStore();
					} else
						error = revocado;
				} else {
					error = 8; // el certificado no es una autoridad
					recordKeyStore();
				}

			} else
				error = 52;

		} catch (CertificateExpiredException cee) {
			// The expiry and not-yet-valid exceptions are caught before CertificateException
			// because they are its subclasses; in the reverse order the code would not compile.
			error = 32;
		} catch (CertificateNotYetValidException cnyve) {
			error = 33;
		} catch (CertificateException ce) {
			error = 6;
		} catch (KeyStoreException kse) {
			error = 12;
		} catch (X509ExtensionInitException xeie) {
			error = 30;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * insertKeyEntry(byte[] p12In, String passP12) Inserta una entrada de tipo
	 * keyEntry que contiene un certificado con su clave privada, almacenados
	 * en un fichero PKCS12
	 * 
	 * @param String
	 *            passP12 Es la password del fichero PKCS12.
	 * @param byte[]
	 *            p12In Es el PKCS12 en un byte[]
	 * @return 0 si se ha guardado correctamente o el código del error
	 */
	public int insertKeyEntry(byte[] p12In, String passP12) {

		int error = 0;
		ByteArrayInputStream pkcs12;
		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}

			pkcs12 = new ByteArrayInputStream(p12In);

			// The PKCS12 must be decrypted with passP12 before its bags can be read. A wrong
			// password surfaces as PKCSException and gives 47.
			PKCS12 p12 = new PKCS12(pkcs12);

			// decrypt everything
			p12.decrypt(passP12.toCharArray());

			CertificateBag[] certBag = p12.getCertificateBags();
			// Only the first certificate bag is used, and the stored chain holds just that
			// certificate. A PKCS12 with no certificate bags ends in an
			// ArrayIndexOutOfBoundsException that is not caught here.
			X509Certificate cert = certBag[0].getCertificate();

			// generamos un alias llave para el keyStore
			String alias = cert.getIssuerDN().toString()
					+ cert.getSerialNumber().toString();

			X509Certificate[] chain = new X509Certificate[1];
			chain[0] = cert;
			// Both expired and not yet valid certificates refuse the entry (32 and 33), and the
			// certificate must pass isRevoked before anything is stored.
			cert.checkValidity();

			int revocado = isRevoked(cert);

			if (revocado == 0) {

				boolean encontrado = false;
				Vector listaAlias = new Vector();

				// obtenemos todos los alias del keyStore
				error = getAliasKeyStore(listaAlias);
				for (int i = 0; i < listaAlias.size(); i++) {

					if (alias.equals((String) listaAlias.elementAt(i))) {
						encontrado = true; // nos ha encontrado un certificado
											// con el mismo alias
						break;
					}
				}
				// Aquí estamos insertando el certificado en el llavero
				if (!encontrado) {
					KeyBag kB = p12.getKeyBag();
					PrivateKey pKey = kB.getPrivateKey();

					// Every private key entry is protected with the keystore password itself.
					// getPrivateKey always recovers keys with passContenedorSeguro, and
					// changePasswordCS re-protects every key entry, so this rule must hold for any
					// new key entry.
					repositorio.setKeyEntry(alias, pKey, passContenedorSeguro
							.toCharArray(), chain);
					recordKeyStore();
				} else
					error = 14;

				pkcs12.close();
				// This write also runs for a duplicate alias, when nothing was added.
				recordKeyStore();
			} else
				error = revocado;

		} catch (KeyStoreException kse) {
			error = 12;
		} catch (PKCSException pkcse) {
			error = 47;
		} catch (CertificateExpiredException cee) {
			error = 32;
		} catch (CertificateNotYetValidException cnyve) {
			error = 33;
		} catch (FileNotFoundException fnfe) {
			error = 40;
		} catch (IOException ioe) {
			error = 29;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	/**
	 * Lista los certificados del KeyStore
	 * 
	 * @param Vector
	 *            issuerOut
	 * @param Vector
	 *            snOut
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int enumCertsCS(Vector issuerOut, Vector snOut) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}
		}

		Vector aliases = new Vector();
		error = getAliasKeyStore(aliases);

		// Si no hay certificados en el CS
		if (aliases.size() == 0) {
			// An empty store gives 10 and leaves both vectors untouched.
			error = 10;
			return error;
		}

		// Recuperamos el isuer y la serie de los certificados del CS
		try {

			for (int i = 0; i < aliases.size(); ++i) {
				ByteArrayOutputStream certOut = new ByteArrayOutputStream();
				int getcert = getCertificate((String) aliases.elementAt(i),
						certOut);
				if (getcert != 0) {
					error = getcert;
					return error;
				}
				X509Certificate x509cert = new X509Certificate(certOut
						.toByteArray());
				Principal is = x509cert.getIssuerDN();
				BigInteger sn = x509cert.getSerialNumber();
				// issuerOut receives Principal objects and snOut receives BigInteger values,
				// unlike listarCAs, which returns strings. Both vectors are appended to, not
				// cleared, and stay index-aligned.
				issuerOut.addElement(is);
				snOut.addElement(sn);
				certOut.close();
			}

		} catch (CertificateException ce) {
			error = 42;
		} catch (IOException ce) {
			error = 56;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Abre el KeyStore
	 * 
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public synchronized int openKeyStore() {
		int error = 0;

		// A null store here means the constructor never created a KeyStore object, so there is
		// nothing to load into.
		if (repositorio == null) {
			error = 11;
			return error;
		}

		try {
			File ficheroks = new File(pathContenedorSeguro + KS_FILENAME);
			// si existe el fichero lo carga y calcula su hash
			if (ficheroks.exists()) {
				FileInputStream ff = new FileInputStream(ficheroks);
				// load reads through its own stream, so ff is still at the start when it is read
				// for the hash. KeyStore.load reports a wrong password as IOException, which is
				// mapped to 11 below.
				repositorio.load(new BufferedInputStream(new FileInputStream(
						ficheroks)), passContenedorSeguro.toCharArray());
				byte[] temp = new byte[ff.available()];
				ff.read(temp);

				Miscelanea funciones = new Miscelanea();
				AlgoritmosHash alg = new AlgoritmosHash();
				alg.setAlgorithm("sha");

				ByteArrayOutputStream temphash = new ByteArrayOutputStream();
				funciones.newHash(alg.getAlgorithm(), temp, temphash);

				hash_repositorio = temphash.toString("ISO8859_1");
				ff.close();
				temphash.close();
			} else
				error = 2;

		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (CertificateException ce) {
			error = 28;
		} catch (NoSuchAlgorithmException nsae) {
			error = 27;
		} catch (IOException ioe) {
			error = 11;
		}
		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Devuelve el certificado que se encuentra almacenado en el CS con el
	 * emisor y número de serie pasados por parámetro.
	 * 
	 * @param String
	 *            issuerIn Emisor del certificado del CS
	 * @param String
	 *            snIn Número de serie del certificado del CS
	 * @param ByteArrayOutputStream
	 *            certOut Salida con el certificado de clave pública almacenado
	 *            en el CS
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int getCertCS(String issuerIn, String snIn,
			ByteArrayOutputStream certOut) {
		int error = 0;
		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}

			boolean encontrado = false;

			Vector aliases = new Vector();
			error = getAliasKeyStore(aliases);

			// Recuperamos el isuer y la serie de los certificados del CS
			for (int i = 0; i < aliases.size(); ++i) {
				ByteArrayOutputStream certSalida = new ByteArrayOutputStream();
				int getcert = getCertificate((String) aliases.elementAt(i),
						certSalida);
				if (getcert != 0) {
					error = getcert;
					return error;
				}
				X509Certificate x509cert = new X509Certificate(certSalida
						.toByteArray());

				// Matching uses the DN text and the decimal serial, so issuerIn must be written
				// exactly as getIssuerDN().toString() prints it.
				if (x509cert.getIssuerDN().toString().equals(issuerIn)
						&& x509cert.getSerialNumber().toString().equals(snIn)) {

					certOut.write(x509cert.toByteArray());
					encontrado = true;
					break;
				}
				certSalida.close();
			}

			if (!encontrado)
				error = 13;

		} catch (IOException ioe) {
			error = 56;
		} catch (CertificateException ce) {
			error = 42;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Devuelve el certificado que se encuentra almacenado en el CS con el
	 * issuer y subject pasado como parámetro.
	 * 
	 * @param String
	 *            issuerIn Emisor del certificado del CS
	 * @param String
	 *            subjectIn Sujeto del certificado del CS
	 * @param ByteArrayOutputStream
	 *            certOut Salida con el certificado de clave pública almacenado
	 *            en el CS
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int getCertIssuerSubjectCS(String issuerIn, String subjectIn,
			ByteArrayOutputStream certOut) {
		int error = 0;
		try {

			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}

			boolean encontrado = false;

			Vector aliases = new Vector();
			error = getAliasKeyStore(aliases);

			// Recuperamos el isuer y el sujeto de los certificados del CS
			for (int i = 0; i < aliases.size(); ++i) {
				ByteArrayOutputStream certSalida = new ByteArrayOutputStream();
				int getcert = getCertificate((String) aliases.elementAt(i),
						certSalida);
				if (getcert != 0) {
					error = getcert;
					return error;
				}
				X509Certificate x509cert = new X509Certificate(certSalida
						.toByteArray());

				// The first entry in enumeration order whose issuer and subject strings both match
				// is returned.
				if (x509cert.getIssuerDN().toString().equals(issuerIn)
						&& x509cert.getSubjectDN().toString().equals(subjectIn)) {

					certOut.write(x509cert.toByteArray());
					encontrado = true;
					break;
				}
				certSalida.close();
			}

			if (!encontrado)
				error = 13;

		} catch (IOException ioe) {
			error = 56;
		} catch (CertificateException ce) {
			error = 42;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Devuelve el certificado de la CA buscada dentro del CS
	 * 
	 * @param String
	 *            issuerIn
	 * @param byte[]
	 *            authorityIn
	 * @param ByteArrayOutputStream
	 *            certOut Salida con el certificado de la CA
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int getCAFromKeyStore(String issuerIn, byte[] authorityIn,
			ByteArrayOutputStream certOut) {
		int error = 0;
		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}

			boolean encontrado = false;

			Vector aliases = new Vector();
			error = getAliasKeyStore(aliases);

			// Recuperamos los certificados de CA del CS
			for (int i = 0; i < aliases.size(); ++i) {
				ByteArrayOutputStream certSalida = new ByteArrayOutputStream();
				int getcert = getCertificate((String) aliases.elementAt(i),
						certSalida);
				if (getcert != 0) {
					error = getcert;
					return error;
				}
				X509Certificate x509cert = new X509Certificate(certSalida
						.toByteArray());

				BasicConstraints BC = (BasicConstraints) x509cert
						.getExtension(BasicConstraints.oid);
				// Only entries whose BasicConstraints marks them as CA are considered. End-entity
				// certificates with a matching subject are skipped.
				if (BC != null && BC.ca()) {

					// si se dispone del identificador de la autoridad se
					// comprueba que coincida con el de la CA
					if (authorityIn != null) {
						// authorityIn is wrapped as a SubjectKeyIdentifier so both identifiers are
						// compared through the same toString form.
						SubjectKeyIdentifier ski2 = new SubjectKeyIdentifier(
								authorityIn);
						SubjectKeyIdentifier ski = (SubjectKeyIdentifier) x509cert
								.getExtension(SubjectKeyIdentifier.oid);
						// una CA sin identificador de clave se compara solo por
						// el nombre
						if (x509cert.getSubjectDN().toString().equals(issuerIn)
								&& (ski == null || ski.toString().equals(ski2.toString()))) {

							encontrado = true;
							certOut.write(x509cert.toByteArray());
							break;
						}
						certSalida.close();
					} else {
						// si no podemos comprobar que al menos el issuer y el
						// sujeto coinciden
						if (x509cert.getSubjectDN().toString().equals(issuerIn)) {

							certOut.write(x509cert.toByteArray());
							encontrado = true;
							break;
						}
						certSalida.close();
					}
				}
			}

			if (!encontrado)
				error = 13;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (CertificateException ce) {
			error = 42;
		} catch (X509ExtensionInitException xeie) {
			error = 30;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Funcion para comprobar si el certificado pasado como parametro es
	 * correcto. Comprueba que el certificado no este revocado, viendo la CRL de
	 * la entidad emisora de dicho certificado o mediante el OCSP.
	 * 
	 * @param X509Certificate
	 *            x509cert certificado a analizar.
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int isRevoked(X509Certificate x509cert) {

		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		try {
			SubjectInfoAccess SIA = (SubjectInfoAccess) x509cert.getExtension(SubjectInfoAccess.oid);

			// Self-signed certificates and certificates with SubjectInfoAccess are not checked and
			// get 0. This lets comprobar call this method on every member of a chain, root
			// included.
			if (!x509cert.getIssuerDN().equals(x509cert.getSubjectDN()) && SIA == null) {
				String issuer = x509cert.getIssuerDN().toString();
				AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) x509cert
						.getExtension(AuthorityKeyIdentifier.oid);

				ByteArrayOutputStream cacert = new ByteArrayOutputStream();
				if (aki != null) {
					byte[] authority = aki.getKeyIdentifier();
					// The code returned by getCAFromKeyStore is overwritten below. What decides
					// the outcome is whether cacert received any bytes; if not, the result is 22.
					error = getCAFromKeyStore(issuer, authority, cacert);
				} else
					error = getCAFromKeyStore(issuer, null, cacert);

				if (cacert.size() > 0) {
					X509Certificate CACert = new X509Certificate(cacert
							.toByteArray());
					ByteArrayOutputStream hash = new ByteArrayOutputStream();
					ByteArrayOutputStream nuevohash64 = new ByteArrayOutputStream();
					// The CRL file name comes from the CA certificate's own issuer DN plus its
					// serial. That text is hashed, Base64 encoded, and each '/' is replaced by
					// '_', because Base64 output may contain '/', which is the path separator. For
					// example, a CA issued by "CN=Root" with serial 7 hashes the text "CN=Root7".
					// writeCRL and extractCrl build the same name, so all three must change
					// together.
					String nombrecrl = CACert.getIssuerDN().toString()
							+ CACert.getSerialNumber().toString();
					Miscelanea funciones = new Miscelanea();

					AlgoritmosHash alg = new AlgoritmosHash();
					alg.setAlgorithm("sha");

					funciones.newHash(alg.getAlgorithm(), nombrecrl
							.getBytes("ISO8859_1"), hash, true);
					funciones.binBase64(hash.toByteArray(), nuevohash64);
					String htemporal = nuevohash64.toString("ISO8859_1");
					htemporal = htemporal.replace('/', '_');
					String pathcompleto = pathContenedorSeguro + htemporal
							+ ".crl";

					File crl = new File(pathcompleto);
					boolean CRL_desactualizada = false;
					if (crl.exists()) {
						// comprobamos si la CRL ha superado su nextUpdate
						Date fecha_actual = new Date();
						X509CRL x509crl = new X509CRL(new BufferedInputStream(
								new FileInputStream(crl)));
						// A positive compareTo means the current time is past nextUpdate. A CRL
						// whose nextUpdate was yesterday is handled like a missing one, and the
						// certificate goes to OCSP instead.
						if (fecha_actual.compareTo(x509crl.getNextUpdate()) > 0)
							CRL_desactualizada = true;
					}
					if (!crl.exists() || CRL_desactualizada) { 
						// certificados de esta CA no se validan por OCSP
						X509Certificate CACert_b = new X509Certificate(cacert
								.toByteArray());
						// Certificates issued by the CA with exactly this subject string are not
						// sent to OCSP. Without a current CRL they get 1201 rather than a
						// revocation result.
						if (CACert_b.getSubjectDN().toString().trim()
								.equals("OU=EL-PV,O=Eusko Legebiltzarra - Parlamento Vasco")) {
							error = 1201;
							return error;
						}
						// las CAs no se validan por OCSP
						BasicConstraints BC = (BasicConstraints) x509cert
								.getExtension(BasicConstraints.oid);
						// A CA certificate without a current CRL returns 0 with no further check.
						if (BC != null && !(BC.toString().equals("CA: no"))
								&& BC.ca()) {
							return error;
						}
						// no se puede validar el OCSP a traves del OCSP
						if (isOCSP(x509cert.getEncoded())) {
							return error;
						}

						// sin CRL vigente se consulta el OCSP
						AccesoOCSP ao = new AccesoOCSP();
						// A responder URL set through setResponder or setResponderTSA takes
						// precedence. When it is null or empty, AccesoOCSP takes the responder
						// from this container's TSA entry.
						if (this.urlOCSP != null && !this.urlOCSP.equals("")) 
							ao.setResponder(this.urlOCSP);
						else 
							ao.setResponderTSA(pathContenedorSeguro, passContenedorSeguro);						

						ByteArrayOutputStream responseOCSPOut = new ByteArrayOutputStream();
						ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
						ByteArrayOutputStream responseValue = new ByteArrayOutputStream();

						error = ao.requestOCSP(x509cert
								.getEncoded(), pathContenedorSeguro,
								passContenedorSeguro, responseOCSPOut,
								responseDateOut, responseValue);

						if (error != 0) {
							return error;
						} else {

							// Any status other than "good", compared ignoring case, gives 64.
							// Nonzero codes from requestOCSP are passed back unchanged.
							if (!responseValue.toString("ISO8859_1")
									.equalsIgnoreCase("good")) {
								error = 64;
								return error;
							}
						}
					} else {
						// verificamos que el certificado de la CA nos
						// proporcione la clave publica para la CRL

						X509CRL x509crl = new X509CRL(new BufferedInputStream(
								new FileInputStream(crl)));
						// The CRL must verify under the public key of the CA found in the store
						// before its entries are used. A bad signature gives 34, an unusable key
						// 35.
						x509crl.verify(CACert.getPublicKey());

						// For a CA that is not a root, the chain of the CRL issuer up to a root is
						// rebuilt and passed to comprobar, which calls isRevoked again on each
						// chain member. Any failure there is reported as 48. A root CA's CRL is
						// accepted on its signature alone.
						if (!CACert.getIssuerDN().equals(CACert.getSubjectDN())) {
							Vector listacerts = new Vector();
							int erroropen = getCertificateChain(x509crl,
									listacerts);
							if (erroropen != 0) {
								error = erroropen;
								return error;
							}

							X509Certificate cadena[] = new X509Certificate[listacerts
									.size()];

							for (int i = 0; i < listacerts.size(); ++i) {
								cadena[i] = (X509Certificate) listacerts
										.elementAt(i);
							}
							error = comprobar(cadena);
							if (error != 0) {
								error = 48;
								return error;
							}
						}
						cacert.close();
						hash.close();
						nuevohash64.close();
						// Only a certificate listed in a current, verified CRL yields 21. Reaching
						// the end of this branch means it is not listed.
						if (x509crl.isRevoked(x509cert)) {
							error = 21;
							return error;
						}
						// el certificado no aparece en la CRL
						error = 0;
					}
				} else {
					error = 22;
					return error;
				}
			}
		} catch (X509ExtensionInitException xeie) {
			error = 30;
		} catch (SignatureException se) {
			error = 34;
		} catch (InvalidKeyException ike) {
			error = 35;
		} catch (NoSuchAlgorithmException nsae) {
			error = 27;
		} catch (NoSuchProviderException nspe) {
			error = 25;
		} catch (CertificateException ce) {
			error = 28;
		} catch (CRLException crle) {
			error = 37;
		} catch (FileNotFoundException fnfe) {
			error = 23;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;

	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Funcion para comprobar si la cadena de CA's es correcta
	 * 
	 * @param X509Certificate[]
	 *            certChain Vector con la cadena de CA's del certificado a
	 *            analizar
	 * @see com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro#isRevoked(X509Certificate
	 *      cert)
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int comprobar(X509Certificate[] certChain) {

		int error = 0;

		// comprobamos que ningún certificado de la cadena esté revocado
		for (int z = 0; z < certChain.length; ++z) {
			// Revocation is checked for the whole chain before any signature is checked, and the
			// first revocation failure is returned at once.
			error = isRevoked(certChain[z]);
			if (error != 0)
				return error;
		}// for
		if (error == 0) {
			for (int i = 0; i < certChain.length; ++i) {
				// Verificamos que los certificados no estén caducados
				try {
					// Validity failures record 32 or 33 but do not stop the loop. The last
					// validity failure seen is returned when no signature check fails.
					certChain[i].checkValidity();
				} catch (CertificateExpiredException cee) {
					error = 32;
				} catch (CertificateNotYetValidException cnyve) {
					error = 33;
				}

				// The chain must be ordered leaf first and root last, as getCertificateChain
				// builds it. Each certificate is verified with the key of the next one, and the
				// last with its own key, so the last one must be self-signed.
				try {
					// comprobamos que los valores de firma sea correcta
					if (i < certChain.length - 1)
						certChain[i].verify(certChain[i + 1].getPublicKey());
					else
						certChain[i].verify();

				} catch (CertificateException ce) {
					error = 28;
					return error;
				} catch (NoSuchAlgorithmException nsae) {
					error = 27;
					return error;
				} catch (InvalidKeyException ike) {
					error = 35;
					return error;
				} catch (NoSuchProviderException nspe) {
					error = 25;
					return error;
				} catch (SignatureException se) {
					error = 34;
					return error;
				}

			}
		}// if isRevoked certChain
		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Devuelve la clave privada del certificado pasado como parámetro
	 * 
	 * @param String
	 *            issuerIn
	 * @param String
	 *            snIn
	 * 
	 * @return La clave privada o null si no se encuentra
	 */
	public PrivateKey getPrivateKeyFromKeyStore(String issuerIn, String snIn) {
		PrivateKey pk = null;
		boolean encontrado = false;
		// The alias is rebuilt as issuer plus serial, so this finds only entries stored under that
		// rule, not pending PKCS10 keys stored under a public key hash. A key that cannot be
		// recovered also gives null.
		String comparar = issuerIn + snIn;

		Vector aliases = new Vector();
		getAliasKeyStore(aliases);

		// Recuperamos el isuer y la serie de los certificados del CS
		for (int i = 0; i < aliases.size(); ++i) {
			if (comparar.equals((String) aliases.elementAt(i))) {
				pk = getPrivateKey(comparar);
				encontrado = true;
				break;
			}
		}

		if (!encontrado)
			pk = null;

		return pk;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función eliminara un certificado del keyStore. Es decir el
	 * certificado con el issuer y la serie pasado por parametro sera eliminado.
	 * Si no lo encuentra en el keyStore devolvera error
	 * 
	 * @param String
	 *            issuerIn Emisor del certificado a eliminar
	 * @param String
	 *            snIn numero de serie del certificado a eliminar
	 * 
	 * @return 0 si se ha podido eliminar o el código del error
	 */
	public int removeCertCS(String issuerIn, String snIn) {
		int error = 0;
		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}

			boolean encontrado = false;
			String alias = issuerIn + snIn;

			Vector aliases = new Vector();
			error = getAliasKeyStore(aliases);

			// Recuperamos el isuer y la serie de los certificados del CS
			for (int i = 0; i < aliases.size(); ++i) {
				if (alias.equals((String) aliases.elementAt(i))) {
					encontrado = true;
					break;
				}
			}
			if (encontrado)
				repositorio.deleteEntry(alias);
			// The store is written whether or not the alias was found; a missing alias gives 13.
			recordKeyStore();
			if (!encontrado)
				error = 13;
		} catch (KeyStoreException kse) {
			error = 12;
		}
		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Cambia la contraseña del keyStore abierto anteriormente.
	 * 
	 * @param String
	 *            oldPassword contraseña antigua.
	 * @param String
	 *            newPassword contraseña nueva.
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public synchronized int changePasswordCS(String oldPassword,
			String newPassword) {

		int error = 0;

		try {
			// The old password is checked against the password held in memory, not against the
			// file. A mismatch gives 11.
			if (oldPassword.equals(passContenedorSeguro)) {// si
															// coinciden
															// las
															// contraseñas
															// la
															// cambio

				File ficheroks = new File(pathContenedorSeguro + KS_FILENAME);
				FileInputStream fic = new FileInputStream(ficheroks);

				if (ficheroks.exists()) {

					// The store is reloaded from the file with the current password before
					// re-keying, so the entries re-protected are the ones on disk.
					repositorio.load(fic, passContenedorSeguro.toCharArray());

					// extraigo las claves privadas y cambio sus
					// contraseñas

					Enumeration conjunto = repositorio.aliases();
					X509Certificate[] cadenaTemporal;

					String aliasTemporal;
					Key keyTemporal;
					X509Certificate certTemporal;
					while (conjunto.hasMoreElements()) {

						aliasTemporal = (String) conjunto.nextElement();

						// Because each key entry carries the keystore password, each one must be
						// re-protected with the new password. Otherwise getPrivateKey, which uses
						// passContenedorSeguro, could no longer recover the keys after the change.
						if (repositorio.isKeyEntry(aliasTemporal)) {
							keyTemporal = repositorio.getKey(
									aliasTemporal, oldPassword.toCharArray());
							certTemporal = (X509Certificate) repositorio
									.getCertificate(aliasTemporal);

							// The rebuilt entry keeps only the end certificate, so a key entry
							// stored with a longer chain comes back with a chain of one.
							cadenaTemporal = new X509Certificate[1];
							cadenaTemporal[0] = certTemporal;

							// borro la entrada
							repositorio.deleteEntry(aliasTemporal);

							// y genero otra nueva con la nueva contraseña
							repositorio.setKeyEntry(aliasTemporal, keyTemporal,
									newPassword.toCharArray(), cadenaTemporal);
						}
					}
					fic.close();

					FileOutputStream foc = new FileOutputStream(
							ficheroks);
					repositorio.store(foc, newPassword.toCharArray());
					foc.close();
					passContenedorSeguro = newPassword;
					// Dropping the path entry makes the next getInstance build a new instance,
					// which then opens the file with the new password.
					contenedor_instancias.remove(pathContenedorSeguro);

					// lectura para generar el nuevo hash para el ks
					FileInputStream ff = new FileInputStream(
							pathContenedorSeguro + KS_FILENAME);
					// The hash is refreshed from the rewritten file so this instance's own write
					// is not taken for an outside change.
					byte[] temp = new byte[ff.available()];
					ff.read(temp);

					Miscelanea funciones = new Miscelanea();
					AlgoritmosHash alg = new AlgoritmosHash();
					alg.setAlgorithm("sha");

					ByteArrayOutputStream temphash = new ByteArrayOutputStream();
					funciones.newHash(alg.getAlgorithm(), temp, temphash);

					hash_repositorio = temphash.toString("ISO8859_1");
					ff.close();
					temphash.close();

				} else
					// el fichero no existe
					error = 2;
			} else
				error = 11;// error en la contraseña del contenedor
		} catch (IOException ioe) {
			error = 15;
		} catch (UnrecoverableKeyException urke) {
			error = 41;
		} catch (NullPointerException ioe) {
			error = 11;
		} catch (CertificateException ce) {
			error = 28;
		} catch (NoSuchAlgorithmException nsae) {
			error = 27;
		} catch (KeyStoreException kse) {
			error = 12;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Importa un PKCS12 a nuestro modulo. Descifra el fichero y escribe el
	 * certificado en un ByteArrayOutputStream
	 * 
	 * @param byte[]
	 *            pkcs12 es un PKCS12 en un byte[]
	 * @param String
	 *            passIn contraseña.
	 * @param ByteArrayOutputStream
	 *            certOut devuelve el certificado en un ByteArrayOutputStream
	 * 
	 * @return 0 si se ha importado o el código del error.
	 */
	public int importPKCS12(byte[] pkcs12, String passIn, PrivateKey pkOut,
			ByteArrayOutputStream certOut) {
		int error = 0;

		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}
			 
			ByteArrayInputStream bis = new ByteArrayInputStream(pkcs12);
			PKCS12 p12 = new PKCS12(bis);

			// decrypt everything
			p12.decrypt(passIn.toCharArray());

			CertificateBag[] certBag = p12.getCertificateBags();

			// Only the first certificate bag is read.
			CertificateBag cert = certBag[0];

			X509Certificate x509cert = cert.getCertificate();

			KeyBag kB = p12.getKeyBag();

			pkOut = kB.getPrivateKey();

			certOut.write(x509cert.toByteArray());
			bis.close();
			// Closing a ByteArrayOutputStream has no effect, so the caller can still read certOut.
			certOut.close();
		} catch (IOException ioe) {
			error = 56;
		} catch (PKCSParsingException ppe) {
			error = 31;
		} catch (PKCSException pe) {
			error = 38;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Empaqueta el certificado y la clave privada pasados en un PKCS12 cifrado
	 * con la contraseña indicada.
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	private int exportPKCS12(byte[] certIn, PrivateKey pkeyin, String pass12,
			ByteArrayOutputStream pfx) {
		// Same packaging as the public exportPKCS12, but with no friendly name or local key id on
		// the bags.
		int error = 0;

		try {
			ByteArrayInputStream cert = new ByteArrayInputStream(certIn);
			KeyBag keyBag = new KeyBag(pkeyin);
			CertificateBag[] certBags = new CertificateBag[1];
			X509Certificate x509cert = new X509Certificate(certIn);
			certBags[0] = new CertificateBag(x509cert);
			PKCS12 p12 = new PKCS12(keyBag, certBags);
			p12.encrypt(pass12.toCharArray());
			p12.writeTo(pfx);
			cert.close();
		} catch (CertificateException ce) {
			error = 28;
		} catch (IOException ioe) {
			error = 56;
		} catch (PKCSParsingException ppe) {
			error = 31;
		} catch (PKCSException pe) {
			error = 38;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Devuelve en pfx un PKCS12 con el certificado del emisor y número de serie
	 * indicados y su clave privada, cifrado con la contraseña pass12.
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int exportPKCS12(String issuerIn, String snIn, String pass12,
			ByteArrayOutputStream pfx) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}
		}

		try {
			// The key is looked up under the issuer-and-serial alias. When none is found the
			// result is 19, before the certificate is fetched.
			PrivateKey pkeyin = getPrivateKeyFromKeyStore(issuerIn, snIn);
			if (pkeyin != null) {
				ByteArrayOutputStream cert = new ByteArrayOutputStream();
				int errorcert = getCertCS(issuerIn, snIn, cert);
				if (errorcert == 0) {
					X509Certificate x509cert = new X509Certificate(cert
							.toByteArray());
					String aliasPkcs12 = x509cert.getIssuerDN().toString()
							+ x509cert.getSerialNumber().toString();

					// identificador local que enlaza la clave con el certificado
					byte[] keyId = { 1, 2, 3, 4 };
					// The same keyId value must be set on the key bag and on the certificate bag,
					// because readers of the PKCS12 pair the key with its certificate through it.
					// The alias is also set as friendly name on both.
					KeyBag keyBag = new KeyBag(pkeyin, aliasPkcs12, keyId);
					CertificateBag[] certBags = new CertificateBag[1];
					certBags[0] = new CertificateBag(x509cert);
					certBags[0].setFriendlyName(aliasPkcs12);
					certBags[0].setLocalKeyID(keyId);
					PKCS12 p12 = new PKCS12(keyBag, certBags);
					p12.encrypt(pass12.toCharArray());
					p12.writeTo(pfx);
					pfx.close();
					cert.close();
				} else
					error = errorcert;
			} else
				error = 19;
		} catch (CertificateException ce) {
			error = 28;
		} catch (IOException ioe) {
			error = 56;
		} catch (PKCSParsingException ppe) {
			error = 31;
		} catch (PKCSException pe) {
			error = 38;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Extrae del directorio LDAP los certificados de CA (atributo
	 * cACertificate) de las entradas encontradas.
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int extractCert_LDAP(String servidor, int puerto, String login,
			String ldappass, String rama, String nombreat, String valorat,
			ByteArrayOutputStream certOut) {
		int error = 0;

		try {
			boolean encontrado = false;
			LDAPConnection ldap = new LDAPConnection();
			ldap.connect(servidor, puerto, login, ldappass);

			// The filter is rama, "=", nombreat, and valorat is the search base. For example, rama
			// "cn" and nombreat "Root CA" give the filter "cn=Root CA", searched through the whole
			// subtree under valorat.
			String ramanombre = rama + "=" + nombreat;
			LDAPSearchResults res = ldap.search(valorat, LDAPConnection.SCOPE_SUB, ramanombre, null,
					false);
			while (res.hasMoreElements()) {
				LDAPEntry findEntry = res.next();
				LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
				Enumeration enumAttrs = findAttrs.getAttributes();
				LDAPAttribute anAttr = null;
				while (enumAttrs.hasMoreElements()) {
					anAttr = (LDAPAttribute) enumAttrs.nextElement();
					String attrName = anAttr.getName();
					// The name is compared in full, ignoring case, so an attribute named
					// "cACertificate;binary" is not taken.
					if (attrName.equalsIgnoreCase("cACertificate")) {
						Enumeration enumVals = anAttr.getByteValues();
						while (enumVals.hasMoreElements()) {
							encontrado = true;
							byte[] aVal = (byte[]) enumVals.nextElement();
							// Values of every matching attribute in every returned entry are
							// appended one after another. With several matches, certOut holds
							// concatenated encodings rather than a single certificate.
							certOut.write(aVal);
						}
					}
				}
			}
			certOut.close();
			ldap.disconnect();

			// A successful search with no matching attribute still gives 51.
			if (!encontrado)
				error = 51;
		} catch (LDAPException ldape) {
			error = 36;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Extrae del directorio LDAP la certificateRevocationList de las entradas
	 * encontradas.
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int extractCrl_LDAP(String servidor, int puerto, String login,
			String ldappass, String rama, String nombreat, String valorat,
			ByteArrayOutputStream crlOut) {
		int error = 0;

		try {
			boolean encontrado = false;
			LDAPConnection ldap = new LDAPConnection();
			ldap.connect(servidor, puerto, login, ldappass);

			String ramanombre = rama + "=" + nombreat;
			LDAPSearchResults res = ldap.search(valorat, LDAPConnection.SCOPE_SUB, ramanombre, null,
					false);
			while (res.hasMoreElements()) {
				LDAPEntry findEntry = res.next();
				LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
				Enumeration enumAttrs = findAttrs.getAttributes();
				LDAPAttribute anAttr = null;
				while (enumAttrs.hasMoreElements()) {
					anAttr = (LDAPAttribute) enumAttrs.nextElement();
					String attrName = anAttr.getName();
					// The prefix tests in these two spellings also accept names with options such
					// as ";binary". A name with any other mix of upper and lower case is skipped.
					if (attrName.startsWith("certificateRevocationList")) {
						Enumeration enumVals = anAttr.getByteValues();
						while (enumVals.hasMoreElements()) {
							encontrado = true;
							byte[] aVal = (byte[]) enumVals.nextElement();
							crlOut.write(aVal);
						}
					}
					if (attrName.startsWith("certificaterevocationlist")) {
						Enumeration enumVals = anAttr.getByteValues();
						while (enumVals.hasMoreElements()) {
							encontrado = true;
							byte[] aVal = (byte[]) enumVals.nextElement();
							crlOut.write(aVal);
						}
					}
				}
			}
			crlOut.close();
			ldap.disconnect();

			if (!encontrado)
				error = 51;
		} catch (LDAPException ldape) {
			error = 36;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Extrae del directorio LDAP la authorityRevocationList de las entradas
	 * encontradas.
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int extractArl_LDAP(String servidor, int puerto, String login,
			String ldappass, String rama, String nombreat, String valorat,
			ByteArrayOutputStream crlOut) {
		int error = 0;

		try {
			boolean encontrado = false;
			LDAPConnection ldap = new LDAPConnection();
			ldap.connect(servidor, puerto, login, ldappass);

			String ramanombre = rama + "=" + nombreat;
			LDAPSearchResults res = ldap.search(valorat, LDAPConnection.SCOPE_SUB, ramanombre, null,
					false);
			while (res.hasMoreElements()) {
				LDAPEntry findEntry = res.next();
				LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
				Enumeration enumAttrs = findAttrs.getAttributes();
				LDAPAttribute anAttr = null;
				while (enumAttrs.hasMoreElements()) {
					anAttr = (LDAPAttribute) enumAttrs.nextElement();
					String attrName = anAttr.getName();
					// Same two-spelling prefix rule as extractCrl_LDAP, applied to the authority
					// revocation list attribute.
					if (attrName.startsWith("authorityRevocationList")) {
						Enumeration enumVals = anAttr.getByteValues();
						while (enumVals.hasMoreElements()) {
							encontrado = true;
							byte[] aVal = (byte[]) enumVals.nextElement();
							crlOut.write(aVal);
						}
					}
					if (attrName.startsWith("authorityrevocationlist")) {
						Enumeration enumVals = anAttr.getByteValues();
						while (enumVals.hasMoreElements()) {
							encontrado = true;
							byte[] aVal = (byte[]) enumVals.nextElement();
							crlOut.write(aVal);
						}
					}
				}
			}
			crlOut.close();
			ldap.disconnect();

			if (!encontrado)
				error = 51;
		} catch (LDAPException ldape) {
			error = 36;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Extrae del directorio LDAP los certificados de usuario (atributo
	 * userCertificate;binary) de las entradas encontradas.
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int extractUserCertificate_LDAP(String servidor, int puerto,
			String login, String ldappass, String rama, String nombreat,
			String valorat, ByteArrayOutputStream certOut) {
		int error = 0;

		try {
			boolean encontrado = false;
			LDAPConnection ldap = new LDAPConnection();
			ldap.connect(servidor, puerto, login, ldappass);

			String ramanombre = rama + "=" + nombreat;
			LDAPSearchResults res = ldap.search(valorat, LDAPConnection.SCOPE_SUB, ramanombre, null,
					false);
			while (res.hasMoreElements()) {
				LDAPEntry findEntry = res.next();
				LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
				Enumeration enumAttrs = findAttrs.getAttributes();
				LDAPAttribute anAttr = null;
				while (enumAttrs.hasMoreElements()) {
					anAttr = (LDAPAttribute) enumAttrs.nextElement();
					String attrName = anAttr.getName();
					// Only the ";binary" form of the name is taken, ignoring case; a plain
					// "userCertificate" attribute is skipped.
					if (attrName.equalsIgnoreCase("userCertificate;binary")) {
						Enumeration enumVals = anAttr.getByteValues();
						while (enumVals.hasMoreElements()) {
							encontrado = true;
							byte[] aVal = (byte[]) enumVals.nextElement();
							certOut.write(aVal);
						}
					}
				}
			}
			certOut.close();
			ldap.disconnect();

			if (!encontrado)
				error = 51;
		} catch (LDAPException ldape) {
			error = 36;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	/**
	 * Funcion que devuelve la privateKey de un fichero PKCS12 que se le pasa
	 * Descifra el fichero y extrae la privateKey. Devuelve el objeto privatekey
	 * 
	 * @param String
	 *            path es el directorio del fichero PKCS12.
	 * @param String
	 *            fichero es el nombre del fichero PKCS12.
	 * @param String
	 *            pass es la contraseña del fichero PKCS12
	 * 
	 * @return Devuelve la clave privada del fichero
	 */
	public PrivateKey getPrivateKeyFromPKCS12File(String path, String fichero,
			String pass) {

		PrivateKey pKey = null;
		try {

			if (!path.endsWith(File.separator))
				path = path + File.separator;

			File fcertificado = new File(path + fichero);
			FileInputStream ff = new FileInputStream(fcertificado);

			// The file is read in a single call into a buffer sized from its length.
			byte[] pkcs12 = new byte[(int) fcertificado.length()];

			ff.read(pkcs12);
			ff.close();

			// parse pkcs#12
			ByteArrayInputStream bis = new ByteArrayInputStream(pkcs12);
			PKCS12 p12 = new PKCS12(bis);

			// decrypt everything
			p12.decrypt(pass.toCharArray());

			// recuperamos los certificados
			CertificateBag[] certBag = p12.getCertificateBags();
			CertificateBag.getCertificates(certBag);

			// Getting the private key

			KeyBag kB = p12.getKeyBag();

			pKey = kB.getPrivateKey();

			bis.close();

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (PKCSParsingException ppe) {
		} catch (PKCSException pe) {
		}

		// Any failure gives null with no error code; the only trace is a printed stack for file
		// errors.
		return pKey;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * requestPKCS10(String DNIn, int longitud, ByteArrayOutputStream pkcs10)
	 * Esta función genera una petición de certificado PKCS10 con los datos de
	 * la estructura del certificado que queramos generar.
	 * 
	 * En forma de una cadena de texto tipo
	 * ["CN=Nombre, C=XX, O=Organizacion"] Se pasa así por argumento
	 * donde los atributos se separan por comas, y estos por un "=" Por último
	 * se pasa la longitud de la clave RSA que se desea generar.
	 *
	 * @param String
	 *            DNIn es la estructura del certificado en texto
	 * @param int
	 *            longitud es el tamaño del par de claves.
	 * @param ByteArrayOutputStream
	 *            pkcs10 Es el PKCS10 para enviarlo a la entidad pertinenente
	 *            para la firma del cert.
	 * @return Devuelve 0 si la petición se ha generado y la clave se ha
	 *         guardado en el keyStore o el código del error
	 */
	public int requestPKCS10(String DNIn, int longitud,
			ByteArrayOutputStream pkcs10) {

		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		// **********************************************************************\\

		Name subject = new Name();

		String todo = DNIn;
		StringTokenizer st = new StringTokenizer(todo, ",");

		// valores de los campos del subjectName del certificado
		String c = "";
		String o = "";
		String ou = "";
		String cn = "";
		String email = "";
		String l = "";
		String prov = "";

		while (st.hasMoreElements()) {
			String valor = "";
			String temporal = (String) st.nextElement();
			// Each comma-separated token must contain '='. The label before the first '=' is
			// trimmed, but the value after it is kept as written, so "CN= Ana" keeps the leading
			// space. A token without '=' throws StringIndexOutOfBoundsException, which is not
			// caught here. A value containing a comma cannot be expressed, because every comma
			// splits a token.
			String etiqueta = temporal.substring(0, temporal.indexOf("=")).trim();

			if (etiqueta.equalsIgnoreCase("C")
					|| etiqueta.equalsIgnoreCase("Country")) {
				// A country value longer than two characters, such as "ESP", gives 62 before any
				// key is generated.
				if (temporal.substring(temporal.indexOf("=") + 1,
						temporal.length()).length() > 2) {
					error = 62;
					return error;
				}
				c = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
			}

			if (etiqueta.equalsIgnoreCase("O")
					|| etiqueta.equalsIgnoreCase("Organization"))
				o = temporal.substring(temporal.indexOf("=") + 1,
						temporal.length());

			if (etiqueta.equalsIgnoreCase("OU")
					|| etiqueta.equalsIgnoreCase("Org-unit"))
				ou = temporal.substring(temporal.indexOf("=") + 1,
						temporal.length());

			if (etiqueta.equalsIgnoreCase("CN")
					|| etiqueta.equalsIgnoreCase("Common-name"))
				cn = temporal.substring(temporal.indexOf("=") + 1,
						temporal.length());

			if (etiqueta.equalsIgnoreCase("EA")
					|| etiqueta.equalsIgnoreCase("Email")) {
				email = temporal.substring(temporal.indexOf("=") + 1,
						temporal.length());
				// An email value containing the sequence tested here is refused with 61 before any
				// key is generated.
				if (email.indexOf("\u00ef\u00bf\u00bd") != -1 || email.indexOf("\u00ef\u00bf\u00bd") != -1) {
					error = 61;
					return error;
				}
			}

			if (etiqueta.equalsIgnoreCase("L")
					|| etiqueta.equalsIgnoreCase("Locality"))
				l = temporal.substring(temporal.indexOf("=") + 1,
						temporal.length());

			if (etiqueta.equalsIgnoreCase("ST")
					|| etiqueta.equalsIgnoreCase("State"))
				prov = temporal.substring(temporal.indexOf("=") + 1,
						temporal.length());

		}

		// RDNs are added in the fixed order C, O, OU, CN, email, L, ST, whatever their order in
		// DNIn. A label given twice keeps only its last value, and unknown labels are ignored.
		if (!c.equals(""))
			subject.addRDN(ObjectID.country, c);

		if (!o.equals(""))
			subject.addRDN(ObjectID.organization, o);

		if (!ou.equals(""))
			subject.addRDN(ObjectID.organizationalUnit, ou);

		if (!cn.equals(""))
			subject.addRDN(ObjectID.commonName, cn);

		if (!email.equals(""))
			subject.addRDN(ObjectID.emailAddress, email);

		if (!l.equals(""))
			subject.addRDN(ObjectID.locality, l);

		if (!prov.equals(""))
			subject.addRDN(ObjectID.stateOrProvince, prov);

		// **********************************************************************\\

		try {
			// PASO1: Generar un par de clave RSA
			AlgoritmosAsimetricos alg = new AlgoritmosAsimetricos();
			alg.setAlgorithm("RSAENCRYPTION");

			KeyPair kp = generateKeyPair(
					alg.getAlgorithm().getImplementationName(), longitud);

			CertificateRequest request = new CertificateRequest(
					kp.getPublic(), subject);

			// añadimos los usos destinados al certificado de firma
			Attribute attributes[] = new Attribute[1];
			// The key usage and extended key usage are fixed here whatever the caller wants;
			// requestPKCS10_gestor is the variant that takes them from tipo.
			KeyUsage keyUsage = new KeyUsage(11);
			ExtendedKeyUsage eku = new ExtendedKeyUsage();
			eku.addKeyPurposeID(ExtendedKeyUsage.clientAuth);
			eku.addKeyPurposeID(ExtendedKeyUsage.emailProtection);
			ExtensionRequest extensionRequest = new ExtensionRequest();
			extensionRequest.addExtension(keyUsage);
			extensionRequest.addExtension(eku);
			// All requested extensions travel inside a single extensionRequest attribute of the
			// request.
			attributes[0] = new Attribute(extensionRequest);
			request.setAttributes(attributes);

			request
					.sign(AlgorithmID.sha1WithRSAEncryption, kp.getPrivate());
			// The request is written to pkcs10 before the key is stored. If a later step fails,
			// the caller gets a nonzero code while pkcs10 may already hold request bytes whose key
			// was never saved.
			request.writeTo(pkcs10);

			// el alias de la entrada es el hash de la clave publica
			Miscelanea funciones = new Miscelanea();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			AlgoritmosHash alg2 = new AlgoritmosHash();
			alg2.setAlgorithm("SHA");
			// The alias of the pending key entry is the hash of the encoded public key, read as an
			// ISO8859_1 string. insertPKCS10 recomputes it from the issued certificate's public
			// key, so the algorithm name and the extra flag must stay identical in both places.
			funciones.newHash(alg2.getAlgorithm(), kp.getPublic()
					.getEncoded(), baos, true);

			X509Certificate chain[] = new X509Certificate[1];
			// KeyStore.setKeyEntry needs a certificate chain. A provisional certificate signed
			// with the new key therefore carries the key until insertPKCS10 replaces the entry
			// with the issued certificate.
			X509Certificate x509certp10 = new X509Certificate();

			// Propiedades de validez del certificado
			GregorianCalendar date = new GregorianCalendar();
			x509certp10.setValidNotBefore(date.getTime());
			// The provisional certificate is valid for one year from now. For example, created on
			// 10 March, its notAfter is 10 March of the following year.
			date.add(GregorianCalendar.YEAR, 1);
			x509certp10.setValidNotAfter(date.getTime());

			// añadimos la clave pública al certificado
			x509certp10.setPublicKey(kp.getPublic());

			// generamos un serial 'random' para el certificado
			double doble = Math.random();
			String tempserial = "" + doble;
			// The serial is the digits after the decimal point in Math.random's text. For example,
			// 0.5820193 gives serial 5820193.
			x509certp10.setSerialNumber(new BigInteger(tempserial
					.substring(tempserial.indexOf(".") + 1, tempserial.length())));

			Name issuer = new Name();
			issuer.addRDN(ObjectID.caIssuers, "Petici\u00ef\u00bf\u00bdn de PKCS10");

			x509certp10.setIssuerDN(issuer);
			x509certp10.setSubjectDN(subject);

			x509certp10.sign(AlgorithmID.sha1WithRSAEncryption, kp
					.getPrivate());

			// Guardado de la clave privada con un certificado provisional
			chain[0] = x509certp10;

			repositorio.setKeyEntry(baos.toString("ISO8859_1"), kp
					.getPrivate(), passContenedorSeguro.toCharArray(),
					chain);

			// cerramos el fichero
			pkcs10.close();
			baos.close();
			// The store is written last, so the pending key entry reaches the file only when every
			// earlier step succeeded.
			recordKeyStore();
		} catch (NoSuchAlgorithmException nsae) {
			error = 27;
		} catch (InvalidKeyException ike) {
			error = 35;
		} catch (CertificateException ce) {
			error = 42;
		} catch (X509ExtensionException xee) {
			error = 30;
		} catch (CodingException ce) {
			error = 39;
		} catch (SignatureException se) {
			error = 34;
		} catch (KeyStoreException kse) {
			error = 26;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public int requestPKCS10_gestor(String DNIn, int longitud, int tipo,
			ByteArrayOutputStream pkcs10) {

		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		// **********************************************************************\\

		// seleccionamos el tipo de KeyUsage en función del valor pasado
		KeyUsage keyUsage = null;
		ExtendedKeyUsage eKeyUsage = null;

		// tipo selects the key usage bits. Types 2 and 3 produce the same extensions, and types 1
		// to 4 all add the same extended key usages.
		switch (tipo) {

		case 1:
			keyUsage = new KeyUsage(3);
			eKeyUsage = new ExtendedKeyUsage();
			eKeyUsage.addKeyPurposeID(ExtendedKeyUsage.clientAuth);
			eKeyUsage.addKeyPurposeID(ExtendedKeyUsage.emailProtection);
			break;

		case 2:
			keyUsage = new KeyUsage(13);
			eKeyUsage = new ExtendedKeyUsage();
			eKeyUsage.addKeyPurposeID(ExtendedKeyUsage.clientAuth);
			eKeyUsage.addKeyPurposeID(ExtendedKeyUsage.emailProtection);
			break;

		case 3:
			keyUsage = new KeyUsage(13);
			eKeyUsage = new ExtendedKeyUsage();
			eKeyUsage.addKeyPurposeID(ExtendedKeyUsage.clientAuth);
			eKeyUsage.addKeyPurposeID(ExtendedKeyUsage.emailProtection);
			break;

		case 4:
			keyUsage = new KeyUsage(15);
			eKeyUsage = new ExtendedKeyUsage();
			eKeyUsage.addKeyPurposeID(ExtendedKeyUsage.clientAuth);
			eKeyUsage.addKeyPurposeID(ExtendedKeyUsage.emailProtection);
			break;

		default:
			// mismo KeyUsage que el caso 2, sin ExtendedKeyUsage
			keyUsage = new KeyUsage(13);

		}

		Name subject = new Name();

		String todo = DNIn;
		StringTokenizer st = new StringTokenizer(todo, ",");

		String campo = "";

		while (st.hasMoreElements()) {
			String valor = "";
			String temporal = (String) st.nextElement();
			String etiqueta = temporal.substring(0, temporal.indexOf("=")).trim();

			if (etiqueta.equalsIgnoreCase("C")
					|| etiqueta.equalsIgnoreCase("Country")) {
				if (temporal.substring(temporal.indexOf("=") + 1,
						temporal.length()).length() > 2) {
					error = 62;
					return error;
				}
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				// Unlike requestPKCS10, each RDN is added as soon as it is read. The subject
				// therefore follows the order of DNIn, and a repeated label adds a repeated RDN.
				subject.addRDN(ObjectID.country, campo);
			}

			if (etiqueta.equalsIgnoreCase("O")
					|| etiqueta.equalsIgnoreCase("Organization")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.organization, campo);
			}

			if (etiqueta.equalsIgnoreCase("OU")
					|| etiqueta.equalsIgnoreCase("Org-unit")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.organizationalUnit, campo);
			}

			if (etiqueta.equalsIgnoreCase("CN")
					|| etiqueta.equalsIgnoreCase("Common-name")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.commonName, campo);
			}

			if (etiqueta.equalsIgnoreCase("EA")
					|| etiqueta.equalsIgnoreCase("Email")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				if (campo.indexOf("\u00ef\u00bf\u00bd") != -1 || campo.indexOf("\u00ef\u00bf\u00bd") != -1) {
					error = 61;
					return error;
				}
				subject.addRDN(ObjectID.emailAddress, campo);
			}

			if (etiqueta.equalsIgnoreCase("L")
					|| etiqueta.equalsIgnoreCase("Locality")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.locality, campo);
			}

			if (etiqueta.equalsIgnoreCase("ST")
					|| etiqueta.equalsIgnoreCase("State")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.stateOrProvince, campo);
			}

			// DNQ, GivenName, SurName, SerialNumber and the dotted OID below are accepted here but
			// ignored by requestPKCS10.
			if (etiqueta.equalsIgnoreCase("DNQ")
					|| etiqueta.equalsIgnoreCase("dnQuailifier")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.dnQualifier, campo);
			}
			if (etiqueta.equalsIgnoreCase("GivenName")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.givenName, campo);
			}
			if (etiqueta.equalsIgnoreCase("SurName")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.surName, campo);

			}
			if (etiqueta.equalsIgnoreCase("SerialNumber")) {
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(ObjectID.serialNumber, campo);

			}

			// atributo identificado por su OID
			if (etiqueta.equalsIgnoreCase("1.3.6.1.4.1.18838.1.1")) {				
				// The label must be the dotted OID text exactly as written in the test above.
				campo = temporal.substring(temporal.indexOf("=") + 1, temporal.length());
				subject.addRDN(new ObjectID("1.3.6.1.4.1.18838.1.1"), campo);
			}

		}

		try {
			// PASO1: Generar un par de clave RSA
			AlgoritmosAsimetricos alg = new AlgoritmosAsimetricos();
			alg.setAlgorithm("RSAENCRYPTION");

			KeyPair kp = generateKeyPair(
					alg.getAlgorithm().getImplementationName(), longitud);

			CertificateRequest request = new CertificateRequest(
					kp.getPublic(), subject);

			// añadimos los usos destinados al certificado
			Attribute attributes[] = new Attribute[1];
			ExtensionRequest extensionRequest = new ExtensionRequest();
			extensionRequest.addExtension(keyUsage);
			// With a tipo outside 1 to 4, eKeyUsage stays null and only the key usage is
			// requested.
			if (eKeyUsage != null)
				extensionRequest.addExtension(eKeyUsage);
			attributes[0] = new Attribute(extensionRequest);
			request.setAttributes(attributes);

			request
					.sign(AlgorithmID.sha1WithRSAEncryption, kp.getPrivate());
			request.writeTo(pkcs10);

			// el alias de la entrada es el hash de la clave publica
			Miscelanea funciones = new Miscelanea();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			AlgoritmosHash alg2 = new AlgoritmosHash();
			alg2.setAlgorithm("SHA");
			funciones.newHash(alg2.getAlgorithm(), kp.getPublic()
					.getEncoded(), baos, true);

			X509Certificate chain[] = new X509Certificate[1];
			X509Certificate x509certp10 = new X509Certificate();

			// Propiedades de validez del certificado
			GregorianCalendar date = new GregorianCalendar();
			x509certp10.setValidNotBefore(date.getTime());
			date.add(GregorianCalendar.YEAR, 1);
			x509certp10.setValidNotAfter(date.getTime());

			// añadimos la clave pública al certificado
			x509certp10.setPublicKey(kp.getPublic());

			// generamos un serial 'random' para el certificado
			double doble = Math.random();
			String tempserial = "" + doble;
			x509certp10.setSerialNumber(new BigInteger(tempserial
					.substring(tempserial.indexOf(".") + 1, tempserial.length())));

			Name issuer = new Name();
			issuer.addRDN(ObjectID.caIssuers, "Petici\u00ef\u00bf\u00bdn de PKCS10");

			x509certp10.setIssuerDN(issuer);
			x509certp10.setSubjectDN(subject);

			x509certp10.sign(AlgorithmID.sha1WithRSAEncryption, kp
					.getPrivate());

			// Guardado de la clave privada con un certificado provisional
			chain[0] = x509certp10;

			repositorio.setKeyEntry(baos.toString("ISO8859_1"), kp
					.getPrivate(), passContenedorSeguro.toCharArray(),
					chain);

			// cerramos el fichero
			pkcs10.close();
			baos.close();
			recordKeyStore();
		} catch (NoSuchAlgorithmException nsae) {
			error = 27;
		} catch (InvalidKeyException ike) {
			error = 35;
		} catch (CertificateException ce) {
			error = 42;
		} catch (X509ExtensionException xee) {
			error = 30;
		} catch (CodingException ce) {
			error = 39;
		} catch (SignatureException se) {
			error = 34;
		} catch (KeyStoreException kse) {
			error = 26;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Funcion para insertar el certificado firmado por la CA en lugar del que
	 * se generó provisionalmente al crear la petición PKCS10.
	 * 
	 * @param X509Certificate
	 *            pkcs10 certificado emitido por la CA
	 * @return 0 si se ha insertado correctamente o el código del error
	 */
	public int insertPKCS10(X509Certificate pkcs10) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		try {

			// rehacemos el alias a partir del hash de la clave publica
			Miscelanea funciones = new Miscelanea();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			AlgoritmosHash alg2 = new AlgoritmosHash();
			alg2.setAlgorithm("SHA");
			funciones.newHash(alg2.getAlgorithm(), pkcs10.getPublicKey()
					.getEncoded(), baos, true);

			// The key is found through the hash of the issued certificate's public key. The CA
			// must therefore have certified the same public key that went into the request, or the
			// provisional alias is not matched.
			PrivateKey pkey = getPrivateKey(baos.toString("ISO8859_1"));

			String aliasp10 = pkcs10.getIssuerDN().toString()
					+ pkcs10.getSerialNumber().toString();

			X509Certificate[] cadena = new X509Certificate[1];
			cadena[0] = pkcs10;

			// comprobamos que el certificado aun no haya expirado
			try {
				// An expired certificate is refused with 32. One that is not yet valid is
				// accepted.
				pkcs10.checkValidity();
			} catch (CertificateExpiredException cee) {
				error = 32;
				return error;
			} catch (CertificateNotYetValidException cnyve) {
			}

			// The revocation check needs the issuing CA in the store; without it the result is 22
			// and nothing is changed.
			error = isRevoked(pkcs10);
			if (error != 0) {
				return error;
			}

			// The new entry is written under the issuer-and-serial alias before the provisional
			// alias is deleted, so the private key is held under at least one alias at every step.
			repositorio.setKeyEntry(aliasp10, pkey, passContenedorSeguro
					.toCharArray(), cadena);

			// eliminamos la referencia vieja con el alias de copia
			repositorio.deleteEntry(baos.toString("ISO8859_1"));

			baos.close();
			recordKeyStore();

		} catch (KeyStoreException kse) {
			error = 26;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Devuelve la cadena de certificación de un certificado en un objeto
	 * Vector(de certificados)
	 * 
	 * @param X509Certificate
	 *            cert Certificado del cual necesitamos su cadena de
	 *            certificación
	 * @param Vector
	 *            cadena Cadena de certificación de cert
	 * @return 0 si se ha obtenido correctamente.
	 * 
	 */
	public int getCertificateChain(X509Certificate cert, Vector cadena) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		Vector v = new Vector();

		boolean encontrado = false;
		try {
			Enumeration aliases = repositorio.aliases();
			X509Certificate certAux = new X509Certificate();

			// The chain starts with a copy of cert itself, so the result runs from the leaf up to
			// the root, in the order comprobar expects.
			v.addElement(new X509Certificate(cert.toByteArray()));

			// The store is scanned for a certificate whose subject equals the current issuer. When
			// both the authority and subject key identifiers are present they must match;
			// otherwise the DN alone decides. After each step up, the enumeration restarts from
			// the first alias, because an issuer may sit anywhere in the store.
			while (aliases.hasMoreElements() && !encontrado) {
				String alias = (String) aliases.nextElement();
				certAux = (X509Certificate) repositorio.getCertificate(alias);
				if (certAux.getSubjectDN().equals(cert.getIssuerDN())) {

					ByteArrayOutputStream aki = getAuthorityKeyIdentifier(cert);
					ByteArrayOutputStream ski = getSubjectKeyIdentifier(certAux);

					if (aki != null && ski != null) {
						if (aki.toString("ISO8859_1").equals(
								ski.toString("ISO8859_1"))) {

							v
									.addElement(new X509Certificate(certAux
											.toByteArray()));

							// Only a self-signed certificate ends the walk. If no root is reached,
							// the result is 43 and cadena is left untouched, because it is filled
							// only on success.
							if (certAux.getSubjectDN().equals(
									certAux.getIssuerDN()))
								encontrado = true;

							else {
								aliases = repositorio.aliases();
								cert = certAux;
							}
						}
						aki.close();
					} else {
						v.addElement(new X509Certificate(certAux.toByteArray()));

						if (certAux.getSubjectDN().equals(certAux.getIssuerDN()))
							encontrado = true;
						else {
							aliases = repositorio.aliases();
							cert = certAux;
						}
					}
					if (ski != null)
						ski.close();
				}
			}

		} catch (KeyStoreException kse) {
			error = 26;
			return error;
		} catch (NullPointerException npe) {
			// A null certificate for some alias surfaces as NullPointerException and is reported
			// as 63.
			error = 63;
			return error;
		} catch (IOException ioe) {
			error = 56;
			return error;
		} catch (CertificateException ce) {
			error = 28;
			return error;
		}
		if (encontrado) {
			for (int j = 0; j < v.size(); ++j) {
				cadena.addElement((X509Certificate) v.elementAt(j));
			}
		} else
			error = 43;

		return error;

	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Funcion que recibe como parametros una CRL y el path donde se almacenara,
	 * despues verificara si la crl facilitada es correcta, comprobando su firma
	 * con la CA emisora almacenada en el CS y la cadena de dicha CA.
	 * Posteriormente almacenará la crl en el path.
	 * 
	 * 
	 * @param byte[]
	 *            crlbyte Es la CRL en forma de array de bytes.
	 * @param String
	 *            path Ruta donde se almacenaran las CRL.
	 * @param String
	 *            pass No se utiliza.
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int writeCRL(byte[] crlbyte, String path, String pass) {

		int error = 0;

		try {
			X509CRL x509crl = new X509CRL(crlbyte);

			if (!path.endsWith(File.separator))
				path = path + File.separator;

			String issuer = x509crl.getIssuerDN().toString();
			AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) x509crl
					.getExtension(AuthorityKeyIdentifier.oid);
			ByteArrayOutputStream cacert = new ByteArrayOutputStream();
			if (aki != null) {
				byte[] authority = aki.getKeyIdentifier();
				// The CA that issued the CRL is located by DN and, when present, by the CRL's
				// authority key identifier.
				error = getCAFromKeyStore(issuer, authority, cacert);
			} else {
				error = getCAFromKeyStore(issuer, null, cacert);
			}
			if (error == 0 && cacert.size() > 0) {

				// The CRL signature is checked with that CA's key before the CA chain is examined.
				// A bad signature gives 34, an unusable key 35.
				X509Certificate x509cert = new X509Certificate(cacert
						.toByteArray());
				// Verificamos la firma de la CRL
				x509crl.verify(x509cert.getPublicKey());
				Vector listacerts = new Vector();

				// verificar toda la cadena de la CRL
				int errorcarga = getCertificateChain(x509crl, listacerts);
				X509Certificate[] cadenacrl = new X509Certificate[listacerts
						.size()];

				for (int i = 0; i < listacerts.size(); ++i) {
					cadenacrl[i] = (X509Certificate) listacerts.elementAt(i);
				}

				// No chain up to a root gives 49. A chain that comprobar rejects gives 48, and
				// that check includes revocation checks which may go to OCSP.
				if (errorcarga == 0) {

					error = comprobar(cadenacrl);

					if (error == 0) {

						ByteArrayOutputStream hash = new ByteArrayOutputStream();
						ByteArrayOutputStream nuevohash64 = new ByteArrayOutputStream();

						// This name must match the one isRevoked and extractCrl build: the CA
						// certificate's issuer DN plus its serial, hashed, Base64 encoded, with
						// '/' replaced by '_'.
						String nombrecrl = x509cert.getIssuerDN()
								.toString()
								+ x509cert.getSerialNumber().toString();

						Miscelanea funciones = new Miscelanea();
						AlgoritmosHash alg = new AlgoritmosHash();
						alg.setAlgorithm("sha");

						funciones.newHash(alg.getAlgorithm(), nombrecrl
								.getBytes("ISO8859_1"), hash, true);
						funciones.binBase64(hash.toByteArray(), nuevohash64);

						String htemporal = nuevohash64.toString("ISO8859_1");
						htemporal = htemporal.replace('/', '_');

						// isRevoked and extractCrl read CRLs only from pathContenedorSeguro, so a
						// CRL written under any other path is never consulted.
						String pathcompleto = path + htemporal + ".crl";

						File crl = new File(pathcompleto);
						if (crl.exists()) {
							// 201 is returned after a successful write that replaced an existing
							// file.
							error = 201;
						}

						hash.close();
						nuevohash64.close();

						// Almacenamos la nueva CRL.
						byte[] tempcrl = crlbyte;

						ByteArrayInputStream bis = new ByteArrayInputStream(
								tempcrl);

						FileOutputStream fi = new FileOutputStream(crl);
						int linea = 0;
						// The CRL bytes are copied to the file in 4096-byte blocks.
						byte[] temp = new byte[4096];
						while ((linea = bis.read(temp)) != -1) {
							fi.write(temp, 0, linea);
						}

						fi.close();
						bis.close();

					} else
						error = 48;
				} else
					error = 49;

			} else
				error = 50;
			cacert.close();
		} catch (CRLException crle) {
			error = 37;
		} catch (NoSuchAlgorithmException nsae) {
			error = 27;
		} catch (InvalidKeyException ike) {
			error = 35;
		} catch (X509ExtensionInitException xeie) {
			error = 30;
		} catch (CertificateException ce) {
			error = 28;
		} catch (SignatureException se) {
			error = 34;
		} catch (IOException ioe) {
			error = 29;
		} catch (NoSuchProviderException nspe) {
			error = 25;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	public int getCertificateChain(X509CRL crl, Vector cadena) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		Vector v = new Vector();

		boolean encontrado = false;
		boolean encontrado2 = false;
		try {
			Enumeration aliases = repositorio.aliases();
			X509Certificate certAux = new X509Certificate();

			// buscamos la CA emisora de la CRL
			while (aliases.hasMoreElements() && !encontrado2) {
				certAux = (X509Certificate) repositorio
						.getCertificate((String) aliases.nextElement());
				if (certAux.getSubjectDN().equals(crl.getIssuerDN())) {

					ByteArrayOutputStream aki = getAuthorityKeyIdentifierCRL(crl);
					ByteArrayOutputStream ski = getSubjectKeyIdentifier(certAux);

					if (aki != null && ski != null) {
						if (aki.toString("ISO8859_1").equals(
								ski.toString("ISO8859_1"))) {
							v.addElement(certAux);
							encontrado2 = true;
						}
						aki.close();
					} else {
						v.addElement(certAux);
						encontrado2 = true;
					}

					if (ski != null)
						ski.close();
				}
			}

			// completamos la cadena hasta la raiz
			X509Certificate cert = certAux;
			// The second pass climbs from the CRL issuer to a root exactly as the certificate
			// version does. When the issuer is itself self-signed, it matches itself on this pass
			// and the walk ends at once.
			aliases = repositorio.aliases();
			while (aliases.hasMoreElements() && !encontrado) {
				String alias = (String) aliases.nextElement();
				certAux = (X509Certificate) repositorio.getCertificate(alias);
				if (certAux.getSubjectDN().equals(cert.getIssuerDN())) {
					ByteArrayOutputStream aki = getAuthorityKeyIdentifier(cert);
					ByteArrayOutputStream ski = getSubjectKeyIdentifier(certAux);

					if (aki != null && ski != null) {
						if (aki.toString("ISO8859_1").equals(
								ski.toString("ISO8859_1"))) {
							v
									.addElement(new X509Certificate(certAux
											.toByteArray()));

							if (certAux.getSubjectDN().equals(
									certAux.getIssuerDN()))
								encontrado = true;
							else {
								aliases = repositorio.aliases();
								cert = certAux;
							}
						}
						aki.close();
					} else {
						v.addElement(new X509Certificate(certAux.toByteArray()));
						if (certAux.getSubjectDN().equals(certAux.getIssuerDN()))
							encontrado = true;
						else {
							aliases = repositorio.aliases();
							cert = certAux;
						}
					}
					if (ski != null)
						ski.close();
				}
			}// for aliases
		} catch (KeyStoreException kse) {
			error = 26;
			return error;
		} catch (IOException ioe) {
			error = 56;
			return error;
		} catch (CertificateException ce) {
			error = 28;
			return error;
		}
		if (encontrado) {
			for (int j = 0; j < v.size(); ++j) {
				cadena.addElement((X509Certificate) v.elementAt(j));
			}
		} else
			error = 43;

		return error;

	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Busca en el keystore el certificado raiz del certificado que se le pase
	 * y lo deja en el ByteArrayOutputStream. Devuelve error si no existe el
	 * certificado raiz en el keystore.
	 * 
	 * 
	 * @param X509Certificate
	 *            cert Certificado del que se busca la raiz
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int getRoot(X509Certificate cert, ByteArrayOutputStream certOut) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		AutenticacionFuerte af = new AutenticacionFuerte();
		try {
			int erroraf=0;
			ByteArrayOutputStream politica = new ByteArrayOutputStream();
			ByteArrayOutputStream userNotice = new ByteArrayOutputStream();

			erroraf = af.extractPolicy(cert.toByteArray(), politica,
					userNotice);
			// For a certificate carrying the policy named by the CtesAutenticacion constant that
			// is not self-signed, the root of its chain replaces cert, and the search below then
			// finds that root as its own issuer. Any exception here is ignored, and the search
			// works on the original certificate.
			if (politica.toString().equals(
					CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CA.toString())
					&& !cert.getIssuerDN().toString().equals(
							cert.getSubjectDN().toString())) {

				Vector vChain = new Vector();
				getCertificateChain(cert, vChain);

				for (int i = 0; i < vChain.size(); ++i) {
					X509Certificate certraiz = (X509Certificate) vChain
							.elementAt(i);
					if (certraiz.getIssuerDN().toString()
							.equals(certraiz.getSubjectDN().toString())) {
						cert = certraiz;
					}
				}
			}
		} catch (Exception e) {
			// ignoramos porque el certificado puede no ser especial
		}

		X509Certificate certificado = new X509Certificate();
		boolean encontrado = false;

		String alias = "";

		try {
			Enumeration aliases = repositorio.aliases();

			while (aliases.hasMoreElements() && !encontrado) {
				// s'ha d'obtenir el alias primer i despres el certificat
				alias = (String) aliases.nextElement();
				certificado = (X509Certificate) repositorio
						.getCertificate(alias);

				// tenim el DN del certificat que estam buscant i es auto firmat
				if (certificado.getSubjectDN().toString().equals(
						cert.getIssuerDN().toString())
						&& certificado.getSubjectDN().equals(
								certificado.getIssuerDN())) {

					// The candidate must be self-signed and have cert's issuer as its subject. Key
					// identifiers are compared only when both exist, so without them the first
					// self-signed match by name is taken.
					ByteArrayOutputStream aki = getAuthorityKeyIdentifier(cert);
					ByteArrayOutputStream ski = getSubjectKeyIdentifier(certificado);

					if (ski != null && aki != null) {
						if (aki.toString("ISO8859_1").equals(
								ski.toString("ISO8859_1")))
							encontrado = true;
						aki.close();
					} else
						encontrado = true;

					if (ski != null)
						ski.close();
				}
			}
			// No self-signed issuer in the store gives 45.
			if (encontrado) {
				certOut.write(certificado.getEncoded());
				certOut.close();
			} else
				error = 45;

		} catch (KeyStoreException kse) {
			error = 26;
		} catch (CertificateEncodingException cee) {
			error = 28;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;

	}

	// -------------------------------------------------------------------------------------------------------------------------
	/**
	 * Funcion que devuelve el alias en el ByteArrayOutputStream donde se
	 * encuentra almacenado un certificado de usuario con la clave privada
	 * 
	 * @param String
	 *            issuer
	 * @param String
	 *            serial
	 * @param ByteArrayOutputStream
	 *            salida
	 * @return 0 si no ha habido ningun error. Si no se encuentra, la salida
	 *         queda vacia.
	 */

	public int getPKAlias(String issuer, String serial,
			ByteArrayOutputStream salida) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}
		boolean encontrado = false;
		X509Certificate cert = new X509Certificate();
		String alias = "";

		try {
			Enumeration aliases = repositorio.aliases();
			while (aliases.hasMoreElements() && !encontrado) {
				alias = (String) aliases.nextElement();
				cert = (X509Certificate) repositorio.getCertificate(alias);

				// Only key entries match, so a certificate stored without its private key is not
				// reported here.
				if (cert.getIssuerDN().toString().equals(issuer)
						&& cert.getSerialNumber().toString().equals(serial)
						&& repositorio.isKeyEntry(alias))
					encontrado = true;
			}

			// Not found still returns 0 with salida empty, so callers must test salida.size().
			if (!encontrado) {
				return error;
			}

			salida.write(alias.getBytes("ISO8859_1"));
			salida.close();

		} catch (KeyStoreException kse) {
			error = 26;
		} catch (IOException ioe) {
			error = 56;
		}
		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	/**
	 * Funcion que devuelve el alias en el ByteArrayOutputStream donde se
	 * encuentra almacenado un certificado de usuario (NO LA CLAVE PRIVADA)
	 * 
	 * @param String
	 *            issuer
	 * @param String
	 *            serial
	 * @param ByteArrayOutputStream
	 *            salida
	 * @return 0 si no ha habido ningun error. Si no se encuentra, la salida
	 *         queda vacia.
	 */
	public int getCertificateAlias(String issuer, String serial,
			ByteArrayOutputStream salida) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		boolean encontrado = false;

		X509Certificate cert = new X509Certificate();

		String alias = "";

		try {
			Enumeration aliases = repositorio.aliases();
			while (aliases.hasMoreElements() && !encontrado) {
				alias = (String) aliases.nextElement();

				cert = (X509Certificate) repositorio.getCertificate(alias);

				// Any entry type matches, and the first match in enumeration order wins.
				if (cert.getIssuerDN().toString().equals(issuer)
						&& cert.getSerialNumber().toString().equals(serial))
					encontrado = true;
			}

			// Not found returns 0 with salida empty, as in getPKAlias.
			if (!encontrado) {
				return error;
			}

			salida.write(alias.getBytes("ISO8859_1"));
			salida.close();

		} catch (KeyStoreException kse) {
			error = 26;

		} catch (IOException ioe) {
			error = 56;
		}
		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función eliminara el certificado de la TSA almacenado en la entrada
	 * 'TSACertificate'
	 * 
	 * @return 0 si se ha eliminado correctamente o el código del error
	 */
	public int removeTSACertificate() {
		int error = 0;
		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}
			// The TSA entry always uses the fixed alias "TSACertificate"; when it is absent the
			// result is 58.
			if (repositorio.containsAlias("TSACertificate")) {
				repositorio.deleteEntry("TSACertificate");
				recordKeyStore();
			} else {
				error = 58;
			}
		} catch (KeyStoreException kse) {
			error = 26;
		}
		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función devolvera la url a partir del certificado de una TSA
	 * almacenado en la entrada "TSACertificate"
	 * 
	 * @param ByteArrayOutputStream
	 *            url
	 * 
	 * @return 0 si se ha podido obtener la url de la TSA o el código del error
	 */
	public int getURLTSA(ByteArrayOutputStream url) {
		int error = 0;
		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}

			X509Certificate x509tsa = (X509Certificate) repositorio
					.getCertificate("TSACertificate");

			if (x509tsa != null) {
				SubjectInfoAccess SIA = (SubjectInfoAccess) x509tsa
						.getExtension(SubjectInfoAccess.oid);
				if (SIA != null) {

					GeneralName gn = null;
					Enumeration accessDs = SIA.getAccessDescriptions();
					AccessDescription ad = null;

					// Only the location of the last access description is kept.
					while (accessDs.hasMoreElements()) {
						ad = (AccessDescription) accessDs.nextElement();
						gn = ad.getAccessLocation();
					}
					String forString = gn.getName().toString();
					url.write(forString.getBytes("ISO8859_1"));
				} else {
					error = 53;
					return error;
				}
			} else {
				error = 54;
				return error;
			}
		} catch (KeyStoreException kse) {
			error = 26;
		} catch (X509ExtensionInitException xeie) {
			error = 30;
		} catch (IOException ioe) {
			error = 29;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función inserta el certificado de la TSA en el contenedor seguro, en
	 * una entrada 'TSACertificate' que lleva implicito la url de la TSA
	 * 
	 * @param byte[]
	 *            certificado Certificado de la TSA en un byte[] con su url de
	 *            las extensiones incluida
	 * @return 0 si el certificado ha sido guardado en el keyStore o el código
	 *         del error
	 */

	public int insertTSACertificate(byte[] certificado) {
		int error = 0;

		try {
			if (repositorio == null) {
				if (error_keystore != 0) {
					error = error_keystore;
					return error;
				} else {
					error = 63;
					return error;
				}

			}

			X509Certificate cert = new X509Certificate(certificado);

			String alias = "TSACertificate";

			SubjectInfoAccess SIA = (SubjectInfoAccess) cert
					.getExtension(SubjectInfoAccess.oid);

			// A certificate without SubjectInfoAccess is refused with 53, because getURLTSA later
			// reads the TSA address from that extension.
			if (SIA != null) {
				// comprobamos que el certificado aun no haya expirado.
				cert.checkValidity();

				// Both expired (32) and not yet valid (33) certificates are refused before this
				// point, through the exceptions caught at the end.
				int revocado = isRevoked(cert);
				if (revocado == 0) {

					boolean encontrado = false;
					Vector listaAlias = new Vector();

					// obtenemos todos los alias del keyStore
					error = getAliasKeyStore(listaAlias);
					for (int i = 0; i < listaAlias.size(); i++) {

						// Only one TSA certificate can be held. Replacing it needs
						// removeTSACertificate first; otherwise the result is 14 and the old entry
						// stays.
						if (alias.equals((String) listaAlias.elementAt(i))) {
							encontrado = true; // nos ha encontrado un
												// certificado con el mismo
												// alias que el salvar
							break;
						}
					}
					// Aquí estamos insertando el certificado en el llavero
					if (!encontrado)
						repositorio.setCertificateEntry(alias, cert);
					else
						error = 14;
					recordKeyStore();
				} else {
					error = revocado;
				}
			} else {
				error = 53;
			}

		} catch (CertificateExpiredException cee) {
			error = 32;
		} catch (CertificateNotYetValidException cnyve) {
			error = 33;
		} catch (CertificateException ce) {
			error = 6;
		} catch (KeyStoreException kse) {
			error = 12;
		} catch (X509ExtensionInitException xeie) {
			error = 30;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función nos mostrará algunos datos del certificado pasado.
	 * 
	 * @param byte[]
	 *            certificado es el certificado a mostrar datos.
	 * @param ByteArrayOutputStream
	 *            respuesta los parametros que se meteran
	 * @return 0 si se ha mostrado o el código del error.
	 */
	public int mostrarCertificado(byte[] certificado,
			ByteArrayOutputStream issuer, ByteArrayOutputStream serial,
			ByteArrayOutputStream subject, ByteArrayOutputStream keyUsage,
			ByteArrayOutputStream validFromDate,
			ByteArrayOutputStream expirationDate) {
		int error = 0;

		try {
			X509Certificate cert = new X509Certificate(certificado);

			issuer.write(cert.getIssuerDN().toString().getBytes("ISO8859_1"));
			serial
					.write(cert.getSerialNumber().toString().getBytes(
							"ISO8859_1"));
			subject.write(cert.getSubjectDN().toString().getBytes("ISO8859_1"));

			// Dates are written in Date.toString form, in the default time zone.
			validFromDate.write(cert.getNotBefore().toString().getBytes(
					"ISO8859_1"));
			expirationDate
					.write(cert.getNotAfter().toString().getBytes("ISO8859_1"));

			AutenticacionFuerte af = new AutenticacionFuerte();
			// The key usage text and the code returned come from AutenticacionFuerte.
			error = af.extractKeyUsage(certificado, keyUsage);

		} catch (CertificateException ce) {
			error = 28;
		} catch (IOException ioe) {
			error = 29;
		}
		return error;

	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función nos mostrará algunos datos del crl pasado.
	 * 
	 * @param byte[]
	 *            crl es el crl a mostrar datos.
	 * @param Vector
	 *            certsRevoked entradas de los certificados revocados
	 * @return 0
	 */
	public int mostrarCrl(byte[] crl, ByteArrayOutputStream issuer,
			Vector certsRevoked, ByteArrayOutputStream nextUpdate,
			ByteArrayOutputStream thisUpdate) {

		int error = 0;

		try {
			X509CRL xCrl = new X509CRL(crl);
			issuer.write(xCrl.getIssuerDN().toString().getBytes("ISO8859_1"));
			nextUpdate
					.write(xCrl.getNextUpdate().toString().getBytes("ISO8859_1"));
			thisUpdate.write(xCrl.getThisUpdate().toString().getBytes(
					"ISO8859_1"));

			Enumeration entradas = xCrl.listCertificates();

			while (entradas.hasMoreElements()) {
				// Entries are appended in the order listCertificates returns them.
				certsRevoked.addElement(entradas.nextElement());
			}
		} catch (IOException ioe) {
			// Parse errors are only printed and the method still returns 0, with the outputs
			// possibly partly written.
			ioe.printStackTrace();
		} catch (CRLException crle) {
			crle.printStackTrace();
		}

		return error;

	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función extrae una crl de los ficheros crl en el contenedor seguro
	 * de una CA cuyo nombre y numero de serie es pasado por parametros
	 * 
	 * @param String
	 *            issuer Nombre del emisor de la crl
	 * @param String
	 *            sn SerialNumber del emisor de la crl
	 * 
	 * @return 0 si se ha obtenido la CRL o el código del error.
	 */
	public int extractCrl(String issuer, String sn, ByteArrayOutputStream crlOut) {

		int errorCRL = 0;

		try {
			// issuer and sn must be the CA certificate's own issuer DN and serial, joined as
			// isRevoked and writeCRL join them. For example, a root "CN=Root" with serial 1 gives
			// the text "CN=Root1".
			String nombrecrl = issuer + sn;

			ByteArrayOutputStream hash = new ByteArrayOutputStream();
			ByteArrayOutputStream nuevohash64 = new ByteArrayOutputStream();

			Miscelanea funciones = new Miscelanea();

			AlgoritmosHash alg = new AlgoritmosHash();
			alg.setAlgorithm("sha");

			funciones.newHash(alg.getAlgorithm(), nombrecrl
					.getBytes("ISO8859_1"), hash, true);
			funciones.binBase64(hash.toByteArray(), nuevohash64);

			String htemporal = nuevohash64.toString("ISO8859_1");
			htemporal = htemporal.replace('/', '_');

			FileInputStream fCrl = new FileInputStream(pathContenedorSeguro
					+ htemporal + ".crl");

			X509CRL crl = new X509CRL(fCrl);

			crlOut.write(crl.toByteArray());

			nuevohash64.close();
			crlOut.close();
			hash.close();

		} catch (FileNotFoundException fnfe) {
			// A missing file gives 57. Other read or parse errors return 0 with crlOut possibly
			// empty.
			errorCRL = 57;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (CRLException crle) {
			crle.printStackTrace();
		}
		return errorCRL;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función nos devolverá todos los certificados de CAs que se
	 * encuentran almacenados en el KeyStore.
	 * 
	 * @param Vector
	 *            issuerOut Es el vector donde se guardarán los emisores de
	 *            los certificados de CA que existen en el Keystore
	 * @param Vector
	 *            snOut Es el vector donde se guardarán los números de serie de
	 *            los certificados de CA que existen en el Keystore
	 * @return Si se ha obtenido correctamente
	 */
	public int listarCAs(Vector issuerOut, Vector snOut) {

		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}
		try {
			BasicConstraints bc;

			Enumeration aliases = repositorio.aliases();
			X509Certificate cert = new X509Certificate();

			while (aliases.hasMoreElements()) {
				cert = (X509Certificate) repositorio
						.getCertificate((String) aliases.nextElement());
				bc = (BasicConstraints) cert
						.getExtension(BasicConstraints.oid);

				if (bc != null && (bc.ca())) {
					// The issuer DN of each CA is listed, not its subject, as strings. Store
					// errors are only printed and the result is still 0.
					issuerOut.addElement(cert.getIssuerDN().toString());
					snOut.addElement(cert.getSerialNumber().toString());
				}
			}

		} catch (KeyStoreException kse) {
			kse.printStackTrace();
		} catch (X509ExtensionInitException xeie) {
			xeie.printStackTrace();
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta funcion como su nombre indica devolvera el emisor del certificado
	 * pasado por parametro. Para ello lo buscará en el keyStore. En caso de no
	 * encontrar el emisor del certificado devolvera error.
	 * 
	 * @param X509Certificate
	 *            cert certificado a analizar
	 * @param Vector
	 *            cadena el certificado seguido de su emisor
	 * 
	 * @return Devuelve 0 si no ha habido errores o el código del error
	 */
	public int getCertIssuer(X509Certificate cert, Vector cadena) {
		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		// Vector auxiliar donde se metera temporalmente el certificado
		Vector v = new Vector();

		// indicará si ha encontrado el certificado emisor o no
		boolean encontrado = false;
		try {
			Enumeration aliases = repositorio.aliases();
			X509Certificate certAux = new X509Certificate();

			v.addElement(new X509Certificate(cert.toByteArray()));

			// Only one level is searched. On success cadena receives cert followed by its issuer;
			// with no issuer in the store the result is 55.
			while (aliases.hasMoreElements() && !encontrado) {
				String alias = (String) aliases.nextElement();
				certAux = (X509Certificate) repositorio.getCertificate(alias);
				if (certAux.getSubjectDN().equals(cert.getIssuerDN())) {

					ByteArrayOutputStream aki = getAuthorityKeyIdentifier(cert);
					ByteArrayOutputStream ski = getSubjectKeyIdentifier(certAux);

					if (aki != null && ski != null) {
						if (aki.toString("ISO8859_1").equals(
								ski.toString("ISO8859_1"))) {
							v
									.addElement(new X509Certificate(certAux
											.toByteArray()));
							encontrado = true;
						}
						aki.close();
					} else {
						v.addElement(new X509Certificate(certAux.toByteArray()));
						encontrado = true;
					}

					if (ski != null)
						ski.close();
				}
			}

		} catch (KeyStoreException kse) {
			error = 26;
			return error;
		} catch (CertificateException ce) {
			error = 28;
			return error;
		} catch (IOException ioe) {
			error = 56;
			return error;
		}

		if (encontrado) {
			for (int j = 0; j < v.size(); ++j) {
				cadena.addElement((X509Certificate) v.elementAt(j));
			}
		} else
			error = 55;
		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Devuelve en certOut el certificado almacenado en el KeyStore con el
	 * alias indicado.
	 * 
	 * @param String
	 *            alias alias del certificado en el KeyStore
	 * @param ByteArrayOutputStream
	 *            certOut es la salida con el certificado
	 * @return 0 si se ha obtenido correctamente o el código del error
	 */
	private int getCertificate(String alias, ByteArrayOutputStream certOut) {

		int error = 0;

		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		try {

			X509Certificate x509cert = (X509Certificate) repositorio.getCertificate(alias);

			// An unknown alias leaves certOut empty with 0 returned, and callers that parse it
			// then get a CertificateException.
			if (x509cert != null)
				certOut.write(x509cert.getEncoded());

			// Closing a ByteArrayOutputStream has no effect, so callers still read the bytes
			// written.
			certOut.close();

		} catch (KeyStoreException kse) {
			kse.printStackTrace();
			error = 26;

		} catch (CertificateEncodingException cee) {
			error = 28;
		} catch (IOException ioe) {
			error = 56;
		}

		return error;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Esta función devuelve la clave privada del alias pasado como parámetro.
	 * 
	 * @param alias
	 *            Alias del certificado al que pertenece la clave privada
	 * @return Clave privada correspondiente al certificado con el alias pasado
	 *         como parámetro
	 */
	private PrivateKey getPrivateKey(String alias) {

		PrivateKey pKey = null;

		try {
			// Keys are always recovered with the keystore password, following the rule that every
			// key entry shares it. Any failure gives null.
			pKey = (PrivateKey) (repositorio.getKey(alias,
					passContenedorSeguro.toCharArray()));
		} catch (KeyStoreException kse) {
			// Error al acceder al keystore
		} catch (NoSuchAlgorithmException nsae) {
			// No existe el algoritmo
		} catch (UnrecoverableKeyException ek) {
			// No se puede recuperar la clave
		}

		return pKey;

	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Genera un par de claves del algoritmo y longitud que se le pase como
	 * argumento y lo devuelve en formato KeyPair
	 * 
	 * @param algorithm
	 *            Algoritmo que se desea utilizar.
	 * @param bits
	 *            Número de bits del alogritmo que se desea utilizar.
	 * @return Objeto KeyPair con las nuevas claves pública y privada.
	 */
	private KeyPair generateKeyPair(String algorithm, int bits) {

		// generamos una clave privada/publica
		KeyPairGenerator generator = null;
		try {
			// Keys are generated by the IAIK provider, which the constructor and getInstance
			// register.
			generator = KeyPairGenerator.getInstance(algorithm, "IAIK");
			generator.initialize(bits);
		} catch (NoSuchAlgorithmException nsa) {
			// No existe el algoritmo
		} catch (NoSuchProviderException nspe) {
			// no se esta cargando IAIK

		}

		generator.initialize(bits);
		KeyPair kp = generator.generateKeyPair();

		return kp;

	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * Obtiene todos los elementos que hay en el keyStore
	 * 
	 * @param listaElementos
	 *            es un vector con los alias del keyStore
	 * @return valor que detalla si ha habido algún error
	 */
	private int getAliasKeyStore(Vector listaElementos) {

		int error = 0;

		// repositorio is null when the constructor got an empty password (63) or the keystore
		// failed to open (error_keystore). Every public method repeats this guard.
		if (repositorio == null) {
			if (error_keystore != 0) {
				error = error_keystore;
				return error;
			} else {
				error = 63;
				return error;
			}

		}

		try {
			String elemento = "";

			// Aliases are appended in the order the keystore enumerates them, and the vector is
			// not cleared first.
			Enumeration listaCont = repositorio.aliases();
			while (listaCont.hasMoreElements()) {
				elemento = (String) listaCont.nextElement();
				listaElementos.addElement(elemento);
			}
		} catch (KeyStoreException kse) {
			error = 12;
		} catch (NullPointerException npe) {
			error = 6;
		}

		return error;

	}

	// -------------------------------------------------------------------------------------------------------------------------//
	/**
	 * 
	 * getAuthorityKeyIdentifier(X509Certificate cert) Devuelve el
	 * AuthorityKeyIdentifier del certificado pasado.
	 * 
	 * @param X509Certificate
	 *            cert certificado
	 * @return un ByteArrayOutputStream con el AuthorityKeyIdentifier del
	 *         certificado o null si no lo tiene.
	 */
	private ByteArrayOutputStream getAuthorityKeyIdentifier(X509Certificate cert) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		boolean encontrado = false;

		try {
			AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) cert
					.getExtension(AuthorityKeyIdentifier.oid);

			if (aki != null) {
				// The authority key identifier is wrapped in a SubjectKeyIdentifier so that its
				// toString has the same form as the text getSubjectKeyIdentifier produces. Callers
				// compare the two as strings, and that comparison only works if both are rendered
				// the same way.
				SubjectKeyIdentifier ski = new SubjectKeyIdentifier(aki
						.getKeyIdentifier());
				ByteArrayInputStream bais = new ByteArrayInputStream(ski
						.toString().getBytes("ISO8859_1"));

				StreamCopier sc = new StreamCopier(bais, baos);
				sc.copyStream();

				encontrado = true;
				bais.close();

			}

			baos.close();

		} catch (X509ExtensionInitException ei) {
			// A null return, whether the extension is missing or parsing fails, makes the chain
			// searches accept a candidate issuer by DN alone.
			return null;
		} catch (IOException ioe) {
			return null;
		}

		if (encontrado)
			return baos;
		else
			return null;

	}

	// -------------------------------------------------------------------------------------------------------------------------//

	/**
	 * 
	 * getAuthorityKeyIdentifierCRL(X509CRL cert) Devuelve el
	 * AuthorityKeyIdentifier de una crl
	 * 
	 * 
	 * @param X509CRL
	 *            cert crl
	 * @return un ByteArrayOutputStream con el AuthorityKeyIdentifier de la crl
	 *         o null si no lo tiene.
	 */
	private ByteArrayOutputStream getAuthorityKeyIdentifierCRL(X509CRL cert) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		boolean encontrado = false;

		try {
			AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) cert
					.getExtension(AuthorityKeyIdentifier.oid);

			if (aki != null) {
				// Same wrapping as getAuthorityKeyIdentifier, read from the CRL extension, so the
				// result can be compared with a CA's subject key identifier text.
				SubjectKeyIdentifier ski = new SubjectKeyIdentifier(aki
						.getKeyIdentifier());
				ByteArrayInputStream bais = new ByteArrayInputStream(ski
						.toString().getBytes("ISO8859_1"));

				StreamCopier sc = new StreamCopier(bais, baos);
				sc.copyStream();

				encontrado = true;
				bais.close();

			}

			baos.close();

		} catch (X509ExtensionInitException ei) {
			return null;
		} catch (IOException ioe) {
			return null;
		}

		if (encontrado)
			return baos;
		else
			return null;

	}

	// -------------------------------------------------------------------------------------------------------------------------//
	/**
	 * 
	 * getSubjectKeyIdentifier(X509Certificate cert) Devuelve el
	 * SubjectKeyIdentifier del certificado pasado.
	 * 
	 * @param X509Certificate
	 *            cert certificado
	 * @return un ByteArrayOutputStream con el SubjectKeyIdentifier del
	 *         certificado o null si no lo tiene.
	 */

	private ByteArrayOutputStream getSubjectKeyIdentifier(X509Certificate cert) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		boolean encontrado = false;

		try {
			SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert
					.getExtension(SubjectKeyIdentifier.oid);

			if (ski != null) {

				ByteArrayInputStream bais = new ByteArrayInputStream(ski
						.toString().getBytes("ISO8859_1"));

				StreamCopier sc = new StreamCopier(bais, baos);
				sc.copyStream();
				encontrado = true;
				bais.close();
			}

			baos.close();

		} catch (X509ExtensionInitException ei) {
			// Parse errors are printed and give null, which callers take as having no identifier.
			System.err.println(ei);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		if (encontrado)
			return baos;
		else
			return null;
	}

	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * verifica la existencia del keyStore dentro del contenedor seguro
	 * 
	 * @return Si ha encontrado o no el keyStore
	 */
	public boolean existKeyStore() {
		boolean existe = false;

		File ficheroks = new File(pathContenedorSeguro + KS_FILENAME);

		if (!ficheroks.exists()) {
			existe = false;

		} else {
			existe = true;
		}

		return existe;
	}

	/**
	 * Cargar fecha actual.
	 * 
	 * @return devuelve la hora UTC en el formato [HH:mm:ss:SSS]
	 * 
	 */
	public static String cogerFecha() {

		Calendar c = Calendar.getInstance();
		Date fecha = c.getTime();

		// The output has 24-hour fields, milliseconds and a trailing space; for example
		// 14:03:07.125 UTC gives "[14:03:07:125] ".
		SimpleDateFormat df = new SimpleDateFormat("[HH:mm:ss:SSS] ");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = df.format(fecha);

		return time;
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Establece la url del responder a petición del usuario
	 * 
	 * @param urlOCSP
	 *            url del responder
	 */
	public void setResponder(String urlOCSP) {
		// A null or empty value makes isRevoked fall back to the responder derived from the TSA
		// entry.
		this.urlOCSP = urlOCSP;
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Borra la url del responder establecida por el usuario
	 * 
	 * 
	 */
	public void deleteResponder() {
		// With the URL empty, isRevoked takes the responder from this container's TSA entry again.
		this.urlOCSP = "";
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Establece la url del servidor OCSP en función de la url de la TSA del
	 * contenedor seguro indicado
	 * 
	 * 
	 */
	public int setResponderTSA (String path, String pass)  {
		int error = 0;
		
		// extraemos la url de la TSA del contenedor
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
		ByteArrayOutputStream uri = new ByteArrayOutputStream();

		error = cs.getURLTSA(uri);
		if (error == 0)    {
			try {
				String tempUri = uri.toString("ISO8859_1");
				// A TSA address containing "tsades" selects urlOCSPDes; any other address selects
				// urlOCSPProd. A failure to read the TSA address is returned unchanged and leaves
				// urlOCSP as it was.
				if (tempUri.indexOf("tsades") != -1)
					this.urlOCSP = this.urlOCSPDes;			
				else
					this.urlOCSP = this.urlOCSPProd;			
			}
			catch (IOException ioe) {
				error = 1024;
				return error;
			}
		}	
		else 
			return error;
		
		
		// La salida es correcta
		error = 0;
		return error;		
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Verifica si es un certificado de firma de respuestas OCSP
	 */		
	private boolean isOCSP(byte[] ocspCert) {
		boolean ocspSigning = false;
		
		try {
			X509Certificate cert = new X509Certificate(ocspCert);
			ExtendedKeyUsage eku = (ExtendedKeyUsage)cert.getExtension(ExtendedKeyUsage.oid);
			
			if (eku != null) {
				ObjectID[] purposes = eku.getKeyPurposeIDs();

				for (int i = 0; i < purposes.length; ++i) {
					// True only when the extended key usage lists ocspSigning. A missing extension
					// or a parse error gives false.
					if (purposes[i].equals(ExtendedKeyUsage.ocspSigning)) {
						ocspSigning = true;
						break;
					}
				}
			}
		}
		catch (CertificateException e)    {
			ocspSigning = false;
		}
		catch (X509ExtensionInitException e) {		
			ocspSigning = false;
		}

		return ocspSigning;

	}	
}
