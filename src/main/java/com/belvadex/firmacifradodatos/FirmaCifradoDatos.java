package com.belvadex.firmacifradodatos;

import com.belvadex.autenticacionfuerte.AutenticacionFuerte;
import com.belvadex.autenticacionfuerte.CtesAutenticacion;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * Builds and opens PKCS#7 signed-and-enveloped messages, taking private keys, certificates and
 * chains from the secure container.
 */
public class FirmaCifradoDatos
{	
    public FirmaCifradoDatos()
    {
        // Registers IAIK as a JCA provider on every construction, so the IAIK algorithms used
        // below can be found.
        IAIK iaik = new IAIK();
        iaik.addAsProvider(false);		
    }
    
    /** 
     * Firma y cifra los datos introducidos como entrada con un algoritmo concreto especificado como parámetro.
     * Para ello es preciso especificar el algoritmo, el par de claves a utilizar y el sujeto del certificado asociado.
     * 
     * @param issuerIn Issuer del certificado que se quiere utilizar para firmar y cifrar.
     * @param serialIn Serial del certificado que se quiere utilizar para firmar y cifrar.
     * @param aFirma Algoritmo de firma.
     * @param aDatos Algoritmo de cifrado de los datos.
     * @param certIn Certificado del sujeto a utilizar.
     * @param dataIn Datos a firmar y cifrar.
     * @param path Path del contenedor seguro
     * @param pass Password del contenedor seguro
     * @param p7 Salida que contiene los datos firmados y cifrados
     * @return Entero que indica el éxito o error del proceso:
     *         0 -> OK
     *         344 -> La clave privada no está en el contenedor seguro.
     *         601 -> No existe el algoritmo solicitado.
     *         602 -> Certificado de entrada incorrecto
     *         606 -> No se puede cifrar con el certificado de entrada
     *         607 -> Error de entrada/salida.
     *         611 -> No se ha podido formar la cadena de certificados.
     *         613 -> El certificado no se puede utilizar para firmar.
     */
    public int encrypAndSignData(String issuerIn, String serialIn, AlgorithmID aFirma, AlgorithmID aDatos,
            byte[] certIn, byte[] dataIn, String path, String pass, ByteArrayOutputStream p7)
    {
        // 0 means success. Every failure is reported as a code and not as an exception; only the
        // checked exceptions below are mapped.
        int error = 0;
        try
        {
			ByteArrayInputStream bisData = new ByteArrayInputStream(dataIn);
            // The content is pulled from bisData only when writeTo runs, so bisData must stay open
            // until the message is written.
            SignedAndEnvelopedDataStream signedandenvelopeddata = new SignedAndEnvelopedDataStream(bisData, aDatos);
            // The content is processed in 2048-byte blocks, and the same size is passed to
            // writeTo.
            signedandenvelopeddata.setBlockSize(2048);
            
            
            X509Certificate cert = new X509Certificate(certIn);           
            // certIn is the recipient certificate. Without the keyEncipherment bit the method
            // returns 606 before the container is opened.
            if (canEncrypt(cert))
            {
                GestionContenedorSeguro contenedor = GestionContenedorSeguro.getInstance(path, pass);
                PrivateKey pKeyIn = null;
                
                // The signing key is looked up by issuer and serial. A null key gives 344.
                pKeyIn = contenedor.getPrivateKeyFromKeyStore(issuerIn, serialIn);
                if (pKeyIn != null)
                {
                    ByteArrayOutputStream aux = new ByteArrayOutputStream();
                    error = contenedor.getCertCS(issuerIn, serialIn, aux);
                    // A container error is returned unchanged after closing the streams.
                    if (error != 0){
                        aux.close();
                        bisData.close();
                        p7.close();
                        return error;                    
                    }
                    
                    // certF is the signer's certificate taken from the container, which is
                    // separate from the recipient certificate cert.
                    X509Certificate certF = new X509Certificate(aux.toByteArray());
                    if (canSign(certF))
                    {    
                        // Obtenemos la cadena completa
                        Vector chain = new Vector();
                        error = contenedor.getCertificateChain(certF, chain);
                        if (error == 0)
                        {
                            X509Certificate[] cadenaCert1 = new X509Certificate[chain.size()];
                            chain.copyInto(cadenaCert1);
                            
                            // Every certificate of the chain except the last is embedded. For
                            // example, a chain of 3 embeds its first 2.
                            X509Certificate[] last = new X509Certificate[cadenaCert1.length - 1];
                            for (int z = 0; z < last.length; z++)
                            {
                                last[z] = cadenaCert1[z];
                            }
          
                            signedandenvelopeddata.setCertificates(last);
                            IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(certF);
                            SignerInfo signerinfo = new SignerInfo(issuer, aFirma, pKeyIn);
                            signedandenvelopeddata.addSignerInfo(signerinfo);
                            // The content-encryption key is wrapped with RSA for the recipient's
                            // public key.
                            RecipientInfo recipient = new RecipientInfo(cert, AlgorithmID.rsaEncryption);
                            signedandenvelopeddata.addRecipientInfo(recipient);
                            // p7 still holds the message after the close below, because closing a
                            // ByteArrayOutputStream has no effect.
                            signedandenvelopeddata.writeTo(p7, signedandenvelopeddata.getBlockSize());
                        }
                        else
                        {
                            error = 611;
                        }
                        aux.close();
                        bisData.close();
                        p7.close();
                    }
                    else
                    {
                        error = 613;
                    }
                }
                else
                {
                    error = 344;
                    bisData.close();
                    p7.close();
                }
            }
            else
            {
                error = 606;
            }
        }
        catch (NoSuchAlgorithmException nsae)
        {
            error = 601;
        }
        catch (CertificateException ce)
        {
            error = 602;
        }
        catch (IOException ioe)
        {
            error = 607;
        }
        return error;
    }

