package com.belvadex.tsp;

import com.belvadex.AlgoritmosHash;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.security.provider.IAIK;
import iaik.tsa.asn1.MessageImprint;
import iaik.tsa.asn1.TSTInfo;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.request.TimeStampClientManager;
import iaik.utils.ASN1InputStream;
import iaik.utils.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Random;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Client for a time-stamp authority. It requests tokens over HTTP, extracts the TSTInfo fields and
 * checks a token against sealed content. Every public method reports failures as an int code
 * instead of throwing, and 0 means success.
 */
public class TSP {

    
    /**
     * Each new instance registers the IAIK provider again, so it is installed before any method of
     * the instance runs.
     */
    public TSP() {
        // Inicializamos el proveedor IAIK
        new IAIK();
        IAIK.addAsProvider(false);
    }

    /**
     * Este metodo calcula el Hash del contenido que se le pase y obtiene el sello de tiempo de
     * una autoridad de sellado de tiempo definida en el archivo de configuración del contenedor seguro.</br>
     * Se necesita conectividad con la red.</br>
     * @param dataIn
     * 		Acepta cualquier tipo de contenido.
     * @param responseTST
     * 		Devuelve la prueba de sellado de tiempo.
     * @param stampingDataOut
     * 		Devuelve el sello de tiempo en UTC generalizado (YYYYMMDDhhmmss[.s…]Z) comprensible para humanos.
     * @param snTSTOut
     * 		Devuelve el número de serie de la prueba de sellado de tiempo.
     * @param path
     * 		Archivo contenedor de certificados
     * @param pass
     * 		Clave de acceso al archivo contenedor de certificados
     * @return Codigo del error.
     */
    public int requestTSP(byte[] dataIn, ByteArrayOutputStream responseTST, ByteArrayOutputStream stampingDataOut, ByteArrayOutputStream snTSTOut, String path, String pass) {
    	
    	/* Codigos de retorno:
    	0			Ejecución Correcta 
    	1101 El servicio TSP no está disponible.
    	1102 URL incorrecta.
    	1103 Error al obtener el elemento PKCS7 de la respuesta TSP.
    	1104 IOException
    	Otros: errores del contenedor seguro, del envío de la solicitud o de la respuesta de la TSA.
    	 */
    	
    	int error = 0;
    	// Steps run in a fixed order: TSA URL from the secure container, request, post, TSA
    	// status, then outputs. The first non-zero code ends the method, so a container error is
    	// returned unchanged and no network call is made.
    	int errortsa;

		try {
			// Abrimos el contenedor seguro
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
	    		    	
	    	// Obtenemos la URL de la TSA
	        ByteArrayOutputStream uri = new ByteArrayOutputStream();
	        // getURLTSA writes the URL text into uri, and it is read back as ISO8859_1 on the next
	        // line.
	        errortsa = cs.getURLTSA(uri);
	        if(errortsa!=0) return errortsa;
	        
	        // Creamos la URL de la TSA
	        URL url = new URL(uri.toString("ISO8859_1"));
	        uri.close();
	        
	        // Generamos la solicitud con TimeStampClientManager
	        TimeStampClientManager tscm = new TimeStampClientManager();
	        TimeStampReq time_stamp_req = tscm.generateTimeStampReq(dataIn);
	    	// setCertReq(true) asks the TSA to put its signing certificate in the token.
	    	// verificarFirmaSello skips any signer that has no matching certificate, so without it
	    	// the signature would go unchecked.
	    	time_stamp_req.setCertReq(true);

	    	// Creamos el objeto de conexión con la URL y enviamos los datos
	    	HttpTSPRequest con = new HttpTSPRequest(url);
	    	ByteArrayOutputStream errorsalida = new ByteArrayOutputStream();
	    	// postRequest returns its own code and also writes a status as decimal text into
	    	// errorsalida. Both must be zero to continue.
	    	error =  con.postRequest(time_stamp_req,path,pass,errorsalida);
	    	if(error!=0) return error;
	    	
	    	// Comprobamos si hay errores en la respuesta de la solicitud
	    	Integer errorint = new Integer(errorsalida.toString("ISO8859_1"));
	    	// The text in errorsalida must be a decimal integer. Empty or other text makes new
	    	// Integer throw NumberFormatException, which no catch below handles, so it reaches the
	    	// caller.
	    	if(errorint.intValue()!=0) return errorint.intValue();
	    	
	    	// Obtenemos los datos de la prueba de sellado de tiempo
	        TimeStampResp response = con.getTSPResponse();
	    	// Outputs are written in this order. If a later write throws IOException, the earlier
	    	// outputs already hold data while the method returns 1104.
	    	responseTST.write(response.getEncoded());
	    	responseTST.close();
	    	// The serial is written as decimal digits: a serial of 255 becomes the three bytes
	    	// "255", not its binary form.
	    	snTSTOut.write(con.getSerialNumber().toString().getBytes("ISO8859_1"));
	    	snTSTOut.close();
	    	stampingDataOut.write(con.getGenTime().getBytes("ISO8859_1"));
	    	stampingDataOut.close();
			
	    	return error;
	    	
		} catch (UnknownHostException uhe) {
			error = 1101;
			return error;
		} catch (NoRouteToHostException nrthe) {
			error = 1101;
			return error;
		} catch (MalformedURLException mue) {
			error=1102;
			return error;
		} catch (CMSException cmse) {
			error=1103;
			return error;
		} catch (IOException ioe) {
			error=1104;
			return error;
		}
		
		
    }

