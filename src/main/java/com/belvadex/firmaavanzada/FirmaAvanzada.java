/*
 * Verifies PKCS#7 signed data and reports the results for each signer through vectors and streams
 * that the caller supplies. The content is either supplied separately or embedded in the
 * structure. Each public entry point parses the structure with IAIK's streaming classes and gets a
 * time stamp over the full PKCS#7 bytes through TSP. Then, for every SignerInfo, it checks the
 * signature, queries OCSP through AccesoOCSP, checks key usage, and builds and validates the
 * issuer chain with the secure container. The urlOCSP field is shared by all calls and should be
 * set by setResponder or setResponderTSA beforehand.
 */
package com.belvadex.firmaavanzada;

import com.belvadex.accesoocsp.AccesoOCSP;
import com.belvadex.autenticacionfuerte.AutenticacionFuerte;
import com.belvadex.autenticacionfuerte.CtesAutenticacion;
import com.belvadex.constanteserrores.ConstantesErrores;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;
import com.belvadex.tsp.TSP;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Vector;

/**
 * Verifica firmas PKCS#7 (adjuntas o desacopladas), solicitando el sellado
 * de tiempo y comprobando los certificados firmantes mediante OCSP y el
 * contenedor seguro.
 */

public class FirmaAvanzada
{
  /**
   * OCSP responder address given to AccesoOCSP before the signers are checked in every
   * verification method. It starts empty, so a caller that never runs setResponder or
   * setResponderTSA sends the empty string. It is protected, so subclasses may assign it directly.
   */
  protected String urlOCSP = "";
  
  /**
   * Fixed responder addresses between which setResponderTSA chooses. This one is chosen when the
   * container's TSA URL contains the text tsades, and the production one below otherwise. Neither
   * is used until that method runs.
   */
  private String urlOCSPDes = "http://ocspdes.firma.example:8094";
  private String urlOCSPProd = "http://ocsp.firma.example:8094";

  /**
   * Registra el proveedor IAIK como proveedor de seguridad.
   */
  public FirmaAvanzada()
  {
        // Add the IAIK JCE as security provider
        new IAIK();
        // Registration happens in the constructor, so the IAIK provider is present before any
        // method here parses certificates or computes digests. Each new instance repeats the call.
        IAIK.addAsProvider(false);
  }

