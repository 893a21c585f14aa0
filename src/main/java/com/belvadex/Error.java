/*
 * Maps numeric error codes to Spanish messages for the keystore, certificate, CRL, signature,
 * encryption, OCSP and time-stamping operations those messages describe. The constructor fills a
 * table held by each instance, keyed by the decimal text of each code. getError turns an int into
 * that text, looks it up and returns "Error desconocido" when no entry exists. Nothing is loaded
 * lazily: every lookup reads the table the constructor built, so one Error object can answer any
 * number of queries. Codes are grouped in ranges of hundreds and thousands, and gaps between or
 * inside groups resolve to the fallback text.
 */
package com.belvadex;

import java.util.Hashtable;

/**
 * Catalogo de mensajes de error indexados por su codigo
 */
public class Error
{
	String error="";	
	/**
	 * Keys and values are both String. The constructor is the only place in this class that writes
	 * entries, and getError casts each value back to String, so a non-String value stored through
	 * package access would make that cast throw ClassCastException. Because the field is
	 * package-private, other classes in com.belvadex can read or change entries directly.
	 */
	Hashtable hashtable;
	
	/**
	 * Constructor de Error
	 */
	public Error()
	{
		
		// Each constructor call builds a new table, so separate Error objects never share entries.
		// The table must exist before the puts below, which run in order every time an Error is
		// constructed.
		hashtable=new Hashtable();
		//Errores Contenedor Seguro		
		hashtable.put("0","Operacion realizada sin errores");		
		// Code 0 means success and its text has no prefix. Every other entry starts with its own
		// code in brackets, matching its key, so the returned text still identifies the code when
		// logged alone. Keep the bracket in step with the key when adding entries.
		hashtable.put("1","[1] Se ha intentado crear un contenedor seguro, cuando ya existe uno");
		// Codes 1 to 4 cover the container lifecycle. Code 1 is a creation attempt when a
		// container already exists, and codes 2, 3 and 4 are open, close and delete attempts when
		// none exists.
		hashtable.put("2","[2] Se ha intentado abrir un contenedor seguro, cuando no existe");
		hashtable.put("3","[3] Se ha intentado cerrar un contenedor seguro, cuando no existe");		
		hashtable.put("4","[4] Se ha intentado borrar un contenedor seguro, cuando no existe");		
		hashtable.put("5","[5] No se puede insertar el certificado, no existe el fichero con el certificado");		
		hashtable.put("6","[6] No se ha inicializado correctamente el contenedor seguro");	
		// Code 7 covers a missing IAIK provider specifically, while 25 and 206 cover a provider
		// that failed to initialise or is requested but unavailable.
		hashtable.put("7","[7] Error en el proveedor, no se ha encontrado IAIK");	
		hashtable.put("8","[8] El certificado no es un certificado de CA");	
		hashtable.put("9","[9] El certificado es un certificado de CA");	
		hashtable.put("10","[10] El Keystore est\u00ef\u00bf\u00bd vac\u00ef\u00bf\u00bdo");			
		hashtable.put("11","[11] Password no v\u00ef\u00bf\u00bdlida");			
		hashtable.put("12","[12] Error al inicializar el Keystore, password erronea?");	
		hashtable.put("13","[13] Certificado no encontrado");
		hashtable.put("14","[14] Certificado repetido en el KeyStore");		
		hashtable.put("15","[15] Error de password de KeyStore");
		hashtable.put("16","[16] Cetificado no v\u00ef\u00bf\u00bdlido");		
		hashtable.put("17","[17] Alg\u00ef\u00bf\u00bdn certificado del PKCS7 est\u00ef\u00bf\u00bd caducado");		
		hashtable.put("18","[18] Alg\u00ef\u00bf\u00bdn certificado del PKCS7 a\u00ef\u00bf\u00bdn no es v\u00ef\u00bf\u00bdlido");
		hashtable.put("19","[19] Private Key no encontrada");	
		// Codes 20 and 21 report a revocation check that finished (not revoked, revoked), whereas
		// 22 to 24 cover checks that could not run for lack of a CA or CRL, or that found the CRL
		// expired.
		hashtable.put("20","[20] Certificado no revocado");		
		hashtable.put("21","[21] Certificado revocado");
		hashtable.put("22","[22] CA no encontrada, no se ha podido comprobar la validez del certificado");
		hashtable.put("23","[23] CRL o ARL no encontrada, no se ha podido comprobar la validez del certificado o de la CRL");
		hashtable.put("24","[24] CRL caducada, se ha terminado su tiempo de vida");		
		hashtable.put("25","[25] El proveedor de servicios criptogr\u00ef\u00bf\u00bdficos no ha podido ser inicializado");
		hashtable.put("26","[26] El keystore no ha podido ser inicializado");
		hashtable.put("27","[27] El Algoritmo criptogr\u00ef\u00bf\u00bdfico seleccionado no es v\u00ef\u00bf\u00bdlido en el entorno utilizado");
		// Codes 28 and 42 carry the same text apart from the bracket, as do 32, 501 and 1207, and
		// 27, 204, 504, 601 and 803. Only the code, not the wording, tells a reader which
		// operation raised the error.
		hashtable.put("28","[28] El certificado no es correcto");
		hashtable.put("29","[29] Ha sido imposible generar un objeto ASN");
		hashtable.put("30","[30] La implementaci\u00ef\u00bf\u00bdn de una extensi\u00ef\u00bf\u00bdn del certificado no se puede inicializar");
		hashtable.put("31","[31] Objeto no codificado, o mal codificado en DER o caracter\u00ef\u00bf\u00bdsticas DER no soportadas en el objeto PKCS");
		hashtable.put("32","[32] Certificado expirado");
		hashtable.put("33","[33] Certificado a\u00ef\u00bf\u00bdn no v\u00ef\u00bf\u00bdlido");
		hashtable.put("34","[34] La firma no es correcta");		
		hashtable.put("35","[35] Error en el tama\u00ef\u00bf\u00bdo, o en la inicializaci\u00ef\u00bf\u00bdn de la clave");		
		hashtable.put("36","[36] No se ha podido realizar la conexi\u00ef\u00bf\u00bdn con LDAP");		
		hashtable.put("37","[37] CRL no v\u00ef\u00bf\u00bdlida");
		hashtable.put("38","[38] Error general en el objeto PKCS");		
		hashtable.put("39","[39] Error al codificar, posibles datos muy grandes");		
		hashtable.put("40","[40] No se ha encontrado el fichero que contiene el PKCS12");		
		hashtable.put("41","[41] No se ha podido recuperar la clave privada del Keystore");		
		hashtable.put("42","[42] El certificado no es correcto");		
		hashtable.put("43","[43] No se ha encontrado la cadena de certificaci\u00ef\u00bf\u00bdn");		
		hashtable.put("44","[44] No se ha podido eliminar el Keystore");
		hashtable.put("45","[45] No se ha podido encontrar el Certificado Raiz");			
		hashtable.put("46","[46] No se ha podido crear el directorio");			
		hashtable.put("47","[47] La password del PKCS12 no es correcta");	
		hashtable.put("48","[48] La cadena de certificaci\u00ef\u00bf\u00bdn de la CRL ha sido comprobada y no es correcta");	
		hashtable.put("49","[49] No se ha podido obtener la cadena de certificaci\u00ef\u00bf\u00bdn de la CRL");	
		hashtable.put("50","[50] No se ha podido obtener la CA que ha emitido esa CRL");	
		hashtable.put("51","[51] No se ha encontrado el elemento en el LDAP");	
		hashtable.put("52","[52] No se ha podido procesar el certificado. Faltan las restricciones b\u00ef\u00bf\u00bdsicas (Basic Constrains)");		
		hashtable.put("53","[53] No se ha podido insertar el certificado. Falta la extensi\u00ef\u00bf\u00bdn SubjectInfoAccess necesaria en un certificado de TSA");
		hashtable.put("54","[54] No se ha podido obtener el certificado de TSA");	
		hashtable.put("55","[55] No se ha podido obtener el issuer");	
		hashtable.put("56","[56] No se ha podido cerrar alg\u00ef\u00bf\u00bdn elemento en memoria");	
		hashtable.put("57","[57] No se encuentra esa CRL en el contenedor seguro");	
		hashtable.put("58","[58] No se encuentra el certificado de TSA en el contenedor seguro");	
		hashtable.put("59","[59] El certificado no se puede insertar, es de Sellado de Tiempo");
		hashtable.put("60","[60] El certificado es un certificado ra\u00ef\u00bf\u00bdz o de CA");
		// Codes 61 and 62 describe checks on a PKCS#10 template: an invalid email field and a
		// country value that must be exactly two characters.
		hashtable.put("61","[61] Error en la plantilla del PKCS#10. Se ha(n) encontrado \u00ef\u00bf\u00bd(s) en el campo email y es incorrecto");	
		hashtable.put("62","[62] Error en la plantilla del PKCS#10. El valor de campo -C- (country) debe ser de dos caracteres");	
		hashtable.put("63","[63] Error general al abrir el Contenedor Seguro");	
		hashtable.put("64","[64] Certificado revocado o desconocido");	


		// No keys exist from 65 to 104. For example, getError(70) builds "70", finds nothing and
		// returns "Error desconocido". The same happens for every other gap, such as 110 to 200
		// between this group and the next.
		hashtable.put("105","[105] Certificado revocado o desconocido");	
		hashtable.put("106","[106] No se ha conseguido la cadena de certificacion");
		hashtable.put("107","[107] No se ha podido obtener el certificado del P7");			
		hashtable.put("108","[108] No se ha recibido un certificado correcto");	
		hashtable.put("109","[109] La entrada no es correcta");			
		// Code 201 is worded as a warning but is stored and returned like any failure, since
		// getError does not separate warnings from errors. Code 1021 is the only other entry with
		// that prefix.
		hashtable.put("201","[201] Advertencia! Se ha sobreescrito la crl");
		hashtable.put("202","[202] No se ha podido realizar la conexi\u00ef\u00bf\u00bdn");
		hashtable.put("203","[203] El certificado no es correcto");
		hashtable.put("204","[204] El Algoritmo criptogr\u00ef\u00bf\u00bdfico seleccionado no es v\u00ef\u00bf\u00bdlido en el entorno utilizado");
		hashtable.put("205","[205] La firma de la CRL no es correcta");
		hashtable.put("206","[206] Alg\u00ef\u00bf\u00bdn proveedor de seguridad es solicitado, pero no est\u00ef\u00bf\u00bd disponible");
		hashtable.put("207","[207] Error en el tama\u00ef\u00bf\u00bdo, o en la inicializaci\u00ef\u00bf\u00bdn de la clave");
		hashtable.put("208","[208] CRL no v\u00ef\u00bf\u00bdlida");
		hashtable.put("209","[209] La implementaci\u00ef\u00bf\u00bdn de una extensi\u00ef\u00bf\u00bdn de la CRL no se puede inicializar");
		hashtable.put("210","[210] URL no v\u00ef\u00bf\u00bdlida o mal formada");
		hashtable.put("211","[211] No se ha encontrado la CRL");
		hashtable.put("212","[212] No se ha encontrado el host");	
		//Errores certificado
		hashtable.put("301","[301] La extension no se encuentra en el  certificado");
		// The certificate-inspection group runs from 301 to 308. Codes 301 and 304 both report a
		// missing extension in different words, and 308 is specific to the extension that carries
		// the OCSP address.
		hashtable.put("302","[302] La entrada no es un certificado");
		hashtable.put("303","[303] El subject no tiene ese campo");	
		hashtable.put("304","[304] No se ha encontrado la extensi\u00ef\u00bf\u00bdn");
		hashtable.put("305","[305] No se ha encontrado la cadena");
		hashtable.put("306","[306] No se ha podido extaer la informaci\u00ef\u00bf\u00bdn solicitada del certificado");
		hashtable.put("307","[307] La politica del certificado no se reconoce");
		hashtable.put("308","[308] La extensi\u00ef\u00bf\u00bdn para obtener el la direccion OCSP no se ha podido extraer");
		//Errores Firma
		hashtable.put("401","[401] El certificado no tiene un uso de clave v\u00ef\u00bf\u00bdlido para firma");
		// The signature group runs from 401 to 420, with holes at 408, 410 and 414 to 419 that
		// fall back to the unknown-code text. Codes 412 and 413 share one message, so only the
		// number distinguishes them.
		hashtable.put("402","[402] Verificaci\u00ef\u00bf\u00bdn de la firma incorrecta");
		hashtable.put("403","[403] El algoritmo de firma no es v\u00ef\u00bf\u00bdlido");
		hashtable.put("404","[404] No se ha encontrado la cadena de certificaci\u00ef\u00bf\u00bdn");
		hashtable.put("405","[405] No se ha podido obtener el certificado ra\u00ef\u00bf\u00bdz");
		hashtable.put("406","[406] No se encuentra el certificado en el KeyStore");
		hashtable.put("407","[407] No se ha encontrado la clave privada en el KeyStore");
		hashtable.put("409","[409] La entrada no es un PKCS7");
		hashtable.put("411","[411] No se ha recibido un PKCS7");
		hashtable.put("412","[412] Error al generar un objeto ASN");
		hashtable.put("413","[413] Error al generar un objeto ASN");
		hashtable.put("420","[420] Error durante el proceso de verificaci\u00ef\u00bf\u00bdn de la firma");
		// Codes 501 to 503 repeat the texts of 32, 33 and 21 under new numbers, so the same
		// certificate state can surface under different codes depending on the group that reports
		// it.
		hashtable.put("501","[501] Certificado expirado");
		hashtable.put("502","[502] Certificado a\u00ef\u00bf\u00bdn no v\u00ef\u00bf\u00bdlido");
		hashtable.put("503","[503] Certificado revocado");
		hashtable.put("504","[504] El Algoritmo criptogr\u00ef\u00bf\u00bdfico seleccionado no es v\u00ef\u00bf\u00bdlido en el entorno utilizado");
		hashtable.put("505","[505] Error general en el objeto PKCS");
		hashtable.put("506","[506] El certificado no es correcto");
		hashtable.put("507","[507] No se ha encontrado la clave privada en el Keystore");
		hashtable.put("508","[508] Objeto no codificado, o mal codificado en DER o caracter\u00ef\u00bf\u00bdsticas DER no soportadas en el objeto PKCS");
		hashtable.put("509","[509] Error en el tama\u00ef\u00bf\u00bdo, o en la inicializaci\u00ef\u00bf\u00bdn de la clave");
		hashtable.put("510","[510] El KeyUsage del certificado no permite cifrar");
		hashtable.put("511","[511] Ha sido imposible generar un objeto ASN");
		// The 601 to 613 group has no entry for 603. Codes 606 and 613 split a KeyUsage that
		// forbids encryption from one that forbids signing.
		hashtable.put("601","[601] El Algoritmo criptogr\u00ef\u00bf\u00bdfico seleccionado no es v\u00ef\u00bf\u00bdlido en el entorno utilizado");
		hashtable.put("602","[602] El certificado no es correcto");
		hashtable.put("604","[604] No se ha encontrado la clave privada en el Keystore");
		hashtable.put("605","[605] La firma no es correcta");
		hashtable.put("606","[606] El KeyUsage del certificado no permite cifrar");
		hashtable.put("607","[607] Ha sido imposible generar un objeto ASN");
		hashtable.put("608","[608] Error en el tama\u00ef\u00bf\u00bdo, o en la inicializaci\u00ef\u00bf\u00bdn de la clave");
		hashtable.put("609","[609] Objeto no codificado, o mal codificado en DER o caracter\u00ef\u00bf\u00bdsticas DER no soportadas en el objeto PKCS");
		hashtable.put("610","[610] Error general en el objeto PKCS");
		hashtable.put("611","[611] No se ha podido recuperar la cadena de certificaci\u00ef\u00bf\u00bdn");
		hashtable.put("612","[612] Ha fallado la comprobaci\u00ef\u00bf\u00bdn de la cadena de certificaci\u00ef\u00bf\u00bdn");
		hashtable.put("613","[613] El KeyUsage del certificado no permite firmar");
		// The 701 to 718 group has no entry for 712. Codes 713 and 714 separate failures using the
		// key for a recipient from failures decrypting the content.
		hashtable.put("701","[701] El certificado no tiene un uso de clave v\u00ef\u00bf\u00bdlido paar firma");
		hashtable.put("702","[702] Algoritmo de firma no v\u00ef\u00bf\u00bdlido");
		hashtable.put("703","[703] Algoritmo de Cifrado no v\u00ef\u00bf\u00bdlido");
		hashtable.put("704","[704] Error en el proceso de desencriptaci\u00ef\u00bf\u00bdn");
		hashtable.put("705","[705] No se ha podido obtener la cadena de certificaci\u00ef\u00bf\u00bdn");
		hashtable.put("706","[706] Error de verificaci\u00ef\u00bf\u00bdn de la firma");
		hashtable.put("707","[707] No se encuentra la clave privada en el KeyStore");
		hashtable.put("708","[708] El certificado no se encuentra en el Keystore");
		hashtable.put("709","[709] La entrada no es un PKCS7");
		hashtable.put("710","[710] La ra\u00ef\u00bf\u00bdz no se encuentra en el Keystore");
		hashtable.put("711","[711] No se encuentra la cadena excepto la raiz en el PKCS7");
		hashtable.put("713","[713] No ha sido posible encriptar la clave privada para uno de los destinatarios");
		hashtable.put("714","[714] No se ha podido utilizar la clave privada para desencriptar el contenido");
		hashtable.put("715","[715] El certificado no tiene un uso de clave v\u00ef\u00bf\u00bdlido para cifrado");
		hashtable.put("716","[716] Error general al env\u00ef\u00bf\u00bdo del mensaje");
		hashtable.put("717","[717] El certificado no es v\u00ef\u00bf\u00bdlido");
		hashtable.put("718","[718] Error en la creacion del smime");
		// The 801 to 813 group covers algorithm and key-parameter rejections, encoding failures,
		// element retrieval by index and Base64 decoding (813).
		hashtable.put("801","[801] Algoritmo de hash no permitido. El Algoritmo criptogr\u00ef\u00bf\u00bdfico seleccionado no es v\u00ef\u00bf\u00bdlido en el entorno utilizado");
		hashtable.put("802","[802] Algoritmo de cifrado sim\u00ef\u00bf\u00bdtrico no permitido");
		hashtable.put("803","[803] El Algoritmo criptogr\u00ef\u00bf\u00bdfico seleccionado no es v\u00ef\u00bf\u00bdlido en el entorno utilizado");
		hashtable.put("804","[804] Error al codificar, posibles datos muy grandes");
		hashtable.put("805","[805] Error en el tama\u00ef\u00bf\u00bdo, o en la inicializaci\u00ef\u00bf\u00bdn de la clave");
		hashtable.put("806","[806] Objeto no codificado, o mal codificado en DER o caracter\u00ef\u00bf\u00bdsticas DER no soportadas en el objeto PKCS");
		hashtable.put("807","[807] Error general en el objeto PKCS");
		hashtable.put("808","[808] Par\u00ef\u00bf\u00bdmetros del algoritmo inv\u00ef\u00bf\u00bdlidos o inapropiados");
		hashtable.put("809","[809] Especificaciones de la key inv\u00ef\u00bf\u00bdlidos");
		hashtable.put("810","[810] Ha sido imposible generar un objeto ASN");
		// Code 811 points at a bad argument, asking for an index above 0 and a correct separator.
		// Code 812 is for a well-formed request that matched no element.
		hashtable.put("811","[811] No se ha podido devolver el elemento, compruebe el \u00ef\u00bf\u00bdndice (>0) y el caracter separador");
		hashtable.put("812","[812] No se ha podido devolver el elemento, no se ha encontrado ninguno bajo ese \u00ef\u00bf\u00bdndice");
		hashtable.put("813","[813] Error al intentar descodificar desde Base64");
		//ERRORES OCSP
		hashtable.put("1001","[1001] Clave privada del requestor no encontrada");
		// The OCSP group runs from 1001 to 1043, with no entries for 1003, 1008, 1015 or 1030 to
		// 1042. Those codes therefore return "Error desconocido", like any other missing key.
		hashtable.put("1002","[1002] Cadena de certificaci\u00ef\u00bf\u00bdn del requestor no encontrada");
		hashtable.put("1004","[1004] Certificado del requestor no tiene uso de clave v\u00ef\u00bf\u00bdlido para firma digital");
		hashtable.put("1005","[1005] El certificado del ocsp no tiene uso de clave extendido v\u00ef\u00bf\u00bdlido para firma OCSP");
		hashtable.put("1006","[1006] El certificado no es qualificado");
		hashtable.put("1007","[1007] No se ha podido conectar con el servidor OCSP");
		hashtable.put("1009","[1009] Error al verificar la firma del servidor OCSP");
		hashtable.put("1010","[1010] Certificado de entrada erroneo");
		hashtable.put("1011","[1011] No se encuentra la CA del certificado del servidor OCSP en el Keystore");
		hashtable.put("1012","[1012] Cadena de certificaci\u00ef\u00bf\u00bdn incorrectamente firmada");
		hashtable.put("1013","[1013] Respuesta OCSP de entrada incorrecta");
		hashtable.put("1014","[1014] URL del servidor OCSP incorrecta");
		hashtable.put("1016","[1016] No se ha introducido un certificado v\u00ef\u00bf\u00bdlido para comparar");
		hashtable.put("1017","[1017] No se ha podido extraer el issuer del certificado, no se puede transformar a DER");
		hashtable.put("1018","[1018] La respuesta OCSP no ha sido realizada sobre este certificado");		
		hashtable.put("1019","[1019] Algunas o todas las respuestas del OCSP no han sido realizadas para este PKCS#7 o no son correctas");	
		hashtable.put("1020","[1020] No se ha podido parsear alg\u00ef\u00bf\u00bdn certificado del PKCS#7");
		hashtable.put("1021","[1021] Advertencia! El n\u00ef\u00bf\u00bdmero de certificados firmantes no coincide con el n\u00ef\u00bf\u00bdmero de respuestas OCSP");
		hashtable.put("1022","[1022] El estado de la respuesta OCSP indica que el certificado est\u00ef\u00bf\u00bd revocado o suspendido");
		hashtable.put("1023","[1023] El estado de la respuesta OCSP indica que el certificado no se ha podido comprobar");
		hashtable.put("1024","[1024] No se ha podido determinar el servidor OCSP");
		hashtable.put("1025","[1025] Error al acceder al Webservice");
		hashtable.put("1026","[1026] Problemas al parsear el xml");
		hashtable.put("1027","[1027] No se ha podido escribir la respuesta del webservice");
		hashtable.put("1028","[1028] No se ha podido obtener la respuesta del webservice");
		hashtable.put("1029","[1029] Error al recoger el token ocsp");
		hashtable.put("1043","[1043] No ha podido obtener la cadena de certificaci\u00ef\u00bf\u00bdn del certificado OCSP");
		//ERRORES TSA
		hashtable.put("1101","[1101] No se ha podido acceder al servidor de Time Stamping. URL desconocida");
		// The time-stamping group starts with 1101 and 1102, which split an unknown server URL
		// from a malformed one.
		hashtable.put("1102","[1102] No se ha podido acceder al servidor de Time Stamping. URL mal formada");
		hashtable.put("1103","[1103] No se ha podido generar el objeto CMS");
		hashtable.put("1104","[1104] No se ha podido generar un objeto ASN");
		hashtable.put("1105","[1105] Error al descodificar");
		hashtable.put("1106","[1106] No se ha podido tratar el PKCS7");
		// Code 1107 names the content type a reply is required to have,
		// application/timestamp-reply, and is the entry for a response whose content type differs.
		hashtable.put("1107","[1107] Error en la respuesta, el content-type deber\u00ef\u00bf\u00bda ser application/timestamp-reply y no lo es");
		hashtable.put("1108","[1108] TimeStampToken con modificaciones");
		hashtable.put("1109","[1109] Solicitud de TimeStamping rechazada");
		hashtable.put("1110","[1110] TimeOut. Espera demasiada larga");
		hashtable.put("1111","[1111] La revocaci\u00ef\u00bf\u00bdn es inminente");
		hashtable.put("1112","[1112] Notificaci\u00ef\u00bf\u00bdn de que la revocaci\u00ef\u00bf\u00bdn ha ocurrido");
		// Codes 1113 to 1120 each name a PKIFailureInfo value in their text (0, 2, 5, 14, 15, 16,
		// 17, 25). The code number is not that value, so turning a failure value into a code has
		// to go through this pairing; for example, value 14 corresponds to 1116.
		hashtable.put("1113","[1113] Algoritmo no reconocido o no soportado - PKIFailureInfo 0");
		hashtable.put("1114","[1114] Proceso de sellado no permitido o soportado - PKIFailureInfo 2");
		hashtable.put("1115","[1115] La fecha no tiene el formato correcto - PKIFailureInfo 5");
		hashtable.put("1116","[1116] El servidor de Time Stamping no tiene acceso a la fuente del tiempo - PKIFailureInfo 14");
		hashtable.put("1117","[1117] La pol\u00ef\u00bf\u00bdtica del certificado de TSA no es soportada por el servidor de Time Stamping - PKIFailureInfo 15");
		hashtable.put("1118","[1118] La extensi\u00ef\u00bf\u00bdn del certificado de TSA no es soportada por el servidor de Time Stamping - PKIFailureInfo 16");
		hashtable.put("1119","[1119] La informaci\u00ef\u00bf\u00bdn adicional no es accesible al servdor de Time Stamping - PKIFailureInfo 17");
		hashtable.put("1120","[1120] La petici\u00ef\u00bf\u00bdn de sellado no puede ser procesada por fallo del sistema - PKIFailureInfo 25");


		// Codes 1121 to 1124 continue the time-stamping group after the failure-info block and
		// report an unauthorised TSA certificate, a stamp over other data, an unreachable TSA and
		// a non-conforming reply.
		hashtable.put("1121","[1121] El certificado de TSA no tiene permisos para realizar sellos de tiempo");
		hashtable.put("1122","[1122] El sello de tiempo no se ha realizado sobre los datos especificados");
		hashtable.put("1123","[1123] No se ha podido acceder a la TSA");
		hashtable.put("1124","[1124] La respuesta de la TSA no se ajusta al estandar");
		// Codes 1201 to 1208 form their own verification group. Code 1204 is a general
		// verification failure whose text points elsewhere for the detailed cause, and 1207
		// repeats the text of 32.
		hashtable.put("1201","[1201] Certificado de firma revocado o no reconocido en el OCSP");
		hashtable.put("1202","[1202] Error en la verificaci\u00ef\u00bf\u00bdn matem\u00ef\u00bf\u00bdtica de la firma");
		hashtable.put("1203","[1203] El certificado del firmante no tiene uso de  clave v\u00ef\u00bf\u00bdlido para firma digital");
		hashtable.put("1204","[1204] Error en el proceso de verificaci\u00ef\u00bf\u00bdn de la firma, en el vector de c\u00ef\u00bf\u00bddigos de error tendr\u00ef\u00bf\u00bd informaci\u00ef\u00bf\u00bdn m\u00ef\u00bf\u00bds concreta");
		hashtable.put("1205","[1205] Error al generar un objeto ASN");
		hashtable.put("1206","[1206] PKCS7 incorrecto");
		hashtable.put("1207","[1207] Certificado expirado");
		hashtable.put("1208","[1208] ertificado a\u00ef\u00bf\u00bdn no v\u00ef\u00bf\u00bdlido");
		//ERRORES PARA EL PROCESAMIENTO DEL CERTIFICADO
		hashtable.put("1301","[1301] El certificado no es reconocido");
		// Codes 1301 and 1302 are the highest keys, so any larger value passed to getError, such
		// as 5000, returns the fallback text.
		hashtable.put("1302","[1302] Certificado de entrada incorrecto");
	}
	/*
	* Obtiene el texto de un error mediante un entero
	*@param e el numero de error a capturar situado en el constructor
	*@return texto con descripcion del error conforme a la entrada
	*/
	public String getError(int e) 
{	

	// Holds either the table entry for the requested code or the fallback, so the method never
	// returns null.
	String mensaje;
	// e is boxed only to get its decimal text. An int prints without leading zeros, so 7 gives "7"
	// and matches key "7", while -7 gives "-7" and has no entry.
	Integer entero = new Integer(e);
	// Hashtable.get returns null for an absent key. The key passed here is never null, because
	// toString always yields text.
	mensaje=(String)hashtable.get(entero.toString());	
	// Substituting the fallback gives callers a non-null result they can print or concatenate
	// without a check. The fallback has no bracket, so an unknown code's number does not appear in
	// the text: getError(65) returns just "Error desconocido".
	if (mensaje==null) mensaje="Error desconocido";
	return mensaje;
}
	

	
}
