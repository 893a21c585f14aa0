package com.belvadex.accesoocsp;

import com.belvadex.AlgoritmosHash;
import com.belvadex.autenticacionfuerte.AutenticacionFuerte;
import com.belvadex.autenticacionfuerte.CtesAutenticacion;
import com.belvadex.constanteserrores.ConstantesErrores;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.RevokedInfo;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownInfo;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.net.HttpOCSPRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Instances hold one piece of mutable state, the responder override in urlOCSP; all four request
 * methods read it, and setResponder, deleteResponder and setResponderTSA write it, so it must be
 * set before a request to take effect.
 */
public class AccesoOCSP {

	/**
	 * Responder URL override; when null or empty, each request method falls back to the OCSP URL
	 * found in the target certificate's Authority Information Access extension.
	 */
	protected String urlOCSP = "";



	/**
	 * The two fixed responders that setResponderTSA chooses between, depending on the TSA URL held
	 * in the container.
	 */
	private String urlOCSPDes = "http://ocspdes.pki.example:8094";
	private String urlOCSPProd = "http://ocsp.pki.example:8094";



	/**
	 * Registers the IAIK provider so the CertID hashing, response signature checks and request
	 * signing below can find their algorithms through JCA.
	 */
	public AccesoOCSP(){
		// Register the IAIK provider with JCA/JCE.
		new IAIK();

		IAIK.addAsProvider(false);
	}


