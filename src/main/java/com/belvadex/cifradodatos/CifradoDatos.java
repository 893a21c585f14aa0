package com.belvadex.cifradodatos;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

/**
 * Esta clase contiene dos m?todos para cifrar datos y uno para descifrarlos.
 * Se usa el integrador de IAIK como proveedor JCE para el procesado criptogr?fico
 */

public class CifradoDatos
{
	 /**
     * Constructor de la clase
     */
	public CifradoDatos()
	{
     		//Poner IAIK como proveedor JCE
        	IAIK iaik = new IAIK();
        	// Registers the IAIK provider each time an instance is built, before any certificate
        	// parsing or enveloping in this class.
        	IAIK.addAsProvider(false);
	}

	/**
	 * Cifra los datos
	 *
	 * @param dataIn Flujo de entrada de byte[] con los datos a cifrar
	 * @param certIn Flujo de entrada de byte[] con el certificado en formato DER correspondiente a la clave p?blica del destinatario de los datos.
	 * @param algoritmo Algoritmo de cifrado sim?trico a usar
	 * @param contentInfoOut Flujo de salida de bytes con los datos cifrados
	 * @param pathCS Path al contenedor seguro utilizado para comprobar el certificado
	 * @param passCS Password al contenedor seguro utilizado para comprobar el certificado
	 * @return el c?digo utilizado para capturar los errores de funci?n.
	 */
	public int encryptingData(byte[] dataIn, byte[] certIn, AlgorithmID algoritmo, 
							  ByteArrayOutputStream contentInfoOut, String pathCS,
							  String passCS)
	{
		// 0 means success. Any other value is one of this class's error codes, and the method
		// returns it instead of throwing.
		int error = 0;
		
		//Leo los datos
		ByteArrayInputStream bis = new ByteArrayInputStream(dataIn);
		InputStream bis2 = null;
		
		try
		{
			// Buffers all of dataIn into a second in-memory copy, and the stream-based overload
			// then reads that copy. A copy failure returns 511 without encrypting anything.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			//Necesario para que se haga la transmision de los datos.
    			StreamCopier sc = new StreamCopier(bis, bos);
    			sc.copyStream();
    			bis2 = new ByteArrayInputStream(bos.toByteArray());
		}
		catch(IOException ioe)
		{
			//No se han podido copiar los datos
			error = 511;
			return error;
		}
		
		//LLama al otro metodo encryptingData
		error = encryptingData(bis2, certIn, algoritmo, contentInfoOut, pathCS, passCS);
		
		return error;
		
	}

