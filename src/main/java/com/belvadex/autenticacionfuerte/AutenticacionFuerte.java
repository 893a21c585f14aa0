package com.belvadex.autenticacionfuerte;

import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.security.provider.IAIK;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Proporciona una serie de metodos que realizan la extraccion de datos de un certificado
 * Nos facilita la obtencion de datos de los certificados que se generan 
 * @category Autenticación
 * */
public class AutenticacionFuerte {
	
/**
 * Kept per instance: each extractor that finds its extension stores that extension's criticality
 * here, and parseCert clears it before its extractor runs and then reports it.
 */
boolean critical = false;
	
	/**Constructor por defecto*/
    public AutenticacionFuerte() {	    	
    		IAIK iaik = new IAIK();	    
    		IAIK.addAsProvider(false);	    				
    }    

    /**
	 * @category Autenticación
     * Devuelve el KeyUsage del certificado pasado como parametro    
     *
     * @param certificado <code>byte[]</code> certificado a tratar

     * @param keyUsage <code>ByteArrayOutputStream</code>  par&aacute;metro donde se escribe el resultado. 
     * 
     * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien, 301 si no se encuentra el OID, 302 si el certificado no se ha podido cargar 
     * en un objeto X509Certificate
     * 
     * */
	public int extractKeyUsage(byte[] certificado, ByteArrayOutputStream keyUsage) {	  	
	  int error = 0;
	  try {
			// A certificate that cannot be parsed gives 302. I/O or extension decoding errors are
			// only printed and leave the code 0.
			X509Certificate cert = new X509Certificate(certificado);
			KeyUsage ku = (KeyUsage)cert.getExtension(KeyUsage.oid);
					   	
			if (ku!=null) {
				critical=ku.isCritical();
				// Writes the extension's text form as ISO-8859-1 bytes.
				ByteArrayInputStream bais = new ByteArrayInputStream(ku.toString().getBytes("ISO8859_1"));
				StreamCopier sc = new StreamCopier(bais,keyUsage);
				sc.copyStream();		
				
				bais.close();
			}
			else error = 301;
		}
		catch (java.security.cert.CertificateException ce) {
			error = 302;
		}
		catch(IOException ioe) {
			System.err.println(ioe);
		}
		catch(X509ExtensionInitException ei) {
			System.err.println(ei);
		}		
	   return error;
	}
	   