    /**
     * Este metodo calcula el Hash del contenido que se le pase y obtiene el sello de tiempo de
     * una autoridad de sellado de tiempo definida en el archivo de configuración del contenedor seguro.</br>
     * Se necesita conectividad con la red.</br>
     * @param dataIn
     * 		Acepta cualquier tipo de contenido.
     * @param responseTST
     * 		Devuelve la prueba de sellado de tiempo.
     * @param stampingDataOut
     * 		Devuelve el sello de tiempo en UTC generalizado (YYYYMMDDhhmmss[.s…]Z) comprensible para humanos.
     *  @param snTSTOut
     * 		Devuelve el número de serie de la prueba de sellado de tiempo.
     * @param path
     * 		Archivo contenedor de certificados
     * @param pass
     * 		Clave de acceso al archivo contenedor de certificados
     * @return
     * 		Codigo del error.
     */
    public int requestTSP(InputStream dataIn, OutputStream responseTST, OutputStream stampingDataOut, OutputStream snTSTOut,  String path, String pass) {
    	
    	/* Codigos de retorno:
    	0			Ejecucion Correcta 
    	1101 El servicio TSP no está disponible.
    	1102 URL incorrecta.
    	1103 Error al obtener el elemento PKCS7 de la respuesta TSP.
    	1104 IOException
    	Otros: errores del contenedor seguro, del cálculo del hash, del envío de la solicitud o de la respuesta de la TSA.
    	 */
    	
    	int error = 0;
    	// Same flow as the byte[] overload, except that the hash and the request are built here
    	// from the stream.
    	int errortsa;

		try {
	    	// Abrimos el contenedor seguro
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
	    		    	
	    	// Obtenemos la URL de la TSA
	        ByteArrayOutputStream uri = new ByteArrayOutputStream();
	        errortsa = cs.getURLTSA(uri);
	        if(errortsa!=0) return errortsa;
	        
	        // Creamos la URL de la TSA
	        URL url = new URL(uri.toString("ISO8859_1"));
	        uri.close();
	        
	        // Generamos el hash
	        AlgoritmosHash alg = new AlgoritmosHash();
			// The hash is always computed with "SHA", and the same name goes into the
			// MessageImprint, so the request states the algorithm actually used.
			alg.setAlgorithm("SHA");
			Miscelanea funciones = new Miscelanea ();
	    	byte[] bufferTemp = new byte[1024];
			ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
	    	// newHash reads dataIn through the 1024-byte bufferTemp and writes the digest as text.
	    	// base64Bin turns that text back into the raw bytes that MessageImprint needs.
	    	int errorHash=funciones.newHash(alg.getAlgorithm(),bufferTemp,dataIn, dataOut);
	    	// Returns errorHash; the assignment to errortsa has no other effect.
	    	if(errorHash!=0) return errortsa=errorHash;

	        // Generamos el HashImprint
	    	ByteArrayOutputStream hashBin = new ByteArrayOutputStream();
	    	errorHash=funciones.base64Bin(dataOut.toString("ISO8859_1"),hashBin);
	    	MessageImprint mssgIm = new MessageImprint(alg.getAlgorithm(),hashBin.toByteArray());
	        
	        // Generamos el TimeStampReq
	    	TimeStampReq time_stamp_req = new TimeStampReq(mssgIm);
	    	time_stamp_req.setMessageImprint(mssgIm);
	    	Random rand = new Random();
	    	// BigInteger(64, rand) lies in 0..2^64-1 and is never negative. It encodes as a
	    	// positive INTEGER of up to 9 bytes, with a leading zero byte when the top bit is set.
	    	time_stamp_req.setNonce(new BigInteger(64, rand));
	    	time_stamp_req.setCertReq(true);
  		    	
	    	// Creamos el objeto de conexión con la URL y enviamos los datos
	    	HttpTSPRequest con = new HttpTSPRequest(url);
	    	ByteArrayOutputStream errorsalida = new ByteArrayOutputStream();
	    	error =  con.postRequest(time_stamp_req,path,pass,errorsalida);
	    	if(error!=0) return error;
	    	
	    	// Comprobamos si encontramos errores en la respuesta de la solicitud
	    	Integer errorint = new Integer(errorsalida.toString("ISO8859_1"));
	    	if(errorint.intValue()!=0) return errorint.intValue();
	    	
	    	// Obtenemos los datos de la prueba de sellado de tiempo
	        TimeStampResp response = con.getTSPResponse();
	    	responseTST.write(response.getEncoded());
	    	// Unlike the ByteArrayOutputStream overload, these close() calls close the caller's
	    	// streams, so they cannot be written to afterwards.
	    	responseTST.close();
	    	snTSTOut.write(con.getSerialNumber().toString().getBytes("ISO8859_1"));
	    	snTSTOut.close();

	    	stampingDataOut.write(con.getGenTime().getBytes("ISO8859_1"));
	    	stampingDataOut.close();
	    	
	    	return error;
	    	
		} catch (UnknownHostException uhe) {
			error = 1101;
			return error;
		} catch (NoRouteToHostException nrthe) {
			error = 1101;
			return error;
		} catch (MalformedURLException mue) {
			error=1102;
			return error;
		} catch (CMSException cmse) {
			error=1103;
			return error;
		} catch (IOException ioe) {
			error=1104;
			return error;
		}
		
		
    }   
        