	/**
	 * Sends an unsigned OCSP request for certIn and fully checks the answer: the responder's
	 * signature, its ocspSigning purpose and its chain against the container. The three output
	 * streams are filled as soon as a response arrives, so a caller can hold response bytes even
	 * when the method then returns a verification error.
	 */
	public int requestOCSP(byte[] certIn, String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseDateOut, ByteArrayOutputStream responseValueOut) {
		
		
		
		int error = ConstantesErrores.OK;
 
		try{

			// Se obtiene el certificado y el contenedor de certificados
			
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

			X509Certificate cert = new X509Certificate(certIn);
			Vector vChain = new Vector();
			// Fills vChain from the container; a nonzero result is returned unchanged to the
			// caller.
			error=cs.getCertIssuer(cert,vChain);

			
			if(error != ConstantesErrores.OK){
				return error;
			}
			// Index 1 is taken as the issuer, so a successful getCertIssuer must leave the target
			// at index 0 and its issuer at index 1.
			X509Certificate caCert = (X509Certificate) vChain.elementAt(1);

			// Generamos la peticion. Es el mismo proceso para firmada o sin firmar.

			AlgoritmosHash ah = new AlgoritmosHash();
			// CertID hashes the issuer name and key with this algorithm; the responder must answer
			// with a CertID built the same way for getSingleResponse below to match it.
			ah.setAlgorithm("sha");

			// The CertID is derived from the issuer's name and public key plus the target's serial
			// number, which is why the issuer certificate had to be found first.
			CertID certID = new CertID (ah.getAlgorithm(), caCert, cert);
			ReqCert reqCert = new ReqCert( ReqCert.certID, certID );
			Request request = new Request( reqCert );

			OCSPRequest ocspRequest = new OCSPRequest();
			// One request entry, with no requestor name and no signature, so the responder sees an
			// anonymous request.
			ocspRequest.setRequestList( new Request[] {request} );


			ByteArrayOutputStream servidorOCSP = new ByteArrayOutputStream();



			AutenticacionFuerte af = new AutenticacionFuerte();
			ByteArrayOutputStream politica = new ByteArrayOutputStream();
			ByteArrayOutputStream usernotice = new ByteArrayOutputStream();
			// The policy lookup does not gate the request: any nonzero result is cleared to 0 and
			// the policy and notice streams are not used afterwards.
			error = af.extractPolicy(certIn, politica, usernotice);
			if(error != 0)
				error = 0;

			// Responder choice: the urlOCSP override wins; otherwise the URL comes from the
			// certificate itself, and a lookup error is returned as is.
			if (urlOCSP==null || urlOCSP.equals("")){

				error = af.getAuthorityInfoAccessOCSP(certIn, servidorOCSP);
				if(error != 0){
					return error;
				}
				else{
					if(servidorOCSP.toString("ISO8859_1").equals("")){
						return error;
					}
				}
			}
			else {
				// The override is written into the same stream as the AIA case, so both paths end
				// in servidorOCSP.toString below.
				servidorOCSP.write(urlOCSP.getBytes("ISO8859_1"));
			}

			if(error!=ConstantesErrores.OK)
				return error;

			// Se compone y envia la peticion y se recibe la respuesta al mensaje.

			HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(new URL(servidorOCSP.toString("ISO8859_1")));


			// Network errors thrown here are sorted by the catch blocks at the end, for example a
			// refused connection becomes CONN_REFUSED.
			httpOCSPRequest.postRequest(ocspRequest);
			
			OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();

			// The response body is cast to BasicOCSPResponse, the only response type these methods
			// handle.
			BasicOCSPResponse basicResponse = (BasicOCSPResponse) ocspResponse.getResponse();

			if( ocspResponse.getResponse() != null ){

				// Picks the answer whose ReqCert equals the one sent, so a responder answering
				// about another certificate yields no match here.
				SingleResponse singleResponse = basicResponse.getSingleResponse( reqCert );

				ocspResponse.writeTo(responseOCSPOut);
				// The production time is written as Date.toString text, not the UTC pattern that
				// parseResponseOCSP uses, so the two date outputs differ in form.
				iaik.utils.StreamCopier  scDate = new iaik.utils.StreamCopier( new ByteArrayInputStream(basicResponse.getProducedAt().toString().getBytes("ISO8859_1")), responseDateOut);
				scDate.copyStream();

				// The status name text, read from the matched single response, is what callers
				// compare against good, revoked or unknown.
				iaik.utils.StreamCopier  scStatus = new iaik.utils.StreamCopier( new ByteArrayInputStream( singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1")) , responseValueOut);
				scStatus.copyStream();


				// Cadena del respondedor. Se comprueba contra el almacen de certificados

				X509Certificate[] tempTodoCerts = basicResponse.getCertificates();
				// With no certificates in the response there is no key to check the signature
				// against, so the method stops with ERR_VERIFYING_OCSP_SIGN.
				if(tempTodoCerts.length == 0)
					return ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
				X509Certificate[] todoCerts =new X509Certificate[tempTodoCerts.length];
				for(int i=0;i<tempTodoCerts.length;i++){
					todoCerts[i]=tempTodoCerts[i];

				}

				// The first certificate in the response is treated as the responder's own; the
				// rest, if any, are taken as its issuers.
				X509Certificate ocspCert = todoCerts[0];


				// Checks the response signature with the first certificate's key; failures surface
				// as the signature, key or algorithm exceptions mapped below to
				// ERR_VERIFYING_OCSP_SIGN.
				basicResponse.verify(todoCerts[0].getPublicKey());


				// The responder certificate must list the ocspSigning purpose; with no extended
				// key usage extension, ocspSigning stays false and the method returns
				// NO_OCSPSIGNING.
				ExtendedKeyUsage eku = (ExtendedKeyUsage) ocspCert.getExtension( ExtendedKeyUsage.oid );
				boolean ocspSigning = false;
				if( eku != null ) {
					ObjectID[] purposes = eku.getKeyPurposeIDs();
					for( int i=0; i<purposes.length; i++ ) {

						if( purposes[ i ].equals( ExtendedKeyUsage.ocspSigning ) ) {
							ocspSigning = true;
							break;
						}
					}
				}

				if( ocspSigning ){

					Vector vChainOcsp = new Vector();
					// The container's own chain for the responder is preferred; only when that
					// lookup fails is a chain built from the response's certificates plus a root
					// taken from the container.
					error = cs.getCertificateChain(ocspCert, vChainOcsp);
					if(error!=0){
						vChainOcsp.addElement(ocspCert);

						X509Certificate[] certsResponse = basicResponse.getCertificates();

						// Certificates after the first are appended in the order the response
						// lists them, so the last one is the one whose root is looked up next.
						if(certsResponse.length>1){
							for(int j=1;j<certsResponse.length;j++)
								vChainOcsp.addElement(certsResponse[j]);
						}

						ByteArrayOutputStream ocspRaiz = new ByteArrayOutputStream();
						// The chain must end in a root held by the container; if none is found the
						// method gives up with NO_OCSPCHAIN.
						error = cs.getRoot((X509Certificate) vChainOcsp.elementAt(vChainOcsp.size()-1), ocspRaiz);

						if(error!=ConstantesErrores.OK){
							error = ConstantesErrores.NO_OCSPCHAIN;
							return error;
						}		
						vChainOcsp.addElement(new X509Certificate(ocspRaiz.toByteArray()));
					}

					// Si el certificado esta en el almacen, se añade la cadena al array X509Certificate[] o si no la cadena recibida en el mensaje.

					X509Certificate[] chainOcsp = new X509Certificate[vChainOcsp.size()];
					vChainOcsp.copyInto(chainOcsp);

					// Validates whichever chain was assembled above against the container.
					error = cs.comprobar(chainOcsp);


					if (error != ConstantesErrores.OK){
						// Container codes 22 and 34 are renamed to NO_OCSP_CA_EN_KS and
						// FIRMA_CADENA_INC; any other nonzero code is returned unchanged.
						if (error == 22)
							error = ConstantesErrores.NO_OCSP_CA_EN_KS;
						if (error == 34)
							error = ConstantesErrores.FIRMA_CADENA_INC;
						return error;
					}

				}else{
					error = ConstantesErrores.NO_OCSPSIGNING;
					return error;
				}
			}
			else
				error = ConstantesErrores.RESPONSE_INCORRECTA;


		}
		catch (ConnectException coex){
			// ConnectException and NoRouteToHostException are IOException subclasses, so their
			// handlers must stay ahead of the IOException handler or the class would not compile.
			error = ConstantesErrores.CONN_REFUSED;
		}catch (NoRouteToHostException nrthe){
            error = ConstantesErrores.CONN_REFUSED;
        }
		catch(CertificateException ce) {
			error = ConstantesErrores.CERT_ENTRADA_ERR;
		}
		catch(NoSuchAlgorithmException nsae) {
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}
		catch(X509ExtensionException ee) {
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}
		catch(MalformedURLException mue) {
			error = ConstantesErrores.URL_INCORRECTA;
		}
		catch(IOException ioe){
			// Any other IOException, including an unknown host, is reported as RESPONSE_INCORRECTA
			// in this method.
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(UnknownResponseException ure) {
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(OCSPException oe){
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(InvalidKeyException ike){
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}
		catch(SignatureException se){
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}


		// Returns OK only when every check above passed.
		return error;
	}




	/**
	 * Same flow as requestOCSP, but the request carries the requestor's name and certificates and
	 * is signed with the requestor's private key, both found in the container by issuer and serial
	 * number.
	 */
	public int signedRequestOCSP(byte[] certIn, String requestorIssuerIn, String requestorSnIn, String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseDateOut, ByteArrayOutputStream responseValueOut) {

		int error = ConstantesErrores.OK;

		try{

			// Se obtiene el certificado y el contenedor de certificados
			
			X509Certificate cert = new X509Certificate(certIn);

			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

			Vector vChain = new Vector();
			error=cs.getCertIssuer(cert,vChain);


			if(error!=ConstantesErrores.OK)
				return error;

			// As in requestOCSP, index 1 of the issuer vector is taken as the target's CA.
			X509Certificate caCert = (X509Certificate) vChain.elementAt(1);

			// A missing key stops the method with PK_NOENC before any certificate work for the
			// requestor.
			PrivateKey requestorPK = cs.getPrivateKeyFromKeyStore(requestorIssuerIn, requestorSnIn);
			if (requestorPK==null)
				return ConstantesErrores.PK_NOENC;

			// Obtenemos el certificado del modulo del requestor y se comprueba la cadena

			ByteArrayOutputStream requestorCertAux = new ByteArrayOutputStream();
			// The requestor's certificate is fetched with the same issuer and serial number as its
			// key.
			error = cs.getCertCS(requestorIssuerIn, requestorSnIn, requestorCertAux);
			if (error!=ConstantesErrores.OK)
				return error;


			X509Certificate requestorCert = new X509Certificate(requestorCertAux.toByteArray());
			// The requestor certificate must carry the signing key usage bit chosen by
			// isDigitalSignature, otherwise NO_FIRMADIGITAL is returned.
			if (!isDigitalSignature(requestorCert.toByteArray())) {
				error = ConstantesErrores.NO_FIRMADIGITAL;
				return error;
			}

			Vector requestorVchain = new Vector();

			// Any failure to build the requestor's chain is reported as NO_REQCHAIN, whatever code
			// the container gave.
			error=cs.getCertificateChain(requestorCert, requestorVchain);
			if (error!=ConstantesErrores.OK){
				error=ConstantesErrores.NO_REQCHAIN;
				return error;
			}

			X509Certificate[] requestorChain = new X509Certificate[requestorVchain.size()];		
			requestorVchain.copyInto(requestorChain);

			// Copies every chain entry except the last one into the request, so for a chain of
			// three, two certificates are sent.
			X509Certificate[] chainSinRoot = new X509Certificate[requestorChain.length-1];
			for (int i=0;i<chainSinRoot.length;i++){
				chainSinRoot[i]=requestorChain[i];
			}

			// Generamos la peticion. Es el mismo proceso para firmada o sin firmar.

			AlgoritmosHash ah = new AlgoritmosHash();
			ah.setAlgorithm("sha");
			CertID certId = new CertID (ah.getAlgorithm(), caCert, cert);
			ReqCert reqCert = new ReqCert( ReqCert.certID, certId );
			Request request = new Request( reqCert );


			OCSPRequest ocspRequest = new OCSPRequest();
			ocspRequest.setRequestList( new Request[] {request} );


			// The requestor name is the subject DN of the first chain entry, which the signature
			// below must cover.
			ocspRequest.setRequestorName( new GeneralName( GeneralName.directoryName, requestorChain[0].getSubjectDN() ));
			ocspRequest.setCertificates(chainSinRoot);

			// Signing has to come after the requestor name and certificates are set, because the
			// name belongs to the signed request data.
			ocspRequest.sign(AlgorithmID.sha1WithRSAEncryption, requestorPK);

			ByteArrayOutputStream servidorOCSP = new ByteArrayOutputStream();


			AutenticacionFuerte af = new AutenticacionFuerte();
			ByteArrayOutputStream politica = new ByteArrayOutputStream();
			ByteArrayOutputStream usernotice = new ByteArrayOutputStream();
			error = af.extractPolicy(certIn, politica, usernotice);
			if(error != 0)
				error = 0;




			// Responder choice works exactly as in requestOCSP: override first, then Authority
			// Information Access.
			if (urlOCSP==null || urlOCSP.equals("")){
				error = af.getAuthorityInfoAccessOCSP(certIn, servidorOCSP);



				if(error != 0){
					return error;
				}
				else{
					if(servidorOCSP.toString("ISO8859_1").equals("")){
						return error;
					}
				}
			}
			else {
				servidorOCSP.write(urlOCSP.getBytes("ISO8859_1"));
			}


			if(error!=ConstantesErrores.OK)
				return error;

			// Se compone y envia la peticion y se recibe la respuesta al mensaje.

			HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(new URL(servidorOCSP.toString("ISO8859_1")));

			httpOCSPRequest.postRequest(ocspRequest);

			OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();

			BasicOCSPResponse basicResponse = (BasicOCSPResponse) ocspResponse.getResponse();


			if( ocspResponse.getResponse() != null ){

				SingleResponse singleResponse = basicResponse.getSingleResponse( reqCert );

				ocspResponse.writeTo(responseOCSPOut);
				iaik.utils.StreamCopier  scDate = new iaik.utils.StreamCopier( new ByteArrayInputStream(basicResponse.getProducedAt().toString().getBytes("ISO8859_1")), responseDateOut);
				scDate.copyStream();

				//Estado
				ByteArrayInputStream statuss = new ByteArrayInputStream(singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1"));
				iaik.utils.StreamCopier  scStatus = new iaik.utils.StreamCopier( statuss , responseValueOut);
				scStatus.copyStream();


				// Cadena del respondedor. Se comprueba contra el almacen de certificados

				X509Certificate[] tempTodoCerts = basicResponse.getCertificates();
				// No responder certificate means no signature check is possible, so
				// ERR_VERIFYING_OCSP_SIGN is returned.
				if(tempTodoCerts.length == 0)
					return ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
				X509Certificate[] todoCerts =new X509Certificate[tempTodoCerts.length];
				for(int i=0;i<tempTodoCerts.length;i++){
					todoCerts[i]=tempTodoCerts[i];

				}

				X509Certificate ocspCert = todoCerts[0];
				basicResponse.verify(todoCerts[0].getPublicKey());


				ExtendedKeyUsage eku = (ExtendedKeyUsage) ocspCert.getExtension( ExtendedKeyUsage.oid );
				boolean ocspSigning = false;
				if( eku != null ) {
					ObjectID[] purposes = eku.getKeyPurposeIDs();
					for( int i=0; i<purposes.length; i++ ) {
						if( purposes[ i ].equals( ExtendedKeyUsage.ocspSigning ) ) {
							ocspSigning = true;
							break;
						}
					}
				}

				if( ocspSigning ){

					Vector vChainOcsp = new Vector();
					// As in requestOCSP: the container chain is preferred, else the response
					// certificates plus a root from the container.
					error = cs.getCertificateChain(ocspCert, vChainOcsp);
					if(error!=0){
						vChainOcsp.addElement(ocspCert);

						// Reuses the copied array, so the chain holds the same certificates as the
						// response's own list.
						X509Certificate[] certsResponse = todoCerts;

						if(certsResponse.length>1){

							for(int j=1;j<certsResponse.length;j++)
								vChainOcsp.addElement(certsResponse[j]);
						}

						ByteArrayOutputStream ocspRaiz = new ByteArrayOutputStream();
						error = cs.getRoot((X509Certificate) vChainOcsp.elementAt(vChainOcsp.size()-1), ocspRaiz);


						if(error!=ConstantesErrores.OK){
							error = ConstantesErrores.NO_OCSPCHAIN;
							return error;
						}		
						vChainOcsp.addElement(new X509Certificate(ocspRaiz.toByteArray()));
					}

					// Si el certificado esta en el almacen, se añade la cadena al array X509Certificate[] o si no la cadena recibida en el mensaje.

					X509Certificate[] chainOcsp = new X509Certificate[vChainOcsp.size()];
					vChainOcsp.copyInto(chainOcsp);


					// Codes 22 and 34 from this check are renamed below; other codes pass through
					// unchanged.
					error = cs.comprobar(chainOcsp);


					if (error != ConstantesErrores.OK){
						if (error == 22)
							error = ConstantesErrores.NO_OCSP_CA_EN_KS;
						if (error == 34)
							error = ConstantesErrores.FIRMA_CADENA_INC;
						return error;
					}

				}else{
					error = ConstantesErrores.NO_OCSPSIGNING;
					return error;
				}
			}
			else
				error = ConstantesErrores.RESPONSE_INCORRECTA;

		}
		catch (ConnectException coex){
			error = ConstantesErrores.CONN_REFUSED;
		}
		catch (NoRouteToHostException nrthe){
            error = ConstantesErrores.CONN_REFUSED;
        }
		catch(CertificateException ce) {
			// Only this method and the _NoVerify variants print the certificate parse failure
			// before mapping it to CERT_ENTRADA_ERR.
			ce.printStackTrace();
			error = ConstantesErrores.CERT_ENTRADA_ERR;
		}
		catch(NoSuchAlgorithmException nsae) {
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}
		catch(OCSPException oe){
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(InvalidKeyException ike){
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}
		catch(X509ExtensionException ee) {
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}
		catch(MalformedURLException mue) {
			error = ConstantesErrores.URL_INCORRECTA;
		}
		catch(IOException ioe){
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(SignatureException se){
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}

		// Returns OK only when the signature, purpose and chain checks all passed.
		return error;
	}



	/**
	 * Decodes DER bytes as either a full OCSP response or a bare SingleResponse. It writes the
	 * hash algorithm name, the issuer name and key hashes, the serial number in decimal, a UTC
	 * date and the status name into the caller's streams; checkOCSPResponse relies on the decimal
	 * serial.
	 */
	public int parseResponseOCSP(byte [] responseIn, ByteArrayOutputStream hashAlgorithmOut, ByteArrayOutputStream dnHashCAOut, ByteArrayOutputStream pkHashCAOut, ByteArrayOutputStream snCertOut, ByteArrayOutputStream responseDateOut, ByteArrayOutputStream responseValueOut){
		int error = ConstantesErrores.OK;

		OCSPResponse ocspResponse = null;
		// Starts from empty objects so that the fallback below has a SingleResponse to decode into
		// when the bytes are not a full response.
		SingleResponse singleResponse = new SingleResponse();
		BasicOCSPResponse basicResponse = new BasicOCSPResponse();


		// Chooses the date source later: producedAt for a full response, thisUpdate for a bare
		// single response.
		boolean single = false;

		try {
			ocspResponse = new OCSPResponse(responseIn);
			basicResponse = (BasicOCSPResponse) ocspResponse.getResponse();	
			SingleResponse[] singleResponses = basicResponse.getSingleResponses();
			// Only the first single response is read, so a response answering several certificates
			// yields data for the first alone.
			singleResponse = singleResponses[0]; 
		} catch (Exception e) {

			//Por si es una single
			ASN1Object asn1br2 = null;
			try {
				// Any failure on the full-response path retries the same bytes as a lone
				// SingleResponse; only a DER decoding error there ends the method, with code 1029.
				asn1br2 = DerCoder.decode(responseIn);
				singleResponse.decode(asn1br2);
				single = true;
			} catch (CodingException e1) {

				error = 1029;
				return error;
			}

		}

		try {

			ReqCert reqCert = singleResponse.getReqCert();
			// The ReqCert is assumed to hold a CertID, the form the request methods in this class
			// send.
			CertID certID = (CertID) reqCert.getReqCert();

			AlgorithmID hash = certID.getHashAlgorithm();


			//Extracción de la fecha y estado.
			Date fecha;
			if(!single)
				fecha = basicResponse.getProducedAt();
			else
				fecha = singleResponse.getThisUpdate();

			// Gives 14 digits of year, month, day, hour, minute and second in UTC, followed by a
			// literal Z.
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMddHHmmss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			String time =df.format(fecha);

			responseDateOut.write(time.getBytes("ISO8859_1"));
			responseValueOut.write(singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1"));

			//Extracción del hash
			dnHashCAOut.write(certID.getIssuerNameHash());

			// The raw issuer name hash and key hash bytes are written as they are, with no text
			// encoding.
			pkHashCAOut.write(certID.getIssuerKeyHash());

			// The algorithm identifier is written as its text form.
			hashAlgorithmOut.write(hash.toString().getBytes("ISO8859_1"));

			snCertOut.write(certID.getSerialNumber().toByteArray());

			//Pasar el serial a decimal
			BigInteger snb = new BigInteger(snCertOut.toByteArray());
			// The serial is rewritten in decimal so that checkOCSPResponse can compare it with a
			// certificate's getSerialNumber().toString(); for example, serial bytes 01 00 become
			// BigInteger 256 and then the text 256.
			snCertOut.reset();
			snCertOut.write(snb.toString().getBytes("ISO8859_1"));

		} catch (IOException ioe) {
			// An IOException while writing is only printed; the method still returns OK, possibly
			// with partly filled streams.
			ioe.printStackTrace();

		}

		return error;
	}

	/**
	 * Same request as requestOCSP, but the answer is only checked against the first certificate it
	 * carries: no extended key usage or chain check is made.
	 */
	public int requestOCSP_NoVerify(byte[] certIn, String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseDateOut, ByteArrayOutputStream responseValueOut) {
		int error = ConstantesErrores.OK;

		try{
			// Se obtiene el certificado y el contenedor de certificados
			
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

			X509Certificate cert = new X509Certificate(certIn);
			Vector vChain = new Vector();
			error=cs.getCertIssuer(cert,vChain);

			if(error != ConstantesErrores.OK)
				return error;

			// Index 1 is taken as the issuer, as in the other request methods.
			X509Certificate caCert = (X509Certificate) vChain.elementAt(1);

			// Generamos la peticion. Es el mismo proceso para firmada o sin firmar.

			AlgoritmosHash ah = new AlgoritmosHash();
			ah.setAlgorithm("sha");

			CertID certID = new CertID (ah.getAlgorithm(), caCert, cert);
			ReqCert reqCert = new ReqCert( ReqCert.certID, certID );
			Request request = new Request( reqCert );

			OCSPRequest ocspRequest = new OCSPRequest();
			ocspRequest.setRequestList( new Request[] {request} );


			ByteArrayOutputStream servidorOCSP = new ByteArrayOutputStream();

			
			
			AutenticacionFuerte af = new AutenticacionFuerte();
			ByteArrayOutputStream politica = new ByteArrayOutputStream();
			ByteArrayOutputStream usernotice = new ByteArrayOutputStream();
			// The policy lookup result is cleared here too and does not affect the request.
			error = af.extractPolicy(certIn, politica, usernotice);
			if(error != 0)
				error = 0;

			if(urlOCSP == null || urlOCSP.equals("")){
				error = af.getAuthorityInfoAccessOCSP(certIn, servidorOCSP);

				if(error != 0){
					return error;
				}
				else{
					if(servidorOCSP.toString("ISO8859_1").equals("")){
						return error;
					}
				}
			}
			else {
				servidorOCSP.write(urlOCSP.getBytes("ISO8859_1"));
			}

			if(error!=ConstantesErrores.OK)
				return error;

			// Se compone y envia la peticion y se recibe la respuesta al mensaje.

			HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(new URL(servidorOCSP.toString("ISO8859_1")));
			
			httpOCSPRequest.postRequest(ocspRequest);
			OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();

			BasicOCSPResponse basicResponse = (BasicOCSPResponse) ocspResponse.getResponse();

			// Outputs are written before the signature check, so they are filled even when
			// verification fails.
			if( ocspResponse.getResponse() != null ){

				SingleResponse singleResponse = basicResponse.getSingleResponse( reqCert );

				ocspResponse.writeTo(responseOCSPOut);
				iaik.utils.StreamCopier  scDate = new iaik.utils.StreamCopier( new ByteArrayInputStream(basicResponse.getProducedAt().toString().getBytes("ISO8859_1")), responseDateOut);
				scDate.copyStream();

				iaik.utils.StreamCopier  scStatus = new iaik.utils.StreamCopier( new ByteArrayInputStream( singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1")) , responseValueOut);
				scStatus.copyStream();

				// An answer without certificates is reported as ERR_VERIFYING_OCSP_SIGN.
				X509Certificate[] tempTodoCerts = basicResponse.getCertificates();
				if(tempTodoCerts.length == 0)
					return ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
				X509Certificate[] todoCerts =new X509Certificate[tempTodoCerts.length];
				for(int i=0;i<tempTodoCerts.length;i++){
					todoCerts[i]=tempTodoCerts[i];

				}
				X509Certificate ocspCert = todoCerts[0];
				// The signature check is the only verification this variant makes.
				basicResponse.verify(ocspCert.getPublicKey());

			}
			else
				error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch (ConnectException coex){
			error = ConstantesErrores.CONN_REFUSED;
		}catch (UnknownHostException uhe){
            // Unlike requestOCSP, an unknown host is reported here as CONN_REFUSED.
            error = ConstantesErrores.CONN_REFUSED;
        }catch (NoRouteToHostException nrthe){
            error = ConstantesErrores.CONN_REFUSED;
        }
		catch(CertificateException ce) {
			ce.printStackTrace();
			error = ConstantesErrores.CERT_ENTRADA_ERR;
		}
		catch(NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		catch(OCSPException oe){
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(InvalidKeyException ike){
			ike.printStackTrace();
		}
		catch(MalformedURLException mue) {
			error = ConstantesErrores.URL_INCORRECTA;
		}
		catch(IOException ioe){
			// Other IOExceptions become URL_INCORRECTA in this method, not RESPONSE_INCORRECTA.
			error = ConstantesErrores.URL_INCORRECTA;
		}
		catch(SignatureException se){
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}


		return error;
	}

	/**
	 * Signed request as in signedRequestOCSP, followed only by the signature check of
	 * requestOCSP_NoVerify; verification failures here are reported as RESPONSE_INCORRECTA rather
	 * than ERR_VERIFYING_OCSP_SIGN.
	 */
	public int signedRequestOCSP_NoVerify(byte[] certIn, String requestorIssuerIn, String requestorSnIn, String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseDateOut, ByteArrayOutputStream responseValueOut) {
		int error = ConstantesErrores.OK;


		try{
			// Se obtiene el certificado y el contenedor de certificados

			X509Certificate cert = new X509Certificate(certIn);
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);

			Vector vChain = new Vector();
			error=cs.getCertIssuer(cert,vChain);

			if(error!=ConstantesErrores.OK)
				return error;

			X509Certificate caCert = (X509Certificate) vChain.elementAt(1);

			PrivateKey requestorPK = cs.getPrivateKeyFromKeyStore(requestorIssuerIn, requestorSnIn);
			if (requestorPK==null)
				return ConstantesErrores.PK_NOENC;

			// Obtenemos el certificado del modulo del requestor y se comprueba la cadena

			ByteArrayOutputStream requestorCertAux = new ByteArrayOutputStream();
			error = cs.getCertCS(requestorIssuerIn, requestorSnIn, requestorCertAux);
			if (error!=ConstantesErrores.OK)
				return error;


			X509Certificate requestorCert = new X509Certificate(requestorCertAux.toByteArray());
			if (!isDigitalSignature(requestorCert.toByteArray())) {
				error = ConstantesErrores.NO_FIRMADIGITAL;
				return error;
			}


			Vector requestorVchain = new Vector();

			error=cs.getCertificateChain(requestorCert, requestorVchain);
			if (error!=ConstantesErrores.OK){
				error=ConstantesErrores.NO_REQCHAIN;
				return error;
			}


			X509Certificate[] requestorChain = new X509Certificate[requestorVchain.size()];		
			requestorVchain.copyInto(requestorChain);

			// As in signedRequestOCSP, the last chain entry is left out of the certificates sent
			// with the request.
			X509Certificate[] chainSinRoot = new X509Certificate[requestorChain.length-1];
			for (int i=0;i<chainSinRoot.length;i++){
				chainSinRoot[i]=requestorChain[i];
			}

			// Generamos la peticion. Es el mismo proceso para firmada o sin firmar.


			AlgoritmosHash ah = new AlgoritmosHash();
			ah.setAlgorithm("sha");
			CertID certId = new CertID (ah.getAlgorithm(), caCert, cert);
			ReqCert reqCert = new ReqCert( ReqCert.certID, certId );
			Request request = new Request( reqCert );


			OCSPRequest ocspRequest = new OCSPRequest();
			ocspRequest.setRequestList( new Request[] {request} );

			ocspRequest.setRequestorName( new GeneralName( GeneralName.directoryName, requestorChain[0].getSubjectDN() ));
			ocspRequest.setCertificates(chainSinRoot);

			// Signed after the requestor name is set, since that name is part of the signed data.
			ocspRequest.sign(AlgorithmID.sha1WithRSAEncryption, requestorPK);

			//Servidor OCSP sobre el que realizar peticion
			ByteArrayOutputStream servidorOCSP = new ByteArrayOutputStream();

			AutenticacionFuerte af = new AutenticacionFuerte();
			ByteArrayOutputStream politica = new ByteArrayOutputStream();
			ByteArrayOutputStream usernotice = new ByteArrayOutputStream();
			error = af.extractPolicy(certIn, politica, usernotice);
			if(error != 0)
				error = 0;
			

			
			if (urlOCSP==null || urlOCSP.equals("")){
				error = af.getAuthorityInfoAccessOCSP(certIn, servidorOCSP);

				if(error != 0){
					return error;
				}
				else{
					if(servidorOCSP.toString("ISO8859_1").equals("")){
						return error;
					}
				}
			}
			else {
				servidorOCSP.write(urlOCSP.getBytes("ISO8859_1"));
			}

			if(error!=ConstantesErrores.OK)
				return error;

			// Se compone y envia la peticion y se recibe la respuesta al mensaje.

			HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(new URL(servidorOCSP.toString("ISO8859_1")));

			httpOCSPRequest.postRequest(ocspRequest);

			OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();

			BasicOCSPResponse basicResponse = (BasicOCSPResponse) ocspResponse.getResponse();

			if( ocspResponse.getResponse() != null ){

				SingleResponse singleResponse = basicResponse.getSingleResponse( reqCert );

				ocspResponse.writeTo(responseOCSPOut);
				iaik.utils.StreamCopier  scDate = new iaik.utils.StreamCopier( new ByteArrayInputStream(basicResponse.getProducedAt().toString().getBytes("ISO8859_1")), responseDateOut);
				scDate.copyStream();

				iaik.utils.StreamCopier  scStatus = new iaik.utils.StreamCopier( new ByteArrayInputStream( singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1")) , responseValueOut);
				scStatus.copyStream();

				X509Certificate[] tempTodoCerts = basicResponse.getCertificates();
				// An answer without certificates gives RESPONSE_INCORRECTA in this variant.
				if(tempTodoCerts.length == 0)
					return ConstantesErrores.RESPONSE_INCORRECTA;
				X509Certificate[] todoCerts =new X509Certificate[tempTodoCerts.length];
				for(int i=0;i<tempTodoCerts.length;i++){
					todoCerts[i]=tempTodoCerts[i];

				}
				X509Certificate ocspCert = todoCerts[0];
				// The only check on the answer is its signature against the first certificate it
				// carries.
				basicResponse.verify(ocspCert.getPublicKey());

			}
			else
				error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch (ConnectException coex){
			error = ConstantesErrores.CONN_REFUSED;
		}catch (NoRouteToHostException nrthe){
		            error = ConstantesErrores.CONN_REFUSED;
		        }
		catch(CertificateException ce) {
			ce.printStackTrace();
			error = ConstantesErrores.CERT_ENTRADA_ERR;
		}
		catch(NoSuchAlgorithmException nsae) {
			// Algorithm, key and signature failures are all folded into RESPONSE_INCORRECTA in
			// this variant.
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(OCSPException oe){
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(InvalidKeyException ike){
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(MalformedURLException mue) {
			error = ConstantesErrores.URL_INCORRECTA;
		}
		catch(IOException ioe){
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch(SignatureException se){
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}


		return error;
	}


	/**
	 * Matches each DER response in vecOcspresponses with a non-CA certificate from the PKCS#7
	 * blob. For each response it appends one or more entries to the parallel output vectors
	 * vecErrores, vecDates and vecCertificados. It returns 0, or 1021 when the number of
	 * certificates and responses differ, but only if every entry in vecErrores is "0"; otherwise
	 * it returns 1019.
	 */
	public int checkOCSPResponse(Vector vecOcspresponses, byte[] pkcs7,Vector vecCertificados, Vector vecDates, Vector vecErrores){




		int error =0;

		Miscelanea funciones = new Miscelanea();



		try {
			// The blob is read through the streaming PKCS#7 classes; its content must be
			// SignedData for the cast below to hold.
			ByteArrayInputStream baisP7 = new ByteArrayInputStream(pkcs7);

			ContentInfoStream cis = new ContentInfoStream(baisP7);

			SignedDataStream p7entrada = (SignedDataStream) cis.getContent();
			ByteArrayOutputStream certstream = new ByteArrayOutputStream();
			// The signed content is read to the end before the certificates are asked for, because
			// the streaming parser reaches the certificates only after the content.
			InputStream is2 = p7entrada.getInputStream();
			ByteArrayInputStream bais = null;
			if(is2 != null){
				StreamCopier scp = new iaik.utils.StreamCopier(is2, certstream);
				scp.copyStream();
				bais = new ByteArrayInputStream(certstream.toByteArray());
			}



			X509Certificate[] cadenacert = p7entrada.getCertificates();
			p7entrada.getSignerInfos();

			// Se descartan los certificados de AC
			Vector vectorCertificados = new Vector();
			// CA certificates are dropped, so only certificates with no BasicConstraints or with
			// ca set to false take part in the matching.
			for (int k=0; k<cadenacert.length; k++){
				X509Certificate certPrueba = cadenacert[k];
				BasicConstraints bc;
				bc = (BasicConstraints)certPrueba.getExtension(BasicConstraints.oid);
				if ((bc == null) || (!bc.ca())){
					vectorCertificados.addElement(certPrueba);
				}
			}
			// Each response is decoded with parseResponseOCSP; its first nonzero code ends the
			// whole check at once.
			for(int i=0; i<vecOcspresponses.size();i++){



				// Each response gets its own date buffer, so each entry added to vecDates is a
				// separate stream.
				ByteArrayOutputStream dateSalida = new ByteArrayOutputStream();

				byte[] ocspresponse = (byte[])vecOcspresponses.elementAt(i);

				ByteArrayOutputStream hashAlg = new ByteArrayOutputStream();
				ByteArrayOutputStream hashCA = new ByteArrayOutputStream();
				ByteArrayOutputStream pbkHash = new ByteArrayOutputStream();
				ByteArrayOutputStream snCert = new ByteArrayOutputStream();
				ByteArrayOutputStream dateOut = new ByteArrayOutputStream();
				ByteArrayOutputStream valueOut = new ByteArrayOutputStream();

				error = parseResponseOCSP(ocspresponse, hashAlg, hashCA, pbkHash, snCert, dateOut, valueOut);
				if(error != 0){
					// error en parse response
					return error;
				}

				dateSalida.write(dateOut.toByteArray());

				ByteArrayOutputStream hashCAB64 = new ByteArrayOutputStream();
				// The issuer-name hash is turned into Base64 text for the text comparison below.
				error = funciones.binBase64(hashCA.toByteArray(), hashCAB64);
				if(error != 0){
					// Error al pasar a B64 el hash de la CA
					return error;
				}

				boolean encontrado = false;

				// Every non-CA certificate is tried, so one response that matches several
				// certificates adds one entry per match.
				for(int j=0; j<vectorCertificados.size();j++){
					X509Certificate cert = (X509Certificate)vectorCertificados.elementAt(j);
					
					AlgoritmosHash algm = new AlgoritmosHash();
					// The certificate's issuer name is hashed with SHA, the same algorithm the
					// request methods use for CertID.
					algm.setAlgorithm("SHA");

					Name issuerName = (Name)cert.getIssuerDN();
					byte[] encodedIssuerName = issuerName.getEncoded();
					ByteArrayOutputStream salidaHash = new ByteArrayOutputStream();

					// Hashes the DER encoding of the issuer name, the same input a CertID name
					// hash is computed from.
					error = funciones.newHash(algm.getAlgorithm(), encodedIssuerName, salidaHash);
					if(error != 0){
						// error al calcular el hash.
						return error;
					}


					// comparar Hash y certificado
					if(salidaHash.toString("ISO8859_1").equals(hashCAB64.toString("ISO8859_1")) && cert.getSerialNumber().toString().equals(snCert.toString("ISO8859_1"))){
						// A match needs both the hash text and the decimal serial to agree. The
						// status text is then mapped without regard to case: revoked to 1022,
						// unknown to 1023 and good to 0. Any other status adds no code, though the
						// date and certificate are still appended.
						encontrado = true;

						// Si está encontrado el Serial Number hay que mirar el valor del estado
						if (valueOut.toString("ISO8859_1").equalsIgnoreCase("REVOKED"))
							vecErrores.addElement("1022");
						if (valueOut.toString("ISO8859_1").equalsIgnoreCase("UNKNOWN"))
							vecErrores.addElement("1023");
						if (valueOut.toString("ISO8859_1").equalsIgnoreCase("GOOD"))
							vecErrores.addElement("0");
						// The date and the certificate are appended together, keeping the date and
						// certificate vectors aligned per match.
						vecDates.addElement(dateSalida);
						vecCertificados.addElement(cert);
					}
				}
				// A response matching no certificate adds code 1018, its date, and the string -1
				// in place of a certificate.
				if (encontrado==false){
					// si no lo encuentro con 1018 y valor de error: -1 y el date que se haya encontrado
					vecErrores.addElement(""+1018);
					vecDates.addElement(dateSalida);
					vecCertificados.addElement("-1"); 
				}


			}
			// For example, three non-CA certificates and two responses set 1021, which is returned
			// if all codes are 0.
			if (vectorCertificados.size()!=vecOcspresponses.size())
				error = 1021 ;
			boolean todosCorrectos = true;
			// Every entry is scanned, including any the caller placed in vecErrores before the
			// call.
			for(int h=0; h<vecErrores.size();h++){
				if (!vecErrores.elementAt(h).toString().equals("0")){
					todosCorrectos = false;
					break;
				}
			}
			// With an empty response list and an empty vecErrores this returns 0, or 1021 if the
			// blob holds any non-CA certificate.
			if (todosCorrectos)
				return error;

		} catch (X509ExtensionInitException e1) {
			// Failures reading a certificate extension or parsing the PKCS#7 structure both give
			// 1020.
			error = 1020;
			return error;
		} catch (PKCSParsingException e1) {
			error = 1020;
			return error;
		} catch (IOException e1) {
			// Stream failures give 1019, the same code as a response that is not good.
			error = 1019;
			return error;
		}

		// Reached when some entry is not 0, such as 1018, 1022 or 1023.
		error = 1019;
		return error;
	}

	
	/**
	 * Decides whether a certificate may sign, based on its certificate policy. For the policies
	 * OID_POLITICA_eDNI_A and OID_POLITICA_eDNI_F it reads key usage bit 1, nonRepudiation; for
	 * any other policy it reads bit 0, digitalSignature. A failed policy lookup or any exception
	 * gives false.
	 */
	private boolean isDigitalSignature(byte[] certificado) {
		boolean digitalSignature = false;
		
		try {
			
			X509Certificate cert = new X509Certificate(certificado);
			// getKeyUsage returns null when the extension is absent; indexing it then throws, and
			// the handler below turns that into false.
			boolean[] b = cert.getKeyUsage();
			ByteArrayOutputStream politicaOID = new ByteArrayOutputStream();
			ByteArrayOutputStream userNotice = new ByteArrayOutputStream();
			int error;
			AutenticacionFuerte af = new AutenticacionFuerte();
			
			error=af.extractPolicy(certificado, politicaOID, userNotice);
			String politica = politicaOID.toString("ISO8859_1");
		
			// If the policy cannot be read, the key usage is never consulted and the result stays
			// false.
			if (error==0) {
				if ((politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_A)) || (politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_F)))
					digitalSignature = b[1];
				else
					digitalSignature = b[0];
			}
			
			return digitalSignature;		
			
		} catch (CertificateException ce) {
			System.err.println (ce);
			// Parse errors and all other exceptions are printed to standard error and treated as
			// not able to sign.
			return false;
		} catch (Exception e) {
			System.err.println (e);
			return false;
		}

	}
	
	
	
	/**
	 * Asks a SOAP validation service about cert instead of an OCSP responder. It builds a DER
	 * SingleResponse from the reply and writes it, the current time and a status name into the
	 * caller's streams. It returns 0, 1025 for call failures, 1026 for a reply it cannot read,
	 * 1027 for write failures, or 1028 when the status node holds no value.
	 */
	private int requestOCSPWebService (X509Certificate cert,ByteArrayOutputStream salidaSingle, ByteArrayOutputStream dateOut, ByteArrayOutputStream estadoOut){

		
		File fl = new File ("c:/temp/archiv.txt");

		
		int error=0;

		// Obtener del fichero una propertie con la url.
		boolean existeProperties = false;

		
		// The properties file is looked up in turn next to the class, at the classpath root,
		// through the thread's context loader and through the system loader; the first stream
		// found is used.
		InputStream in = AccesoOCSP.class.getResourceAsStream("webservices.properties");
		java.util.Properties webServicesProperties = new java.util.Properties();
		try {

			if(in==null)
				in =  AccesoOCSP.class.getResourceAsStream("/webservices.properties");

			if(in==null)
				in = Thread.currentThread().getContextClassLoader().getResourceAsStream("webservices.properties");

			if(in==null)
				in = ClassLoader.getSystemClassLoader().getResourceAsStream("webservices.properties");

			if(in != null)
				webServicesProperties.load(in);
			else
				existeProperties = false;

		} catch (Exception e) {
			e.printStackTrace();
			
		}
		finally{
			if (in != null){
				// Set whenever a stream was found, even if loading it threw; each key then falls
				// back to its default below when it is missing.
				existeProperties = true;			
				try {
					in.close();
				} catch (Throwable ignore) {}
			}
		}

		Properties systemSettings = System.getProperties();
		// A copy of the JVM-wide properties is kept so the proxy changes below can be undone in
		// the finally block.
		Properties restoreSettings = (Properties) systemSettings.clone();
		
		//Url del servicio
		String endpoint = "";
		// Without a properties file, fixed proxy settings and a fixed endpoint are used.
		if(existeProperties == false){
			// Proxy
			systemSettings.put("proxySet", "true");
			systemSettings.put("proxyHost", "10.252.196.143");
			systemSettings.put("proxyPort", "8080");
			systemSettings.put("http.proxySet", "true");
			systemSettings.put("http.proxyHost", "10.252.196.143");
			systemSettings.put("http.proxyPort", "8080");
			
			//Url del servicio
			endpoint = "http://afirma.redinteradministrativa.es:8080/afirmaws/services/ValidarCertificado";
		}
		else{
			//La propiedad se asigna o se comprueba que exista. En caso de no existir se asigna un valor por defecto	
			if(webServicesProperties.getProperty("proxySet") != null)
				systemSettings.put("proxySet", webServicesProperties.getProperty("proxySet").trim());
			else
				systemSettings.put("proxySet", "true");

			// Each proxy key is taken trimmed from the file when present, otherwise from the same
			// default as the no-file branch.
			if(webServicesProperties.getProperty("proxyHost") != null)
				systemSettings.put("proxyHost",webServicesProperties.getProperty("proxyHost").trim());
			else
				systemSettings.put("proxyHost", "10.252.196.143");

			if(webServicesProperties.getProperty("proxyPort") != null)
				systemSettings.put("proxyPort",webServicesProperties.getProperty("proxyPort").trim());
			else
				systemSettings.put("proxyPort", "8080");				

			if(webServicesProperties.getProperty("http.proxySet")!= null)
				systemSettings.put("http.proxySet",webServicesProperties.getProperty("http.proxySet").trim());
			else
				systemSettings.put("http.proxySet", "true");
			
			if(webServicesProperties.getProperty("http.proxyHost")!= null)
				systemSettings.put("http.proxyHost",webServicesProperties.getProperty("http.proxyHost").trim());
			else
				systemSettings.put("http.proxyHost", "10.252.196.143");
			
			if(webServicesProperties.getProperty("http.proxyPort")!= null)
				systemSettings.put("http.proxyPort",webServicesProperties.getProperty("http.proxyPort").trim());
			else
				systemSettings.put("http.proxyPort", "8080");
	
			//Url del servicio
			if(webServicesProperties.getProperty("endpoint")!= null)
				endpoint = webServicesProperties.getProperty("endpoint").trim();
			else
				endpoint = "http://afirma.redinteradministrativa.es:8080/afirmaws/services/ValidarCertificado";
		}
		// The proxy settings are process-wide while in place, so other threads making HTTP calls
		// at the same time see them too.
		System.setProperties(systemSettings);
		
		Service  service = new Service();
		
		Call call = null;
		String result = "";
		
		// The finally block restores the saved properties on every exit from this block, including
		// the early returns with 1025.
		try {
			try {
				call = (Call) service.createCall();

				call.setTargetEndpointAddress( new java.net.URL(endpoint) );
				call.setOperationName(new QName("http://soapinterop.org", "ValidarCertificado"));

				// The certificate is sent as Base64 inside a CDATA section of an XML message
				// passed as the single string argument of the call.
				String cabecera ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						"<mensajeEntrada xmlns=\"https://afirmaws/ws/validacion\" " +
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						"xsi:SchemaLocation=\"https://localhost/afirmaws/xsd/mvalidacion/ws.xsd\">" +
						"<peticion>ValidarCertificado</peticion>" +
						"<versionMsg>1.0</versionMsg>" +
						"<parametros>" +
						"<certificado>" +
						"<![CDATA[";
				
				String pie = "]]>" +
						"</certificado>" +
						"<idAplicacion>ID_APLICACION_PLACEHOLDER</idAplicacion>" +
						"<modoValidacion>1</modoValidacion>" +
						"<obtenerInfo>true</obtenerInfo>" +
						"</parametros>" +
						"</mensajeEntrada>";


				Miscelanea funciones = new Miscelanea();
				ByteArrayOutputStream b64Out = new ByteArrayOutputStream();
				// Base64 without line breaks keeps the certificate on one line inside the CDATA
				// section.
				funciones.binBase64_NoLineBreaks(cert.getEncoded(), b64Out);
				result = (String)call.invoke( new Object[]{cabecera + b64Out.toString("UTF-8") + pie} );
				System.setProperties(systemSettings);
			} catch (MalformedURLException e1) {
				// Every failure while making the call returns 1025 before any output is written.
				error = 1025;
				return error;
			} catch (ServiceException e1) {
				error = 1025;
				return error;
			} catch (RemoteException e1) {
				e1.printStackTrace();
				error = 1025;
				return error;
			} catch (CertificateEncodingException e) {
				error = 1025;
				return error;
			} catch (UnsupportedEncodingException e) {
				error = 1025;
				return error;
			} 
			


		}finally{
			// Restore the original settings
			System.setProperties(restoreSettings);
		}

		Document xmlDocument=null;
		try {
			InputStream bs = new ByteArrayInputStream(result.getBytes("UTF-8"));
			// DOCTYPE declarations are refused so a reply cannot pull in external entities.
			DocumentBuilderFactoryImpl dbf = new DocumentBuilderFactoryImpl();
			// Se rechazan las declaraciones DOCTYPE para evitar entidades externas
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			xmlDocument = dbf.newDocumentBuilder().parse(bs);
		} catch (SAXException e1) {
			// A reply that cannot be parsed sets 1026 but does not stop the method; the lookup
			// below then fails on the missing document and sets 1026 again.
			error = 1026;
		} catch (IOException e1) {
			error = 1026;
		} catch (ParserConfigurationException e1) {
			error = 1026;
		} 

		String estadoCert = "";
		Date fecha = new Date();


		try{
			//Obtencion del estado del certificado
			NodeList resultados = xmlDocument.getElementsByTagName("InfoMetodoVerificacion");

			// Only the first InfoMetodoVerificacion element is read, and the text of its last
			// child named estado, matched without regard to case, gives the status code.
			Node resultado = resultados.item(0);
			NodeList listacodigo = resultado.getChildNodes();
			for (int i=0;i<listacodigo.getLength();i++){
				Node codigo = listacodigo.item(i);

				if (codigo.getNodeName().equalsIgnoreCase("estado")){
					estadoCert = codigo.getFirstChild().getNodeValue();
				}
			}
		}catch(Exception e){
			// When the status cannot be read, estadoCert stays empty, which the mapping below
			// treats as unknown.
			error = 1026;
		}

		String estadoCertificado = "";
		// A null value comes from an estado element whose first child holds no node value.
		if (estadoCert==null){
			error = 1028;
			return error;
		}

		// Status codes map as 0 to good, 1 to revoked, and anything else, such as 2 or an empty
		// string, to unknown.
		if (estadoCert.equals("0"))
			estadoCertificado = "good";

		if (estadoCert.equals("1"))
			estadoCertificado = "revoked";

		if((!estadoCert.equals("0")) && (!estadoCert.equals("1")))
			estadoCertificado = "unknown";

		try {
			estadoOut.write(estadoCertificado.getBytes("ISO8859_1"));
			// The date written is the local time of this call, not a time taken from the reply.
			dateOut.write(fecha.toString().getBytes("ISO8859_1"));
		} catch (UnsupportedEncodingException e) {
			error = 1027;
		} catch (IOException e) {
			error = 1027;
		}

		
		//Parte de la respuesta
		AlgorithmID hashAlgorithm = AlgorithmID.sha1;
		// The CertID is built from the certificate's issuer name, its public key and its serial
		// number, hashed with SHA-1.
		Name issuerName = (Name)cert.getIssuerDN();
		
		PublicKey issuerKey = cert.getPublicKey();
		BigInteger serialNumber = cert.getSerialNumber();
		CertID certID = null;
		try {
			certID = new CertID(hashAlgorithm, issuerName, issuerKey, serialNumber);
		} catch (NoSuchAlgorithmException e) {

		}

		ReqCert reqCert = new ReqCert( ReqCert.certID, certID );

		CertStatus certStatus = null;

		// Revoked status carries the current time as its revocation time, since the reply's date
		// is not read.
		if (estadoCert.equals("0"))
			certStatus= new CertStatus();
		else if (estadoCert.equals("1"))
			certStatus= new CertStatus(new RevokedInfo(new Date()));
		else 
			certStatus= new CertStatus(new UnknownInfo());

		// Para componer singleResponse no ponemos nextUpdate

		SingleResponse singleResponse = new SingleResponse( reqCert, certStatus, fecha );


		try {
			// The single response is DER-encoded and written; encoding or write errors are only
			// printed and leave the return code unchanged.
			ASN1Object asn1sr = singleResponse.toASN1Object();
			byte[] encoding = DerCoder.encode(asn1sr);
			salidaSingle.write(encoding);

		} catch (CodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// May return 1026 or 1027 even though outputs were written, since those steps record a
		// code and go on.
		return error;
	}

	/**
	 * Sets the responder override used by every later request; null or empty brings back the
	 * Authority Information Access lookup.
	 */
	public void setResponder(String urlOCSP){
		this.urlOCSP = urlOCSP;
	}

	/**
	 * Clearing to empty makes later requests read the responder URL from each certificate again.
	 */
	public void deleteResponder(){
		this.urlOCSP = "";
	}

	/**
	 * Picks one of the two fixed responders according to the TSA URL stored in the container at
	 * path, opened with pass. A container error is returned unchanged and leaves urlOCSP as it
	 * was.
	 */
	public int setResponderTSA(String path, String pass){
		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
		ByteArrayOutputStream uri = new ByteArrayOutputStream();
		int error= cs.getURLTSA(uri);
		if (error ==0){
			try {
				String tempUri = uri.toString("ISO8859_1");
				// Any TSA URL containing tsades selects urlOCSPDes; every other URL, including an
				// empty one, selects urlOCSPProd.
				if (tempUri.indexOf("tsades")!=-1)
					urlOCSP = urlOCSPDes;
				else
					urlOCSP = urlOCSPProd;

			} catch (IOException ioe) {
				// 1024 is returned only if the URL bytes cannot be decoded as ISO-8859-1.
				error = 1024;
				return error;
			}
		}
		else
			return error;
		// Returns 0 once urlOCSP has been set.
		return 0;
	}



}