   /**
	 * @category Autenticación
    * Devuelve el ExtendedKeyUsage del certificado pasado como parametro    
    *    
    * @param certificado <code>byte[]</code> certificado a tratar
    * @param  extendedKeyUsage<code>ByteArrayOutputStream</code>   par&aacute;metro donde se escribe el resultado.
    * @return ret <CODE>int</CODE> 
    * */
   public int extractExtendedKeyUsage(byte[] certificado, ByteArrayOutputStream extendedKeyUsage) {	  	
	  int error = 0;
		try {
			X509Certificate cert = new X509Certificate(certificado);
		   	String result="";		   	
		   	ExtendedKeyUsage eku = (ExtendedKeyUsage)cert.getExtension(ExtendedKeyUsage.oid);
		   	
		   	if (eku!=null) {
			   	critical=eku.isCritical();
			   	ObjectID[] purposes= eku.getKeyPurposeIDs();
			   	// Purpose names are joined with commas. The last comma is removed on the next
			   	// line.
			   	for (int i=0;i<purposes.length;i++)
			   		result+=purposes[i].getName()+",";
			   	
			   	result=result.substring(0,result.length()-1);
			   	ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes("ISO8859_1"));
			   	StreamCopier sc = new StreamCopier(bais,extendedKeyUsage);
			   	sc.copyStream();		
			   	bais.close();
		   	}
		   	else error = 301;
		}
		catch (java.security.cert.CertificateException ce) {
			error = 302;
		}
	   	catch(IOException ioe) {
		} 
	   	catch(X509ExtensionInitException ei) {
	   	}
	   	return error;
	}   
   
   /**
	 * @category Autenticación
    * Devuelve el Politica del certificado pasado como parametro    
    *    
    * @param certificado <code>byte[]</code> certificado a tratar
    * @param politicaOID <code>ByteArrayOutputStream</code>  par&aacute;metro donde se escribe el resultado.
    * @param userNotice <code>ByteArrayOutputStream</code>  par&aacute;metro donde se escribe el resultado.
    * 
    * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien, 301 si no tiene pol&iacute;tica, 302 si el certificado no se ha podido cargar 
    * en un objeto X509Certificate
    * */
   public int extractPolicy(byte[] certificado, ByteArrayOutputStream politicaOID, ByteArrayOutputStream userNotice) {	  	
	  int error = 0;	   	
	  try {
			X509Certificate cert = new X509Certificate(certificado);	
			String result = "";		
			String result1 = "";
			CertificatePolicies cp=(CertificatePolicies)cert.getExtension(CertificatePolicies.oid);
			if (cp!=null) {
				critical=cp.isCritical();
				PolicyInformation[] pi=cp.getPolicyInformation();
				if (pi!=null) {
					// Only the first PolicyInformation is used. Any further policies in the
					// extension are ignored for the OID and for the user notice.
					ObjectID oid=pi[0].getPolicyIdentifier();
					result1=oid.getName();   
					ByteArrayInputStream bais2 = new ByteArrayInputStream(result1.getBytes("ISO8859_1"));				
					StreamCopier sc2 = new StreamCopier(bais2,politicaOID);
					sc2.copyStream();
					bais2.close();
					
					// The user notice is searched only among the qualifiers of that first policy.
					// The first qualifier whose id equals the unotice OID wins.
					PolicyQualifierInfo[] pq=pi[0].getPolicyQualifiers();
					//comprobar si no nos lo devuelve directamente, probar con cert de ACA
					try{
						if (pq!=null){
							for (int i=0;i<pq.length;i++){
								if (pq[i].getPolicyQualifier().equals(ObjectID.id_pkix_unotice)){
								 	result=pq[i].getExplicitTest().getValue().toString();
									break;
								}
							}
						}
					}
					catch(NullPointerException npe){
						
					}
				}
		   		
			   	// The notice stream is written even when it is empty, so callers always get both
			   	// outputs once the extension exists.
			   	ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes("ISO8859_1"));
			   	StreamCopier sc = new StreamCopier(bais,userNotice);
			   	sc.copyStream();		
			   	bais.close();
			}
			else if (isFNMT_PJ(cert)){
				// The fallback has no real extension to read criticality from, so the flag
				// is forced to false and does not keep a value from an earlier call.
				critical = false;
				String uN="Certificado Reconocido expedido seg\u00ef\u00bf\u00bdn legislaci\u00ef\u00bf\u00bdn vigente.Uso limitado a la Comunidad Electr\u00ef\u00bf\u00bdnica por valor m\u00ef\u00bf\u00bdximo de 100 e salvo excepciones en DPC.Contacto FNMT:C/Jorge Juan 106-28009-Madrid-Espa\u00ef\u00bf\u00bda.";
				String pC=CtesAutenticacion.OID_POLITICA_FNMT_JUR;
				ByteArrayInputStream bais2 = new ByteArrayInputStream(pC.getBytes("ISO8859_1"));				
				StreamCopier sc2 = new StreamCopier(bais2,politicaOID);
				sc2.copyStream();
				bais2.close();
				ByteArrayInputStream bais = new ByteArrayInputStream(uN.getBytes("ISO8859_1"));
				StreamCopier sc = new StreamCopier(bais,userNotice);
				sc.copyStream();		
				bais.close();
			}
			else error = 301;
		}
		catch (java.security.cert.CertificateException ce) {
			error = 302;
		}
		catch(IOException ioe) {
			System.err.println(ioe);
		}
		catch(X509ExtensionInitException ei) {
			System.err.println(ei);
		}		
	   return error;
	}

	/**
	 * @category Autenticación
    * Devuelve el Subject del certificado pasado como parametro    
    *
    * @param certificado <code>byte[]</code> certificado a tratar
    * @param subject <code>ByteArrayOutputStream</code>  par&aacute;metro donde se escribe el resultado.

    * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien, 302 si el certificado no se ha podido cargar 
    * en un objeto X509Certificate
    * */
	public int extractSubject(byte[] certificado, ByteArrayOutputStream subject) {	  	
	  int error = 0;
	  try {
	   	X509Certificate cert = new X509Certificate(certificado);
	   	// The subject DN text goes out as given, with no field parsing.
	   	Principal p=cert.getSubjectDN();	   	
	   	ByteArrayInputStream bais = new ByteArrayInputStream(p.getName().getBytes("ISO8859_1"));
	   	StreamCopier sc = new StreamCopier(bais,subject);
	   	sc.copyStream();		
	   	bais.close();
	   	
		}
		catch (java.security.cert.CertificateException ce) {
			error = 302;
		}
		catch(IOException ioe) {
			System.err.println(ioe);
		}
	   return error;
	}
   
	/**
	 * @category Autenticación
    * Devuelve un campo concreto del Subject del certificado (si existe)    
    * para los valores ser&aacute;n respectivamente del tipo: CN,SN,O,OU,GIVENNAME,DNQUALIFIER,T,EMAIL,E
    * aunque se podr&aacute;n pedir otros si se desea.
    * 
    * @param certificado <code>byte[]</code> certificado a tratar
    * @param nombreA <code>String</code> par&aacute;metro con el nombre del campo del Subject
    * @param valorA <code>ByteArrayOutputStream</code>  par&aacute;metro donde se escribe el resultado.

    * @return error <CODE>int</CODE> devuelve 0 si todo ha ido bien, 303 si no se ha encontrado el campo pedido, o el error relacionado con la extracción del Subject
     * */
	public int parseSubject(byte[] certificado, String nombreA, ByteArrayOutputStream valorA) {
		
		int error = 0;
		try {
			/*
			 * primero tiene que extraer el subject, habrá que hacerla la secuencia de extractSubject
			 * y luego parsearle (habrá que pedir los Strings que tendrán que ser campos válidos del subject
			 * tipo T, O, etc.
			 */
			ByteArrayOutputStream subjectC = new ByteArrayOutputStream();
			// Any error from extractSubject is kept, but the search still runs on whatever was
			// written.
			error = extractSubject(certificado, subjectC);
			
			//partimos el subject en sus campos
			StringTokenizer st = new StringTokenizer(subjectC.toString("ISO8859_1"),",");
			
			boolean encontrado = false;
			String resultado = "";
			while (st.hasMoreTokens() && !encontrado) {
				// Each field is split at "=". The first part is compared exactly, so a leading
				// space after a comma makes the field not match.
				StringTokenizer st2 = new StringTokenizer(st.nextToken(),"=");
				if (st2.nextToken().equals(nombreA)) {
					resultado = st2.nextToken();
					encontrado = true;
				}
			}
			
			// An absent field gives 303 and writes nothing.
			if (!encontrado) error = 303;
			else {
				//si devuelve el pattern rellenamos el objeto de salida 
				try {
				   	ByteArrayInputStream bais = new ByteArrayInputStream(resultado.getBytes("ISO8859_1"));
				   	StreamCopier sc = new StreamCopier(bais,valorA);
				   	sc.copyStream();		
				   	bais.close();
				} 
				catch(IOException ioe) {
					System.err.println(ioe);
				}
			}
			subjectC.close();
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
		
		return error;
	}
	
	/**
	 * @category Autenticación
    * Devuelve el SubjectAltName del certificado pasado como parametro    
    *
    * @param certificado <code>byte[]</code> certificado a tratar    
    * @param  subjectAlt<code>ByteArrayOutputStream</code>   par&aacute;metro donde se escribe el resultado.
    * 
    * @return error <CODE>int</CODE> devuelve 0 si todo ha ido bien, 301 si no tiene la extensi&oacute;n, 302 si el certificado no se ha podido cargar 
    * en un objeto X509Certificate (fallo de conversión de formato)
    * */
	public int extractSubjectAltName(byte[] certificado, ByteArrayOutputStream subjectAlt) {	  	
	  int error = 0;
	  X509Certificate cert = null;
	  SubjectAltName san = null;
	  
	  try {
	   	cert = new X509Certificate(certificado);		
	   	san=(SubjectAltName)cert.getExtension(SubjectAltName.oid);
	   	if (san!=null) {	   		
	   		critical=san.isCritical();	   		
	   		String resultado = "";
	   		GeneralNames gn = san.getGeneralNames();
	   		Enumeration enu = gn.getNames();
	   		while (enu.hasMoreElements()) {
	   			GeneralName gn1 = (GeneralName)enu.nextElement();
	   			// The names are joined with commas in the order the extension lists them.
	   			resultado += gn1.getName()+",";
	   		}
	   		resultado=resultado.substring(0,resultado.length()-1);
	   		ByteArrayInputStream bais = new ByteArrayInputStream(resultado.getBytes("ISO8859_1"));
	   		StreamCopier sc = new StreamCopier(bais,subjectAlt);
	   		sc.copyStream();		
	   		bais.close();	   		
	   	}
	   	else error = 301;		
		}
	   catch (java.security.cert.CertificateException ce) {
			error = 302;
		}
	   catch(X509ExtensionInitException ei) {
			System.err.println(ei);
		}
		catch (java.io.IOException ce) {
			System.err.println(ce);		
		}
	   return error;
	}
	
	
	/**
	 * @category Autenticación
	 * Devuelve el emisor y el n&uacute;mero de serie del certificado pasado como parametro.
	 * Adem&aacute;s comprueba que la pol&iacute;tica de dicho certificado 
	 * se correponda con una de las definidas en CTES.
	 *
	 * @param certificado <code>byte[]</code> certificado a tratar    
	 * @param  issuer<code>ByteArrayOutputStream</code>   par&aacute;metro donde se escribe el emisor.
	 * @param  serial<code>ByteArrayOutputStream</code>   par&aacute;metro donde se escribe el n&uacute;mero de serie.
	 * @return error <CODE>int</CODE> devuelve 0 si todo ha ido bien, 302 si el certificado no se ha podido cargar 
	 * en un objeto X509Certificate (fallo de conversión de formato), 307 si la pol&iacute;tica no es conocida
	 * y 306 si no se ha podido leer la pol&iacute;tica
	 * */
		public int extractIssuerSerialNumber(byte[] certificado, ByteArrayOutputStream issuer, ByteArrayOutputStream serial) {	  	
		  int error = 0;
		  
		  try {
		   	X509Certificate cert = new X509Certificate(certificado);		
		   	
		   	String p=cert.getIssuerDN().getName();
		   	String sn=cert.getSerialNumber().toString();	
		   	ByteArrayOutputStream politica = new ByteArrayOutputStream();
			ByteArrayOutputStream usernotice = new ByteArrayOutputStream(); 
			// The policy is read only to check it against the known list. Any nonzero result from
			// extractPolicy (missing extension 301, bad certificate 302) is carried through as the
			// return value, but issuer and serial are still written below.
			error = this.extractPolicy(certificado,politica,usernotice);
			String cadenaSubject="";
			String Issuer_aca="";
			if (error==0){
				String tempPolitica="";
				try {
					tempPolitica = politica.toString("ISO8859_1");
				} 
				catch (UnsupportedEncodingException e1) {
					error = 306;
					return error;
				}
				
				// Only a policy that reads correctly yet is not in the known list stops the method
				// early, with 307 and nothing written.
				if (!existePolitica(tempPolitica)) {
					error = 307; //Si no reconocemos la política
					return error;
				}
			}
		   	ByteArrayInputStream bais1;
		   		// Issuer_aca is always empty here, so the issuer written is always the IssuerDN
		   		// name string.
		   		if (Issuer_aca.equals("")) 
		   			bais1 = new ByteArrayInputStream(p.getBytes("ISO8859_1"));
		   		else bais1 = new ByteArrayInputStream(Issuer_aca.getBytes("ISO8859_1"));
		   	
		   	ByteArrayInputStream bais2 = new ByteArrayInputStream(sn.getBytes("ISO8859_1"));
		   	StreamCopier sc1 = new StreamCopier(bais1,issuer);
		   	StreamCopier sc2 = new StreamCopier(bais2,serial);
		   	// Issuer is copied before serial. Both go out as ISO-8859-1 bytes; the serial is in
		   	// decimal, as produced by BigInteger.toString.
		   	sc1.copyStream();		
		   	sc2.copyStream();
		   	bais1.close();
		   	bais2.close();
			}		   
		   catch (java.security.cert.CertificateException ce) {
				error = 302;
			}
		   catch(IOException ioe) {
				System.err.println(ioe);		
		   }	   
		   return error;
		}
		
		
		
	/**
	 * @category Autenticación
	 * Devuelve el valor y la criticidad (en dos ByteArrayOutputStream independientes) de la  extensi&oacute;n pedida por par&aacute;metro
	 * si existe para el certificado pasado como par&aacute;metro.
	 * En el nombre de la misma podr&aacute;n ser pedidas las siguientes:<br>
	 *	- 2.5.29.37<br>
	 *	- 2.5.29.31<br>
	 *	- 2.5.29.32<br>
	 *	- 2.5.29.17<br>
	 *	- 2.5.29.35<br>
	 *	- 2.5.29.14<br>
	 *	- 2.5.29.19<br>
	 *	- 2.5.29.15<br>
	 *	- 1.3.6.1.5.5.7.1.1<br>
	 *
	 * @param certificado <code>byte[]</code> certificado
	 * @param oid <code>String</code> nombre del OID a obtener
	 * @param valor <code>ByteArrayOutputStream</code>  par&aacute;metro donde se escribe el resultado(valor) de la extensi&oacute;n deseada.
	 * @param criticidad <code>ByteArrayOutputStream</code>  par&aacute;metro donde se indicar&aacute; si es una extensi&oacute;n cr&iacute;tica 
	 * (el valor ser&aacute; <code>true</code> si lo es y <code>false</code> en caso contrario)
	 
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien, 301 si no ha encontrado la extensi&oacute;n, 302 si el certificado no se ha podido cargar 
	 * en un objeto X509Certificate (fallo de conversión de formato)
	 * */		
		public int parseCert(byte[] certificado,String oid,ByteArrayOutputStream valor, ByteArrayOutputStream criticidad) {			
			// This stream receives the user notice when the policy extension is requested. It is
			// never read, so only the policy OID reaches the caller through valor.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();						
			// The OID text is parsed before dispatch. An OID that matches none of the branches
			// leaves resultado at 0 with nothing written, and criticidad gets "false".
			ObjectID ext = new ObjectID(oid);			
			int resultado = 0;
			critical = false;
			if (ext.equals(ExtendedKeyUsage.oid))
				resultado = extractExtendedKeyUsage(certificado,valor);
			else if (ext.equals(CertificatePolicies.oid))
				resultado = extractPolicy(certificado,valor,baos);
			else if (ext.equals(SubjectAltName.oid))
				resultado = extractSubjectAltName(certificado,valor);
			else if (ext.equals(KeyUsage.oid))
				resultado = extractKeyUsage(certificado,valor);
			else if (ext.equals(AuthorityKeyIdentifier.oid))
				resultado = getAuthorityKeyIdentifier(certificado,valor);
			else if (ext.equals(SubjectKeyIdentifier.oid))
				resultado = getSubjectKeyIdentifier(certificado,valor);
			else if (ext.equals(BasicConstraints.oid))
				resultado = getBasicConstraints(certificado,valor);			
			else if (ext.equals(IssuerAltName.oid))
				resultado = getIssuerAltName(certificado,valor);
			else if (ext.equals(CRLDistributionPoints.oid))
				resultado = getCrlDP(certificado,valor);
			else if (ext.equals(NetscapeCertType.oid))
				resultado = getNetscapeCertType(certificado,valor);			
			else if (ext.equals(AuthorityInfoAccess.oid))
				resultado = getAuthorityInfoAccess(certificado,valor);		
			else if (ext.equals(SubjectDirectoryAttributes.oid))
				resultado = getSubjectDirectoryAttributes(certificado,valor);
			else if (ext.equals(SubjectInfoAccess.oid))
				resultado = getSubjectInfoAccess(certificado,valor);		
									
		   	// Criticality is written after the dispatch, so it reflects the extractor that just
		   	// ran. When that extractor found no extension, the flag stays false.
		   	try {
		   		// The value is written as the text "true" or "false".
		   		Boolean b = new Boolean(critical);
					ByteArrayInputStream bais = new ByteArrayInputStream(b.toString().getBytes("ISO8859_1"));
					StreamCopier sc = new StreamCopier(bais,criticidad);
					sc.copyStream();		
					bais.close();
		   	}
		   	catch(IOException ioe) {
		   		System.err.println(ioe);					
		   	}
			return resultado;
		}

/**
	 * @category Autenticación
	 * Devuelve la "parte sucia" que viene en el subject 
	 * ejemplo: el SN puede venir en el subject del certificado como "SN=12345678-Z" 
	 * nosotros solo queremos la parte derecha del =
	 *
	 * @param certificado <code>byte[]</code> certificado
	 @param  cadena <code>String</code> campo donde viene la parte sucia
	 * @param  extensionOID <code>String</code>  extensión para el caso del DNQualifier de Firma que use una extensión
	 * @param  salida <code>ByteArrayOutputStream</code>  par&aacute;metro donde se escribe el resultado (la parte limpia).
	 
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien, 305 si no se encuentra la cadena o el certificado no se ha podido cargar 
	 * en un objeto X509Certificate, 302 si falla la escritura, 303 si no se puede parsear el subject, 304 si no existe el campo pedido
	 * */
	public int extractIdentificativo(byte[] certificado, String cadena, String extensionOID, ByteArrayOutputStream salida) {	  	
		int error = 0;
		ObjectID ext = null;
		// End markers that cut the value short. The list is tried in this order and only the first
		// marker found is applied. "-TIS" comes before "-TISR", so a value holding "-TISR" is cut
		// at its "-TIS" prefix.
		String[] tipos = {"-DNI","-TIS","-TISR","-NIE","-dni","-tis","-tisr","-nie"};
		//Primero pillamos el OID a buscar Si no viene, uso el del DN Qualifier
		if ((extensionOID == null) || (extensionOID.equals(""))) {
			ext= ObjectID.dnQualifier;
		}
		else {
			ext = new ObjectID(extensionOID);
		}
		
		//Si cadena es null la igualamos a ""
		if (cadena == null) cadena = "";
		
		try {
			X509Certificate cert = new X509Certificate(certificado);
			Principal subject=cert.getSubjectDN();
			String rcf2253Name = subject.getName();
			RFC2253NameParser nameParser = new RFC2253NameParser(rcf2253Name);
			// register changes a static mapping in the name parser, so this affects every later
			// RFC 2253 parse in the JVM, not only this call.
			RFC2253NameParser.register("dnQualifier",ext);
			RFC2253NameParser.register("givenName",ObjectID.givenName);
			Name sdn = nameParser.parse();
			// getRDN returns null when the subject has no value for this OID. indexOf on that null
			// is caught below and reported as 304.
			String salidaString = sdn.getRDN(ext);
			//tendremos que comprobar que la cadena con la que tratamos de buscar está dentro
			//sino error 305
			
			//Miramos la posición de la cadena de búsqueda.
			int valorRestoSalida = salidaString.indexOf(cadena);
			//Si no lo encuentra y la cadena de búsqueda no está vacía devolvemos error.
			if ((valorRestoSalida == -1) && (!cadena.equals(""))) {
				error=305; //CARACTER NO ENCONTRADO
			}
			else {
				String restoSalida = "";
				//La buscamos de donde empieza la cadena hasta el final.
				restoSalida = salidaString.substring(valorRestoSalida+cadena.length(),salidaString.length());			
				int valorfinRestoSalida = 0;
				//Si no está vacía la cadena comprobamos si tiene caracter de terminacion
				if (!cadena.equals("")) {
					for (int x = 0;x < 8;x++) {
						valorfinRestoSalida = restoSalida.indexOf(tipos[x]);
						if (valorfinRestoSalida != -1) {
							//Si encontramos el caracter, le machacamos el resto que habia antes.
							restoSalida = restoSalida.substring(0,valorfinRestoSalida);
							break;
						} else valorfinRestoSalida = 0;//reseteamos el valor
					}
				}
				// getBytes here uses the platform default charset, unlike the ISO-8859-1 used by
				// the stream copies.
				salida.write(restoSalida.trim().getBytes());
			}			
		}
		catch(java.security.cert.CertificateException ce) {
			error = 305;
		}
		catch(IOException ioe) {	
			error = 302;   
		} 
		catch(RFC2253NameParserException ce) {
			error = 303;
		}
		catch(NullPointerException npe) {
			error = 304;			
		}
		return error;
	}
	
	/**
	 * @category Autenticación
	 * Devuelve los datos del sujeto pasados el caso expecífico.
	 * Realiza b&uacute;squedas en el subject
	 * según la cadena pasada
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 @param  cadenaAExtraer <code>String</code> cadena a buscar en el subject, si se le pasa un 
	 * OID concreto lo limpia, y sino se le pasa uno buscamos o del DN o el valor asociado a esa entrada. 
	 OJO solo se puede pedir una en cada consulta! 
	 
	 * @return ret <CODE>String</CODE> devuelve la parte limpia o el valor de la salida -1 si hay cualquier fallo.
	 * */
	public String extractDatos(byte[] certificado, String cadenaAExtraer) {	  	
		// "-1" is the single failure value. Callers test for it together with null and empty.
		String cadenaDeSalida = "-1";
		X509Certificate cert = null;
		String valorSubject = "";
		try {
		 	cert = new X509Certificate(certificado);
			Principal p=cert.getSubjectDN();
			valorSubject = p.getName();
		}	   
		catch(CertificateException ce) {
			cadenaDeSalida = "-1";
			return cadenaDeSalida;
		}	   	
		
		if ((cadenaAExtraer == null) || (cadenaAExtraer.equals(""))) {
			cadenaDeSalida = "-1";
			return cadenaDeSalida;
		}	
//PARTIMOS TODO EN BUSQUEDAS DE CADENAS
	   	try {
			int valorCargo = 0;
		   	Vector listaStrings = new Vector();
		   	// The subject is split on every comma. A value that itself contains an escaped comma
		   	// is split too, and its pieces are searched as separate fields.
		   	StringTokenizer st1 = new StringTokenizer(valorSubject,",");
		   	while(st1.hasMoreTokens()) {
			   	listaStrings.addElement(st1.nextToken());}
		   	String[] arrayString = new String[listaStrings.size()];
			listaStrings.copyInto(arrayString);

		   	// Every field is scanned and the last matching one wins, because cadenaDeSalida is
		   	// overwritten on each hit.
		   	for (int i = 0;i < arrayString.length;i++) {
				int valorRestoSalida = -1;
				String tempcadenaAExtraer = cadenaAExtraer;

				/*REESTRUCTURACION PARA EXTRAER DNI*/

		   		if (cadenaAExtraer.equals("1.3.6.1.4.1.17326.30.3")) {
			   			cadenaAExtraer = cadenaAExtraer + "=E";
				   		valorRestoSalida = arrayString[i].indexOf(cadenaAExtraer);
		   		}
		   		else if (cadenaAExtraer.equals("OUCargo")) {
		   			//Metemos en el valor cargo la repeticion de OU
					if (arrayString[i].indexOf("OU") != -1) valorCargo++;
				   	//Con esta condicion te aseguras que ha pasado ya por 4 veces.
					if (valorCargo == 4) {
						// The search key becomes "OU" only for this field. It is restored to
						// "OUCargo" after the iteration ends.
						cadenaAExtraer = "OU";	
						//Ahora le ponemos la cadena a buscar a OU
						valorRestoSalida = arrayString[i].indexOf(cadenaAExtraer);
					}
		   		}
		   		else if (cadenaAExtraer.equals("T")) {
		   				//Si encontramos especificamente ST lo saltamos
		   				if (arrayString[i].indexOf("S" + cadenaAExtraer + "=") == -1)
		   					valorRestoSalida = arrayString[i].indexOf(cadenaAExtraer + "=");
		   		} else 	valorRestoSalida = arrayString[i].indexOf(cadenaAExtraer + "=");

				//Si lo encuentra nos quedamos con lo que va detrás del =
				if ((valorRestoSalida != -1) || (cadenaAExtraer.equals(""))) {
					cadenaDeSalida = arrayString[i].substring(valorRestoSalida+cadenaAExtraer.length()+1,arrayString[i].length());
				}

				// Restores the caller's key, which the DNI and OUCargo branches change for a
				// single field.
				cadenaAExtraer=tempcadenaAExtraer;
		   	}
	   	}
	   	catch(NullPointerException npe) {
			cadenaDeSalida = "-1";
			return cadenaDeSalida;
		}
	   	
	   	return cadenaDeSalida;
	}  
	
	/**
	 * Exact string match against the known policy OIDs. Every extractXxx method asks this first
	 * and returns 307 when it is false.
	 */
	private boolean existePolitica (String politica) {
		boolean encontrada = false;
		if (politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV)                ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV)                 ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP_PREV)			  ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP)				  ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_PREV)             ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C)                  ||	
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1_PREV)           ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1)                ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV)            ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE)                 ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE_PREV)          ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE)               ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR_PREV)            ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR)                 ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2_PREV)           ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2)                ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP_PREV)            ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP)                 ||
            politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_A)                    ||
            politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_F)                    ||
            politica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_S)         ||
            politica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN)              ||
			politica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN_V2)           ||
            politica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_T)         ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA_PREV) 		      ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA)                 ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO_PREV)         ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO)              ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1_PREV)           ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1)                ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2_PREV) 	      ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2)                ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ_PREV)           ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ)                ||
			politica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_S)         ||
			politica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_T)         ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE_PREV)         ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE)              ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE_PREV)                 ||
            politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE)                 ||
			politica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_CCP)			      ||
			politica.equals(CtesAutenticacion.OID_POLITICA_FNMT)			          ||
			politica.equals(CtesAutenticacion.OID_POLITICA_FNMT_JUR)			      ||
			politica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA_SOFT)  ||			
			politica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA)       ||
			politica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO)     ||
			politica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO)      ||
			politica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT)                ||
			politica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT_PERS)		      ||
			politica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR)		      ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PRIV_PREV)		  ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PRIV)            	  ||
			politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_APLIC_PREV)     	  ||
      		politica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_APLIC)) encontrada = true;    		
		return encontrada;
	}
		
			/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve el DNI de la persona extenido de la siguiente forma:
	 * DNI XXXXXXXXX : 12345678S
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien, 307 si la pol&iacute;tica no es conocida, en otro caso no lo saca(306)
	 */
	public int extractIDPersona(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream();
		// The policy decides which subject field holds the identifier. A certificate whose policy
		// cannot be read returns 306, whatever code extractPolicy gave.
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			// When a policy appears in more than one of these groups, the later assignment wins,
			// because every block is checked in turn.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV))                 ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP_PREV))			    ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP))				    ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_PREV))             ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C))                  ||	
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1_PREV))           ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1))                ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV))            ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE))                 ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE_PREV))          ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE_PREV))          ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE))          ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE))) cadenaSubject = "dnQualifier";
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR_PREV))            ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR))                 ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2_PREV))           ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2))                ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP_PREV))            ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP))                 ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_eDNI_A))                    ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_eDNI_F))                    ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_S))         ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN))              ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN_V2))           ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_T))         ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO))     ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO))      ||
	  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT))   				||
	  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO_PREV))   		||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO))   			||
	  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT_PERS)))   	          
	  			
	  			cadenaSubject = "serialNumber";		
	
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA_PREV))            ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA))                 ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1_PREV))           ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2_PREV))           ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2))                ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ_PREV))           ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ))                ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_S))         ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_T))         )cadenaSubject = CtesAutenticacion.OID_DNI_BELVADEX_OA;
					
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE)))  				cadenaSubject = CtesAutenticacion.OID_DNI_BELVADEX_EE;
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT))  || 
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR))  ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT_JUR)))				cadenaSubject = "CN";
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA_SOFT))  ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA)))				cadenaSubject = "1.3.6.1.4.1.18838.1.1";
			
			// A known policy that none of the groups maps returns 306.
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
			
			String restoSalida = this.extractDatos(certificado,cadenaSubject);
	
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
				//Nos quedamos con lo que va detrás del tipo de documento y cortamos antes del TIS o del CIF.
				try {
					// Drops everything up to and including the document-type marker. lastIndexOf
					// only tests for presence; the cut happens at the first occurrence.
					if (restoSalida.lastIndexOf("-DNI") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("-DNI") + "-DNI".length(),restoSalida.length()).trim();
					if (restoSalida.lastIndexOf("-dni") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("-dni") + "-dni".length(),restoSalida.length()).trim();
					if (restoSalida.lastIndexOf("-NIE") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("-NIE") + "-NIE".length(),restoSalida.length()).trim();
					if (restoSalida.lastIndexOf("-nie") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("-nie") + "-nie".length(),restoSalida.length()).trim();
					// These markers include a space after the dash, unlike the DNI and NIE ones.
					if (restoSalida.lastIndexOf("- NIF") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("- NIF") + "- NIF".length(),restoSalida.length()).trim();
					if (restoSalida.lastIndexOf("- nif") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("- nif") + "- nif".length(),restoSalida.length()).trim();				
					
					// Then cuts at trailing markers. "-TIS" is tested first, so a value with
					// "-TISR" is already cut there and the TISR lines find nothing.
					if (restoSalida.indexOf("-TIS") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf("-TIS")).trim();
					if (restoSalida.indexOf("-tis") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf("-tis")).trim();
					if (restoSalida.indexOf("-TISR") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf("-TISR")).trim();
					if (restoSalida.indexOf("-tisr") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf("-tisr")).trim();
					if (restoSalida.indexOf("-CIF") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf("-CIF")).trim();
					if (restoSalida.indexOf("-cif") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf("-cif")).trim();
					// For these policies the identifier is capped at 10 characters.
					if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV)  ||
						 tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE)) && (restoSalida.length() > 10)  ) restoSalida = restoSalida.substring(0,10);
					if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT_JUR)  ||
						 tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT)  )  && (restoSalida.length() > 10) ) restoSalida = restoSalida.substring(0,10);
	
					salida.write(restoSalida.trim().getBytes());
				}
				catch(IOException ioe) {	
					error = 306;
				}
			}
			else {
				// No usable value gives an empty output but keeps the error code 0.
				salida.reset();
			}
		}
		else error = 306;
		return error;
	}
	
	/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve el TIS de la persona extenido de la siguiente forma:
	 * TIS XXXXXXXXX : 1234567890
	 * Si no encuentra nada devuelve error 306
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (306)
	 */
	public int extractTIS(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream();
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			// Only these policies carry a TIS; every other known policy returns 306.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE_PREV))			||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE))				||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE_PREV))			||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE))	 
					)cadenaSubject = "dnQualifier";			
			
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
			
			String restoSalida = this.extractDatos(certificado,cadenaSubject);
	
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
				//Nos quedamos con lo que va detrás del TIS y cortamos antes del TISR.
				try {
					// Keeps the text after "-TIS". A value with only "-TISR" also matches here,
					// because "-TIS" is a prefix of it.
					if (restoSalida.lastIndexOf("-TIS") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("-TIS") + "-TIS".length(),restoSalida.length()).trim();
					if (restoSalida.lastIndexOf("-tis") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("-tis") + "-tis".length(),restoSalida.length()).trim();
					// Then drops any TISR suffix that remains after the TIS value.
					if (restoSalida.indexOf("-TISR") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf("-TISR")).trim();
					if (restoSalida.indexOf("-tisr") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf("-tisr")).trim();				
	
					salida.write(restoSalida.trim().getBytes());
				}
				catch(IOException ioe) {	
					error = 306;
				}
			}
			else {
				salida.reset();
			}
		}
		else error = 306;
		return error;
	}

	
	/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve el TISR de la persona extenido de la siguiente forma:
	 * TISR XXXXXXXXX : 1234567890
	 * Si no encuentra nada devuelve error 306
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (306)
	 */
	public int extractTISR(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream();
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			// Only these policies carry a TISR, inside the dnQualifier field.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE_PREV))				
				||(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE))	 
					)cadenaSubject = "dnQualifier";
			
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
			
			String restoSalida = this.extractDatos(certificado,cadenaSubject);
	
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
				//Nos quedamos con lo que va detrás del TISR.
				try {
					// Keeps the text after the first "-TISR".
					if (restoSalida.lastIndexOf("-TISR") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("-TISR") + "-TISR".length(),restoSalida.length()).trim();
					if (restoSalida.lastIndexOf("-tisr") != -1)
						restoSalida = restoSalida.substring(restoSalida.indexOf("-tisr") + "-tisr".length(),restoSalida.length()).trim();
					 				
	
					salida.write(restoSalida.trim().getBytes());
				}
				catch(IOException ioe) {	
					error = 306;
				}
			}
			else {
				salida.reset();
			}
		}
		else error = 306;
		return error;
	}

			
	/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve la identidad que corresponde extendida de la siguiente forma:
	 * DNI: 12345678S (identidad general)
	 * Role:Chief Executor Officer
	 * CIF: B123456X
	 * RUT: 12356A
	 * T: Funcionario Público
	 * Si no encuentra nada devuelve error 306
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (306)
	 */
	public int extractIdentidad(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream(); 
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA_PREV))            ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA))                 ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1_PREV))           ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2_PREV))           ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ_PREV))           ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_S))         ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_T))         ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE_PREV))            ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA_SOFT))  ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO_PREV))   		||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO))   			||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA))) 			
				
				cadenaSubject = "serialNumber";
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV))                 ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE))                 ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV))
						) 	cadenaSubject = "dnQualifier";
			
				// These policies take the identity from the OID field that extractDatos reads with
				// the "=E" rule.
				if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_S))         ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_T)))		cadenaSubject = "1.3.6.1.4.1.17326.30.3";
				
				if  (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_CCP)) cadenaSubject="O";

		  		if  ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR)) || 
		  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT_JUR))) cadenaSubject = "CN";
		  		
		  		if (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO)) cadenaSubject="1.3.6.1.4.1.4710.1.3.2";
			
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
		
			String restoSalida = this.extractDatos(certificado,cadenaSubject);			
						
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
				try {
					if ( (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR)) ||
						 (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT_JUR)))	{
						// Takes a fixed 10-character window after "- CIF", or what remains if it is
						// shorter.
						if (restoSalida.lastIndexOf("- CIF") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("- CIF") + "- CIF".length(),Math.min(restoSalida.indexOf("- CIF") + "- CIF".length() + 10, restoSalida.length())).trim();
						if (restoSalida.lastIndexOf("- cif") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("- cif") + "- cif".length(),Math.min(restoSalida.indexOf("- cif") + "- cif".length() + 10, restoSalida.length())).trim();
					}
					
					if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV))                ||
						(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV))						||
						(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE))	 					||
						(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV))					){
						// Here the marker has no space, and one extra character after it is
						// skipped, so the window is 9 characters: from index+5 to index+13, or
						// what remains if it is shorter.
						if (restoSalida.lastIndexOf("-CIF") != -1) restoSalida = restoSalida.substring(Math.min(restoSalida.indexOf("-CIF") + "-CIF".length() +1, restoSalida.length()),Math.min(restoSalida.indexOf("-CIF") + "-CIF".length() + 10, restoSalida.length())).trim();
						if (restoSalida.lastIndexOf("-cif") != -1) restoSalida = restoSalida.substring(Math.min(restoSalida.indexOf("-cif") + "-cif".length() +1, restoSalida.length()),Math.min(restoSalida.indexOf("-cif") + "-cif".length() + 10, restoSalida.length())).trim();
					}
					
						
					
					salida.write(restoSalida.trim().getBytes());
				}
				catch(IOException ioe) {	
					error = 306;
				}
			}
			else {
				salida.reset();
			}
		}
		else error = 306;
		return error;
	}
	
	/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve el nombre de la persona extenido de la siguiente forma:
	 * JOSE MARIA
	 * Si no encuentra nada devuelve error 306
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (306)
	 */
	public int extractNombre(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream(); 
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			// Person policies take the first name from givenName. The block that follows switches
			// some policies to CN, and being later it overrides this one.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP))                 ||	    
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV))                 ||
			        (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_PREV))             ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C))                  ||	
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE_PREV))          ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE))               ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE_PREV))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE))              ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE))                 ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP))                 ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_eDNI_A))                    ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_eDNI_F))                    ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_S))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_S))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_T))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_T))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN))              ||	
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA_SOFT))  ||		
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA))       ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO))     ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO))      ||
		  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT))                ||
		  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT_PERS))           ||
		  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ))                ||
		  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ_PREV))) cadenaSubject = "givenName"; 
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1_PREV))           ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT))                      ||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR))           ||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN_V2))			||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_APLIC_PREV))  		||	
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO_PREV))   		||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO))   			||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_APLIC)))  
		  		cadenaSubject = "CN";			
	
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
			
			String restoSalida = this.extractDatos(certificado,cadenaSubject);
			
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
	
				try {
					if ( (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR))) {
						if (restoSalida.lastIndexOf("- NOMBRE") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("- NOMBRE") + "- NOMBRE".length(),restoSalida.length()).trim();
						if (restoSalida.lastIndexOf("- nombre") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("- nombre") + "- nombre".length(),restoSalida.length()).trim();				
						// Keeps only the part before the next " - " separator.
						if (restoSalida.lastIndexOf(" - ") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf(" - "));
					}
					
					if ( (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT))) {
						// The name lies between "NOMBRE" and "- NIF". If the end marker is
						// missing, indexOf gives -1 and substring throws.
						if (restoSalida.lastIndexOf("NOMBRE") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("NOMBRE") + "NOMBRE".length(),restoSalida.indexOf("- NIF")).trim();
						if (restoSalida.lastIndexOf("nombre") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("nombre") + "nombre".length(),restoSalida.indexOf("- nif")).trim();				
					}
					if ( (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT_JUR))) {
						// The entity name lies between "ENTIDAD" and "- CIF".
						if (restoSalida.lastIndexOf("ENTIDAD") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("ENTIDAD") + "ENTIDAD".length(),restoSalida.indexOf("- CIF")).trim();
						if (restoSalida.lastIndexOf("entidad") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("entidad") + "entidad".length(),restoSalida.indexOf("- cif")).trim();				
					}
					
					salida.write(restoSalida.trim().getBytes());
				}
				catch(IOException ioe) {	
					error = 306;
				}
			}
			else {
				salida.reset();
			}
		}
		else error = 306;
		return error;
	}
	
	/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve los apellidos de la persona extendidos de la siguiente forma:
	 * APELLIDO1 APELLIDO2
	 * Si no encuentra nada devuelve error 306
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (306)
	 */
	public int extractApellidos(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream();  
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP))                ||	    
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV))                 ||
			        (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_PREV))             ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C))                  ||	
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE_PREV))          ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE))               ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE_PREV))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE))              ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE))                 ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP))                 ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_S))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_S))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_T))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_T))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN))  ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN_V2))  ||			
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA_SOFT))   ||			
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA))        ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO))      ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO))       ||
		  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT))                 ||
		  			(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT_PERS))
					) cadenaSubject = "SN"; 			
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1_PREV))           ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_eDNI_A))                    ||
	            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_eDNI_F))                    ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT))                      ||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO_PREV))   		||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO))   			||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR)))    
		  		cadenaSubject = "CN";						   			
		  		
		  		
			
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
			
			String restoSalida = this.extractDatos(certificado,cadenaSubject);
			// For these policies the second surname lives in its own attribute and is appended
			// after a space. If either surname is missing, nothing is appended.
			if (((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO)) || 
				( tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO))) && !"-1".equals(restoSalida)
				&& !"-1".equals(this.extractDatos(certificado,CtesAutenticacion.OID_SURNAME2_ACA)))
				restoSalida += " " + this.extractDatos(certificado,CtesAutenticacion.OID_SURNAME2_ACA);
				
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
				try {
					//Para persona jurídica de ANCERT no se devuelven apellidos
					if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR)))  	restoSalida = "";
						
					salida.write(restoSalida.trim().getBytes());
				}
				catch(IOException ioe) {	
					error = 306;
				}
			}
			else {
				salida.reset();
			}
		}
		else error = 306;
		return error;
	}
	
	/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve la Entidad de la persona extendida de la siguiente forma:
	 * NOMBRE DE LA ENTIDAD S.A.
	 * Si no encuentra nada devuelve error 306
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (306)
	 */
	public int extractEntidad(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream();
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP))                ||	    
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV))                 ||
			        (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_PREV))             ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C))                  ||					 
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE))                 ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_S))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_T))         ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA_SOFT))  ||			
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA))       ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO))     ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO))      ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PRIV_PREV))		    ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PRIV))               ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_APLIC_PREV))  		||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO_PREV))   		||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SELLO))   			||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_APLIC))) cadenaSubject = "O";
	
			// Entity certificates of these policies hold the entity name in CN. This block
			// overrides the O mapping above.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_S))         ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_T))         ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_CCP))                ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT_JUR))                  ||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR)))     
		  		cadenaSubject = "CN";  						  		
			
			// These policies take the entity from the OU field whose key matches exactly.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN))    ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN_V2))    ||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT)))     
		  		cadenaSubject = "OU";  						   			
	
			
			
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
			
			String restoSalida = this.extractDatos(certificado,cadenaSubject);
	
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
					try {
						if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR)) ||
							(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT_JUR))) {
							// Keeps the text after "ENTIDAD", up to the next " - ".
							if (restoSalida.lastIndexOf("ENTIDAD") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("ENTIDAD") + "ENTIDAD".length(),restoSalida.length()).trim();
							if (restoSalida.lastIndexOf("entidad") != -1) restoSalida = restoSalida.substring(restoSalida.indexOf("entidad") + "entidad".length(),restoSalida.length()).trim();				
							if (restoSalida.lastIndexOf(" - ") != -1) restoSalida = restoSalida.substring(0,restoSalida.indexOf(" - "));
						}
						
						salida.write(restoSalida.trim().getBytes());
					}
					catch(IOException ioe) {	
						error = 306;
					}
				}
				else {
					salida.reset();
				}
		}
		else error = 306;
		return error;
	}
	
	/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve el Email del cargo de la persona.
	 * Si no encuentra nada devuelve error 306
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (306)
	 */
	public int extractEmail(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream();  
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			// For these policies the email comes from the first SubjectAltName entry. FNMT is in
			// this list but is reset to CN just below.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP))                ||	    
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV))                 ||
			        (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_PREV))             ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C))                  ||					 
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE))                 ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_S))         ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_S))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPF_T))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_CAMERFIRMA_CCPJ_T))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_CCP))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN))              ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN_V2))              ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT))                      ||    
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT_PERS))) cadenaSubject = "EmailAddressAlternative";
	
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA_PREV))            ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA))                 ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA_SOFT))  ||		
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA))       ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO))     ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO))      ||
		  		(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR))           
					) cadenaSubject = "EMAIL";
			
			// Because this is the last assignment, the FNMT policy always reads CN.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_FNMT))  ) cadenaSubject = "CN";
			
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
			
			String restoSalida ="";
			if (cadenaSubject.equals("EmailAddressAlternative")){
	
				ByteArrayOutputStream altName = new ByteArrayOutputStream();
				// This call's result replaces error. A missing SubjectAltName makes the method
				// return 301 with empty output.
				error = this.extractSubjectAltName(certificado,altName);
				if (error == 0){
					try {
						//nos quedamos con el primer nombre alternativo
						Vector listaStrings = new Vector();
					   	// The first comma-separated name is taken. A name that contains a comma is
					   	// cut at it.
					   	StringTokenizer st1 = new StringTokenizer(altName.toString("ISO8859_1"),",");
					   	while(st1.hasMoreTokens()) {
						   	listaStrings.addElement(st1.nextToken());
					   	}
					   	String[] tempSalida = new String[listaStrings.size()];
					   	listaStrings.copyInto(tempSalida);
					   	restoSalida=tempSalida[0];
					} 
					catch (UnsupportedEncodingException e) {
						error = 306;
						return error;
					}
				}
			}
			else {			
				restoSalida=this.extractDatos(certificado,cadenaSubject);
			}
	
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
				try {
					salida.write(restoSalida.trim().getBytes());
				}
				catch(IOException ioe) {	
					error = 306;
				}
			}
			else {
				salida.reset();
			}
		}
		else error = 306;
		return error;
	}
	
	
	/**
	 * @category Autenticación	
	 * Recibe el certificado, devuelve la fecha de Nacimiento del usuario.
	 * Si no encuentra nada devuelve error 301
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (301)
	 */
	public int extractFechaNac(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		// The birth date comes only from SubjectDirectoryAttributes. The method returns 301 when
		// the extension or the dateOfBirth attribute is missing.
		error= this.getSubjectDirectoryAttributes(certificado,salida);
		return error;
	}
	
	/** 
	 * @category Autenticación	
	 * Recibe el certificado, devuelve el cargo del usuario extendido 
	 * de la siguiente forma:
	 * CHIEF DIGITAL OFFICE
	 * Si no encuentra nada devuelve error 306
	 *
	 * @param certificado <code>byte[]</code> certificado de usuario
	 * @param  salida <code>ByteArrayOutputStream</code> salida
	 * @return ret <CODE>int</CODE> devuelve 0 si todo ha ido bien (306)
	 */
	public int extractTitle(byte[] certificado, ByteArrayOutputStream salida) {
		int error = 0;
		ByteArrayOutputStream politica = new ByteArrayOutputStream();
		ByteArrayOutputStream usernotice = new ByteArrayOutputStream();  
		error = this.extractPolicy(certificado,politica,usernotice);
		String cadenaSubject="";
		if (error==0){
			String tempPolitica = "";
			try {
				tempPolitica = politica.toString("ISO8859_1");
			} catch (UnsupportedEncodingException e1) {
				error = 306;
				return error;
			}
			
			if (!existePolitica(tempPolitica)) {
				error = 307; //Si no reconocemos la política
				return error;
			}
			
			// Title policies use "OUCargo", meaning the fourth OU field of the subject.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PEP))                ||	    
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV_PREV))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_GV))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_PREV))             ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C))                  ||	
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1_PREV))           ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_1))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_PE))                 ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE_PREV))          ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ASSE))               ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CR))                 ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_C_2))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_CP))                 ||	    
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA_PREV))            ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_OA))                 ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_1))                ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_E_2))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ_PREV))           ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_SPJ))                ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE_PREV))         ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_ARSSE))              ||
					(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE_PREV))            ||
		            (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_BELVADEX_EE))) cadenaSubject = "OUCargo";
			
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA_SOFT))  ||		
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_PFISICA))       ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_COLEGIADO))     ||
				(tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ACA_CORPREC_EMPLEADO))
					) cadenaSubject = "T";			
			
			// For these policies the title is read from O.
			if ((tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_PERS_JUR)) || (tempPolitica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_NOT_PERS))) cadenaSubject = "O";
					
			if((cadenaSubject == null) || (cadenaSubject.equals("")))		{
				error = 306;
				return error;
			}
			
			String restoSalida = this.extractDatos(certificado,cadenaSubject);
	
			if ((restoSalida != null) && (!restoSalida.equals("")) && (!restoSalida.equals("-1"))) {
				try {
					salida.write(restoSalida.trim().getBytes());
				}
				catch(IOException ioe) {	
					error = 306;
				}
			}
			else {
				salida.reset();
			}
		}
		else error = 306;
		return error;
	}
	
	/**
	 * Writes every OCSP access location one after another with no separator. A missing extension
	 * gives 307 here, unlike the 301 of the other getters.
	 */
	public int getAuthorityInfoAccessOCSP(byte[] certi, ByteArrayOutputStream baos) {
		AuthorityInfoAccess aia = null;
		int error = 0;
		
		try {
			// The certificate is parsed from its encoded bytes. A parse failure gives 302.
			X509Certificate cert = new X509Certificate(certi);						
			aia=(AuthorityInfoAccess)cert.getExtension(AuthorityInfoAccess.oid);
			if (aia!=null) {
				Enumeration enu = aia.getAccessDescriptions();
				AccessDescription ad;
				String loc = null;
				while (enu.hasMoreElements()) {
					ad = (AccessDescription)enu.nextElement();
					loc = ad.getAccessLocation().getName().toString();
					// Only OCSP descriptions are copied; others are skipped.
					if (ad.getAccessMethod().equals(ObjectID.ocsp)) {
						StreamCopier sc = new StreamCopier(new ByteArrayInputStream(loc.getBytes("ISO8859_1")),baos);
						sc.copyStream();
					}
				}
			}
			else error = 307;
		}
		catch (java.security.cert.CertificateException ce) {
			error = 302;
		}
		catch(X509ExtensionInitException ei) {
			error = 302;
		}
		catch(IOException ioe) {
			error = 301;			
		}			
		return error;
	}   

	/**
     * Devuelve el CRLDistributionPoints del certificado pasado como parametro     
    
     * 
     * @param certificado certificado <code>byte[]</code> a tratar

     * @param baos <code>ByteArrayOutputStream</code>  par&aacute;metro donde se escribe el resultado.

     * 
     * @return ret <code>int</code> devuelve 0 si todo ha ido bien, 301 si no tiene la extensi&oacute;n, 302 si el certificado no se ha podido cargar 
     * en un objeto X509Certificate (errores de conversion de formato)
     * */
	private int getCrlDP(byte[] certificado, ByteArrayOutputStream baos) {		
		int error=0;
		try {
			X509Certificate cert = new X509Certificate(certificado);
			CRLDistributionPoints dp=(CRLDistributionPoints)cert.getExtension(CRLDistributionPoints.oid);

			String uri = null;
			if (dp!=null) {
				critical = dp.isCritical();					
				Enumeration e = dp.getDistributionPoints();
				DistributionPoint dp1 = null;
				// Only the first distribution point is read, because the loop stops after one
				// pass.
				for(int i=0; e.hasMoreElements() && i<1 ; i++) {
					dp1 = (DistributionPoint)e.nextElement();
					String uriC = dp1.getDistributionPointName().toString();

					// The name's text form is split on spaces and the second token is kept as the
					// URI, so the text is expected to look like "<label> <uri>".
					StringTokenizer st = new StringTokenizer(uriC," ");
					st.nextToken();
					uri = st.nextToken();
				}
			} else error = 301;
			if (uri!=null) {
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(uri.getBytes("ISO8859_1")),baos);
				sc.copyStream();
			} else {
				// This only clears the local reference; the caller's stream keeps whatever it
				// held.
				baos = null;				
			}
		}
		catch (CertificateException ce) {
			error=302;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}		
		catch (X509ExtensionInitException pe) {
			System.err.println(pe);
		}
		return error;
	}

	
	// devuelve el authoritykeyid del certificado pasado como parametro, 302 si no se puede cargar el certificado, 301 si ese cert no tiene la extension
	private int getAuthorityKeyIdentifier(byte[] certi, ByteArrayOutputStream baos) {
		int error = 0;

		try {
			X509Certificate cert = new X509Certificate(certi);			
			AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier)cert.getExtension(AuthorityKeyIdentifier.oid);
			if (aki!=null) {
				critical=aki.isCritical();
				// The key identifier is wrapped in a SubjectKeyIdentifier only to reuse its text
				// form.
				SubjectKeyIdentifier ski= new SubjectKeyIdentifier(aki.getKeyIdentifier());
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1")),baos);
				sc.copyStream();				
			} else error = 301;
		}
	   catch (X509ExtensionInitException pe) {
		   System.err.println(pe);
	   }
	   catch (IOException ioe) {
	    	ioe.printStackTrace();
	   }
		catch (CertificateException ce) {
			error = 302;
		}	   	   	
	   return error;
	}

	// devuelve el subjectKeyid del certificado pasado como parametro, 302 si no se puede cargar el certificado, 301 si ese cert no tiene la extension
	private int getSubjectKeyIdentifier(byte[] certi, ByteArrayOutputStream baos) {
		int error = 0;

	   try {
		   X509Certificate cert = new X509Certificate(certi);
		   SubjectKeyIdentifier ski = (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);			
			if (ski!=null) {
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1")),baos);
				sc.copyStream();
				critical=ski.isCritical();
			} else error = 301;
		}
	   catch (X509ExtensionInitException pe) {
		   System.err.println(pe);
	   }
	   catch (IOException ioe) {
	    	ioe.printStackTrace();
	   }
		catch (CertificateException ce) {
			error = 302;
		}	   	   	
	   return error;
	}

	// devuelve el BasicConstraints del certificado pasado como parametro, 302 si no se puede cargar el certificado, 301 si ese cert no tiene ese campo
	private int getBasicConstraints(byte[] certi, ByteArrayOutputStream baos) {
		BasicConstraints bc = null;
		int error = 0;

	   try {
		   X509Certificate cert = new X509Certificate(certi);
		   bc = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
			if (bc!=null) {
				critical=bc.isCritical();
				// Writes only the CA flag as "true" or "false"; the path length is not output.
				Boolean b = new Boolean(bc.ca());
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(b.toString().getBytes("ISO8859_1")),baos);
				sc.copyStream();
			} else error = 301;
		}
	   catch (CertificateException ce) {
			error = 302;
		}
	   catch (X509ExtensionInitException pe) {
		   System.err.println(pe);
	   }
	   catch (IOException ioe) {
	    	ioe.printStackTrace();
	   }
	   return error;
	}

	// devuelve el IssuerAltName del certificado pasado como parametro, 302 si no se puede cargar el certificado, 301 si ese cert no tiene ese campo
	private int getIssuerAltName(byte[] certi, ByteArrayOutputStream baos) {
		IssuerAltName ian = null;
		int error = 0;

	   try {
		   X509Certificate cert = new X509Certificate(certi);
		   ian = (IssuerAltName)cert.getExtension(IssuerAltName.oid);
			if (ian!=null) {
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(ian.getName().getBytes("ISO8859_1")),baos);
				sc.copyStream();
				critical=ian.isCritical();
			} else error = 301;
		}
	   catch (CertificateException ce) {
			error = 302;
		}
	   catch (X509ExtensionInitException pe) {
		   System.err.println(pe);
	   }
	   catch (IOException ioe) {
		   ioe.printStackTrace();
	   }
	   return error;
	}

	// devuelve el NetscapeCerttype del certificado pasado como parametro, 302 si no se puede cargar el certificado, 301 si ese cert no tiene la extension
	private int getNetscapeCertType(byte[] certi, ByteArrayOutputStream baos) {
		int error = 0;
		NetscapeCertType nct = null;

	   try {
		   X509Certificate cert = new X509Certificate(certi);	  
		   nct = (NetscapeCertType)cert.getExtension(NetscapeCertType.oid);
			if (nct!=null) {
				 critical=nct.isCritical();
				StringTokenizer st = new StringTokenizer(nct.toString(),":");
				//nos quedamos con lo que va detrás de los dos puntos
				Vector v = new Vector();
				while (st.hasMoreTokens())
					v.addElement(st.nextToken());
				// Keeps the text after the first colon of the extension's text form. The first
				// character, taken to be a space, is then dropped.
				String def = (String)v.elementAt(1);
				//quitamos el primer carácter
				String salida = def.substring(1,def.length());
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(salida.getBytes("ISO8859_1")),baos);
				sc.copyStream();			
			} else error = 301;
		}
	   catch (CertificateException ce) {
			error = 302;
		}
	   catch (X509ExtensionInitException pe) {
		   System.err.println(pe);
	   }
	   catch (IOException ioe) {
	    	ioe.printStackTrace();
	   }			
	   return error;
	}

	// devuelve el AuthorityInfoAccess del certificado pasado como parametro, 302 si no se puede cargar el certificado, 301 si ese cert no tiene la extension
	private int getAuthorityInfoAccess(byte[] certi, ByteArrayOutputStream baos) {
		AuthorityInfoAccess aia = null;
		int error = 0;

	   try {
		   X509Certificate cert = new X509Certificate(certi);
		   aia = (AuthorityInfoAccess)cert.getExtension(AuthorityInfoAccess.oid);		
		   if (aia!=null) {
			   critical = aia.isCritical();
				Enumeration enu = aia.getAccessDescriptions();
				AccessDescription ad;
				String loc = null;
				while (enu.hasMoreElements()) {
					ad = (AccessDescription)enu.nextElement();
					// Only the last access description's location survives the loop and is
					// written.
					loc = ad.getAccessLocation().getName().toString();					
				}			
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(loc.getBytes("ISO8859_1")),baos);
				sc.copyStream();
			} else error = 301;
		}
	   catch (CertificateException ce) {
			error = 302;
		}
	   catch (X509ExtensionInitException pe) {
		   System.err.println(pe);
	   }
	   catch (IOException ioe) {
	    	ioe.printStackTrace();
	   }				
	   return error;
	}

	
	private int getSubjectDirectoryAttributes(byte[] certi, ByteArrayOutputStream dateOfBirth) {
		int error = 0;
		SubjectDirectoryAttributes sda = null; 

		try {
			X509Certificate cert = new X509Certificate(certi);
			sda = (SubjectDirectoryAttributes)cert.getExtension(SubjectDirectoryAttributes.oid);
			if (sda!=null) {
				critical = sda.isCritical();
				Attribute[] atribs = sda.getAttributes();
				GeneralizedTime gt = null;
				if (atribs!=null) {
					AttributeValue atribV = null;
					for (int i=0;i<atribs.length;i++) {
						atribV= atribs[i].getAttributeValue();
						// When several dateOfBirth attributes exist, the last one wins.
						if (atribV.getAttributeType().equals(ObjectID.dateOfBirth))
							gt= new GeneralizedTime(atribV.toASN1Object().getValue().toString());
					}
				}
				if (gt!=null) {
					// Writes the GeneralizedTime value in its text form, as ISO-8859-1 bytes.
					dateOfBirth.write(gt.getValue().toString().getBytes("ISO8859_1"));
				} else error = 301;
			} else error = 301;
		}
		catch (CertificateException ce) {
			error=302;
		}
		catch (X509ExtensionInitException pe) {
			System.err.println(pe);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}		
		catch (CodingException coe) {
			coe.printStackTrace();			
		}
	return error;
	}

	private int getSubjectInfoAccess(byte[] certIn, ByteArrayOutputStream sia) {
		
		int error = 0;
		SubjectInfoAccess subjectInfoAccess = null;
		
		try {
			X509Certificate cert = new X509Certificate(certIn);
			subjectInfoAccess = (SubjectInfoAccess)cert.getExtension(SubjectInfoAccess.oid);
			GeneralName gn = null;
			
			if (subjectInfoAccess != null) {
				//SubjectInfoAccess del certificado
				critical = subjectInfoAccess.isCritical();
				
				Enumeration accessDs = subjectInfoAccess.getAccessDescriptions();
				AccessDescription ad = null;
				
				while (accessDs.hasMoreElements()) {
					ad = (AccessDescription)accessDs.nextElement();
					// The location of the last access description is the one written.
					gn = ad.getAccessLocation();
				}
				sia.write(gn.getName().toString().getBytes("ISO8859_1"));			
			}
			else {
				//Si no viene el subjectinfoAccess
				error = 301;
			}
		}
		catch(CertificateException ce) {
			error = 302;
			ce.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch(X509ExtensionInitException xeie) {
			xeie.printStackTrace();
		}
		return error;		
	}

	/**
	 * Returns true only when the subject text contains the marker in any letter case and the
	 * certificate carries a non-empty string value under extension 1.3.6.1.4.1.5734.1.33. Any
	 * exception raised while reading that extension, including its absence, leaves the result
	 * false.
	 */
	private static boolean isFNMT_PJ(X509Certificate cert){
		boolean isFNMT_PJ=false;
		String subject=null;
		String ext33=null;

		if (cert.getSubjectDN()!=null)
			subject=cert.getSubjectDN().toString();

		// The check does not depend on letter case: the subject is upper-cased before the search.
		if(subject.toUpperCase().indexOf("FNMT")!=-1){
			try {
				ObjectID ext=new ObjectID("1.3.6.1.4.1.5734.1.33");
				// The extension value is cast straight to String. A different ASN.1 value type
				// throws here, and the catch below turns that into false.
				ext33=(String) cert.getExtension(ext).toASN1Object().getValue();
				if(ext33!= null && !ext33.equals(""))
					isFNMT_PJ=true;
			}catch(Exception e){}
		}
		return isFNMT_PJ;
	}
}