    /**
     * Este metodo calcula el Hash del contenido que se le pase y obtiene el sello de tiempo de
     * una autoridad de sellado de tiempo definida en el archivo de configuración del contenedor seguro.</br>
     * Se necesita conectividad con la red.</br>
     * Este metodo envía la solicitud con postRequest_NoVerify.
     * @param dataIn
     * 		Acepta cualquier tipo de contenido.
     * @param responseTST
     * 		Devuelve la prueba de sellado de tiempo.
     * @param stampingDataOut
     * 		Devuelve el sello de tiempo en UTC generalizado (YYYYMMDDhhmmss[.s…]Z) comprensible para humanos.
     *  @param snTSTOut
     * 		Devuelve el número de serie de la prueba de sellado de tiempo.
     * @param path
     * 		Archivo contenedor de certificados
     * @param pass
     * 		Clave de acceso al archivo contenedor de certificados
     * @return
     * 		Codigo del error.
     */
	public int requestTSP_NoVerify (byte[] dataIn, ByteArrayOutputStream responseTST, ByteArrayOutputStream stampingDataOut, ByteArrayOutputStream snTSTOut, String path, String pass) {
		 
		/* Codigos de retorno:
    	0			Ejecucion Correcta 
    	1101 El servicio TSP no está disponible.
    	1102 URL incorrecta.
    	1103 Error al obtener el elemento PKCS7 de la respuesta TSP.
    	1104 IOException
    	Otros: errores del contenedor seguro, del envío de la solicitud o de la respuesta de la TSA.
    	 */
    	
    	int error = 0;
    	// Same flow as requestTSP(byte[]...), differing only in posting with postRequest_NoVerify.
    	// Codes and output order are identical.
    	int errortsa;

		try {
	    	// Abrimos el contenedor seguro
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path,pass);
	    		    	
	    	// Obtenemos la URL de la TSA
	        ByteArrayOutputStream uri = new ByteArrayOutputStream();
	        errortsa = cs.getURLTSA(uri);
	        if(errortsa!=0) return errortsa;
	        
	        // Creamos la URL de la TSA
	        URL url = new URL(uri.toString("ISO8859_1"));
	        uri.close();
	        
	        // Generamos la solicitud con TimeStampClientManager
	        TimeStampClientManager tscm = new TimeStampClientManager();
	        TimeStampReq time_stamp_req = tscm.generateTimeStampReq(dataIn);
	    	time_stamp_req.setCertReq(true);
	    	
	    	// Creamos el objeto de conexión con la URL y enviamos los datos
	    	HttpTSPRequest con = new HttpTSPRequest(url);
	    	ByteArrayOutputStream errorsalida = new ByteArrayOutputStream();
	    	error =  con.postRequest_NoVerify(time_stamp_req,path,pass,errorsalida);
	    	if(error!=0) return error;
	    	
	    	// Comprobamos si hay errores en la respuesta de la solicitud
	    	Integer errorint = new Integer(errorsalida.toString("ISO8859_1"));
	    	if(errorint.intValue()!=0) return errorint.intValue();
	    	
	    	// Obtenemos los datos de la prueba de sellado de tiempo
	        TimeStampResp response = con.getTSPResponse();
	    	responseTST.write(response.getEncoded());
	    	responseTST.close();
	    	snTSTOut.write(con.getSerialNumber().toString().getBytes("ISO8859_1"));
	    	snTSTOut.close();
	    	stampingDataOut.write(con.getGenTime().getBytes("ISO8859_1"));
	    	stampingDataOut.close();
			
	    	return error;
	    	
		} catch (UnknownHostException uhe) {
			error = 1101;
			return error;
		} catch (NoRouteToHostException nrthe) {
			error = 1101;
			return error;
		} catch (MalformedURLException mue) {
			error= 1102;
			return error;
		} catch (CMSException cmse) {
			error= 1103;
			return error;
		} catch (IOException ioe) {
			error=1104;
			return error;
		}
		
		
    }

	/**
     * Este metodo calcula el Hash del contenido que se le pase y obtiene el sello de tiempo de
     * una autoridad de sellado de tiempo definida en el archivo de configuración del contenedor seguro.</br>
     * Se necesita conectividad con la red.</br>
     * Este metodo envía la solicitud con postRequest_NoVerify.
     * @param dataIn
     * 		Acepta cualquier tipo de contenido.
     * @param responseTST
     * 		Devuelve la prueba de sellado de tiempo.
     * @param stampingDataOut
     * 		Devuelve el sello de tiempo en UTC generalizado (YYYYMMDDhhmmss[.s…]Z) comprensible para humanos.
     *  @param snTSTOut
     * 		Devuelve el número de serie de la prueba de sellado de tiempo.
     * @param path
     * 		Archivo contenedor de certificados
     * @param pass
     * 		Clave de acceso al archivo contenedor de certificados
     * @return
     * 		Codigo del error.
    	*/
	public int requestTSP_NoVerify(InputStream dataIn, OutputStream responseTST, OutputStream stampingDataOut, OutputStream snTSTOut, String path, String pass) {
    	
		/* Codigos de retorno:
    	0			Ejecucion Correcta 
    	1101 El servicio TSP no está disponible.
    	1102 URL incorrecta.
    	1103 Error al obtener el elemento PKCS7 de la respuesta TSP.
    	1104 IOException
    	Otros: errores del contenedor seguro, del cálculo del hash, del envío de la solicitud o de la respuesta de la TSA.
    	 */
    	
    	int error = 0;
    	// Same flow as the InputStream requestTSP, differing only in posting with
    	// postRequest_NoVerify.
    	int errortsa;


		try {
	    	// Abrimos el contenedor seguro
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
	    		    	
	    	// Obtenemos la URL de la TSA
	        ByteArrayOutputStream uri = new ByteArrayOutputStream();
	        errortsa = cs.getURLTSA(uri);
	        if(errortsa!=0) return errortsa;
	        
	        // Creamos la URL de la TSA
	        URL url = new URL(uri.toString("ISO8859_1"));
	        uri.close();

	        // Generamos el hash
	        AlgoritmosHash alg = new AlgoritmosHash();
			alg.setAlgorithm("SHA");
			Miscelanea funciones = new Miscelanea ();
	    	byte[] bufferTemp = new byte[1024];
			ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
	    	int errorHash=funciones.newHash(alg.getAlgorithm(),bufferTemp,dataIn, dataOut);
	    	if(errorHash!=0) return errortsa=errorHash;

	        // Generamos el HashImprint
	    	ByteArrayOutputStream hashBin = new ByteArrayOutputStream();
	    	errorHash=funciones.base64Bin(dataOut.toString("ISO8859_1"),hashBin);
	    	MessageImprint mssgIm = new MessageImprint(alg.getAlgorithm(),hashBin.toByteArray());
	        
	        // Generamos el TimeStampReq
	    	TimeStampReq time_stamp_req = new TimeStampReq(mssgIm);
	    	time_stamp_req.setMessageImprint(mssgIm);
	    	Random rand = new Random();
	    	time_stamp_req.setNonce(new BigInteger(64, rand));
	    	time_stamp_req.setCertReq(true);
	    	
	    	// Creamos el objeto de conexión con la URL y enviamos los datos
	    	HttpTSPRequest con = new HttpTSPRequest(url);
	    	ByteArrayOutputStream errorsalida = new ByteArrayOutputStream();
	    	error =  con.postRequest_NoVerify(time_stamp_req,path,pass,errorsalida);
	    	if(error!=0){
	    		return error;
	    		}
	    	
	    	// Comprobamos si encontramos errores en la respuesta de la solicitud
	    	Integer errorint = new Integer(errorsalida.toString("ISO8859_1"));
	    	if(errorint.intValue()!=0){
	    		return error=errorint.intValue();
	    		}
	    	
	    	// Obtenemos los datos de la prueba de sellado de tiempo
	        TimeStampResp response = con.getTSPResponse();
	    	responseTST.write(response.getEncoded());
	    	responseTST.close();
	    	snTSTOut.write(con.getSerialNumber().toString().getBytes("ISO8859_1"));
	    	snTSTOut.close();

	    	stampingDataOut.write(con.getGenTime().getBytes("ISO8859_1"));
	    	stampingDataOut.close();
	    	
	    	return error;
	    	
		} catch (UnknownHostException uhe) {
			error = 1101;
			return error;
		} catch (NoRouteToHostException nrthe) {
			error = 1101;
			return error;
		} catch (MalformedURLException mue) {
			error=1102;
			return error;
		} catch (CMSException cmse) {
			error=1103;
			return error;
		} catch (IOException ioe) {
			error=1104;
			return error;
		}
		
		
    }

	/**
	 * Este método analiza una respuesta de Prueba de Sellado de Tiempo y extrae los datos del TSTInfo.</br>
	 * El contenido se lee como PKCS#7 (SignedDataStream) y, si no es posible, como SignedData de CMS (RFC 3161).</br>
	 * @param responseTST
	 * 		Prueba de Sellado de Tiempo.
	 * @param dataHashOut
	 * 		Hash del objeto sellado.
	 * @param hashAlgorithmOut
	 * 		Algoritmo hash utilizado.
	 * @param stampingDateOut
	 *  	Devuelve el sello de tiempo en UTC generalizado (YYYYMMDDhhmmss[.s…]Z) comprensible para humanos.
	 * @param snTSTOut
	 * 		Número de serie de la prueba de sellado de tiempo.
	 * @return
	 * 		Codigo error.
	 */
    public int parseTSP(byte[] responseTST, ByteArrayOutputStream dataHashOut, ByteArrayOutputStream hashAlgorithmOut, ByteArrayOutputStream stampingDateOut, ByteArrayOutputStream snTSTOut) {
    	
		/* Codigos de retorno:
    	0			Ejecucion Correcta 
    	1104 IOException
    	1105 CodingException
    	1106 PKCSParsingException
 		 */
		
    	int error = 0;

    	// Decoding chain: outer TimeStampResp, then the token content re-encoded to bytes, then
    	// the signed content (TSTInfo) copied into certstream, then decoded. Outputs are written
    	// only after TSTInfo decodes fully.
    	try {
    		
    		// Creamos la respuesta
			ByteArrayInputStream baistemp = new ByteArrayInputStream(responseTST);
			ASN1 respuestaasn1 = new ASN1(new ASN1InputStream(baistemp));
			TimeStampResp response = new TimeStampResp (respuestaasn1.toASN1Object());
	    	
			// Obtenemos el TimeStampToken
			ASN1 timeStampans1 = new ASN1(new ASN1InputStream(response.getTimeStampToken().getContentInputStream()));
			
			// Creamos el InputStream con el TimeStampToken
			ByteArrayInputStream bais = new ByteArrayInputStream(timeStampans1.toByteArray());
			
			// Desmenuzamos el ContentInfo y guardamos el contenido
			ByteArrayOutputStream  certstream = new ByteArrayOutputStream ();
			// First tries PKCS#7 SignedDataStream over the re-encoded bytes. Only an IOException
			// switches to CMS SignedData, which is read from the token itself, so how far bais was
			// consumed does not affect the fallback. Other exception types skip the fallback and
			// reach the outer catches.
			try {
				// Tipo de Sello de Tiempo es el PKCS#7
				// No se verifica el certificado (Certificate Path Verification) [RFC 3161]
			   	
				// Tipo de prueba de sellado basada en PKCS#7
				SignedDataStream p7 = new SignedDataStream(bais);
				
				// Obtenemos el contenido del SignedData
				InputStream is = p7.getInputStream();
				StreamCopier scp = new StreamCopier(is, certstream);
				// Copiamos el Stream para crear el TSTInfo
				scp.copyStream();

			} catch (IOException ioe)
			{
				// Tipo de Sello de Tiempo (RFC 3161)
				
				// Obtenemos el contenido
	        	SignedData signed_data = (SignedData)response.getTimeStampToken().getContent();
	        	
	        	// Para Sintaxis de CMS
				InputStream is = signed_data.getInputStream();
	        	
	    		StreamCopier scp = new StreamCopier(is, certstream);
	        	
	        	// Copiamos el Stream para crear el TSTInfo
	        	scp.copyStream();
				
			}
			
			// Creamos el InputStream con el contenido firmado (TSTInfo)
			ByteArrayInputStream certificado = new ByteArrayInputStream(certstream.toByteArray());
			
	    	// Extraemos el contenido del ByteArrayOutputStream para crear un Objeto DER
			ASN1InputStream tstinfostream = new ASN1InputStream(certificado);
			// certstream must hold exactly one DER TSTInfo. Otherwise DerCoder throws
			// CodingException, which is reported as 1105.
			ASN1Object tstinfoasn1 = DerCoder.decode(tstinfostream);
			
	    	// Obtenemos la información del objeto TST
	    	TSTInfo tstinfo = new TSTInfo(tstinfoasn1);

			// Guardamos el hash del objeto
			dataHashOut.write(tstinfo.getMessageImprint().getHashedMessage());
			// dataHashOut receives the raw digest bytes, not Base64. checkTSPResponse converts
			// them to Base64 before comparing.
			dataHashOut.close();

			// Guardamos el algoritmo del objeto
			hashAlgorithmOut.write(tstinfo.getMessageImprint().getHashAlgorithm().getName().getBytes("ISO8859_1"));
	    	// The algorithm name is written as ISO8859_1 text. checkTSPResponse feeds it back into
	    	// AlgoritmosHash to hash the sealed file.
	    	hashAlgorithmOut.close();

		    // Obtenemos el número de serie del sello
	    	BigInteger serialnumber = tstinfo.getSerialNumber();
			
	    	// Guardamos la hora y fecha del sello
	    	stampingDateOut.write(tstinfo.getGenTime().getBytes("ISO8859_1"));
	    	stampingDateOut.close();
	    	
	    	// Guardamos el número de serie del sello
	    	snTSTOut.write(serialnumber.toString().getBytes("ISO8859_1"));
	    	snTSTOut.close();
			
	    	return error;
	    	
		} 
    	catch (CodingException ce) {
			error=1105;
			return error;
		}
		catch (PKCSParsingException pkcspe){
			error=1106;
			return error;
		}
		catch (IOException ioe) {
			error=1104;
			return error;
		}
		
    }    
    
    /**
     * Método que valida el sello de tiempo.</br>
     * Comprueba que el hash incluido en el sello de tiempo corresponda al contenido de "pkcs7",
     * calculado con el algoritmo indicado en el sello, y que la firma del sello sea correcta con el
     * certificado del firmante que lleva el propio sello.</br>
     * @param tspresponse
     * 		Objeto TST.
     * @param pkcs7
     * 		Fichero sellado.
     * @param dateOut
     * 		Devuelve el sello de tiempo en UTC generalizado (YYYYMMDDhhmmss[.s…]Z) comprensible para humanos.
     * @return
     * 		Codigo de error.
     */
    public int checkTSPResponse(byte[] tspresponse, byte[] pkcs7, ByteArrayOutputStream dateOut) {

		/* Codigos de retorno:
    	0			Ejecucion Correcta 
    	1104 IOException
    	1105 CodingException
    	1106 PKCSParsingException
    	1108 La firma del sello no es correcta.
    	1122 El hash del sello no corresponde al contenido.
    	Otros: errores del cálculo del hash o de la conversión a Base64.
 		 */
    	
		int error = 0;

		// Creamos un objeto para guardar la información
		ByteArrayOutputStream dataHash = new ByteArrayOutputStream ();
		// Scratch buffers for parseTSP. Only the date is passed on to the caller.
		ByteArrayOutputStream algHash = new ByteArrayOutputStream ();
		ByteArrayOutputStream dateSalida = new ByteArrayOutputStream ();
		ByteArrayOutputStream snOut = new ByteArrayOutputStream ();
		
		// Analizamos la respuesta TSP y extraemos la información
			error = parseTSP(tspresponse, dataHash, algHash, dateSalida, snOut);
			if(error!=0){return error;}

		// Verificamos la firma del sello
			error = verificarFirmaSello(tspresponse);
			if(error!=0){return error;}

		// Generamos un Hash del archivo sellado con el algoritmo del sello
		AlgoritmosHash alg = new AlgoritmosHash();
		// toString() decodes with the default charset while parseTSP wrote ISO8859_1; both agree
		// for ASCII algorithm names. trim drops surrounding whitespace.
		alg.setAlgorithm(algHash.toString().trim());

		// Creamos el objeto para generar el Hash
		Miscelanea funciones = new Miscelanea ();
    	ByteArrayOutputStream hashSalida= new ByteArrayOutputStream();
    	// This newHash overload takes the whole pkcs7 array and writes the digest as Base64 text.
    	// That is why the token's hash is converted to Base64 next and the two are compared as
    	// strings.
    	error=funciones.newHash(alg.getAlgorithm(),pkcs7,hashSalida);
    	if(error!=0){return error;}
    	
    	// Pasamos a Base64 el hash incluido en el sello
    	ByteArrayOutputStream dataHashB64= new ByteArrayOutputStream();
    	error=funciones.binBase64(dataHash.toByteArray(),dataHashB64);
    	if(error!=0){return error;}
    	
		// dateOut is written before the comparison, so it holds the token date even when the
		// method returns 1122.
		try {
			// Guardamos la salida
			dateOut.write(dateSalida.toByteArray());
			
			// Cerramos las variables
			hashSalida.close();
			// close() on a ByteArrayOutputStream has no effect, so hashSalida and dataHashB64 can
			// still be read below.
			dataHash.close();
			algHash.close();
			dateSalida.close();
			snOut.close();
			
	    	// Obtenemos el hash del contenido y lo comparamos con el incluido en el sello
    		if(hashSalida.toString("ISO8859_1").equals(dataHashB64.toString("ISO8859_1"))){
    			// error is 0 here, since every earlier step returned on non-zero.
    			return error;
    			}
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return error;
		}

		// Reached only when the two Base64 strings differ.
		error = 1122;
		return error;
		
    }

	/*
	 * Verifica la firma de cada firmante del sello con su certificado, si el sello lo incluye.
	 * Devuelve 1108 si alguna firma no es correcta.
	 */
    private int verificarFirmaSello(byte[] tspresponse) {
    	// Parses the same bytes again with Bouncy Castle. For each signer only the first
    	// certificate matching its SID is used. A signer with no matching certificate is skipped,
    	// so a token without certificates returns 0. Any CMS, operator or certificate exception is
    	// reported as 1108, the same as a failed signature.
    	try {
    		CMSSignedData sd = new CMSSignedData(
    				org.bouncycastle.asn1.tsp.TimeStampResp.getInstance(tspresponse).getTimeStampToken());
    		Iterator firmantes = sd.getSignerInfos().getSigners().iterator();
    		while (firmantes.hasNext()) {
    			SignerInformation firmante = (SignerInformation) firmantes.next();
    			Iterator certs = sd.getCertificates().getMatches(firmante.getSID()).iterator();
    			if (certs.hasNext() && !firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) certs.next())))
    				return 1108;
    		}
    	} catch (org.bouncycastle.cms.CMSException cmse) {
    		return 1108;
    	} catch (OperatorCreationException oce) {
    		return 1108;
    	} catch (CertificateException ce) {
    		return 1108;
    	}
    	return 0;
    }

	/**
	 * Este método comprueba si el fichero de sello es un fichero derivado según el RFC-3161.</br>
	 * Si el método devuelve un error, no indica que siempre sea un fichero distinto al RFC-3161, sino que no se ha podido leer el fichero.</br>
	 * Si el contenido se puede leer como PKCS#7 (SignedDataStream) se considera que no es RFC 3161 puro y se devuelve 1124.</br>
	 * @param tspresponse
	 * 		Sello de tiempo
	 * @return
	 * 		Codigo del error.
	 */
    public int isTSPResponseRFCStandar(byte[] tspresponse) {

		/* Codigos de retorno:
    	0			Ejecucion Correcta
    	1104 IOException
    	1105 CodingException
    	1106 PKCSParsingException
    	1124 El sello no se considera RFC 3161.
 		 */
    	int error = 0;

    		// Decodes exactly as parseTSP, so 1104–1106 mean the same here.
    		try {
        		
        		// Creamos la respuesta
    			ByteArrayInputStream baistemp = new ByteArrayInputStream(tspresponse);
    			ASN1 respuestaasn1 = new ASN1(new ASN1InputStream(baistemp));
    			TimeStampResp response = new TimeStampResp (respuestaasn1.toASN1Object());
    	    	
    			// Obtenemos el TimeStampToken
    			ASN1 timeStampans1 = new ASN1(new ASN1InputStream(response.getTimeStampToken().getContentInputStream()));			
    			// Creamos el InputStream con el TimeStampToken
    			ByteArrayInputStream bais = new ByteArrayInputStream(timeStampans1.toByteArray());

    			// Success of the SignedDataStream constructor gives 1124; only an IOException from
    			// it gives 0. Other exceptions reach the outer catches.
    			try {

    				// Comprobamos si se puede leer como PKCS#7
					new SignedDataStream(bais);
					
					// Según la interpretación no sería RFC 3161
					error = 1124;
					return error;
					
					
				} catch (IOException ioe)
				{
					// Tipo de Sello de Tiempo (RFC 3161)
					
					// Por lo que interpretamos es RFC 3161, pero no es infalible.
					return error;
					
							
				} 
    			    	
    		} 
        	catch (CodingException ce) {
    			error=1105;
    			return error;
    		}
    		catch (PKCSParsingException pkcspe){
    			error=1106;
    			return error;
    		}
    		catch (IOException ioe) {
    			error=1104;
    			return error;
    		}    		


    }


}
