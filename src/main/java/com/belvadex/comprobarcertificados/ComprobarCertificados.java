package com.belvadex.comprobarcertificados;

import com.belvadex.accesoocsp.AccesoOCSP;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * Esta clase utiliza IAIK. Por esta raz?n se ha definido IAIK como
 * proveedor.
 */


public class ComprobarCertificados
{
	/**
	 * Stays empty until setResponder or setResponderTSA runs, and verifyCertDEROCSP passes it on
	 * unchanged.
	 */
	protected String urlOCSP = "";
	/**
	 * setResponderTSA picks this value or urlOCSPProd, depending on the container's TSA URI.
	 */
	private String urlOCSPDes = "http://ocsp-pre.example:8094";
	private String urlOCSPProd = "http://ocsp.example:8094";

	/**
	 * Constructor de la clase
	 */
	public ComprobarCertificados()
	{
		//Poner IAIK como proveedor JCE
        	IAIK iaik = new IAIK();
        	IAIK.addAsProvider(false);
	}

	/**
	 * Realiza la verificaci?n de un certificado DER
	 * @param certificado DER encoded certificado X509
	 * @param pathCS Path al sistema de ficheros del SO donde est? situado el ContenedorSeguro.
	 * @param password Contrase?a del ContenedorSeguro.
	 * @return el c?digo utilizado para capturar los errores de funci?n.
	 */
	public int verifyCertDER(byte[] certificado, String pathCS,
		String password)
	{
		int error = 0;

		try
		{
			//Creo el certificado
			X509Certificate cert = new X509Certificate(certificado);
			//Abro el contenedor seguro
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, 
										password);
			//Creo un vector vac?o donde introducir? la cadena de certificados
			Vector vChain = new Vector();
			//Obtengo la cadena de certificados
			error = cs.getCertificateChain(cert, vChain);

			// Chain-building failures are returned with the container's own code.
			if(error != 0)
			{
				return error;
			}

			//Copio el vector en un array de certificados
			X509Certificate[] certChain = new X509Certificate[vChain.size()];
			// The array keeps the order given by getCertificateChain, and comprobar checks it in
			// that order.
			vChain.copyInto(certChain);
			//Verifico con cs.comprobar(certChain)
			error = cs.comprobar(certChain);
		}
		catch(CertificateException ce)
		{
			error = 108;
		}