  /**
   * El objetivo del metodo es generar una firma desacoplada, con TimeStamping,
   * a partir de un fichero binario de entrada, y firmado con certificados 
   * correctos del EndEntity del IdHan.
   * El metodo devolvera tanto la firma correcta como si habido algun error en
   * el proceso. Ademas, devolvera todas las respuestas del OCSP que haya 
   * utilizado la libreria.
   * Ademas, chequeara los certificados presentes en la firma, utilizando para
   * ello el GeCEE, y utilizazndo tambien el OCSP.
   * Finalmente devuelve, una firma con los errores informativos.
   * 
   * @param p7In                 ByteArray del fichero firmado con el 
   *                             certificado con o sin errores.
   * @param dataIn               ByteArray con el fichero firmado.
   * @param pathCS               Contiene el directorio del contenedor seguro.
   * @param passwordCS           Es el password del contenedor seguro.
   * @param signerCertsOut       Contiene todos los certificados firmantes.
   * @param certErrores          Contiene todos los errores del certificado.
   * @param responseTSTOut       Contiene el TST devuelto.
   * @param responseOCSPOut      Contiene todos los OCSP devuelto.
   * @param stampingDateOut      Fecha de sellado en el TSA.
   * @return 0 en caso OK, o el error ocurrido.
   */
  public int generateESCSignDettached(byte[] p7In, byte[] dataIn, 
                                      String pathCS, String passwordCS,
                                      Vector signerCertsOut, 
                                      Vector certErrores,
                                      ByteArrayOutputStream responseTSTOut,
                                      Vector responseOCSPOut,
                                      ByteArrayOutputStream stampingDateOut)
  {
    // Overall result. After the time stamp step it only moves away from OK, never back. Any
    // failing signer sets ERR_VERIFYINGSIGN, or the OCSP code from the failed-signer lookup, and
    // later good signers leave that value in place. The detail for each signer goes to certErrores
    // instead.
    int error = ConstantesErrores.OK;
       
    try
    {
      ByteArrayInputStream signedData = new ByteArrayInputStream (dataIn);
      ByteArrayInputStream baisP7 = new ByteArrayInputStream (p7In);
      // Digest algorithms computed over the detached content while it is read. A SignerInfo naming
      // one of these six finds its digest ready when verify runs.
      AlgorithmID[] aids = {AlgorithmID.sha1, AlgorithmID.md2, AlgorithmID.md5, AlgorithmID.sha256, AlgorithmID.sha384, AlgorithmID.sha512 };
      // For a detached signature, the SignedDataStream is built over the external content first
      // and decoded from the PKCS#7 only later. This order lets the content be hashed before the
      // signer information is known.
      SignedDataStream p7entrada = new SignedDataStream (signedData, aids); 
      ContentInfoStream cis = new ContentInfoStream(baisP7);
      InputStream dataIs = p7entrada.getInputStream();
      ByteArrayOutputStream baosData = new ByteArrayOutputStream ();
      StreamCopier scData = new StreamCopier(dataIs, baosData);
      // Reading the content stream to its end is what completes the digests, so this copy must
      // come before decode and verify. The bytes collected in baosData are not returned to the
      // caller.
      scData.copyStream();
      // Reads certificates and SignerInfos from the PKCS#7 into the same object that already holds
      // the digests. Parsing failures end up in the catch blocks at the bottom, as INCORRECT_P7 or
      // NO_ASN1_OBJECT.
      p7entrada.decode (cis.getContentInputStream());
                
      // One SignerInfo per signer. The loop below uses its index both for verify and for the
      // fallback lookup by issuer and serial number.
      SignerInfo[] signerInfos = p7entrada.getSignerInfos();
      
      //Verificar el TST
      ByteArrayOutputStream sn = new ByteArrayOutputStream();
      TSP tsp = new TSP();
      // The time stamp request covers the whole PKCS#7 bytes, not just the content. The serial
      // buffer sn is filled but not used afterwards.
      error = tsp.requestTSP(p7In, responseTSTOut, stampingDateOut, sn, pathCS, passwordCS);
      
      // A time stamp failure returns before any signer is examined, so the three vectors are left
      // as the caller passed them.
      if (error != ConstantesErrores.OK) return error;

      //Comprobación OCSP
      X509Certificate certSigner = null;
      // A single AccesoOCSP serves every signer, including the lookup for a signer whose signature
      // fails. It is pointed at whatever urlOCSP holds at call time.
      AccesoOCSP ao = new AccesoOCSP();
      ao.setResponder(urlOCSP);
      // The three buffers for one OCSP call hold the raw response, the response date and the
      // status text. They are replaced at the top of each iteration.
      ByteArrayOutputStream responseOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseValueOut = new ByteArrayOutputStream();
      
      //Comprobación CE
      GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passwordCS);
      
      // Code for each signer, appended to certErrores. Each branch below overwrites it with the
      // step that decided the outcome.
      int errorC = ConstantesErrores.OK;
      
      // Each iteration that finishes appends one entry to signerCertsOut, responseOCSPOut and
      // certErrores, so index i in all three refers to SignerInfo i. An exception other than
      // SignatureException leaves the loop early, and the vectors then hold fewer entries than
      // there are SignerInfos.
      for (int i = 0; i < signerInfos.length; i++)
      {
        // New buffers for every signer. responseOut is stored in responseOCSPOut by reference, so
        // reusing one buffer would make all entries share the same bytes.
        responseOut = new ByteArrayOutputStream();
        responseValueOut = new ByteArrayOutputStream();
        responseDateOut = new ByteArrayOutputStream();
        try
        {
          // Checks SignerInfo i against the digest computed above and returns the matching
          // certificate from the PKCS#7. A mismatch throws SignatureException and goes to the
          // catch branch, which looks the certificate up itself.
          certSigner = p7entrada.verify(i);
          
          // Fills responseOut with the raw response, responseDateOut with its date, and
          // responseValueOut with the status text tested further down.
          errorC = ao.requestOCSP(certSigner.toByteArray(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          
          // A nonzero code with no response bytes aborts the whole verification. Everything
          // gathered for earlier signers and the time stamp outputs are discarded, and the OCSP
          // code is returned. A nonzero code that came with a response is kept as this signer's
          // error instead.
          if ((errorC != 0) && (responseOut.size() == 0)) {
            signerCertsOut.removeAllElements();
            responseOCSPOut.removeAllElements();
            certErrores.removeAllElements();
            
            responseTSTOut.reset();
            stampingDateOut.reset();
            
            return errorC;
          }
          
          // OK here means a response was obtained, not that the certificate is good. The status
          // text is tested only after both chain checks pass.
          if (errorC == ConstantesErrores.OK)
          {
            //encontro estado
            if (this.isDigitalSignature(certSigner.toByteArray()))
            {
              //si la firma
              Vector vChain = new Vector();
              // The container is asked for the chain of the signer certificate. The code below
              // treats element 0 of vChain as the signer and drops it before the container's own
              // check.
              errorC = cs.getCertificateChain(certSigner, vChain);
              
              //Codigo 43 -> obtener cadena desde p7
              if (errorC == 43) {
                  // When the container returns 43, the chain is rebuilt from the certificates
                  // embedded in the PKCS#7. getCertificateChain always returns at least the
                  // signer, so chain.length-1 is a valid index and names the highest issuer it
                  // reached.
                  X509Certificate[] chain = this.getCertificateChain(p7entrada.getCertificates(), certSigner);
                  
                  ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                  // The container must supply the root for that issuer, and only then are the
                  // embedded chain and the root appended. If getRoot fails, vChain stays empty and
                  // the signer is rejected below with getRoot's code in certErrores.
                  errorC = cs.getRoot(chain[chain.length-1], baosRoot);
                  if (errorC == ConstantesErrores.OK) {
                      //Anadir cadena
                      for (int j = 0; j < chain.length; j++)
                          vChain.addElement(chain[j]);
                      
                      //Anadir raiz encontrada
                      X509Certificate certRoot = new X509Certificate(baosRoot.toByteArray());
                      // Example: signer U is issued by S, S by root R, and the PKCS#7 holds U, S
                      // and R. getCertificateChain returns [U, S], getRoot supplies R, and vChain
                      // becomes [U, S, R].
                      vChain.addElement(certRoot);
                  }
                  
                  baosRoot.close();
              }
              
              // An empty chain here means the container gave no chain and the fallback through the
              // embedded certificates did not complete.
              if (vChain.size() != 0)
              {
                //cadena no vacia
                X509Certificate[] chainPlusRoot = new X509Certificate[vChain.size()];
                vChain.copyInto(chainPlusRoot);
                                
                // comprobar checks only the first entry: its validity dates and its signature
                // under the key of the next entry. With [U, S, R], that is U checked against S's
                // public key.
                errorC = this.comprobar(chainPlusRoot);

                if (errorC == ConstantesErrores.OK)
                {
                  //cadena valida
                  X509Certificate[] chainSinUser = new X509Certificate[chainPlusRoot.length-1];
                                    
                  // Drops the signer and hands the issuers to the container's own check. For [U,
                  // S, R] the container receives [S, R], and a chain of one entry would pass an
                  // empty array.
                  for (int k = 1; k < chainPlusRoot.length; k++)
                    chainSinUser[k-1] = chainPlusRoot[k];
                  
                  errorC = cs.comprobar(chainSinUser);
                  
                  if (errorC == ConstantesErrores.OK)
                  {
                    //Correcto no revocado y válido --> COMPROBAR            
                    if (!responseValueOut.toString("ISO8859_1").toUpperCase().equals("GOOD")) {
                      errorC = ConstantesErrores.CERT_REV;
                      error = ConstantesErrores.ERR_VERIFYINGSIGN;
                    }
                  }
                  else
                  {
                    // The container rejected the issuers, and its code stays in errorC.
                    error = ConstantesErrores.ERR_VERIFYINGSIGN;
                  }
                }//if errorC == OK
                else 
                {
                  // comprobar's code for validity or signature stays in errorC.
                  error = ConstantesErrores.ERR_VERIFYINGSIGN;
                }
              }//if vchain != 0
              else
              {
                // errorC keeps whatever the container or getRoot returned.
                error = ConstantesErrores.ERR_VERIFYINGSIGN;
              }
            }//isDigitalSignature
            else 
            {
              //no es una firma
              error = ConstantesErrores.ERR_VERIFYINGSIGN;
              // Reached when the key usage bit required by isDigitalSignature is not set or the
              // policy could not be read.
              errorC = ConstantesErrores.NO_DIGITALSIGN;
            }
          }
          else {
            // OCSP returned an error together with a response, and that OCSP code is what
            // certErrores records.
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
          }
          
          // Appended for every signer that reached the end of the try block, whatever the outcome,
          // together with its raw OCSP response.
          signerCertsOut.addElement(certSigner);
          responseOCSPOut.addElement(responseOut);
        }
        catch (SignatureException se)
        {
          // verify(i) did not return a certificate, so this branch finds the signer among the
          // embedded certificates by the issuer and serial number in its SignerInfo.
          error = ConstantesErrores.ERR_VERIFYINGSIGN;
          errorC = ConstantesErrores.SIGN_ERR;
          IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
          Principal is = ias.getIssuer();
          BigInteger sn1 = ias.getSerialNumber();
          X509Certificate[] certsP7 = p7entrada.getCertificates();
          // Returns null when no embedded certificate matches. Then no OCSP request is made,
          // error2 is 0, and null plus an empty response buffer are appended.
          X509Certificate falled = this.getCertificate(is, sn1, certsP7);
          // The failing certificate's status is still fetched so the caller gets its OCSP
          // response. A nonzero code from this request replaces ERR_VERIFYINGSIGN as the overall
          // result.
          int error2 = (falled == null) ? 0 : ao.requestOCSP(falled.getEncoded(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          if (error2 != 0) error = error2;
          responseOCSPOut.addElement(responseOut);
          signerCertsOut.addElement(falled);              
        }
        // Sits outside the try, so every signer that reaches this point records a code, SIGN_ERR
        // included.
        certErrores.addElement(new Integer(errorC));
      }//for signers
      
     
      // Only the buffers of the last signer are still referenced here. Closing a
      // ByteArrayOutputStream has no effect on its contents, so responses already handed to
      // responseOCSPOut stay readable.
      signedData.close();
      baisP7.close();
      baosData.close();
      responseOut.close();
      responseDateOut.close();
      responseValueOut.close();   
    } //try
    catch (MalformedURLException murle)
    {
      // Caught before IOException, of which it is a subclass. error keeps the value it had when
      // the exception was thrown.
      murle.printStackTrace();
    }
    catch (IOException ioe)
    {
      // Input or output trouble while reading the structures. Entries already appended stay in the
      // vectors.
      error = ConstantesErrores.NO_ASN1_OBJECT;
    }
    catch (PKCSParsingException pkcspe)
    {
      // The bytes are not a PKCS#7 structure that the parser accepts.
      error = ConstantesErrores.INCORRECT_P7;
    }
    catch (CertificateException ce)
    {
            ce.printStackTrace();
            // Raised for instance when a certificate built from container or chain bytes cannot be
            // decoded.
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
    }

    return error;
  } //generateESCSignDettached
  
  /**
   * Stream form of the detached check. Both inputs are read completely into memory, the byte[]
   * version does the work, and its TST and date buffers are then copied to the caller's streams.
   * They are written even when the result is an error, and a write failure is only printed, not
   * reflected in the returned code.
   */
  public int generateESCSignDettached(InputStream p7In, InputStream dataIn, String pathCS, String passwordCS, Vector signerCertsOut, Vector certErrores, OutputStream responseTSTOut, Vector responseOCSPOut, OutputStream stampingDateOut)
  {
    Miscelanea m = new Miscelanea();
    ByteArrayOutputStream responseTSTOut2 = new ByteArrayOutputStream();
    ByteArrayOutputStream stampingDateOut2 = new ByteArrayOutputStream();
    
    int error = generateESCSignDettached(m.inputStreamToBytes(p7In), m.inputStreamToBytes(dataIn), pathCS, passwordCS, signerCertsOut, certErrores, responseTSTOut2, responseOCSPOut, stampingDateOut2);
    
    try {
        responseTSTOut.write(responseTSTOut2.toByteArray());
        stampingDateOut.write(stampingDateOut2.toByteArray());
    } catch (IOException ioe) {
        ioe.printStackTrace();
    }
    
    return error;
  }
  
  /**
   * Same flow as generateESCSignDettached, but the time stamp and the first OCSP query for each
   * signer go through the _NoVerify methods of TSP and AccesoOCSP. The request for a signer whose
   * signature fails still uses requestOCSP.
   */
  public int generateESCSignDettached_NoVerify(byte[] p7In, byte[] dataIn, String pathCS, String passwordCS, Vector signerCertsOut, Vector certErrores, ByteArrayOutputStream responseTSTOut, Vector responseOCSPOut, ByteArrayOutputStream stampingDateOut)
  {
    int error = ConstantesErrores.OK;
       
    try
    {
      ByteArrayInputStream signedData = new ByteArrayInputStream (dataIn);
      ByteArrayInputStream baisP7 = new ByteArrayInputStream (p7In);
      AlgorithmID[] aids = {AlgorithmID.sha1, AlgorithmID.md2, AlgorithmID.md5, AlgorithmID.sha256, AlgorithmID.sha384, AlgorithmID.sha512 };
      SignedDataStream p7entrada = new SignedDataStream (signedData, aids); 
      ContentInfoStream cis = new ContentInfoStream(baisP7);
      InputStream dataIs = p7entrada.getInputStream();
      ByteArrayOutputStream baosData = new ByteArrayOutputStream ();
      StreamCopier scData = new StreamCopier(dataIs, baosData);
      scData.copyStream();
      p7entrada.decode (cis.getContentInputStream());
                
      SignerInfo[] signerInfos = p7entrada.getSignerInfos();
      
      //Verificar el TST
      ByteArrayOutputStream sn = new ByteArrayOutputStream();
      TSP tsp = new TSP();
      // Time stamp through requestTSP_NoVerify. A non-OK result again returns before any signer is
      // examined.
      error = tsp.requestTSP_NoVerify(p7In, responseTSTOut, stampingDateOut, sn, pathCS, passwordCS);
      
      if (error != ConstantesErrores.OK) return error;

      //Comprobación OCSP
      X509Certificate certSigner = null;
      AccesoOCSP ao = new AccesoOCSP();
      ao.setResponder(urlOCSP);
      ByteArrayOutputStream responseOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseValueOut = new ByteArrayOutputStream();
      
      //Comprobación CE
      GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passwordCS);
      
      int errorC = ConstantesErrores.OK;
      
      for (int i = 0; i < signerInfos.length; i++)
      {
        responseOut = new ByteArrayOutputStream();
        responseValueOut = new ByteArrayOutputStream();
        responseDateOut = new ByteArrayOutputStream();
        try
        {
          certSigner = p7entrada.verify(i);
          
          // The _NoVerify OCSP request fills the same three buffers, so the checks that follow are
          // unchanged.
          errorC = ao.requestOCSP_NoVerify(certSigner.toByteArray(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
                    
          // Same abort rule as the verifying version. An error with no response bytes discards all
          // earlier results and resets the time stamp outputs.
          if ((errorC != 0) && (responseOut.size() == 0)) {
            signerCertsOut.removeAllElements();
            responseOCSPOut.removeAllElements();
            certErrores.removeAllElements();
            
            responseTSTOut.reset();
            stampingDateOut.reset();
            
            return errorC;
          }
          
          if (errorC == ConstantesErrores.OK)
          {
            //encontro estado
            if (this.isDigitalSignature(certSigner.toByteArray()))
            {
              //si la firma            
              Vector vChain = new Vector();
              errorC = cs.getCertificateChain(certSigner, vChain);
              
              //Codigo 43 -> obtener cadena desde p7
              if (errorC == 43) {
                  X509Certificate[] chain = this.getCertificateChain(p7entrada.getCertificates(), certSigner);
                  
                  ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                  errorC = cs.getRoot(chain[chain.length-1], baosRoot);
                  if (errorC == ConstantesErrores.OK) {
                      //Anadir cadena
                      for (int j = 0; j < chain.length; j++)
                          vChain.addElement(chain[j]);
                      
                      //Anadir raiz encontrada
                      X509Certificate certRoot = new X509Certificate(baosRoot.toByteArray());
                      vChain.addElement(certRoot);
                  }
                  
                  baosRoot.close();
              }
              
              if (vChain.size() != 0)
              {
                //cadena no vacia
                X509Certificate[] chainPlusRoot = new X509Certificate[vChain.size()];
                vChain.copyInto(chainPlusRoot);
                                
                errorC = this.comprobar(chainPlusRoot);

                if (errorC == ConstantesErrores.OK)
                {
                  //cadena valida
                  X509Certificate[] chainSinUser = new X509Certificate[chainPlusRoot.length-1];
                                    
                  for (int k = 1; k < chainPlusRoot.length; k++)
                    chainSinUser[k-1] = chainPlusRoot[k];
                  
                  errorC = cs.comprobar(chainSinUser);
                  
                  if (errorC == ConstantesErrores.OK)
                  {
                    if (!responseValueOut.toString("ISO8859_1").toUpperCase().equals("GOOD")) {
                      errorC = ConstantesErrores.CERT_REV;
                      error = ConstantesErrores.ERR_VERIFYINGSIGN;
                    }
                  }
                  else
                  {
                    error = ConstantesErrores.ERR_VERIFYINGSIGN;
                  }
                }//if errorC == OK
                else 
                {
                  error = ConstantesErrores.ERR_VERIFYINGSIGN;
                }
              }//if vchain != 0
              else 
              {
                error = ConstantesErrores.ERR_VERIFYINGSIGN;
              }
            }//isDigitalSignature
            else 
            {
              //no es una firma
              error = ConstantesErrores.ERR_VERIFYINGSIGN;
              errorC = ConstantesErrores.NO_DIGITALSIGN;
            }
          }
          else 
          {
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
          }
          
          signerCertsOut.addElement(certSigner);
          responseOCSPOut.addElement(responseOut);
        }
        catch (SignatureException se)
        {
          error = ConstantesErrores.ERR_VERIFYINGSIGN;
          errorC = ConstantesErrores.SIGN_ERR;
          IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
          Principal is = ias.getIssuer();
          BigInteger sn1 = ias.getSerialNumber();
          X509Certificate[] certsP7 = p7entrada.getCertificates();
          X509Certificate falled = this.getCertificate(is, sn1, certsP7);
          // This lookup for the failed signer calls requestOCSP, not requestOCSP_NoVerify, unlike
          // the query at the top of the loop.
          int error2 = (falled == null) ? 0 : ao.requestOCSP(falled.getEncoded(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          if (error2 != 0) error = error2;
          responseOCSPOut.addElement(responseOut);
          signerCertsOut.addElement(falled);              
        }
        certErrores.addElement(new Integer(errorC));
      }//for signers
      
     
      signedData.close();
      baisP7.close();
      baosData.close();
      responseOut.close();
      responseDateOut.close();
      responseValueOut.close();      
    } //try
    catch (MalformedURLException murle)
    {
      murle.printStackTrace();
    }
    catch (IOException ioe)
    {
      error = ConstantesErrores.NO_ASN1_OBJECT;
    }
    catch (PKCSParsingException pkcspe)
    {
      error = ConstantesErrores.INCORRECT_P7;
    }
    catch (CertificateException ce)
    {
            ce.printStackTrace();
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
    }

    return error;  
  }
  
  /**
   * Stream form of the detached _NoVerify check, built like the stream overload above. The inputs
   * are buffered, the byte[] version is called, and the TST and date are copied out afterwards
   * whatever the result.
   */
  public int generateESCSignDettached_NoVerify(InputStream p7In, InputStream dataIn, String pathCS, String passwordCS, Vector signerCertsOut, Vector certErrores, OutputStream responseTSTOut, Vector responseOCSPOut, OutputStream stampingDateOut)
  {
    Miscelanea m = new Miscelanea();
    ByteArrayOutputStream responseTSTOut2 = new ByteArrayOutputStream();
    ByteArrayOutputStream stampingDateOut2 = new ByteArrayOutputStream();
    
    int error = generateESCSignDettached_NoVerify(m.inputStreamToBytes(p7In), m.inputStreamToBytes(dataIn), pathCS, passwordCS, signerCertsOut, certErrores, responseTSTOut2, responseOCSPOut, stampingDateOut2);
    
    try {
        responseTSTOut.write(responseTSTOut2.toByteArray());
        stampingDateOut.write(stampingDateOut2.toByteArray());
    } catch (IOException ioe) {
        ioe.printStackTrace();
    }
    
    return error;
  }

  /**
   * El objetivo del metodo es generar una firma atachada, con TimeStamping,
   * a partir de un fichero binario de entrada, y firmado con certificados 
   * correctos del EndEntity del IdHan.
   * El metodo devolvera tanto la firma correcta como si habido algun error en
   * el proceso. Ademas, devolvera todas las respuestas del OCSP que haya 
   * utilizado la libreria.
   * Ademas, chequeara los certificados presentes en la firma, utilizando para
   * ello el GeCEE, y utilizazndo tambien el OCSP.
   * Finalmente devuelve, una firma con los errores informativos.
   * 
   * @param p7In                 ByteArray del fichero firmado con el 
   *                             certificado con o sin errores.
   * @param pathCS               Contiene el directorio del contenedor seguro.
   * @param passwordCS           Es el password del contenedor seguro.
   * @param dataOut              ByteArrayOutputStream que se devulve con el
   *                             fichero sin la firma.
   * @param signerCertsOut       Contiene todos los certificados firmantes.
   * @param certErrores          Contiene todos los errores del certificado.
   * @param responseTSTOut       Contiene el TST devuelto.
   * @param responseOCSPOut      Contiene todos los OCSP devuelto.
   * @param stampingDateOut      Fecha de sellado en el TSA.
   * @return 0 en caso OK, o el error ocurrido.
   */
  public int generateESCSignAttached(byte[] p7In, String pathCS, String passwordCS, ByteArrayOutputStream dataOut, Vector signerCertsOut, Vector certErrores, ByteArrayOutputStream responseTSTOut, Vector responseOCSPOut, ByteArrayOutputStream stampingDateOut)
  {
    int error = ConstantesErrores.OK;
    
    try
    {
      ByteArrayInputStream baisP7 = new ByteArrayInputStream (p7In);
      ContentInfoStream cis = new ContentInfoStream(baisP7);
      // The cast requires the ContentInfo to carry SignedData. Any other content type throws
      // ClassCastException, which none of the catch blocks below handles.
      SignedDataStream p7entrada = (SignedDataStream)cis.getContent();
      InputStream dataIs = p7entrada.getInputStream();                

      // The signed content is copied to dataOut before anything else is checked, so the caller
      // gets it even when the time stamp or a signer fails. The copy also has to finish before
      // verify can compare digests.
      StreamCopier scData = new StreamCopier(dataIs, dataOut);
      scData.copyStream();
      
      SignerInfo[] signerInfos = p7entrada.getSignerInfos();
      
      //Verificar el TST
      ByteArrayOutputStream sn = new ByteArrayOutputStream();
      TSP tsp = new TSP();
      // The time stamp is taken over the complete input bytes, the embedded content included.
      error = tsp.requestTSP(p7In, responseTSTOut, stampingDateOut, sn, pathCS, passwordCS);
      
      if (error != ConstantesErrores.OK) return error;

      //Comprobación OCSP
      X509Certificate certSigner = null;
      AccesoOCSP ao = new AccesoOCSP();
      ao.setResponder(urlOCSP);
      ByteArrayOutputStream responseOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseValueOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
      
      //Comprobación CE
      GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passwordCS);
      
      int errorC = ConstantesErrores.OK;
            
      for (int i = 0; i < signerInfos.length; i++)
      {
        responseOut = new ByteArrayOutputStream();
        responseValueOut = new ByteArrayOutputStream();
        responseDateOut = new ByteArrayOutputStream();
        
        try
        {
          certSigner = p7entrada.verify(i);
          
          errorC = ao.requestOCSP(certSigner.toByteArray(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          
          // Abort rule as in the detached methods. With no response bytes, the vectors and the
          // time stamp outputs are cleared, while dataOut keeps the content already copied.
          if ((errorC != 0) && (responseOut.size() == 0)) {
            signerCertsOut.removeAllElements();
            responseOCSPOut.removeAllElements();
            certErrores.removeAllElements();
            
            responseTSTOut.reset();
            stampingDateOut.reset();
            
            return errorC;
          }
          
          if (errorC == ConstantesErrores.OK)
          {
            //encontro estado
            if (this.isDigitalSignature(certSigner.toByteArray()))
            {
              //si la firma            
              Vector vChain = new Vector();
              errorC = cs.getCertificateChain(certSigner, vChain);
              
              //Codigo 43 -> obtener cadena desde p7
              if (errorC == 43) {
                  // Same fallback through the embedded certificates as in the detached methods.
                  X509Certificate[] chain = this.getCertificateChain(p7entrada.getCertificates(), certSigner);
                  
                  ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                  errorC = cs.getRoot(chain[chain.length-1], baosRoot);
                  if (errorC == ConstantesErrores.OK) {
                      //Anadir cadena
                      for (int j = 0; j < chain.length; j++)
                          vChain.addElement(chain[j]);
                      
                      //Anadir raiz encontrada
                      X509Certificate certRoot = new X509Certificate(baosRoot.toByteArray());
                      vChain.addElement(certRoot);
                  }
                  
                  baosRoot.close();
              }
              
              if (vChain.size() != 0)
              {
                //cadena no vacia
                X509Certificate[] chainPlusRoot = new X509Certificate[vChain.size()];
                vChain.copyInto(chainPlusRoot);
                                
                errorC = this.comprobar(chainPlusRoot);

                if (errorC == ConstantesErrores.OK)
                {
                  //cadena valida
                  X509Certificate[] chainSinUser = new X509Certificate[chainPlusRoot.length-1];
                                    
                  for (int k = 1; k < chainPlusRoot.length; k++)
                    chainSinUser[k-1] = chainPlusRoot[k];
                  
                  errorC = cs.comprobar(chainSinUser);
                  
                  if (errorC == ConstantesErrores.OK)
                  {
                    if (!responseValueOut.toString("ISO8859_1").toUpperCase().equals("GOOD")) {
                      errorC = ConstantesErrores.CERT_REV;
                      error = ConstantesErrores.ERR_VERIFYINGSIGN;
                    }
                  }
                  else
                  {
                    error = ConstantesErrores.ERR_VERIFYINGSIGN;
                  }
                }//if errorC == OK
                else 
                {
                  error = ConstantesErrores.ERR_VERIFYINGSIGN;
                }
              }
              else 
              {
                error = ConstantesErrores.ERR_VERIFYINGSIGN;
                // Unlike the detached methods, an empty chain is always recorded here as 43,
                // replacing any code returned by getRoot.
                errorC = 43;
              }
            }//isDigitalSignature
            else 
            {
              //no es una firma
              error = ConstantesErrores.ERR_VERIFYINGSIGN;
              errorC = ConstantesErrores.NO_DIGITALSIGN;
            }
          }
          else 
          {
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
          }
          
          signerCertsOut.addElement(certSigner);
          responseOCSPOut.addElement(responseOut);
        }
        catch (SignatureException se)
        {
          errorC = ConstantesErrores.SIGN_ERR;
          error = ConstantesErrores.ERR_VERIFYINGSIGN;
          IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
          Principal is = ias.getIssuer();
          BigInteger sn1 = ias.getSerialNumber();
          X509Certificate[] certsP7 = p7entrada.getCertificates();
          X509Certificate falled = this.getCertificate(is, sn1, certsP7);
          int error2 = (falled == null) ? 0 : ao.requestOCSP(falled.getEncoded(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          if (error2 != 0) error = error2;
          responseOCSPOut.addElement(responseOut);
          signerCertsOut.addElement(falled);
        }
        certErrores.addElement(new Integer(errorC));
      }//for signers


      // dataIs and sn are closed here as well. The caller's dataOut is left open.
      baisP7.close();
      dataIs.close();
      sn.close();
      responseOut.close();
      responseValueOut.close();
      responseDateOut.close();  
    } //try
    catch (MalformedURLException murle)
    {
      murle.printStackTrace();
    }
    catch (IOException ioe)
    {
      error = ConstantesErrores.NO_ASN1_OBJECT;
    }
    catch (PKCSParsingException pkcspe)
    {
      error = ConstantesErrores.INCORRECT_P7;
    }
    catch (CertificateException ce)
    {
            ce.printStackTrace();
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
    }
    
    return error;
  } //generateESCSignAttached
 
  /**
   * Stream form of the attached check. Instead of delegating to the byte[] version, it repeats the
   * flow. The PKCS#7 is read fully once, then given to the parser and to the time stamp step as
   * two separate streams over the same bytes.
   */
  public int generateESCSignAttached(InputStream p7In, String pathCS, String passwordCS, OutputStream dataOut, Vector signerCertsOut, Vector certErrores, OutputStream responseTSTOut, Vector responseOCSPOut, OutputStream stampingDateOut)
  {
    int error = ConstantesErrores.OK;
    
    try
    {
      byte[] p7 = new Miscelanea().inputStreamToBytes(p7In);
      ContentInfoStream cis = new ContentInfoStream(new ByteArrayInputStream(p7));
      SignedDataStream p7entrada = (SignedDataStream)cis.getContent();
      InputStream dataIs = p7entrada.getInputStream();                

      StreamCopier scData = new StreamCopier(dataIs, dataOut);
      scData.copyStream();
      
      SignerInfo[] signerInfos = p7entrada.getSignerInfos();
      
      //Verificar el TST
      ByteArrayOutputStream sn = new ByteArrayOutputStream();
      TSP tsp = new TSP();
      // A fresh stream over the buffered bytes, so the time stamp step sees the PKCS#7 from its
      // first byte.
      error = tsp.requestTSP(new ByteArrayInputStream(p7), responseTSTOut, stampingDateOut, sn, pathCS, passwordCS);
      
      if (error != ConstantesErrores.OK) return error;

      //Comprobación OCSP
      X509Certificate certSigner = null;
      AccesoOCSP ao = new AccesoOCSP();
      ao.setResponder(urlOCSP);
      ByteArrayOutputStream responseOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseValueOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
      
      //Comprobación CE
      GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passwordCS);
      
      int errorC = ConstantesErrores.OK;
            
      for (int i = 0; i < signerInfos.length; i++)
      {
        responseOut = new ByteArrayOutputStream();
        responseValueOut = new ByteArrayOutputStream();
        responseDateOut = new ByteArrayOutputStream();
        
        try
        {
          certSigner = p7entrada.verify(i);
          
          errorC = ao.requestOCSP(certSigner.toByteArray(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          
          // Only the vectors are cleared on this abort. A plain OutputStream has no reset, so
          // whatever requestTSP wrote to responseTSTOut and stampingDateOut stays there.
          if ((errorC != 0) && (responseOut.size() == 0)) {
            signerCertsOut.removeAllElements();
            responseOCSPOut.removeAllElements();
            certErrores.removeAllElements();
            
            return errorC;
          }
          
          if (errorC == ConstantesErrores.OK)
          {
            //encontro estado
            if (this.isDigitalSignature(certSigner.toByteArray()))
            {
              //si la firma            
              Vector vChain = new Vector();
              errorC = cs.getCertificateChain(certSigner, vChain);
              
              //Codigo 43 -> obtener cadena desde p7
              if (errorC == 43) {
                  X509Certificate[] chain = this.getCertificateChain(p7entrada.getCertificates(), certSigner);
                  
                  ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                  errorC = cs.getRoot(chain[chain.length-1], baosRoot);
                  if (errorC == ConstantesErrores.OK) {
                      //Anadir cadena
                      for (int j = 0; j < chain.length; j++)
                          vChain.addElement(chain[j]);
                      
                      //Anadir raiz encontrada
                      X509Certificate certRoot = new X509Certificate(baosRoot.toByteArray());
                      vChain.addElement(certRoot);
                  }
                  
                  baosRoot.close();
              }
              
              if (vChain.size() != 0)
              {
                //cadena no vacia
                X509Certificate[] chainPlusRoot = new X509Certificate[vChain.size()];
                vChain.copyInto(chainPlusRoot);
                                
                errorC = this.comprobar(chainPlusRoot);

                if (errorC == ConstantesErrores.OK)
                {
                  //cadena valida
                  X509Certificate[] chainSinUser = new X509Certificate[chainPlusRoot.length-1];
                                    
                  for (int k = 1; k < chainPlusRoot.length; k++)
                    chainSinUser[k-1] = chainPlusRoot[k];
                  
                  errorC = cs.comprobar(chainSinUser);
                  
                  if (errorC == ConstantesErrores.OK)
                  {
                    if (!responseValueOut.toString("ISO8859_1").toUpperCase().equals("GOOD")) {
                      errorC = ConstantesErrores.CERT_REV;
                      error = ConstantesErrores.ERR_VERIFYINGSIGN;
                    }
                  }
                  else
                  {
                    error = ConstantesErrores.ERR_VERIFYINGSIGN;
                  }
                }//if errorC == OK
                else 
                {
                  error = ConstantesErrores.ERR_VERIFYINGSIGN;
                }
              }
              else 
              {
                error = ConstantesErrores.ERR_VERIFYINGSIGN;
                // Empty chain recorded as 43, as in the byte[] attached version.
                errorC = 43;
              }
            }//isDigitalSignature
            else 
            {
              //no es una firma
              error = ConstantesErrores.ERR_VERIFYINGSIGN;
              errorC = ConstantesErrores.NO_DIGITALSIGN;
            }
          }
          else 
          {
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
          }
          
          signerCertsOut.addElement(certSigner);
          responseOCSPOut.addElement(responseOut);
        }
        catch (SignatureException se)
        {
          errorC = ConstantesErrores.SIGN_ERR;
          error = ConstantesErrores.ERR_VERIFYINGSIGN;
          IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
          Principal is = ias.getIssuer();
          BigInteger sn1 = ias.getSerialNumber();
          X509Certificate[] certsP7 = p7entrada.getCertificates();
          X509Certificate falled = this.getCertificate(is, sn1, certsP7);
          int error2 = (falled == null) ? 0 : ao.requestOCSP(falled.getEncoded(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          if (error2 != 0) error = error2;
          responseOCSPOut.addElement(responseOut);
          signerCertsOut.addElement(falled);
        }
        certErrores.addElement(new Integer(errorC));
      }//for signers

      // p7In and dataOut stay open, and closing them is left to the caller.
      dataIs.close();
      sn.close();
      responseOut.close();
      responseValueOut.close();
      responseDateOut.close();        
    } //try
    catch (MalformedURLException murle)
    {
      murle.printStackTrace();
    }
    catch (IOException ioe)
    {
      error = ConstantesErrores.NO_ASN1_OBJECT;
    }
    catch (PKCSParsingException pkcspe)
    {
      error = ConstantesErrores.INCORRECT_P7;
    }
    catch (CertificateException ce)
    {
            ce.printStackTrace();
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
    }    
    return error;
  } //generateESCSignAttached(stream)

  /**
   * Attached check that uses requestTSP_NoVerify and requestOCSP_NoVerify for the time stamp and
   * for the first OCSP query of each signer. Otherwise it follows generateESCSignAttached step by
   * step, including the 43 code for an empty chain.
   */
  public int generateESCSignAttached_NoVerify(byte[] p7In, String pathCS, String passwordCS, ByteArrayOutputStream dataOut, Vector signerCertsOut, Vector certErrores, ByteArrayOutputStream responseTSTOut, Vector responseOCSPOut, ByteArrayOutputStream stampingDateOut)
  {
    int error = ConstantesErrores.OK;
    
    try
    {
      ByteArrayInputStream baisP7 = new ByteArrayInputStream (p7In);
      ContentInfoStream cis = new ContentInfoStream(baisP7);
      SignedDataStream p7entrada = (SignedDataStream)cis.getContent();
      InputStream dataIs = p7entrada.getInputStream();                

      StreamCopier scData = new StreamCopier(dataIs, dataOut);
      scData.copyStream();
      
      SignerInfo[] signerInfos = p7entrada.getSignerInfos();
      
      //Verificar el TST
      ByteArrayOutputStream sn = new ByteArrayOutputStream();
      TSP tsp = new TSP();
      error = tsp.requestTSP_NoVerify(p7In, responseTSTOut, stampingDateOut, sn, pathCS, passwordCS);
      
      if (error != ConstantesErrores.OK) return error;

      //Comprobación OCSP
      X509Certificate certSigner = null;
      AccesoOCSP ao = new AccesoOCSP();
      ao.setResponder(urlOCSP);
      ByteArrayOutputStream responseOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseValueOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
      
      //Comprobación CE
      GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passwordCS);
      
      int errorC = ConstantesErrores.OK;
            
      for (int i = 0; i < signerInfos.length; i++)
      {
        responseOut = new ByteArrayOutputStream();
        responseValueOut = new ByteArrayOutputStream();
        responseDateOut = new ByteArrayOutputStream();
        
        try
        {
          certSigner = p7entrada.verify(i);
          
          // OCSP status through the _NoVerify request. The buffers feed the same tests as in the
          // verifying version.
          errorC = ao.requestOCSP_NoVerify(certSigner.toByteArray(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          
          if ((errorC != 0) && (responseOut.size() == 0)) {
            signerCertsOut.removeAllElements();
            responseOCSPOut.removeAllElements();
            certErrores.removeAllElements();
            
            responseTSTOut.reset();
            stampingDateOut.reset();
            
            return errorC;
          }
          
          if (errorC == ConstantesErrores.OK)
          {
            //encontro estado
            if (this.isDigitalSignature(certSigner.toByteArray()))
            {
              //si la firma            
              Vector vChain = new Vector();
              errorC = cs.getCertificateChain(certSigner, vChain);
              
              //Codigo 43 -> obtener cadena desde p7
              if (errorC == 43) {
                  X509Certificate[] chain = this.getCertificateChain(p7entrada.getCertificates(), certSigner);
                  
                  ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                  errorC = cs.getRoot(chain[chain.length-1], baosRoot);
                  if (errorC == ConstantesErrores.OK) {
                      //Anadir cadena
                      for (int j = 0; j < chain.length; j++)
                          vChain.addElement(chain[j]);
                      
                      //Anadir raiz encontrada
                      X509Certificate certRoot = new X509Certificate(baosRoot.toByteArray());
                      vChain.addElement(certRoot);
                  }
                  
                  baosRoot.close();
              }
              
              if (vChain.size() != 0)
              {
                //cadena no vacia
                X509Certificate[] chainPlusRoot = new X509Certificate[vChain.size()];
                vChain.copyInto(chainPlusRoot);
                                
                errorC = this.comprobar(chainPlusRoot);

                if (errorC == ConstantesErrores.OK)
                {
                  //cadena valida
                  X509Certificate[] chainSinUser = new X509Certificate[chainPlusRoot.length-1];
                                    
                  for (int k = 1; k < chainPlusRoot.length; k++)
                    chainSinUser[k-1] = chainPlusRoot[k];
                  
                  errorC = cs.comprobar(chainSinUser);
                  
                  if (errorC == ConstantesErrores.OK)
                  {
                    if (!responseValueOut.toString("ISO8859_1").toUpperCase().equals("GOOD")) {
                      errorC = ConstantesErrores.CERT_REV;
                      error = ConstantesErrores.ERR_VERIFYINGSIGN;
                    }
                  }
                  else
                  {
                    error = ConstantesErrores.ERR_VERIFYINGSIGN;
                  }
                }//if errorC == OK
                else 
                {
                  error = ConstantesErrores.ERR_VERIFYINGSIGN;
                }
              }
              else 
              {
                error = ConstantesErrores.ERR_VERIFYINGSIGN;
                errorC = 43;
              }
            }//isDigitalSignature
            else 
            {
              //no es una firma
              error = ConstantesErrores.ERR_VERIFYINGSIGN;
              errorC = ConstantesErrores.NO_DIGITALSIGN;
            }
          }
          else 
          {
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
          }
          
          signerCertsOut.addElement(certSigner);
          responseOCSPOut.addElement(responseOut);
        }
        catch (SignatureException se)
        {
          errorC = ConstantesErrores.SIGN_ERR;
          error = ConstantesErrores.ERR_VERIFYINGSIGN;
          IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
          Principal is = ias.getIssuer();
          BigInteger sn1 = ias.getSerialNumber();
          X509Certificate[] certsP7 = p7entrada.getCertificates();
          X509Certificate falled = this.getCertificate(is, sn1, certsP7);
          // As in the detached _NoVerify method, the lookup for a failed signer uses requestOCSP.
          int error2 = (falled == null) ? 0 : ao.requestOCSP(falled.getEncoded(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          if (error2 != 0) error = error2;
          responseOCSPOut.addElement(responseOut);
          signerCertsOut.addElement(falled);
        }
        certErrores.addElement(new Integer(errorC));
      }//for signers


      baisP7.close();
      dataIs.close();
      sn.close();
      responseOut.close();
      responseValueOut.close();
      responseDateOut.close();        
    } //try
    catch (MalformedURLException murle)
    {
      murle.printStackTrace();
    }
    catch (IOException ioe)
    {
      error = ConstantesErrores.NO_ASN1_OBJECT;
    }
    catch (PKCSParsingException pkcspe)
    {
      error = ConstantesErrores.INCORRECT_P7;
    }
    catch (CertificateException ce)
    {
            ce.printStackTrace();
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
    }
    
    return error;
  }
  
  /**
   * Stream form of the attached _NoVerify check. Like the verifying stream version, it buffers the
   * PKCS#7 once and does not reset the output streams when OCSP aborts.
   */
  public int generateESCSignAttached_NoVerify(InputStream p7In, String pathCS, String passwordCS, OutputStream dataOut, Vector signerCertsOut, Vector certErrores, OutputStream responseTSTOut, Vector responseOCSPOut, OutputStream stampingDateOut)
  {
    int error = ConstantesErrores.OK;
    
    try
    {
      byte[] p7 = new Miscelanea().inputStreamToBytes(p7In);
      ContentInfoStream cis = new ContentInfoStream(new ByteArrayInputStream(p7));
      SignedDataStream p7entrada = (SignedDataStream)cis.getContent();
      InputStream dataIs = p7entrada.getInputStream();                

      StreamCopier scData = new StreamCopier(dataIs, dataOut);
      scData.copyStream();
      
      SignerInfo[] signerInfos = p7entrada.getSignerInfos();
      
      //Verificar el TST
      ByteArrayOutputStream sn = new ByteArrayOutputStream();
      TSP tsp = new TSP();
      // Fresh stream over the buffered bytes for the time stamp, as in the attached stream method.
      error = tsp.requestTSP_NoVerify(new ByteArrayInputStream(p7), responseTSTOut, stampingDateOut, sn, pathCS, passwordCS);
      
      if (error != ConstantesErrores.OK) return error;

      //Comprobación OCSP
      X509Certificate certSigner = null;
      AccesoOCSP ao = new AccesoOCSP();
      ao.setResponder(urlOCSP);
      ByteArrayOutputStream responseOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseValueOut = new ByteArrayOutputStream();
      ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream();
      
      //Comprobación CE
      GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passwordCS);
      
      int errorC = ConstantesErrores.OK;
            
      for (int i = 0; i < signerInfos.length; i++)
      {
        responseOut = new ByteArrayOutputStream();
        responseValueOut = new ByteArrayOutputStream();
        responseDateOut = new ByteArrayOutputStream();
        
        try
        {
          certSigner = p7entrada.verify(i);
          
          errorC = ao.requestOCSP_NoVerify(certSigner.toByteArray(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          
          // This abort path clears only the three vectors.
          if ((errorC != 0) && (responseOut.size() == 0)) {
            signerCertsOut.removeAllElements();
            responseOCSPOut.removeAllElements();
            certErrores.removeAllElements();
            
            return errorC;
          }
          
          if (errorC == ConstantesErrores.OK)
          {
            //encontro estado
            if (this.isDigitalSignature(certSigner.toByteArray()))
            {
              //si la firma 
              Vector vChain = new Vector();
              errorC = cs.getCertificateChain(certSigner, vChain);
              
              //Codigo 43 -> obtener cadena desde p7
              if (errorC == 43) {
                  X509Certificate[] chain = this.getCertificateChain(p7entrada.getCertificates(), certSigner);
                  
                  ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                  errorC = cs.getRoot(chain[chain.length-1], baosRoot);
                  if (errorC == ConstantesErrores.OK) {
                      //Anadir cadena
                      for (int j = 0; j < chain.length; j++)
                          vChain.addElement(chain[j]);
                      
                      //Anadir raiz encontrada
                      X509Certificate certRoot = new X509Certificate(baosRoot.toByteArray());
                      vChain.addElement(certRoot);
                  }
                  
                  baosRoot.close();
              }
              
              if (vChain.size() != 0)
              {
                //cadena no vacia
                X509Certificate[] chainPlusRoot = new X509Certificate[vChain.size()];
                vChain.copyInto(chainPlusRoot);
                                
                errorC = this.comprobar(chainPlusRoot);

                if (errorC == ConstantesErrores.OK)
                {
                  //cadena valida
                  X509Certificate[] chainSinUser = new X509Certificate[chainPlusRoot.length-1];
                                    
                  for (int k = 1; k < chainPlusRoot.length; k++)
                    chainSinUser[k-1] = chainPlusRoot[k];
                  
                  errorC = cs.comprobar(chainSinUser);
                  
                  if (errorC == ConstantesErrores.OK)
                  {
                    if (!responseValueOut.toString("ISO8859_1").toUpperCase().equals("GOOD")) {
                      errorC = ConstantesErrores.CERT_REV;
                      error = ConstantesErrores.ERR_VERIFYINGSIGN;
                    }
                  }
                  else
                  {
                    error = ConstantesErrores.ERR_VERIFYINGSIGN;
                  }
                }//if errorC == OK
                else 
                {
                  error = ConstantesErrores.ERR_VERIFYINGSIGN;
                }
              }
              else 
              {
                error = ConstantesErrores.ERR_VERIFYINGSIGN;
                errorC = 43;
              }
            }//isDigitalSignature
            else 
            {
              //no es una firma
              error = ConstantesErrores.ERR_VERIFYINGSIGN;
              errorC = ConstantesErrores.NO_DIGITALSIGN;
            }
          }
          else 
          {
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
          }
          
          signerCertsOut.addElement(certSigner);
          responseOCSPOut.addElement(responseOut);
        }
        catch (SignatureException se)
        {
          errorC = ConstantesErrores.SIGN_ERR;
          error = ConstantesErrores.ERR_VERIFYINGSIGN;
          IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
          Principal is = ias.getIssuer();
          BigInteger sn1 = ias.getSerialNumber();
          X509Certificate[] certsP7 = p7entrada.getCertificates();
          X509Certificate falled = this.getCertificate(is, sn1, certsP7);
          int error2 = (falled == null) ? 0 : ao.requestOCSP(falled.getEncoded(), pathCS, passwordCS, responseOut, responseDateOut, responseValueOut);
          if (error2 != 0) error = error2;
          responseOCSPOut.addElement(responseOut);
          signerCertsOut.addElement(falled);
        }
        certErrores.addElement(new Integer(errorC));
      }//for signers


      // Only the content stream is closed here.
      dataIs.close();          
    } //try
    catch (MalformedURLException murle)
    {
      murle.printStackTrace();
    }
    catch (IOException ioe)
    {
      error = ConstantesErrores.NO_ASN1_OBJECT;
    }
    catch (PKCSParsingException pkcspe)
    {
      error = ConstantesErrores.INCORRECT_P7;
    }
    catch (CertificateException ce)
    {
            ce.printStackTrace();
            error = ConstantesErrores.ERR_VERIFYINGSIGN;
    }    
    return error;
  }
    
  /**
   * Builds the issuer path of cert from the certificates in cadenaIn, signer first. Each pass
   * scans cadenaIn for a certificate whose subject DN equals the current issuer DN, appends a
   * copy, makes it current and restarts at index 0. It stops when no issuer is found or the issuer
   * is already in the path. It also stops when the issuer is self-signed, in which case that root
   * is removed again. Element 0 is always cert, so the array is never empty.
   */
  private X509Certificate[] getCertificateChain(X509Certificate[] cadenaIn, X509Certificate cert) {
      int z;
      X509Certificate certificado;
      
      Vector v = new Vector();
      v.addElement(cert);
      
      try {
          int i = 0;
          while (i < cadenaIn.length) {
              // Each candidate is re-created from its encoding, and matching uses DN equality
              // only, without any signature check.
              certificado = new X509Certificate(cadenaIn[i].toByteArray());
              
              if (cert.getIssuerDN().equals(certificado.getSubjectDN())) {
                  // Si el emisor ya esta en la cadena (certificados que se emiten entre si), se termina
                  if (v.contains(certificado))
                      break;
                  v.addElement(new X509Certificate(certificado.toByteArray()));
                  if (certificado.getSubjectDN().equals(certificado.getIssuerDN())) {
                      // The self-signed root is dropped because the callers append the root that
                      // getRoot returns. Trace with cadenaIn [R, U, S]: S matches U's issuer and
                      // is added; the scan restarts, and R matches S's issuer, is added, then
                      // removed as self-signed, giving [U, S].
                      v.removeElementAt(v.size() - 1);
                      break;
                  }
                  
                  // Buscar el emisor del nuevo certificado desde el principio
                  i = 0;
                  // cert now names the newest issuer, so the next scan looks for its issuer.
                  cert = new X509Certificate(certificado.toByteArray());
              } else {
                  i++;
              }
          }
      } catch (CertificateException ce) {
          // A decoding failure stops the search, and the part of the path built so far is still
          // returned.
          System.err.println(ce);
      }
      
      X509Certificate[] cadenaSalida = new X509Certificate[v.size()];
      for (z = 0; z < v.size(); z++)
          cadenaSalida[z] = (X509Certificate)v.elementAt(z);
      
      return cadenaSalida;
  }
  
  /**
   * Finds the embedded certificate with the given issuer DN and serial number, the identifiers a
   * SignerInfo carries. The first match wins, and an empty array gives null.
   */
  private X509Certificate getCertificate(Principal is, BigInteger sn, X509Certificate[] certP7)
  {
    boolean encontrado = false;
    X509Certificate salida = null;

    for (int i = 0; (i < certP7.length) && (!encontrado); i++)
    {
      salida = certP7[i];
      if ((salida.getIssuerDN().equals(is)) && (salida.getSerialNumber().equals(sn)))
        encontrado = true;
    }

    // The ternary is needed because salida holds the last certificate examined even when none
    // matched.
    return (encontrado)?salida:null;
  }

  /**
   * Decides whether the certificate may sign, using the KeyUsage bits in the standard X.509 order.
   * In that order, index 0 is digitalSignature and index 1 is nonRepudiation.
   */
  private boolean isDigitalSignature(byte[] certificado) {
    boolean digitalSignature = false;
    
    try {
      X509Certificate cert = new X509Certificate(certificado);
      // getKeyUsage gives null when the extension is absent. Once the policy was read, indexing it
      // then throws NullPointerException, which the generic catch turns into false.
      boolean[] b = cert.getKeyUsage();

      ByteArrayOutputStream politicaOID = new ByteArrayOutputStream();
      ByteArrayOutputStream userNotice = new ByteArrayOutputStream();
      AutenticacionFuerte af = new AutenticacionFuerte();
      // The certificate policy decides which bit counts. If the policy cannot be extracted, the
      // method returns false whatever the key usage says.
      int error = af.extractPolicy(certificado, politicaOID, userNotice);
      String politica = politicaOID.toString("ISO8859_1");
      // The two eDNI policies require the nonRepudiation bit, and any other policy uses the
      // digitalSignature bit.
      if (error == 0) {
        //eDNI
        if ((politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_A)) || (politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_F)))
          digitalSignature = b[1];
        else
          digitalSignature = b[0];
      }
            
      return digitalSignature;
    } catch (CertificateException ce) {
      System.err.println(ce);
      return false;
    } catch (Exception e) {
      System.err.println(e);
      // Any other failure, including a null key usage array, is printed and treated as a
      // certificate that cannot sign.
      return false;
    }
  }
  
  /**
   * Local chain check on the first certificate only, since the loop runs once, for i = 0. Validity
   * dates are checked against the current time. Then the signature is checked with the next
   * certificate's public key, or as self-signed when the array holds one element.
   */
  private int comprobar(X509Certificate[] certChain)
  {
    int error = 0;
    
    for (int i = 0; i < 1; i++)
    {
      // An expired certificate gives 32 and one not yet valid gives 33, but the signature is still
      // checked afterwards. A signature failure replaces these with its own code.
      try
      {
        //Comprobar validez del primer certificado
        certChain[i].checkValidity();
      } catch (CertificateExpiredException cee) { error = 32;
      } catch (CertificateNotYetValidException cnyve) { error = 33;
      }
      
      // Signature problems return at once: 28 for a certificate error, 27 for an unknown
      // algorithm, 35 for an invalid key, 25 for a missing provider, 34 for a bad signature.
      // Example: an expired U correctly signed by S returns 32, while a U not signed by S returns
      // 34.
      try
      {
        //Comprobar firma con la clave del emisor, o autofirmada si es el ultimo
        if (i < certChain.length-1)
          certChain[i].verify(certChain[i+1].getPublicKey());
        else
          certChain[i].verify();
      } catch (CertificateException ce) { error = 28; return error;
      } catch (NoSuchAlgorithmException nsae) { error = 27; return error;
      } catch (InvalidKeyException ike) { error = 35; return error;
      } catch (NoSuchProviderException nspe) { error = 25; return error;
      } catch (SignatureException se) { error = 34; return error;
      }
    }//fi for
    
    return error;
  }
  
  /**
   * Sets the responder for later verifications. The value is read at the start of each
   * verification, so a change affects only calls made after it.
   */
  public void setResponder(String urlOCSP)
  {
    this.urlOCSP = urlOCSP;
  }
  
  /**
   * Returns urlOCSP to its initial empty value.
   */
  public void deleteResponder()
  {
    this.urlOCSP = "";
  }
  
  /**
   * Selecciona el OCSP de desarrollo o de produccion segun la URL de la TSA
   * guardada en el contenedor seguro.
   */
  public int setResponderTSA(String path, String pass) {
      // Reads the TSA URL from the container opened with path and pass. A nonzero code from
      // getURLTSA is returned unchanged, and urlOCSP is left as it was.
      GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(path, pass);
      ByteArrayOutputStream uri = new ByteArrayOutputStream();
      int error = cs.getURLTSA(uri);
      if (error == 0) {
          try {
            String tempUri = uri.toString("ISO8859_1");
            // Substring test: any URL containing tsades selects the development responder, and
            // every other URL selects the production one.
            if (tempUri.indexOf("tsades") != -1) this.urlOCSP = this.urlOCSPDes;
            else this.urlOCSP = this.urlOCSPProd;
          } catch (IOException ioe) { 
              // A failure to decode the stored URL returns 1024 without changing urlOCSP.
              return 1024; 
          }
      } else return error;
      
      // 0 means urlOCSP now holds one of the two fixed responders.
      return 0;
  }
  
}
