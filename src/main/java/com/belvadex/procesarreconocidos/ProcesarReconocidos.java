package com.belvadex.procesarreconocidos;

import com.belvadex.accesoocsp.AccesoOCSP;
import com.belvadex.constanteserrores.ConstantesErrores;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Vector;

/**
 * Decides whether certificates are qualified through the euCompliance QCStatement. It also checks
 * certificates by OCSP against the chain held in the secure container.
 */
public class ProcesarReconocidos
{
    public ProcesarReconocidos()
    {
        IAIK iaik = new IAIK();
        // Registers IAIK as a JCA provider on every construction.
        iaik.addAsProvider(false);      
    }
    
    /** Verifica si el certificado de entrada es reconocido mediante el campo euCompliance
     * 
     * @param certIn Certificado de entrada en DER.
     * @param euComplianceOut <i>true</i> si el certificado es reconocido, <i>false</i> en caso contrario.
     * @return Entero que indica el éxito o error del proceso.
     * 1301 -> No ha encontrado euCompliance
     * 1302 -> Certificado de entrada incorrecto
     * 0 -> OK.
     */
    public int verifyQualifiedCertDER(byte[] certIn, ByteArrayOutputStream euComplianceOut)
    {
        int error = ConstantesErrores.OK;
        QCStatements qcs = null;
        boolean euCompliance = false;
        try
        {      
            X509Certificate cert = new X509Certificate(certIn);
            qcs = (QCStatements)cert.getExtension(QCStatements.oid);
            // A certificate without the QCStatements extension returns 1301 and writes nothing to
            // euComplianceOut.
            if (qcs == null)
            {
                return error = ConstantesErrores.NO_EUCOMPLIANCE;
            }
            QCStatement[] qcss = qcs.getQCStatements();
            boolean encontrado = false;
            // The loop stops at the first euCompliance statement. A certificate whose QCStatements
            // lack that statement returns 0 and writes "false".
            for (int i = 0 ; i < qcss.length && !encontrado ; i++)
            {

                if (qcss[i].getStatementID().equals(QcEuCompliance.statementID))
                {
                    euCompliance = true;
                    encontrado = true;
                }
            }
        }
        catch (CertificateException ce)
        {        
            return error = ConstantesErrores.CERT_IN_INCORRECT;            
        }
        catch (X509ExtensionInitException xeie)
        {
            return error = ConstantesErrores.NO_EUCOMPLIANCE;
        }
        
        try
        {
            Boolean aux = new Boolean(euCompliance);
            // The result is written as the ISO-8859-1 text "true" or "false".
            euComplianceOut.write(aux.toString().getBytes("ISO8859_1"));
        }
        catch (IOException ioe)
        {
            return error = ConstantesErrores.NO_EUCOMPLIANCE;
        } 
        return error;
    }
    
    
    /**
     * Verifica el certificado en DER mediante OCSP
     * 
     * @param certIn Certificado en formato DER.
     * @param pathCS Path del Contenedor Seguro.
     * @param passCS Password del Contenedor Seguro.
     * @param responseOCSPOut Salida con la respuesta OCSP
     * @param responseValueOut Salida con la respuesta OCSPTypeTag
     * @return Entero que indica el resultado del proceso:
     *      0 -> OK
     *      1007 -> Conexión rechazada
     *      1011 -> No hay CA OCSP en Keystore
     *      1012 -> Respuesta OCSP con firma del certificado no íntegra.
     *      1013 -> Respuesta OCSP incorrecta.
     *      1009 -> Error al verificar la firma del contenedor.
     *      1010 -> Certificado de entrada en formato incorrecto
	 *      1014 -> La URLs de los OCSPs no son accesibles.
     */
    public int verifyCertDER_OCSP(byte[] certIn, String pathCS, String passCS,
            ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseValueOut)
    {   
        // The steps run in order: OCSP request, chain building, check of the first certificate
        // against its issuer, then the container check of the rest. The first non-zero code is
        // returned as is.
        int error = ConstantesErrores.OK;
        
        try
        {
            X509Certificate cert = new X509Certificate(certIn);
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,passCS);
                     
            AccesoOCSP ao = new AccesoOCSP();
            // The OCSP response date is collected only to satisfy requestOCSP and is never passed
            // back.
            ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
            error = ao.requestOCSP(cert.toByteArray(), pathCS, passCS, responseOCSPOut, responseDateOut, responseValueOut);
            if (error != ConstantesErrores.OK)
            {
                return error;
            }
            // Obtenemos la cadena completa
            Vector vChain = new Vector();
            error = cs.getCertificateChain(cert, vChain);
            if (error != ConstantesErrores.OK)
            {
                return error;   
            }
            X509Certificate[] chain = new X509Certificate[vChain.size()];
            vChain.copyInto(chain);
            // chainSinUser holds chain elements 1 to n-1. With 3 elements it holds the last 2.
            X509Certificate[] chainSinUser = new X509Certificate[vChain.size()-1];
            for (int i = 1 ; i < vChain.size() ; i++)
            {
               chainSinUser[i-1] = (X509Certificate)vChain.elementAt(i);
            }
            
            // comprobamos la validez y la firma del certificado de usuario
            // con el certificado emisor.
            
            error = comprobar(chain);
            if (error != ConstantesErrores.OK)
            {
                return error;   
            }
            // comprobamos contenedor seguro
            error = cs.comprobar(chainSinUser);
            if (error != ConstantesErrores.OK)
            {
                return error;
            }
            responseDateOut.close();
            
        }
        catch (CertificateException ce)
        {
            // Both parse and I/O failures are reported as 1302.
            return error = ConstantesErrores.CERT_IN_INCORRECT;
        }
        catch (IOException ioe)
        {
            return error = ConstantesErrores.CERT_IN_INCORRECT;
        }  
        return error;
    }
    
    
     /** Verifica si el primer certificado contenido en P7In es reconocido mediante el campo euCompliance
      *
      * @param P7In Entrada PKCS#7. 
      * @param euComplianceOut Se devuelve <I>true</I> si es reconocido. Si no lo es, <I>false</I>.
      * @return Entero que indica el éxito o error del proceso.
      *      1301 -> No se ha encontrado euCompliance
      *      1302 -> Certificado incorrecto
      *      0 -> OK.
      */
     public int verifyQualifiedCertPKCS7(byte[] P7In, ByteArrayOutputStream euComplianceOut)
     {
         int error = ConstantesErrores.OK;
         boolean euCompliance = false;
         
        try
        {          
          ByteArrayInputStream bais = new ByteArrayInputStream(P7In);  
          PKCS7CertList plist = new PKCS7CertList(bais);          
          X509Certificate[] x = plist.getCertificateList();
           
          QCStatements qcs = null;
          // Only the first certificate of the PKCS#7 list is examined.
          qcs = (QCStatements)x[0].getExtension(QCStatements.oid);
          if (qcs == null)
            {
                return error = ConstantesErrores.NO_EUCOMPLIANCE;
            }          
          QCStatement[] qcss = qcs.getQCStatements();
          boolean encontrado = false;
          for (int i = 0 ; i < qcss.length && !encontrado ; i++)
          {

              if (qcss[i].getStatementID().equals(QcEuCompliance.statementID))
              {
                  euCompliance = true;
                  encontrado = true;
              }
          }            
          bais.close();
        }   
        catch (X509ExtensionInitException xeie)
        {
            return error = ConstantesErrores.NO_EUCOMPLIANCE;
        }
        catch (IOException ioe)
        {
           return error = ConstantesErrores.CERT_IN_INCORRECT; 
        }
        catch (PKCSParsingException pkcspe)
        {
           return error = ConstantesErrores.CERT_IN_INCORRECT; 
        }
        
        try
        {
          Boolean aux = new Boolean(euCompliance);
          euComplianceOut.write(aux.toString().getBytes("ISO8859_1"));
        }
        catch (IOException ioe)
        {
            return error = ConstantesErrores.NO_EUCOMPLIANCE;
        } 
        return error;
     }
     
     
     /**
      * Verifica los certificados del P7 mediante OCSP
      * 
      * @param P7In Entrada PKCS#7.
      * @param pathCS Path del contenedor seguro.
      * @param passCS Password del contenedor seguro.
      * @param responseOCSPOut Respuesta OCSP en DER resultado de la verificacion.
      * @param responseValueOut Salida con el resultado del OCSP.
      * @return Entero que indica el resultado del proceso:
      *         0 -> OK
      *         1007 -> Conexión rechazada
      *         1011 -> No hay CA OCSP en Keystore
      *         1012 -> Respuesta OCSP con la firma del certificado no íntegra.
      *         1013 -> Respuesta OCSP incorrecta.
      *         1009 -> Error al verificar la firma del contenedor.
      *         1201 -> El certificado OCSP indica que el certificado está revocado.
	  *         1014 -> La URLs de los OCSPs no son accesibles.
      *         1302 -> PKCS#7 o certificado de entrada incorrecto.
      */
     public int verifyCertPKCS7_OCSP(byte[] P7In, String pathCS, String passCS,
              ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseValueOut)
     {
         int error = ConstantesErrores.OK;          
         // These vectors record the issuer and serial of each CA inserted temporarily, so that
         // finally can remove exactly those.
         Vector issuerBorrar = new Vector();
         Vector snBorrar = new Vector();
         GestionContenedorSeguro cs = null;
        try
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(P7In);
          PKCS7CertList plist = new PKCS7CertList(bais);   
          X509Certificate[] x = plist.getCertificateList();
          // If getInstance fails, nothing has been inserted yet, so the finally loop never touches
          // the null cs.
          cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
          // añadir temporalmente las CA que no estén en el contenedor                
          String alias = null;

          // Walks the list from last to first.
          for (int i = x.length - 1 ; i >= 0 ; i--)
          {
            //Obtenemos el alias del certificado a través del issuer y el serial number.
            ByteArrayOutputStream aliasBaos = new ByteArrayOutputStream();
            // The returned code is overwritten below. An empty alias means the certificate is not
            // in the container.
            error = cs.getCertificateAlias( x[i].getIssuerDN().toString(), x[i].getSerialNumber().toString(), aliasBaos);
            alias = aliasBaos.toString("ISO8859_1");
                    
            if (alias.length() == 0)
            {
                //Nos aseguramos de que el certificado es una CA no autofirmada
                BasicConstraints bc = (BasicConstraints)x[i].getExtension(BasicConstraints.oid);
                // Only certificates with basicConstraints cA set whose issuer DN differs from
                // their subject DN are inserted. Self-issued roots and end-entity certificates are
                // never added, so the chain has to end at a root already in the container.
                if ((bc != null) && (bc.ca()) && (!x[i].getIssuerDN().equals(x[i].getSubjectDN())))
                {
                 error = cs.insertRootCertificate(x[i].toByteArray());
                 // Only successful insertions are recorded, so the cleanup removes nothing that
                 // was already there.
                 if (error == 0)
                 {
                  issuerBorrar.addElement(x[i].getIssuerDN().toString());
                  snBorrar.addElement(x[i].getSerialNumber().toString());
                 }
                }
            }
            aliasBaos.close();
          }
          // Obtenemos la cadena completa
          Vector vChain = new Vector();
          // The chain for x[0] is built after the temporary insertions, so it can pass through the
          // added CAs. A chain error is returned as is, and no OCSP request is made.
          error = cs.getCertificateChain(x[0], vChain);
          if (error == ConstantesErrores.OK)
          {
            X509Certificate[] chain = new X509Certificate[vChain.size()];
            vChain.copyInto(chain);
            X509Certificate[] chainSinUser = new X509Certificate[vChain.size()-1];
            for (int k = 1 ; k < vChain.size() ; k++)
            {
               chainSinUser[k-1] = (X509Certificate)vChain.elementAt(k);
            }
            AccesoOCSP ao = new AccesoOCSP();
            ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
            // Unlike the DER variant, the chain is built before the OCSP request here.
            error = ao.requestOCSP(x[0].toByteArray(), pathCS, passCS, responseOCSPOut, responseDateOut, responseValueOut);
            if (error == ConstantesErrores.OK)
            {
                // comprobamos la validez y la firma del certificado de usuario
                // con el certificado emisor.
                error = comprobar(chain);
                if (error == ConstantesErrores.OK)
                {
                    error = cs.comprobar(chainSinUser);
                }
            }
            responseDateOut.close();
          }
                 
          bais.close();
        }
        catch (java.io.IOException ioe)
        {   
            ioe.printStackTrace();
            error = ConstantesErrores.CERT_IN_INCORRECT;
        }
        catch (X509ExtensionInitException xeie)
        {
            xeie.printStackTrace();
            error = ConstantesErrores.CERT_IN_INCORRECT;
        }
        catch (PKCSParsingException ppe)
        {
            ppe.printStackTrace();
            error = ConstantesErrores.CERT_IN_INCORRECT;
        }
        finally
        {
          // eliminamos del contenedor las CA añadidas
          for (int j = 0 ; j < issuerBorrar.size() ; j++)
          {
             // Runs on every exit, including exceptions, so the container keeps only the
             // certificates it had before the call. Removal results are ignored.
             cs.removeCertCS((String)issuerBorrar.elementAt(j), (String)snBorrar.elementAt(j));
          }
        }
        return error;
     }
     
     
    /**
     * Extrae de qcStatement si el certificado dado es reconocido.
     *
     * @param certIn Certificado.
     * @param euComplianceOut Salida true si es reconocido, false si no lo es.
     * @return Entero con el éxito o error del proceso:
     *         0 -> OK 
     *         1301 -> No se ha encontrado euCompliance.
     */     
    public int extractQCStatements(byte[] certIn, ByteArrayOutputStream euComplianceOut)
    {
        // Unlike verifyQualifiedCertDER, "false" is written even when the extension is missing and
        // 1301 is returned.
        int error = ConstantesErrores.OK;
        QCStatements qcs = null;
        
        boolean euCompliance = false;
        try
        {
            X509Certificate cert = new X509Certificate(certIn);
            qcs = (QCStatements)cert.getExtension(QCStatements.oid);
            if (qcs != null)
            {
                QCStatement[] qcss = qcs.getQCStatements();
                boolean encontrado = false;
                for (int i = 0 ; i < qcss.length && !encontrado ; i++)
                {

                    if (qcss[i].getStatementID().equals(QcEuCompliance.statementID))
                    {
                        euCompliance = true;
                        encontrado = true;
                    }
                }
            }
            else
            {
                error = ConstantesErrores.NO_EUCOMPLIANCE;
            }   
        }
        catch (CertificateException ce)
        {
            ce.printStackTrace();            
        }
        catch (X509ExtensionInitException xeie)
        {
            error = ConstantesErrores.NO_EUCOMPLIANCE;            
        }
        
        try
        {
            Boolean aux = new Boolean(euCompliance);
            euComplianceOut.write(aux.toString().getBytes("ISO8859_1"));
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        } 
        return error;
    }
    
    
    /** Mira en la extensión QCStatement si es compatible con la política de no repudio
     * @param certificado Certificado.
     * @return true si el certificado es no-repudio.
     */
    private boolean isNonRepudiation(X509Certificate certificado)
    {
        boolean nonRepudiation = false;
        int error = 0;
        
        ByteArrayOutputStream euCompliance = new ByteArrayOutputStream();
        // Any non-zero code, a missing extension or text other than "true" all give false.
        error = extractQCStatements(certificado.toByteArray(), euCompliance);
        
        if (error == ConstantesErrores.OK)      
        {
            try
            {
                // Boolean(String) is true only for "true", ignoring case.
                Boolean valor = new Boolean(euCompliance.toString("ISO8859_1"));
                nonRepudiation = valor.booleanValue();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
     
        return nonRepudiation;
    }     

    // Solo se comprueba el primer certificado de la cadena
    private int comprobar(X509Certificate[] certChain)
    {
        int error = 0;
        for (int i = 0; i < 1; i++)
        {
            try
            {
                certChain[i].checkValidity();
            }
            catch (CertificateExpiredException cee)
            {
                error = 32;
            }
            catch ( CertificateNotYetValidException cnyve)
            {
                error = 33;
            }
            try
            {
                if (i < (certChain.length-1))
                {
                    // The first certificate is verified with its issuer's key, which is the next
                    // element of the chain.
                    certChain[i].verify(certChain[i + 1].getPublicKey());
                }
                else
                {
                    // With a one-element chain, the certificate is verified against its own public
                    // key.
                    certChain[i].verify();
                }
            }
            catch (CertificateException ce)
            {
                error = 28;
                return error;
            }
            catch (NoSuchAlgorithmException nsae)
            {
                error = 27;
                return error;
            }
            catch (InvalidKeyException ike)
            {
                error = 35;
                return error;
            }
            catch (NoSuchProviderException nspe)
            {
                error = 25;
                return error;
            }
            catch (SignatureException se)
            {
                error = 34;
                return error;
            }
        }
        return error;
    }
}