		return error;
	}

	/**
	 * Realiza la verificaci?n OCSP (sin verificaci?n de certificados) del certificado proporcionado
	 * @param certificado DER encoded certificado X509
	 * @param pathCS Path al sistema de ficheros del SO donde est? situado el ContenedorSeguro.
	 * @param password Contrase?a del ContenedorSeguro.
	 * @return el c?digo utilizado para capturar los errores de funci?n.
	 */
	public int verifyCertDEROCSP(byte[] certificado, String pathCS, String password)
	{
		int error = 0;
		try
		{
			//Creo el certificado
			X509Certificate cert = new X509Certificate(certificado);
			//Abro el contenedor seguro
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
			//Creo un vector vac?o donde introducir? la cadena de certificados
			Vector vChain = new Vector();
			//Obtengo la cadena de certificados
			error = cs.getCertificateChain(cert, vChain);

			if(error != 0){
				return error;
			}
			//Borro el primer elemento del array porque es el cert. a verificar va a usar OCSP
			vChain.remove(0);
			
			//Creo un array de certificados (cadena)
			X509Certificate[] certChain = new X509Certificate[vChain.size()];
			// The chain now excludes the target certificate, whose status comes from OCSP instead.
			// A one-element chain leaves an empty array here.
			vChain.copyInto(certChain);
			//Verifico con cs.comprobar(certChain)
			error = cs.comprobar(certChain);
			if(error != 0){
				return error;
			}
			//Ahora realizo la consulta OCSP
			//Me creo un objeto AccesoOCSP
			AccesoOCSP ao = new AccesoOCSP();
			//Fijo la url
			ao.setResponder(urlOCSP);
			//Me paso los stream necesarios
			ByteArrayOutputStream responseOCSPOut = new ByteArrayOutputStream();
			ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
			ByteArrayOutputStream responseValue = new ByteArrayOutputStream();
			//Realizo la llamada a ocsp para ver el estado del cert
			error = ao.requestOCSP_NoVerify(certificado, pathCS, password, responseOCSPOut, responseDateOut, responseValue);
			// OCSP request errors are returned before the status is looked at. Any status other
			// than "good", ignoring case, gives 64.
			if (error != 0)
				return error;
			//Cualquier estado distinto de good se considera no v?lido
			if (!responseValue.toString("ISO8859_1").equalsIgnoreCase("good"))
				error = 64;
		}
		catch(CertificateException ce){
			error = 108;
		}
		catch(UnsupportedEncodingException e){
			error = 105;
		}
		return error;
	}

	/**
	 * Realiza la verificaci?n de un PKCS7crtl que posiblemente tenga una cadena de certificados
	 * @param contentInfo PKCS7crtl que contiene una cadena de certificados
	 * @param pathCS Path al sistema de ficheros del SO donde est? situado el ContenedorSeguro.
	 * @param password Contrase?a del ContenedorSeguro.
	 * @return el c?digo utilizado para capturar los errores de funci?n.
	 */
	public int verifyCertPKCS7(byte[] contentInfo, String pathCS, String password)
	{
		int error = 0;
		// Parallel lists, matched by index, of the certificates this call inserted. The finally
		// block removes exactly these, so certificates already in the container stay.
		Vector issuerBorrar = new Vector();
		Vector snBorrar = new Vector();
		// Stays null if parsing fails first. In that case the removal lists are empty and the
		// finally loop never uses cs.
		GestionContenedorSeguro cs = null;

		try
		{
			//Creo un flujo de entrada desde el array de bytes
			ByteArrayInputStream bais = new ByteArrayInputStream(contentInfo);
			//LLamo a PKCS7CEertList con el flujo de entrada
			PKCS7CertList plist = new PKCS7CertList(bais);
			//Obtengo la cadena de certificados
			X509Certificate[] x = plist.getCertificateList();
			// An empty certificate list gets the same code as an unparsable one (107).
			if(x.length == 0)
			{
				return 107;
			}
			//Abro el contenedor seguro
			cs = GestionContenedorSeguro.getInstance(pathCS, 
										password);


			String alias = null;
			
			Vector issuers = new Vector();
			Vector serials = new Vector();

			cs.enumCertsCS(issuers, serials);
			
			//Recorro el conjunto de certificados
			for(int i=x.length-1; i>=0; i--)
			{
				//Introducir en el c.seguro los certificados que no est?n ya
				ByteArrayOutputStream aliasBaos = new ByteArrayOutputStream();
				// Runs from the last entry down to x[0], so x[0] is inserted last. x[0] is later
				// treated as the certificate whose chain is checked.
				error = cs.getCertificateAlias(x[i].getIssuerDN().toString(), 
							       x[i].getSerialNumber().toString(),
						               aliasBaos);

				alias = aliasBaos.toString("ISO8859_1");
			
				// An empty alias means the container has no certificate with this issuer and
				// serial, so only those are inserted.
				if(alias.length()==0)
				{
					BasicConstraints bc = (BasicConstraints)x[i].getExtension(BasicConstraints.oid);
					// A missing BasicConstraints extension is handled like a CA. Self-signed CAs
					// (issuer equals subject) are never inserted, so roots must already be in the
					// container.
					if (bc==null || bc.ca()){
						if(!x[i].getIssuerDN().equals(x[i].getSubjectDN()))
						{
							error = cs.insertRootCertificate(x[i].toByteArray());
							// Only successful inserts are recorded, so a failed insert is never
							// removed later.
							if(error == 0)
							{
								issuerBorrar.addElement(x[i].getIssuerDN().toString());
								snBorrar.addElement(x[i].getSerialNumber().toString());
							}
						}
					}
					else
					{
						//Registrar el certificado
						error = cs.insertCertificate(x[i].toByteArray());
						if(error == 0)
						{
							issuerBorrar.addElement(x[i].getIssuerDN().toString());
							snBorrar.addElement(x[i].getSerialNumber().toString());
						}
					}
				}
			}
			
			Vector vChain = new Vector();
			// Uses the first certificate in the list as the end of the chain.
			error = cs.getCertificateChain(x[0], vChain);

			if(error != 0)
			{
				return error;
			}
			
			X509Certificate[] certChain = new X509Certificate[vChain.size()];
			vChain.copyInto(certChain);

			issuers = new Vector();
			serials = new Vector();
			cs.enumCertsCS(issuers, serials);
			//Obtengo la verificaci?n oficial
			error = cs.comprobar(certChain);

			bais.close();

		}
		catch(IOException ioe)
		{
			error = 109;
		}
		catch (PKCSParsingException pe)
		{
			error = 107;
		}
		catch(X509ExtensionInitException ei)
		{
				ei.printStackTrace();
				error = 30;
		}
		finally
		{
			//Borro del c.seguro los certificados insertados temporalmente
			for(int j=0; j<issuerBorrar.size(); j++)
			{
				// Runs on every exit, including the early return on a chain error and the caught
				// exceptions, leaving the container as it was.
				cs.removeCertCS((String)issuerBorrar.elementAt(j),
						(String)snBorrar.elementAt(j));
			}
		}

		return error;
	}

	/**
	 * Returns the AKI key identifier as ISO-8859-1 text, formatted through
	 * SubjectKeyIdentifier.toString. This matches getSubjectKeyIdentifier's output so the two can
	 * be compared. Returns null if the extension is absent or could not be read.
	 */
	private ByteArrayOutputStream getAuthorityKeyIdentifier(X509Certificate cert)
	{
		AuthorityKeyIdentifier aki = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean encontrado = false;
	
		try
		{
			aki = (AuthorityKeyIdentifier)cert.getExtension(AuthorityKeyIdentifier.oid);

			if(aki != null)
			{
				SubjectKeyIdentifier ski = new SubjectKeyIdentifier(aki.getKeyIdentifier());
				ByteArrayInputStream bais = new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1"));	
				StreamCopier sc = new StreamCopier(bais, baos);
				sc.copyStream();
				encontrado = true;
			}
		}
		catch(X509ExtensionInitException ei)
		{
			System.err.println(ei);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}

		if(encontrado)
		{
			return baos;
		}
		
		return null;
	}

	/**
	 * Returns null when the extension is absent or could not be read.
	 */
	private ByteArrayOutputStream getSubjectKeyIdentifier(X509Certificate cert)
	{
		SubjectKeyIdentifier ski = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean encontrado = false;

		try
		{
			ski = (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);

			if(ski != null)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1"));   
                                StreamCopier sc = new StreamCopier(bais, baos);
                                sc.copyStream();
				encontrado = true;
			}
		}
		catch(X509ExtensionInitException ei)
		{
			System.err.println(ei);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		if(encontrado)
		{
			return baos;
		}
		
		return null;
	}

	/**
	 * Fija la URL al responder OCSP
	 * @param urlOCSP String con la URL donde se encuentra el responder cuyo acceso es requerido
	 */
	public void setResponder(String urlOCSP)
	{
		this.urlOCSP = urlOCSP;
	}
	
	/**
	 * Borra la URL al responder OCSP
	 */
	public void deleteResponder()
	{
		// Restores the same empty value the field starts with.
		this.urlOCSP = "";
	}
	
	/**
	 * Este m?todo obtiene la URL de la TSA que se encuentra definida en el contenedor seguro.
	 * Y podiendose en base a dicha URL poner el responder apropiado de OCSP.
	 * @param path Path al sistema de ficheros del SO donde est? situado el ContenedorSeguro.
	 * @param pass Contrase?a del ContenedorSeguro.
	 * @return el c?digo utilizado para capturar los errores de funci?n.
	 */
	public int setResponderTSA(String path, String pass) 
	{
		int error = 0;
		
		//Abro el contenedor seguro
    		GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);

    		ByteArrayOutputStream uri = new ByteArrayOutputStream();

    		//Recogo la URI de la TSA
    		error = cs.getURLTSA(uri);

    		//Si se obtiene el valor se comprueba si es de preproducci?n o de producci?n
        	if (error == 0)
        	{
        		//Obtener el URL de la TSA y poner el responder apropiado
        		try {
        			String tempUri = uri.toString("ISO8859_1");
        			// Any TSA URI containing "tsades" selects the pre-production responder. Every
        			// other URI, including an empty one, selects production.
        			if (tempUri.indexOf("tsades") != -1)
        			{
        				this.urlOCSP = urlOCSPDes;
        			}
        			else
        			{
        				this.urlOCSP = urlOCSPProd;	
        			}
        		} catch (IOException ioe)
        		{
        			//No se puede decodificar correctamente el mensaje
        			return 1024;
        		}
        		return 0;
        	}
        	
        	// A getURLTSA error is returned as is, and urlOCSP keeps its previous value.
        	return error;
	}

	
}