	/**
	 * Cifra los datos
	 *
	 * @param dataIn Flujo de entrada de bytes con los datos a cifrar
	 * @param certIn Certificado en formato DER correspondiente al destinatario de los datos
	 * @param algoritmo Algoritmo de cifrado sim?trico a usar
	 * @param contentInfoOut Flujo de salida de bytes con los datos cifrados
	 * @param pathCS Path al contenedor seguro utilizado para comprobar el certificado
	 * @param passCS Password al contenedor seguro utilizado para comprobar el certificado
	 * @return el c?digo utilizado para capturar los errores de funci?n.
	 */
	public int encryptingData(InputStream dataIn, byte[] certIn, AlgorithmID algoritmo, 
							  OutputStream contentInfoOut, String pathCS,
							  String passCS)
	{

		// Codes set below: 510 key usage forbids encryption, 511 I/O, 504 unknown algorithm, 505
		// PKCS error, 506 malformed certificate.
		int error = 0;	

		try
		{
			//Cargar el certificado para comprobar que puede cifrar
			ByteArrayInputStream bis = new ByteArrayInputStream(certIn);
			// Malformed DER in certIn throws CertificateException, which is reported as 506.
			X509Certificate x509cert = new X509Certificate(certIn);
		
			//Se abre el contenedor seguro para comprobar si puede cifrarse con este certificado
			GestionContenedorSeguro contenedor = GestionContenedorSeguro.getInstance(pathCS, passCS);
			
			// A certificate with no key usage extension is refused here as well (510).
			if(this.canEncypt(x509cert))
			{
				//Generar un nuevo sobre digital.
				EnvelopedDataStream sobreDigital = new EnvelopedDataStream(dataIn, algoritmo);

				// Agregar el certificado de usuario al SobreDigital
				RecipientInfo[] recipients = new RecipientInfo[1];
				// The envelope has exactly one recipient, whose RSA key carries the content key.
				// Only the holder of this certificate's private key can open it.
				recipients[0] = new RecipientInfo(x509cert, AlgorithmID.rsaEncryption);
				sobreDigital.setRecipientInfos(recipients);
				
				// Poner el SobreDigital dentro de un ContentInfoStream
				ContentInfoStream cis = new ContentInfoStream(sobreDigital);

				// Obtener la salida
				cis.writeTo(contentInfoOut);
				
				bis.close();
				// Closes the caller's stream, so nothing can be appended after the envelope. This
				// happens only on success; error paths leave it open.
				contentInfoOut.close();
			}
			else
			{
				//El certificado no permite cifrar.
				error = 510;	
			}
			
		}
		catch(IOException ioe)
		{
			// No se ha podido leer del flujo de entrada.
			error = 511;
		}
		catch (NoSuchAlgorithmException x) 
		{
			x.printStackTrace();
			error = 504;
		}
		catch (PKCSException pe)
		{
			//No se ha podido crear el objeto ContenidoInfoStream
			error = 505;
		}
		catch(CertificateException ce)
		{
			//El formato del certificado es inv?lido
			error = 506;
		}
		
		return error;
	}

    
	/**
	 * Desencripta los datos en formato ContentInfo.
	 *
	 * @param contentInfo ContentInfo con los datos a desencriptar.
	 * @param dataOut Flujo de salida de bytes con los datos originales
	 * @param pathCS Path al contenedor seguro de los destinatarios, con su clave de cifrado
	 * @param passCS Contrase?a al contenedor seguro de los destinatarios, con su clave de cifrado
	 * @return el c?digo utilizado para capturar los errores de funci?n.
	 */
	public int decryptingData(byte[] contentInfo, OutputStream dataOut, String pathCS,
		String passCS)
	{
		int error = 0;
		
		try
		{
			//Leer y cargar el sobre digital.
			ByteArrayInputStream bis2 = new ByteArrayInputStream(contentInfo);

			ContentInfoStream cis = new ContentInfoStream(bis2);

			EnvelopedDataStream sobreDigital = new EnvelopedDataStream(cis.getContentInputStream());
			RecipientInfo[] recipients = sobreDigital.getRecipientInfos();

			// Requires at least one recipient. Only the first is considered, which matches index 0
			// passed to setupCipher below.
			IssuerAndSerialNumber issn = recipients[0].getIssuerAndSerialNumber();

			// encontrar la clave privada apropiada
			GestionContenedorSeguro contenedor = GestionContenedorSeguro.getInstance(pathCS , passCS);

			// The key is looked up by the issuer DN string and the decimal form of the serial
			// number. Both must match how the container stores its entries.
			PrivateKey p = contenedor.getPrivateKeyFromKeyStore(issn.getIssuer().toString(), issn.getSerialNumber().toString());
			
			if(p != null)
			{
				//Desencriptar los datos con el primer destinatario
				sobreDigital.setupCipher(p, 0);
				InputStream descripcion = sobreDigital.getInputStream();

				ByteArrayOutputStream os = new ByteArrayOutputStream();

				// Necesario para que se haga la transmision de los datos.
    				StreamCopier sc = new StreamCopier(descripcion, dataOut);
    				sc.copyStream();

				os.close();
				// The caller's output stream is closed only after a successful copy.
				dataOut.close();
				descripcion.close();

			}
			else
			{
				// Clave privada no encontrada.
				error = 507;
			}
			
		}	
		catch(IOException ioe)
		{
			//No se pueden leer los datos del flujo de entrada
			error = 511;	
		}
		catch(PKCSParsingException ppe)
		{
			//El error pudo ser causado por no haber proporcionado una clave v?lida
			error = 508;
		}
		catch (NoSuchAlgorithmException prov) 
		{
			//No se pudo crear el objeto EnvelopedDataStream con el algoritmo de cifrado sim?trico
			error = 504;
		}
		catch(InvalidKeyException ike)
		{
			//La clave privada es incorrecta
			error = 509;	
		}
		catch (PKCSException pe) 
		{
			// Only PKCS errors other than parsing errors reach here, because the
			// PKCSParsingException subclass is caught first.
			error = 505;
		}
		
		return error;
	}

	/********************************************
	***************M?TODOS PRIVADOS**************
	*********************************************/

	/**
	 * Indica si el certificado se puede usar para cifrado
	 *
	 * @param cert Certificado X509Certificate
	 * @return true si el certificado permite cifrar, false en caso contrario.
	 */	
	 private boolean canEncypt(X509Certificate cert)
	 {
		 //Examinar si puede encryptar (keyEncipherment)
		 boolean can = false;
		 boolean[] b = cert.getKeyUsage();
   		 
		 // Bit 2 of key usage is keyEncipherment. A null array means the extension is absent, and
		 // that counts as not allowed.
		 if(b != null && b[2])
   		 {
   			can = true;
   		 }
		 
		 return can;
	 } 
}