    /** Desencripta y verifica la firma digital del envelope P7 introducido como entrada
     * 
     * @param p7 Entrada que contiene los datos firmados y cifrados.
     * @param pathIn Path del contenedor seguro.
     * @param passIn Pass del contenedor seguro.
     * @param dataOut Salida con los datos desencriptados y verificados.
     * @param certOut Salida que solo se cierra; no se escribe en ella.
     * @return Entero que indica el exito o error del proceso.
     *         0 -> OK 
     *         601 -> No existe el algoritmo solicitado.
     *         604 -> La clave privada no está en el contenedor seguro.
     *         605 -> Error al verificar la firma.
     *         607 -> Error de entrada/salida.
     *         608 -> Error de clave inválida.
     *         609 -> Error al parsear el documento con formato PKCS#7
     *         610 -> Excepción en el paquete PKCS de IAIK.
     *         613 -> El certificado no se puede utilizar para firmar.
     */
    public int verifyEncrypAndSign(byte[] p7, String pathIn, String passIn, ByteArrayOutputStream dataOut, 
            ByteArrayOutputStream certOut)
    {
        // 0 means success. The first failing signer ends the method at once with that signer's
        // code.
        int error = 0;
        try
        {            
            ByteArrayInputStream bisP7 = new ByteArrayInputStream(p7);            
            SignedAndEnvelopedDataStream signedandenvelopeddata = new SignedAndEnvelopedDataStream(bisP7);
            
            // Only the first recipient is used. Its issuer and serial select the private key, and
            // index 0 passed to setupCipher refers to the same recipient.
            int recipientInfoIndex = 0;
            RecipientInfo[] recipients = signedandenvelopeddata.getRecipientInfos();            
            IssuerAndSerialNumber iasn = recipients[0].getIssuerAndSerialNumber();
            String issuer = iasn.getIssuer().toString();
            String sn = iasn.getSerialNumber().toString();
            
            PrivateKey pk = null;
            
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathIn, passIn);
            pk = cs.getPrivateKeyFromKeyStore(issuer,sn);
            
            if (pk!=null)
            {
                // The decrypted content must be read to the end before verify is called, because
                // the stream-based object digests the content as it is read.
                signedandenvelopeddata.setupCipher(pk,recipientInfoIndex);
                InputStream bisTemp = signedandenvelopeddata.getInputStream();
                byte[] buf = new byte[1024];
                int r;
                // read returns -1 at end of stream, which ends the loop.
                while ((r=bisTemp.read(buf)) > 0)
                {
                    dataOut.write(buf,0,r);
                }
                bisTemp.close();
                
                SignerInfo[] signer_infos = signedandenvelopeddata.getSignerInfos();
                // Every signer must pass three checks: its signature verifies, its certificate can
                // sign, and its chain passes the container check.
                for (int i = 0; i < signer_infos.length; i++) 
                {
                    // get the certificate of the signer
                    X509Certificate cert = signedandenvelopeddata.verify(i);
                    if (canSign(cert))                    
                    {
                        Vector salida = new Vector();
                        error =  cs.getCertificateChain(cert, salida);
                        if (error == 0)
                        {
                            X509Certificate[] cadena = new X509Certificate[salida.size()];
                            salida.copyInto(cadena);
                            
                            // The whole chain, including the signer certificate, is given to the
                            // container's check.
                            error = cs.comprobar(cadena);
                            if (error!=0)
                            {
                                return error;
                            }
                        }
                        else
                        {
                            return error;
                        }
                    }
                    else
                    {
                        error = 613;
                        return error;
                    }
                }
            }
            else
            {
                error = 604;
            }            
            dataOut.close();
            certOut.close();
            bisP7.close();                                    
        }
        catch (SignatureException se)
        {
            // The stack trace is printed and the failure is reported as 605.
            se.printStackTrace();
            error = 605;
        }        
        catch (PKCSParsingException pkcspe)
        {
            error = 609;
        }
        catch (PKCSException pkcse)
        {
            error = 610;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            error = 601;
        }
        catch (InvalidKeyException ike)
        {
            error = 608;
        }
        catch (IOException ioe)
        {
            error = 607;
        }
        return error;
    }
    
    /**
     * Busca en el certificado X509, la extensión Signing correspondiente. Si dicha extensión
     * existe pero no está activa se devolverá false.
     * La extensión muestra qué puede hacer el certificado con la llave pública.
     * 
     * @param cert Certificado X509
     * @return true si se puede firmar.
     */
    private boolean canSign(X509Certificate cert)
    {
        // Returns false on any failure. A failed policy extraction, a missing key usage extension
        // (usos null) or any exception all give false.
        boolean digitalSignature = false;
        try
        {
            boolean[] usos = cert.getKeyUsage();
            
            ByteArrayOutputStream politicaOID = new ByteArrayOutputStream();
            ByteArrayOutputStream userNotice = new ByteArrayOutputStream();
            
            AutenticacionFuerte af = new AutenticacionFuerte();
            int error = af.extractPolicy(cert.getEncoded(), politicaOID, userNotice);
            // The policy OID is read as ISO-8859-1 text so it can be compared with the two eDNI
            // policy constants.
            String politica = politicaOID.toString("ISO8859_1");
            if(error == 0)
            {
                if(politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_A) || politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_F))
                {
                    // In the X.509 KeyUsage bit order, index 1 is nonRepudiation. For the two eDNI
                    // policies this bit decides whether the certificate can sign.
                    digitalSignature = usos[1]; 
                }
                else
                {
                    // Index 0 is digitalSignature, which is used for every other policy.
                    digitalSignature = usos[0];
                }
            }       
        }
        catch (CertificateException ce)
        {
            System.err.println(ce);
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        return digitalSignature;
    }
    
    
    /**
     * Busca en el certificado X509, la extensión Encryption correspondiente. Si dicha extensión
     * no existe, o existe pero no está activa, se devolverá false.
     * La extensión muestra qué puede hacer el certificado con la llave pública.
     * 
     * @param cert Certificado X509
     * @return true si se puede usar para cifrar.
     */
    private boolean canEncrypt(X509Certificate cert)
    {
        boolean can = false;
        boolean[] usos = cert.getKeyUsage();
        
        // Index 2 is keyEncipherment. A null array means the certificate has no key usage
        // extension, which gives false.
        if (usos != null && usos[2])
        {
            can = true;
        }
        return can;
    }
}
