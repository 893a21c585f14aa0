package com.belvadex.firmaelectronica;

import com.belvadex.autenticacionfuerte.AutenticacionFuerte;
import com.belvadex.autenticacionfuerte.CtesAutenticacion;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RSACipherProvider;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Vector;

/**Clase que implementa todas las operaciones relacionadas con la firma electrónica
 * de ficheros.
 * <p>
 * <p>En est&aacute; clase se recogen los distintos m&eacute;todos para realizar los procesos de
 * firma electr&oacute;nica. Los m&eacute;todos devuelven un c&oacute;digo de error (0 si no hay error).
 *
 */
public class FirmaElectronica {
    /*
	 * URL del servidor OCSP. Vacía por defecto.
	 */
    protected String urlOCSP = "";
    private String urlOCSPDes = "http://ocspdes.firma-ca.example:8094";
    private String urlOCSPProd = "http://ocsp.firma-ca.example:8094";


    /**Constructor de la clase FirmaElectronica
     * <p>
     * <p>Se encarga de a&ntilde;adir al proveedor IAIK a la lista de proveedores de Java para poder trabajar
     * con sus clases y m&eacute;todos.
     */
    public FirmaElectronica() {
        //Inicializando el proveedor
        new IAIK();
        // The provider must be registered before any verification, because the verify methods ask
        // RSACipherProvider for the provider named IAIK.
        IAIK.addAsProvider(false);

    }

    /**M&eacute;todo que realiza una firma detached del hash pasado por par&aacute;metro. En el fichero p7 se inserta el hash firmado junto con el fichero que
     * contiene el hash, sin codificar en el mismo.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>sN_dN</b>: 		N&uacute;mero de serie del certificado o DN. Depende del booleano bDN
     * 						  que lo indique el que se haya trabajado con un n&uacute;mero de
     * 						  serie o con un DN.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 			Datos de los que se desea realizar una firma detached. El hash debe contruirse a partir del inputStream data.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 		Password para acceder al key store.
     * <br><b>p7In</b>: 			Si existe p7In. Se incluye la nueva firma en ese
     * 						  p7.
     * <br><b>p7</b>: 			Objeto p7 en que se desea guardar el fichero.
     * <br><b>bDN</b>: 			Indica si se desea trabajar con un n&uacute;mero de
     * 						  serie («false») o con un DN («true»).
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signHashDettached(String issuerIn, String sN_dN, AlgorithmID signAlgorithm,
                                 byte[] data, String pathCS, String password, byte[] p7In,
                                 ByteArrayOutputStream p7, boolean bDN) {

        // Hash and data signing share one path; only the algorithm and the bytes passed in differ.
        return signDettached(issuerIn, sN_dN, signAlgorithm, data, pathCS, password, p7In, p7, bDN);
    }


    /**M&eacute;todo que realiza una firma detached de los datos pasados por par&aacute;metro. En el fichero p7 se insertan los datos firmados (s&oacute;lo el hash)
     * separados del fichero.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>sN_dN</b>: 		N&uacute;mero de serie del certificado o DN. Depende del booleano bDN
     * 						  que lo indique el que se haya trabajado con un n&uacute;mero de
     * 						  serie o con un DN.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <br><b>p7In</b>: 		Si existe p7In. Se incluye la nueva firma en ese
     * 						  p7.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <br><b>bDN</b>: 		Indica si se desea trabajar con un n&uacute;mero de
     * 						  serie («false») o con un DN («true»).
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signDettached(String issuerIn, String sN_dN, AlgorithmID signAlgorithm,
                             byte[] data, String pathCS, String password, byte[] p7In,
                             ByteArrayOutputStream p7, boolean bDN) {

        int error = 0;
        // With bDN false, sN_dN is already a serial number and is passed through unchanged.
        if (!bDN) {
            error = signDettached(issuerIn, sN_dN, signAlgorithm, data, pathCS, password, p7In, p7);
        } else {
            //Obteniendo el número de serie
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);
            ByteArrayOutputStream certArray = new ByteArrayOutputStream();
            // With bDN set, sN_dN is a DN. The certificate is found by issuer and subject, and its
            // serial number is passed on as decimal text. Example: a serial of 0x1F is passed as
            // "31".
            error = cs.getCertIssuerSubjectCS(issuerIn, sN_dN, certArray);
            // A nonzero code from the container is returned unchanged.
            if (error != 0)
                return error;
            String snIn = "";
            try {
                X509Certificate cert0 = new X509Certificate(certArray.toByteArray());
                snIn = cert0.getSerialNumber().toString();

            } catch (CertificateException ce) {
                error = 413;
                return error;
            }
            if (snIn.equals("")) {
                error = 413;
                return error;
            }
            //Invocando al método que hace una firma detached con número de serie.
            error = signDettached(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7In, p7);
        }
        return error;
    }

    /**M&eacute;todo que realiza una firma detached del hash pasado por par&aacute;metro. En el fichero p7 se inserta el hash firmado junto con el fichero que
     * contiene el hash, sin codificar en el mismo.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>snIn</b>: 	N&uacute;mero de serie del certificado a utilizar para firmar el hash.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 			Datos de los que se desea realizar una firma detached. El hash debe contruirse a partir del inputStream data.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 		Password para acceder al key store.
     * <br><b>p7In</b>: 			Si existe p7In. Se incluye la nueva firma en ese
     * 						  p7.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signHashDettached(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                                 byte[] data, String pathCS, String password, byte[] p7In,
                                 ByteArrayOutputStream p7) {
		/*
		 * En este caso, la única diferencia existente entre un hash y una firma de cualquier
		 * otro fichero; es el AlgorithmID que se pasa para firmar el fichero. El resto es
		 * totalmente igual.
		 *
		 */
        return signDettached(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7In, p7);
    }

    /**M&eacute;todo que realiza una firma detached de los datos pasados por par&aacute;metro. En el fichero p7 se insertan los datos firmados (s&oacute;lo el hash),
     * separados del fichero.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>snIn</b>: 		N&uacute;mero de serie del certificado a utilizar para firmar el hash.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <br><b>p7In</b>: 		Si existe p7In. Se incluye la nueva firma en ese
     * 						  p7.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signDettached(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                             byte[] data, String pathCS, String password, byte[] p7In,
                             ByteArrayOutputStream p7) {
        int error = 0;
        try {
            //Caso de que se vaya a generar el pkcs7 desde 0.
            if (p7In == null) {
                //Se invoca al método común para todos los tipos de firmas de los fichero (modo detached).
                error = sign(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7, 2);
                return error;
            } else {
				/*
				 *	Caso de que se vaya a incluir una firma nueva a un p7 en el que ya hay
				 * firmas de otro/s certificado/s.
				 *
				 *		En este caso se recogen los certificados insertados en el p7.in.
				 */

                ByteArrayInputStream p7Signed = new ByteArrayInputStream(data);
                ByteArrayInputStream p7In2 = new ByteArrayInputStream(p7In);
                // p7In is parsed as the existing PKCS#7, while data supplies the detached content
                // its signatures were made over.
                ContentInfoStream cis2 = new ContentInfoStream(p7In2);
                // This list fixes which digest algorithms are computed over the content. A signer
                // already in p7In that used any other digest algorithm has no matching digest
                // here.
                AlgorithmID[] aids = {AlgorithmID.sha1, AlgorithmID.md2, AlgorithmID.md5, AlgorithmID.sha256, AlgorithmID.sha384, AlgorithmID.sha512};
                // The content has to be read through getInputStream before decode is called. In
                // this detached form the stream computes the content digests while the bytes pass
                // through, and decode relies on those digests already being there.
                SignedDataStream sds = new SignedDataStream(p7Signed, aids);
                InputStream data2 = sds.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                StreamCopier sc = new StreamCopier(data2, os);
                sc.copyStream();
                sds.decode(cis2.getContentInputStream());

                GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
                cs.setResponder(urlOCSP);

                //Realizando la firma detached.
                Vector v = new Vector();
                X509Certificate[] certAux2 = sds.getCertificates();
                ByteArrayInputStream is3 = new ByteArrayInputStream(os.toByteArray());
                // The first copy consumed the content, so the same bytes are fed in again here.
                // They are read once more before writing, and that read hashes them for the new
                // signer.
                sds.setInputStream(is3);
				/*
				 * Dejando en el pkcs7 únicamente original sólo los certificados
				 * insertados en el fichero original.
				 */
                for (int i = 0; i < certAux2.length; i++)
                    v.addElement(certAux2[i]);
				/*
				 * Recogida del Keystore de los datos necesarios para realizar la
				 * firma pedida.
				 */
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                ByteArrayOutputStream auxiliar = new ByteArrayOutputStream();
                error = cs.getCertCS(issuerIn, snIn, auxiliar);
                if (error != 0)
                    return error;
                PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
                // With no private key for issuerIn and snIn, this block is skipped and the method
                // ends with 407.
                if (pk != null) {
                    X509Certificate cert0 = new X509Certificate(auxiliar.toByteArray());
					
						/*
						 *	Comprobación de que el certificado tenga el Key Usage correspondiente al
						 * trabajo que se está realizando.
						 */
                    if (isDigitalSignature(cert0.toByteArray())) {
                        //Obteniendo la cadena de certificación del certificado
                        Vector vChain = new Vector();
                        error = cs.getCertificateChain(cert0, vChain);
                        if (error != 0)
                            return error;
                        X509Certificate[] certAux = new X509Certificate[vChain.size()];
                        vChain.copyInto(certAux);

                        IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert0);
                        SignerInfo si = new SignerInfo(iasn, signAlgorithm, pk);
                        // decode has already loaded the SignerInfos of p7In, so the new signer is
                        // added after the existing ones.
                        sds.addSignerInfo(si);
                        /*
							 * 	Si no hay certificados en la cadena de certificación que no estén
							 * ya contenidos dentro del fichero P7In (por ejemplo en el caso de que se pida una
							 * tercera firma a un mismo fichero), se utilizan los certificados ya
							 * insertados en el fichero
							 */
                        //Guardando en el pkcs7 todos los certificados relacionados
                        //con el certificado con el que se firma.
                        for (int j = 0; j < certAux.length - 1; j++)
                            if (!v.contains(certAux[j]))
                                v.addElement(certAux[j]);
						/*
						 * Insertando en el pkcs7 el fichero que está firmado y todos
						 * los certificados hasta la raíz (sin incluir esta última).
						 */
                        X509Certificate[] certsFinal = new X509Certificate[v.size()];
                        // Example of the merge: p7In carries [A, SubCA] and the new chain is [B,
                        // SubCA, Root]. The loop stops one short of the end, which skips Root, and
                        // SubCA is already present, so the certificates become [A, SubCA, B].
                        v.copyInto(certsFinal);
                        sds.setCertificates(certsFinal);
						/*
						 * Insertando la firma detached con el hash del fichero firmado.
						 */
                        ByteArrayOutputStream textoPlano = new ByteArrayOutputStream();
                        // Reading the content through the stream is what computes the digest for
                        // the signer just added. Writing before this read would leave that signer
                        // without a digest.
                        InputStream is2 = sds.getInputStream();
                        StreamCopier sc2 = new StreamCopier(is2, textoPlano);
                        sc2.copyStream();
							/* 
							 * Limpiando el p7 para poder insertarle el nuevo contenido.
							 */
                        p7.reset();
                        ContentInfoStream cis = new ContentInfoStream(sds);
                        cis.writeTo(p7);
						/*
						 * Cerrando streams utilizados
						 */
                        textoPlano.close();
                        is2.close();
                        auxiliar.close();
                        p7Signed.close();
                        p7In2.close();
                        os.close();
                        is3.close();
                        is.close();

                        return error;
                    } else {
                        error = 401;
                        return error;
                    }
                }
            }
        } catch (NoSuchAlgorithmException nsae) {
            error = 403;
            return error;
        } catch (IOException ioe) {
            error = 412;
            return error;
        } catch (CertificateException ce) {
            error = 413;
            return error;
        } catch (PKCSParsingException pe) {
            error = 411;
            return error;
        } catch (PKCSException pkcse) {
            error = 411;
            return error;
        }
        // Reached only when the key store has no private key for issuerIn and snIn.
        error = 407;
        return error;
    }

    /**M&eacute;todo que realiza una firma detached del hash pasado por par&aacute;metro. En el fichero p7 se inserta el hash firmado junto con el fichero que
     * contiene el hash, sin codificar en el mismo.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>sN_dN</b>: 		N&uacute;mero de serie del certificado o DN. Depende del booleano bDN
     * 						  que lo indique el que se haya trabajado con un n&uacute;mero de
     * 						  serie o con un DN.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 			Datos de los que se desea realizar una firma detached. El hash debe contruirse a partir del inputStream data.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 		Password para acceder al key store.
     * <br><b>p7In</b>: 			Si existe p7In. Se incluye la nueva firma en ese
     * 						  p7.
     * <br><b>p7</b>: 			Objeto p7 en que se desea guardar el fichero.
     * <br><b>bDN</b>: 			Indica si se desea trabajar con un n&uacute;mero de
     * 						  serie («false») o con un DN («true»).
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signHashDettached(String issuerIn, String sN_dN, AlgorithmID signAlgorithm,
                                 InputStream data, String pathCS, String password, InputStream p7In,
                                 OutputStream p7, boolean bDN) {

        /*
		 * En este caso, al ser la única diferencia existente entre un hash y una firma
		 * de cualquier otro fichero; el AlgorithmID pasado para firmar el fichero;
		 * el resto es totalmente igual.
		 */
        return signDettached(issuerIn, sN_dN, signAlgorithm, data, pathCS, password, p7In, p7, bDN);
    }


    /**M&eacute;todo que realiza una firma detached de los datos pasados por par&aacute;metro. En el fichero p7 se insertan los datos firmados (s&oacute;lo el hash)
     * separados del fichero.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>sN_dN</b>: 		N&uacute;mero de serie del certificado o DN. Depende del booleano bDN
     * 						  que lo indique el que se haya trabajado con un n&uacute;mero de
     * 						  serie o con un DN.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <br><b>p7In</b>: 		Si existe p7In. Se incluye la nueva firma en ese
     * 						  p7.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <br><b>bDN</b>: 		Indica si se desea trabajar con un n&uacute;mero de
     * 						  serie («false») o con un DN («true»).
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signDettached(String issuerIn, String sN_dN, AlgorithmID signAlgorithm,
                             InputStream data, String pathCS, String password, InputStream p7In,
                             OutputStream p7, boolean bDN) {

        int error = 0;
        // With bDN false, sN_dN is used directly as the serial number.
        if (!bDN) {
            error = signDettached(issuerIn, sN_dN, signAlgorithm, data, pathCS, password, p7In, p7);
        } else {
            //Obteniendo el número de serie
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);
            ByteArrayOutputStream certArray = new ByteArrayOutputStream();
            // The DN lookup must succeed before signing; its code is returned as is otherwise.
            error = cs.getCertIssuerSubjectCS(issuerIn, sN_dN, certArray);
            if (error != 0)
                return error;

            String snIn = "";
            try {
                X509Certificate cert0 = new
                        X509Certificate(certArray.toByteArray());

                snIn = cert0.getSerialNumber().toString();
            } catch (CertificateException ce) {
                error = 413;
            }
            // When parsing fails, snIn keeps its empty initial value, so this check turns that
            // case into 413 as well.
            if (snIn.equals("")) {
                error = 413;
                return error;
            }
            /*
			 * 	Invocando al método que hace una firma detached con número de serie.
			 */
            error = signDettached(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7In, p7);
        }
        return error;
    }

    /**M&eacute;todo que realiza una firma detached del hash pasado por par&aacute;metro. En el fichero p7 se inserta el hash firmado junto con el fichero que
     * contiene el hash, sin codificar en el mismo.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>snIn</b>: 	N&uacute;mero de serie del certificado a utilizar para firmar el hash.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 			Datos de los que se desea realizar una firma detached. El hash debe contruirse a partir del inputStream data.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 		Password para acceder al key store.
     * <br><b>p7In</b>: 			Si existe p7In. Se incluye la nueva firma en ese
     * 						  p7.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signHashDettached(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                                 InputStream data, String pathCS, String password, InputStream p7In,
                                 OutputStream p7) {
		/*
		 * En este caso, la única diferencia existente entre un hash y una firma
		 * de cualquier otro fichero; el AlgorithmID pasado para firmar el fichero.
		 * El resto es totalmente igual.
		 */
        return signDettached(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7In, p7);
    }


    /**M&eacute;todo que realiza una firma detached de los datos pasados por par&aacute;metro. En el fichero p7 se insertan los datos firmados (s&oacute;lo el hash),
     * separados del fichero.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>snIn</b>: 		N&uacute;mero de serie del certificado a utilizar para firmar el hash.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <br><b>p7In</b>: 		Si existe p7In. Se incluye la nueva firma en ese
     * 						  p7.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signDettached(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                             InputStream data_b, String pathCS, String password, InputStream p7In_b,
                             OutputStream p7) {
        int error = 0;

        try {
            // Both inputs are copied into memory before anything else. The content is needed
            // twice: once while decoding the existing signatures and once to hash it for the new
            // signer.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            StreamCopier sc_b = new StreamCopier(data_b, data);
            sc_b.copyStream();

            ByteArrayOutputStream p7In = new ByteArrayOutputStream();
            // p7In_b null means a fresh detached signature over data. Otherwise p7In_b is the
            // PKCS#7 to extend.
            if (p7In_b == null) {

                //Se invoca al método común para todos los tipos de firmas de los fichero (modo detached).
                error = sign(issuerIn, snIn, signAlgorithm, data.toByteArray(), pathCS, password, p7, 2);
                return error;
            } else {
                StreamCopier sc_c = new StreamCopier(p7In_b, p7In);
                sc_c.copyStream();

				/*
				 *	Caso de que se vaya a incluir una firma nueva a un p7 en el que ya hay
				 * firmas de otro/s certificado/s.
				 *
				 *		En este caso se recogen los certificados insertados en el p7.in.
				 */
                ByteArrayInputStream p7Signed = new ByteArrayInputStream(data.toByteArray());
                ByteArrayInputStream p7In2 = new ByteArrayInputStream(p7In.toByteArray());
                ContentInfoStream cis2 = new ContentInfoStream(p7In2);
                AlgorithmID[] aids = {AlgorithmID.sha1, AlgorithmID.md2, AlgorithmID.md5, AlgorithmID.sha256, AlgorithmID.sha384, AlgorithmID.sha512};
                SignedDataStream sds = new SignedDataStream(p7Signed, aids);
                InputStream data2 = sds.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                StreamCopier sc = new StreamCopier(data2, os);
                sc.copyStream();
                sds.decode(cis2.getContentInputStream());

                ByteArrayOutputStream contenido = new ByteArrayOutputStream();
                StreamCopier sc7 = new StreamCopier(sds.getInputStream(), contenido);
                sc7.copyStream();

                GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
                cs.setResponder(urlOCSP);

                //Realizando la firma detached.
                Vector v = new Vector();
                X509Certificate[] certAux2 = sds.getCertificates();
                ByteArrayInputStream is3 = new ByteArrayInputStream(os.toByteArray());
                sds.setInputStream(is3);
				/*
				 * Dejando en el pkcs7 únicamente original sólo los certificados
				 * insertados en el fichero original.
				 */
                for (int i = 0; i < certAux2.length; i++)
                    v.addElement(certAux2[i]);
				/*
				 * Recogida del Keystore de los datos necesarios para realizar la
				 * firma pedida.
				 */
                ByteArrayOutputStream auxiliar = new ByteArrayOutputStream();
                error = cs.getCertCS(issuerIn, snIn, auxiliar);
                if (error != 0)
                    return error;

                PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
                if (pk != null) {
                    X509Certificate cert0 = new X509Certificate(auxiliar.toByteArray());
					
						/*
						 * Comprobación de que el certificado tenga el Key Usage
						 * correspondiente al trabajo que se está realizando.
						 */
                    if (isDigitalSignature(cert0.toByteArray())) {
						
                        //Obteniendo la cadena de certificación del certificado
                        Vector vChain = new Vector();
                        error = cs.getCertificateChain(cert0, vChain);
                        if (error != 0)
                            return error;
                        X509Certificate[] certAux = new X509Certificate[vChain.size()];
                        vChain.copyInto(certAux);
                        IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert0);
                        SignerInfo si = new SignerInfo(iasn, signAlgorithm, pk);
							
							/*
							 *	Añadiendo al pkcs7 la nueva firma hecha.
							 */
                        sds.addSignerInfo(si);
							
							/*
							 * Si no hay certificados en la cadena de certificación que no estén
							 * ya contenidos dentro del fichero P7In (por eje. caso de que se pida una
							 * tercera firma a un mismo fichero), se utilizan los certificados ya
							 * insertados en el fichero
							 */
                        //Guardando en el pkcs7 todos los certificados relacionados
                        //con el certificado con el que se firma.
                        for (int j = 0; j < certAux.length - 1; j++)
                            if (!v.contains(certAux[j]))
                                v.addElement(certAux[j]);
						
						/*
						 * Insertando en el pkcs7 el fichero que está firmado y todos
						 * los certificados hasta la raíz (sin incluir esta última).
						 */
                        X509Certificate[] certsFinal = new X509Certificate[v.size()];
                        // Duplicates are detected with Vector.contains, so a certificate found
                        // both in p7In and in the signer's chain is stored once.
                        v.copyInto(certsFinal);
                        sds.setCertificates(certsFinal);
						/*
						 * Insertando la firma detached con el hash del fichero firmado.
						 */
                        ByteArrayOutputStream textoPlano = new ByteArrayOutputStream();
                        InputStream is2 = sds.getInputStream();
                        StreamCopier sc2 = new StreamCopier(is2, textoPlano);
                        sc2.copyStream();
                        // A plain OutputStream cannot be cleared, and flush discards nothing, so
                        // the new PKCS#7 is written after whatever the stream already holds.
                        p7.flush();
                        ContentInfoStream cis = new ContentInfoStream(sds);
                        cis.writeTo(p7);
						/*
						 * Cerrando streams utilizados
						 */
                        textoPlano.close();
                        is2.close();
                        auxiliar.close();
                        p7Signed.close();
                        p7In2.close();
                        os.close();
                        is3.close();

                        return error;
                    } else {
                        error = 401;
                        return error;
                    }
                }
            }
        } catch (NoSuchAlgorithmException nsae) {
            error = 403;
            return error;
        } catch (IOException ioe) {
            error = 412;
            return error;
        } catch (CertificateException ce) {
            error = 413;
            return error;
        } catch (PKCSParsingException pe) {
            error = 411;
            return error;
        } catch (PKCSException pkcse) {
            error = 411;
            return error;
        }
        // Reached only when no private key was found for issuerIn and snIn.
        error = 407;
        return error;
    }

    /**M&eacute;todo que realiza una firma attached de los datos pasados por par&aacute;metro. En el fichero p7 se insertan los datos firmados completos.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>sN_dN</b>: 		N&uacute;mero de serie del certificado o DN. Depende del booleano bDN
     * 						  que lo indique el que se haya trabajado con un n&uacute;mero de
     * 						  serie o con un DN.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <br><b>bDN</b>: 		Indica si se desea trabajar con un n&uacute;mero de
     * 						  serie («false») o con un DN («true»).
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signAttached(String issuerIn, String sN_dN, AlgorithmID signAlgorithm,
                            byte[] data, String pathCS, String password, ByteArrayOutputStream p7, boolean bDN) {

        int error = 0;
        // With bDN false, sN_dN is used directly as the serial number.
        if (!bDN) {
            error = signAttached(issuerIn, sN_dN, signAlgorithm, data, pathCS, password, p7);
        } else {
            //Obteniendo el número de serie
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            ByteArrayOutputStream certArray = new ByteArrayOutputStream();
            // The certificate is located by issuer and subject DN only to read its serial number.
            error = cs.getCertIssuerSubjectCS(issuerIn, sN_dN, certArray);
            if (error != 0)
                return error;

            String snIn = "";
            try {
                X509Certificate cert0 = new
                        X509Certificate(certArray.toByteArray());
                snIn = cert0.getSerialNumber().toString();

            } catch (CertificateException ce) {
                error = 413;
            }
            // A parse failure leaves snIn empty, so it also ends here with 413.
            if (snIn.equals("")) {
                error = 413;
                return error;
            }

            //Invocando al método que hace una firma attached con número de serie.
            error = signAttached(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7);
        }
        return error;
    }

    /**M&eacute;todo que realiza una firma attached de los datos pasados por par&aacute;metro. En el fichero p7 se insertan los datos firmados completos.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>snIn</b>: 		N&uacute;mero de serie del certificado a utilizar para firmar el hash.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar, o un P7 al que a&ntilde;adir la nueva firma.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store. 
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signAttached(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                            byte[] data, String pathCS, String password, ByteArrayOutputStream p7) {

        int error = 0;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // data is first read as an existing PKCS#7 so that one more signature can be added to
            // it. If that parse fails with IOException, the catch below decides whether to sign
            // the raw bytes from scratch.
            ContentInfoStream cis2 = new ContentInfoStream(bais);

            SignedDataStream sds = (SignedDataStream) cis2.getContent();
            ByteArrayOutputStream contenido = new ByteArrayOutputStream();
            StreamCopier sc2 = new StreamCopier(sds.getInputStream(), contenido);
            sc2.copyStream();
            X509Certificate[] certAux = sds.getCertificates();
            /*
             * Dejando como contenido del pkcs7 únicamente los certificados originales
             * y sus cantidades correctas.
             */
            ByteArrayInputStream is2 = new ByteArrayInputStream(contenido.toByteArray());
            // The embedded content is copied out and set back as the input. This lets it be read
            // again when the PKCS#7 is written with the added signer.
            sds.setInputStream(is2);
            Vector v = new Vector();
            for (int i = 0; i < certAux.length; i++)
                v.addElement(certAux[i]);

            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            ByteArrayOutputStream auxiliar = new ByteArrayOutputStream();
            error = cs.getCertCS(issuerIn, snIn, auxiliar);
            if (error != 0)
                return error;

            PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
            // A null private key skips the signing step and leads to 407 at the end.
            if (pk != null) {
                X509Certificate cert0 = new X509Certificate(auxiliar.toByteArray());
				
					/*
					 * Comprobación de que el certificado tenga el Key Usage
					 * correspondiente al trabajo que se está realizando.
					 */
                if (isDigitalSignature(cert0.toByteArray())) {

					/*
					 * Añadiendo la cadena de certificación del certificado
					 * con el cual se está firmando.
					 */
                    Vector vChain = new Vector();
                    error = cs.getCertificateChain(cert0, vChain);
                    if (error != 0)
                        return error;
                    X509Certificate[] chain = new X509Certificate[vChain.size()];
                    vChain.copyInto(chain);
                    for (int j = 0; j < chain.length - 1; j++)
                        if (!v.contains(chain[j]))
                            v.addElement(chain[j]);
					
					/*
					 *	Añadiendo la nueva firma hecha.
					 */
                    X509Certificate[] certsFinal = new X509Certificate[v.size()];
                    // The list keeps every certificate of the original PKCS#7 plus the signer's
                    // chain without its root, with no duplicates.
                    v.copyInto(certsFinal);
                    sds.setCertificates(certsFinal);
                    IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert0);
                    SignerInfo si = new SignerInfo(isn, signAlgorithm, pk);
                    // The new SignerInfo joins those already in the parsed PKCS#7, so earlier
                    // signatures are kept.
                    sds.addSignerInfo(si);
					
					/*
					 *	Insertando las nuevas firmas en el pkcs7 de salida.
					 */
                    p7.reset();
                    ContentInfoStream cis = new ContentInfoStream(sds);
                    cis.writeTo(p7);

                    bais.close();
                    contenido.close();
                    is2.close();
                    auxiliar.close();

                    return error;
                } else {
                    error = 401;
                    return error;
                }
            }
        } catch (CertificateException ce) {
            error = 413;
            return error;
        } catch (PKCSParsingException pe) {
            error = 411;
            return error;
        } catch (IOException ioe) {
            /*
             * Los datos no se han podido leer como un PKCS7: se comprueba si son
             * datos sin firmar para generar una firma nueva.
             */
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                // A second parse tells two cases apart. Damaged PKCS#7 input raises
                // PKCSParsingException and gives 411. Data that is not PKCS#7 at all raises
                // IOException and is signed from scratch in attached mode.
                new SignedDataStream(bais);
                bais.close();

            } catch (PKCSParsingException ppe) {
                error = 411;
                return error;
            } catch (IOException ioe2) {
                //Los datos no son un PKCS7: se firman desde cero en modo attached.
                error = sign(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7, 1);
                return error;
            }
            return error;
        } catch (NoSuchAlgorithmException nsae) {
            error = 403;
            return error;
        } catch (PKCSException pkcse) {
            error = 411;
            return error;
        }
        // Reached only when no private key was found for issuerIn and snIn.
        error = 407;
        return error;
    }

    /**M&eacute;todo que realiza una firma attached de los datos pasados por par&aacute;metro. En el fichero p7 se insertan los datos firmados completos.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>sN_dN</b>: 		N&uacute;mero de serie del certificado o DN. Depende del booleano bDN
     * 						  que lo indique el que se haya trabajado con un n&uacute;mero de
     * 						  serie o con un DN.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <br><b>bDN</b>: 		Indica si se desea trabajar con un n&uacute;mero de
     * 						  serie («false») o con un DN («true»).
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signAttached(String issuerIn, String sN_dN, AlgorithmID signAlgorithm,
                            InputStream data, String pathCS, String password, OutputStream p7,
                            boolean bDN) {

        int error = 0;
        if (!bDN) {
            error = signAttached(issuerIn, sN_dN, signAlgorithm, data, pathCS, password, p7);
        } else {
            //Obteniendo el número de serie
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            ByteArrayOutputStream certArray = new ByteArrayOutputStream();
            // The certificate is located by issuer and subject DN only to read its serial number.
            error = cs.getCertIssuerSubjectCS(issuerIn, sN_dN, certArray);
            if (error != 0)
                return error;

            String snIn = "";
            try {
                X509Certificate cert0 = new
                        X509Certificate(certArray.toByteArray());
                snIn = cert0.getSerialNumber().toString();

            } catch (CertificateException ce) {
                error = 413;
            }
            // A parse failure leaves snIn empty, so it also ends here with 413.
            if (snIn.equals("")) {
                error = 413;
                return error;
            }
            //Invocando al método que hace una firma attached con número de serie.
            error = signAttached(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7);
        }
        return error;
    }


    /**M&eacute;todo que realiza una firma attached de los datos pasados por par&aacute;metro. En el fichero p7 se insertan los datos firmados completos.
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>snIn</b>: 		N&uacute;mero de serie del certificado a utilizar para firmar el hash.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar, o un P7 al que a&ntilde;adir la nueva firma.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store. 
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int signAttached(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                            InputStream data, String pathCS, String password,
                            OutputStream p7) {

        int error = 0;
        byte[] data_2 = null;
        try {
            Miscelanea m = new Miscelanea();
            // The stream is read fully into data_2 first. The fallback below must parse the same
            // bytes again and, if they are not a PKCS#7, sign them, and a stream can be read only
            // once.
            data_2 = m.inputStreamToBytes(data);

            ByteArrayInputStream bais = new ByteArrayInputStream(data_2);
            ContentInfoStream cis2 = new ContentInfoStream(bais);
            SignedDataStream sds = (SignedDataStream) cis2.getContent();
            ByteArrayOutputStream contenido = new ByteArrayOutputStream();
            StreamCopier sc2 = new StreamCopier(sds.getInputStream(), contenido);
            sc2.copyStream();
            X509Certificate[] certAux = sds.getCertificates();
			
				/*
				 * Dejando como contenido del pkcs7 únicamente los certificados originales
				 * y sus cantidades correctas.
				 */
            ByteArrayInputStream is2 = new ByteArrayInputStream(contenido.toByteArray());
            // The content is re-supplied from memory because the first read consumed it, and the
            // output needs it once more when written.
            sds.setInputStream(is2);
            Vector v = new Vector();
            for (int i = 0; i < certAux.length; i++)
                v.addElement(certAux[i]);

            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            ByteArrayOutputStream auxiliar = new ByteArrayOutputStream();
            error = cs.getCertCS(issuerIn, snIn, auxiliar);
            if (error != 0)
                return error;

            PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
            if (pk != null) {
                X509Certificate cert0 = new X509Certificate(auxiliar.toByteArray());
				
					/*
					 * Comprobación de que el certificado tenga el Key Usage
					 * correspondiente al trabajo que se está realizando.
					 */
                if (isDigitalSignature(cert0.toByteArray())) {

						/*
						 * Añadiendo la cadena de certificación del certificado
						 * con el cual se está firmando.
						 */
                    Vector vChain = new Vector();
                    error = cs.getCertificateChain(cert0, vChain);
                    if (error != 0)
                        return error;
                    X509Certificate[] chain = new X509Certificate[vChain.size()];
                    vChain.copyInto(chain);
                    for (int j = 0; j < chain.length - 1; j++)
                        if (!v.contains(chain[j]))
                            v.addElement(chain[j]);
					
						/*
						 *	Añadiendo la nueva firma hecha.
						 */
                    X509Certificate[] certsFinal = new X509Certificate[v.size()];
                    v.copyInto(certsFinal);
                    sds.setCertificates(certsFinal);
                    IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert0);
                    SignerInfo si = new SignerInfo(isn, signAlgorithm, pk);
                    sds.addSignerInfo(si);
					
						/*
						 * Escribiendo la salida de la firma del fichero.
						 */
                    ContentInfoStream cis = new ContentInfoStream(sds);
                    // Nothing clears p7 here, so the signed PKCS#7 is written after any bytes
                    // already in the stream.
                    cis.writeTo(p7);
					
						/*
						 * Cerrando las streams utilizadas.
						 */
                    bais.close();
                    contenido.close();
                    is2.close();
                    auxiliar.close();

                    return error;
                } else {
                    error = 401;
                    return error;
                }
            }
        } catch (CertificateException ce) {
            error = 413;
            return error;
        } catch (PKCSParsingException pe) {
            error = 411;
            return error;
        } catch (IOException ioe) {
			/*
			 * Los datos no se han podido leer como un PKCS7: se comprueba si son
			 * datos sin firmar para generar una firma nueva.
			 */
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data_2);
                // As in the byte-array variant, PKCSParsingException here means damaged PKCS#7 and
                // gives 411, while IOException means plain data that is then signed in attached
                // mode.
                new SignedDataStream(bais);
                bais.close();


            } catch (PKCSParsingException ppe) {
                error = 411;
                return error;
            } catch (IOException ioe2) {
				/*
				 * Los datos no son un PKCS7: se firman desde cero en modo attached.
				 */
                error = sign(issuerIn, snIn, signAlgorithm, data_2, pathCS, password, p7, 1);
                return error;
            }
            return error;
        } catch (NoSuchAlgorithmException nsae) {
            error = 403;
            return error;
        } catch (PKCSException pkcse) {
            error = 411;
            return error;
        }
        error = 407;
        // Reached only when no private key was found for issuerIn and snIn.
        return error;
    }


    /**M&eacute;todo que realiza una firma de un fichero.
     * Es utilizado para todos los tipos de firma (detached y attached).
     * <p>
     * <br><b>issuerIn</b>: 	Issuer del certificado a utilizar para firmar el hash.
     * <br><b>snIn</b>: 		N&uacute;mero de serie del certificado a utilizar para firmar el hash.
     * <br><b>signAlgorithm</b>: Tipo de algoritmo a utilizar para firmar el hash.
     * <i> (Mirar iaik.pkcs.pkcs7.SignerInfo de IAIK) </i>
     * <br><b>data</b>: 		Datos que se desean firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <br><b>p7</b>: 			Objeto P7 en el que se desea guardar el fichero.
     * <br><b>mode</b>: 		Modo del SignedDataStream: 1 (attached) o 2 (detached).
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    private int sign(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                     byte[] data, String pathCS, String password, ByteArrayOutputStream p7, int mode) {

        int error = 0;

        try {
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            //Cargando los datos en memoria.
            ByteArrayInputStream is = new ByteArrayInputStream(data);

            // Mode 1 embeds the content in the PKCS#7 (attached). Mode 2 leaves the content out
            // and keeps only the signature over its digest (detached).
            SignedDataStream sds = new SignedDataStream(is, mode);
            ByteArrayOutputStream aux = new ByteArrayOutputStream();
            error = cs.getCertCS(issuerIn, snIn, aux);
            if (error != 0)
                return error;
            PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
            // When the key store yields no private key, control falls out of the try and the
            // method ends with 407.
            if (pk != null) {
                X509Certificate cert0 = new X509Certificate(aux.toByteArray());

                //Obteniendo todos los certificados, hasta el ultimo.
                Vector vChain = new Vector();
                error = cs.getCertificateChain(cert0, vChain);
                if (error != 0)
                    return error;
                X509Certificate[] certAux = new X509Certificate[vChain.size()];
                vChain.copyInto(certAux);

                //Dejando la cadena de certificación sin la CA raíz.
                X509Certificate[] cert = new X509Certificate[certAux.length - 1];
                for (int i = 0; i < cert.length; i++)
                    cert[i] = certAux[i];

					/*
					 * Comprobación de que el certificado tenga el Key Usage
					 * correspondiente al trabajo que se está realizando.
					 */
                if (isDigitalSignature(cert[0].toByteArray())) {
                    //Escribiendo los datos en el fichero.
                    sds.setCertificates(cert);
                    // The SignerInfo names cert[0], the certificate whose key store entry gave pk,
                    // so a verifier finds it by issuer and serial number among the certificates
                    // set above.
                    IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert[0]);
                    SignerInfo si = new SignerInfo(iasn, signAlgorithm, pk);
                    sds.addSignerInfo(si);
					
						/*
						 * En modo detached se leen los datos para calcular el hash.
						 */
                    if (mode == 2) {
                        InputStream is2 = sds.getInputStream();
                        ByteArrayOutputStream textoPlano = new ByteArrayOutputStream();
                        StreamCopier sc3 = new StreamCopier(is2, textoPlano);
                        sc3.copyStream();
                        is2.close();
                        textoPlano.close();
                    }
					
						/*
						 * Insertando las nuevas firmas en el pkcs7 de salida.
						 */
                    ContentInfoStream cis = new ContentInfoStream(sds);
                    cis.writeTo(p7);
					
						/*
						 * Cerrando las streams utilizadas.
						 */
                    aux.close();
                    is.close();

                    return error;
                } else {
                    error = 401;
                    return error;
                }
            }
        } catch (NoSuchAlgorithmException nsae) {
            error = 403;
            return error;
        } catch (IOException ioe) {
            error = 411;
            return error;
        } catch (CertificateException ce) {
            error = 413;
            return error;
        } catch (PKCSException pkcse) {
            error = 411;
            return error;
        }
        // Reached only when no private key was found for issuerIn and snIn.
        error = 407;
        return error;
    }

    /**M&eacute;todo que verifica el hash de los datos pasados por par&aacute;metro, con el fin de obtener
     * los certificados con los que las firmas han sido realizadas.
     * <p>
     * <br><b>p7</b>: 			Objeto P7 en el que se obtienen los datos firmados.
     * <br><b>data</b>: 		Datos de los que se desea realizar una firma detached. El hash debe contruirse a partir del inputStream.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <p>
     * <br><b>certOut</b>: 	Vector con todos los certificados con los que se han firmado los datos.
     * <br><b>certErrores</b>: Vector con los distintos errores referentes a cada uno de los
     * 						  certificados recogidos.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int verifySignHashDettached(byte[] p7, byte[] data, String pathCS, String password,
                                       Vector certOut, Vector certErrores) {
        // The hash variant uses the same verification as plain detached data.
        return verifySignDettached(p7, data, pathCS, password, certOut, certErrores);
    }

    /**M&eacute;todo que verifica la firma de los datos pasados por par&aacute;metro, con el fin de obtener
     * los certificados con los que las firmas han sido realizadas.
     * <p>
     * <br><b>p7</b>: 			Objeto P7 con los datos firmados.
     * <br><b>data</b>: 		Datos que se han de firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <p>
     * <br><b>certOut</b>: 	Vector con todos los certificados con los que se han firmado los datos.
     * <br><b>certErrores</b>: Vector con los distintos errores referentes a cada uno de los
     * 						  certificados recogidos.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int verifySignDettached(byte[] p7, byte[] data, String pathCS, String password,
                                   Vector certOut, Vector certErrores) {
        int error = 0;
        try {
            //Obteniendo los datos firmados
            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            //Obteniendo el P7 firmado
            ByteArrayInputStream p7Signed = new ByteArrayInputStream(p7);
            ContentInfoStream cis = new ContentInfoStream(p7Signed);
            AlgorithmID[] aids = {AlgorithmID.sha1, AlgorithmID.md2, AlgorithmID.md5, AlgorithmID.sha256, AlgorithmID.sha384, AlgorithmID.sha512};
            //Cargando en un sds el p7
            SignedDataStream sds = new SignedDataStream(bais, aids);
            ByteArrayOutputStream datosFirmados = new ByteArrayOutputStream();
            StreamCopier sc2 = new StreamCopier(sds.getInputStream(), datosFirmados);
            sc2.copyStream();
            // As in signing, the detached content is read through the stream before decode, so its
            // digests exist when the signatures are checked. datosFirmados only drains that stream
            // and is discarded.
            sds.decode(cis.getContentInputStream());

            //Obteniendo las firmas contenidas en el P7
            SignerInfo signerInfos[] = sds.getSignerInfos();

            //Verificando la validez de las firmas.
            X509Certificate cert = null;
            int errorC = 0;
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            X509Certificate[] certP7 = sds.getCertificates();
            RSACipherProvider rsaProv = new RSACipherProvider("IAIK", "IAIK");
            for (int i = 0; i < signerInfos.length; i++) {
                try {
                    // The cipher provider names the IAIK provider registered in the constructor,
                    // so verification depends on that registration.
                    signerInfos[i].setRSACipherProvider(rsaProv);
                    // verify(i) checks signer i against the digest computed while the content was
                    // read, and returns that signer's certificate from the p7. A mismatch throws
                    // SignatureException, which is handled below.
                    cert = sds.verify(i);

					/*
					 * Comprobación de que el certificado tenga el Key Usage
					 * correspondiente al trabajo que se está realizando.
					 */
                    if (isDigitalSignature(cert.toByteArray())) {

                        //Recogiendo la cadena de certificación del certificado de la firma actual.
                        X509Certificate[] certSigner = getCertificateChain(certP7, cert);
                        /*
						 *	Si la cadena sólo contiene el certificado firmante y éste no es de CA,
						 * se obtiene la cadena del contenedor seguro; si no, se completa con la raíz.
						 */
                        BasicConstraints BC = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
                        // The CA test compares the text form of BasicConstraints with "CA: no", so
                        // it depends on that exact wording from the library. An absent extension
                        // counts as a non-CA certificate.
                        if ((certSigner.length == 1) && ((BC == null) || (BC.toString().equals("CA: no")))) {
                            //Comprobando el certificado con el cual se ha firmado.

                            Vector vChain = new Vector();
                            errorC = cs.getCertificateChain(cert, vChain);
                            if (errorC == 0) {
                                X509Certificate[] chain = new X509Certificate[vChain.size()];
                                vChain.copyInto(chain);
                                errorC = cs.comprobar(chain);
                                if (errorC != 0) {
                                    error = 420;
                                }
                            } else
                                error = 420;
                        } else {
							
							/*
							* Buscando la raiz del sistema, con el fin de agregarla 
							* al certSigner.
							*/
                            ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                            // getRoot is given the last certificate of the chain taken from the
                            // p7. getCertificateChain drops any self-signed issuer it reaches, so
                            // the root is fetched from the container and appended at the end
                            // before comprobar checks the whole chain.
                            errorC = cs.getRoot(certSigner[certSigner.length - 1], baosRoot);
                            if (errorC == 0) {
                                X509Certificate aliasRoot = new X509Certificate(baosRoot.toByteArray());
								
								/*
								*	Añadiendo la raíz al final de la cadena.
								*/
                                X509Certificate[] certSignerPlusRaiz = new X509Certificate[certSigner.length + 1];
                                for (int j = 0; j < certSigner.length; j++)
                                    certSignerPlusRaiz[j] = certSigner[j];
                                certSignerPlusRaiz[certSignerPlusRaiz.length - 1] = aliasRoot;
								
								/*
								* Comprobando la cadena de certificación del firmante, con la
								* raíz añadida al final.
								*/
                                errorC = cs.comprobar(certSignerPlusRaiz);
                                if (errorC != 0)
                                    error = 420;
                            } else
                                error = 420;
                            baosRoot.close();
                        }
                    } else {
                        // A signer whose certificate lacks the required key usage is still listed
                        // in certOut, with 401 as its own code.
                        errorC = 401;
                        error = 420;
                    }
                    certOut.addElement(cert);
                } catch (SignatureException se) {
                    IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
                    Principal is = ias.getIssuer();
                    BigInteger sn = ias.getSerialNumber();
                    // For a signature that fails, the certificate is looked up among those in the
                    // p7 by issuer and serial number, so certOut still names the signer. It is
                    // null when the p7 does not carry that certificate.
                    X509Certificate falled = getCertificate(is, sn, certP7);
                    certOut.addElement(falled);
                    error = 420;
                    errorC = 402;
                } catch (X509ExtensionInitException eie) {
                    eie.printStackTrace();
                    error = 413;
                    errorC = 413;
                } catch (CertificateException ce) {
                    error = 413;
                }
                // certErrores gets one code per SignerInfo, in signer order. The code is 0 when
                // the chain check passed, 401 for the wrong key usage, 402 for a bad signature,
                // 413 for an unreadable extension, or the code returned by the container.
                certErrores.addElement(new Integer(errorC));
            }
            bais.close();
            p7Signed.close();
            datosFirmados.close();

            // error is 0 only if every signer passed. Each failure overwrites it, so with several
            // failures the code of the last one is returned.
            return error;
        } catch (IOException ioe) {
            error = 409;

        } catch (PKCSParsingException ppe) {
            error = 411;

        }
        return error;
    }

    /**M&eacute;todo que verifica el hash de los datos pasados por par&aacute;metro, con el fin de obtener
     * los certificados con los que las firmas han sido realizadas.
     * <p>
     * <br><b>p7</b>: 			Objeto P7 en el que se obtienen los datos firmados.
     * <br><b>data</b>: 		Datos de los que se desea realizar una firma detached. El hash debe contruirse a partir del inputStream.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <p>
     * <br><b>certOut</b>: 	Vector con todos los certificados con los que se han firmado los datos.
     * <br><b>certErrores</b>: Vector con los distintos errores referentes a cada uno de los
     * 						  certificados recogidos.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int verifySignHashDettached(InputStream p7, InputStream data, String pathCS, String password,
                                       Vector certOut, Vector certErrores) {
        //En este caso, al ser la única diferencia existente entre un hash y una	firma
        //de cualquier otro fichero.
        return verifySignDettached(p7, data, pathCS, password, certOut, certErrores);
    }

    /**M&eacute;todo que verifica la firma de los datos pasados por par&aacute;metro, con el
     * fin de obtener los certificados con los que las firmas han sido realizadas.
     * <p>
     * <br><b>p7</b>: 			Objeto P7 con los datos firmados.
     * <br><b>data</b>: 		Datos que se han de firmar.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store.
     * <p>
     * <br><b>certOut</b>: 	Vector con todos los certificados con los que se han firmado los datos.
     * <br><b>certErrores</b>: Vector con los distintos errores referentes a cada uno de los
     * 						  certificados recogidos.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int verifySignDettached(InputStream p7, InputStream data, String pathCS, String password, Vector certOut,
                                   Vector certErrores) {
        int error = 0;
        try {

            //Obteniendo el P7 firmado
            ContentInfoStream cis = new ContentInfoStream(p7);
            AlgorithmID[] aids = {AlgorithmID.sha1, AlgorithmID.md2, AlgorithmID.md5, AlgorithmID.sha256, AlgorithmID.sha384, AlgorithmID.sha512};
            SignedDataStream sds = new SignedDataStream(data, aids);
            ByteArrayOutputStream datosFirmados = new ByteArrayOutputStream();
            StreamCopier sc2 = new StreamCopier(sds.getInputStream(), datosFirmados);
            sc2.copyStream();
            // Both caller streams are consumed here, data through the copy and p7 through decode,
            // and cannot be read again by the caller.
            sds.decode(cis.getContentInputStream());

            //Obteniendo las firmas contenidas en el P7
            SignerInfo signerInfos[] = sds.getSignerInfos();

            //Verificando la validez de las firmas.
            X509Certificate cert = null;
            int errorC = 0;
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            X509Certificate[] certP7 = sds.getCertificates();
            RSACipherProvider rsaProv = new RSACipherProvider("IAIK", "IAIK");
            for (int i = 0; i < signerInfos.length; i++) {
                try {
                    signerInfos[i].setRSACipherProvider(rsaProv);
                    cert = sds.verify(i);

						/*
						 * Comprobación de que el certificado tenga el Key Usage
						 * correspondiente al trabajo que se está realizando.
						 */
                    if (isDigitalSignature(cert.toByteArray())) {

                        //Recogiendo la cadena de certificación del certificado de la firma actual.
                        X509Certificate[] certSigner = getCertificateChain(certP7, cert);
							/*
							 *	Si la cadena sólo contiene el certificado firmante y éste no es de CA,
							 * se obtiene la cadena del contenedor seguro; si no, se completa con la raíz.
							 */
                        BasicConstraints BC = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
                        if ((certSigner.length == 1) && ((BC == null) || (BC.toString().equals("CA: no")))) {
                            //Comprobando el certificado con el cual se ha firmado.
                            Vector vChain = new Vector();
                            errorC = cs.getCertificateChain(cert, vChain);
                            if (errorC == 0) {
                                X509Certificate[] chain = new X509Certificate[vChain.size()];
                                vChain.copyInto(chain);
                                errorC = cs.comprobar(chain);
                                if (errorC != 0) {
                                    error = 420;
                                }
                            } else
                                error = 420;
                        } else {
								
							/*
							* Buscando la raiz del sistema, con el fin de agregarla 
							* al certSigner.
							*/
                            ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                            errorC = cs.getRoot(certSigner[certSigner.length - 1], baosRoot);
                            if (errorC == 0) {
                                X509Certificate aliasRoot = new X509Certificate(baosRoot.toByteArray());
									/*
									*	Añadiendo la raíz al final de la cadena.
									*/
                                X509Certificate[] certSignerPlusRaiz = new X509Certificate[certSigner.length + 1];
                                for (int j = 0; j < certSigner.length; j++)
                                    certSignerPlusRaiz[j] = certSigner[j];
                                certSignerPlusRaiz[certSignerPlusRaiz.length - 1] = aliasRoot;
									
									/*
									* Comprobando la cadena de certificación del firmante, con la
									* raíz añadida al final.
									*/
                                errorC = cs.comprobar(certSignerPlusRaiz);
                                if (errorC != 0)
                                    error = 420;
                            } else
                                error = 420;
                            baosRoot.close();
                        }
                    } else {
                        errorC = 401;
                        error = 420;
                    }
                    certOut.addElement(cert);
                } catch (SignatureException se) {
                    IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
                    Principal is = ias.getIssuer();
                    BigInteger sn = ias.getSerialNumber();
                    X509Certificate falled = getCertificate(is, sn, certP7);
                    certOut.addElement(falled);
                    error = 420;
                    errorC = 402;
                } catch (X509ExtensionInitException eie) {
                    eie.printStackTrace();
                    error = 413;
                    errorC = 413;
                } catch (CertificateException ce) {
                    error = 413;
                }
                certErrores.addElement(new Integer(errorC));
            }

            return error;
        } catch (IOException ioe) {
            error = 409;

        } catch (PKCSParsingException ppe) {
            error = 411;

        }
        return error;
    }

    /**M&eacute;todo que verifica la firma del fichero pasado por par&aacute;metro, con el
     * fin de obtener los certificados con los que las firmas han sido realizadas.
     * <p>
     * <br><b>p7</b>: 			Objeto P7 con los datos firmados.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store. 
     * <p>
     * <br><b>datosFirmados</b>: Fichero obtenido al verificar po la firma.
     * <br><b>certOut</b>: 	Vector con todos los certificados con los que se han firmado los datos.
     * <br><b>certErrores</b>: Vector con los distintos errores referentes a cada uno de los
     * 						  certificados recogidos.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int verifySignAttached(byte[] p7, String pathCS, String password,
                                  ByteArrayOutputStream datosFirmados,
                                  Vector certOut, Vector certErrores) {
        int error = 0;
        try {
            //Objeto PKCS7 de entrada
            ByteArrayInputStream bais = new ByteArrayInputStream(p7);
            ContentInfoStream cis = new ContentInfoStream(bais);
            SignedDataStream sds = (SignedDataStream) cis.getContent();
            // The embedded content is copied out before any signer is verified, because reading it
            // produces the digest that verify compares against. datosFirmados therefore receives
            // the content even when every signature fails.
            StreamCopier sc2 = new StreamCopier(sds.getInputStream(), datosFirmados);
            sc2.copyStream();

            //Obteniendo las firmas contenidas en el P7
            SignerInfo signerInfos[] = sds.getSignerInfos();

            //Verificando la validez de las firmas.
            X509Certificate cert = null;
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            X509Certificate[] certP7 = sds.getCertificates();
            int errorC = 0;
            RSACipherProvider rsaProv = new RSACipherProvider("IAIK", "IAIK");
            for (int i = 0; i < signerInfos.length; i++) {
                try {
                    signerInfos[i].setRSACipherProvider(rsaProv);
                    cert = sds.verify(i);
					/*
						 * Comprobación de que el certificado tenga el Key Usage
						 * correspondiente al trabajo que se está realizando.
						 */
                    if (isDigitalSignature(cert.toByteArray())) {

                        //Recogiendo la cadena de certificación del certificado de la firma actual.
                        X509Certificate[] certSigner = getCertificateChain(certP7, cert);
						/*
						 *	Si la cadena sólo contiene el certificado firmante y éste no es de CA,
						 * se obtiene la cadena del contenedor seguro; si no, se completa con la raíz.
						 */
                        BasicConstraints BC = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
                        // Only a lone non-CA signer is resolved through the container. A chain
                        // supplied by the p7, or a CA signer, takes the root path below.
                        if ((certSigner.length == 1) && ((BC == null) || (BC.toString().equals("CA: no")))) {

                            Vector vChain = new Vector();
                            errorC = cs.getCertificateChain(cert, vChain);
							
                            //Comprobando el certificado con el cual se ha firmado.
                            if (errorC == 0) {
                                X509Certificate[] chain = new X509Certificate[vChain.size()];
                                vChain.copyInto(chain);
                                errorC = cs.comprobar(chain);
                                if (errorC != 0) 
                                    error = 420;
                            } else
                                error = 420;
                        } else {
								
							/*
							* Buscando la raiz del sistema, con el fin de agregarla 
							* al certSigner.
							*/
                            ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                            errorC = cs.getRoot(certSigner[certSigner.length - 1], baosRoot);
                            if (errorC == 0) {
                                X509Certificate aliasRoot = new X509Certificate(baosRoot.toByteArray());

									/*
									*	Añadiendo la raíz al final de la cadena.
									*/
                                X509Certificate[] certSignerPlusRaiz = new X509Certificate[certSigner.length + 1];
                                for (int j = 0; j < certSigner.length; j++)
                                    certSignerPlusRaiz[j] = certSigner[j];
                                certSignerPlusRaiz[certSignerPlusRaiz.length - 1] = aliasRoot;

									/*
									* Comprobando la cadena de certificación del firmante, con la
									* raíz añadida al final.
									*/
                                errorC = cs.comprobar(certSignerPlusRaiz);
                                if (errorC != 0)
                                    error = 420;
                            } else
                                error = 420;
                            baosRoot.close();
                        }
                    } else {
                        error = 420;
                        errorC = 401;
                    }

                    certOut.addElement(cert);
                } catch (SignatureException se) {
                    se.printStackTrace();
                    IssuerAndSerialNumber ias =
                            signerInfos[i].getIssuerAndSerialNumber();
                    Principal is = ias.getIssuer();
                    BigInteger sn = ias.getSerialNumber();
                    X509Certificate falled = getCertificate(is, sn, certP7);
                    certOut.addElement(falled);
                    error = 420;
                    errorC = 402;
                } catch (X509ExtensionInitException eie) {
                    eie.printStackTrace();
                    error = 413;
                    errorC = 413;
                } catch (CertificateException ce) {
                    error = 413;
                }
                certErrores.addElement(new Integer(errorC));
            }
            bais.close();
            return error;
        } catch (PKCSParsingException ppe) {
            error = 411;
        } catch (IOException ioe) {
            error = 409;
        }
        return error;
    }

    /**M&eacute;todo que permite obtener los certificados contenidos en un fichero p7
     * pasado por parametro.
     * <p>
     * <br><b>p7</b>: 				Objeto p7 en PKCS7.
     * <p>
     * <br><b>certificados</b>: Vector con los certificados contenidos en el p7 que no son de CA.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int extractCertsPKCS7(byte[] p7, Vector certificados) {
        int error = 0;
        try {
            //p7 de entrada.
            ByteArrayInputStream bais = new ByteArrayInputStream(p7);
            // Closing a ByteArrayInputStream has no effect, so the stream can still be parsed
            // afterwards.
            bais.close();

            PKCS7CertList p7List = new PKCS7CertList(bais);
            X509Certificate[] certList = p7List.getCertificateList();

            BasicConstraints bc = null;
            for (int i = 0; i < certList.length; i++) {
                bc = (BasicConstraints) certList[i].getExtension(BasicConstraints.oid);
                // Only end-entity certificates are kept: those with no BasicConstraints, with a
                // text form of "CA: no", or with a ca flag of false.
                if (bc == null || (bc.toString().equals("CA: no")) || (!bc.ca()))
                    certificados.addElement(certList[i]);
            }
            return error;
        } catch (X509ExtensionInitException xeie) {
            xeie.printStackTrace();
        } catch (IOException ioe) {
            error = 409;
        } catch (PKCSParsingException pkcspe) {
            error = 411;
        }
        return error;
    }


    /**M&eacute;todo que obtiene el fichero (headDataIn), y separandolo en correspondence con
     * el primer aparicion de # para obtener la cabezera (headOut) y los datos (dataOut).
     * <p>
     * <br><b>headDataIn</b>: 	Fichero con a unir.
     * <p>
     * <br><b>dataOut</b>: 	Datos por separado.
     * <br><b>headOut</b>: 	Cabezera por separado.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int extractHead(byte[] headDataIn, ByteArrayOutputStream dataOut,
                           ByteArrayOutputStream headOut) {
        int error = 0;
        try {
            boolean encontrado = false;
            // Only the first '#' splits the input, and it is dropped; later '#' bytes stay in the
            // data. With no '#' everything goes to headOut and dataOut stays empty. Example:
            // "AB#C#D" gives head "AB" and data "C#D".
            for (int i = 0; i < headDataIn.length; i++) {
                // Bytes are cast to char one at a time. Only 0x23 can equal '#', since negative
                // bytes map to chars from 0xFF80 up.
                char letra = ((char) headDataIn[i]);

                if (letra == '#' && !encontrado) {
                    encontrado = true;
                } else if (encontrado) {
                    dataOut.write(headDataIn[i]);
                } else {
                    headOut.write(headDataIn[i]);
                }
            }
            // Closing a ByteArrayOutputStream has no effect, so callers can still read both
            // outputs.
            dataOut.close();
            headOut.close();
            return error;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return error;
    }

    /**M&eacute;todo que obtiene los datos (dataIn) y la cabezera (headIn) y los une en
     * un mismo fichero, separandose por el signo #.
     * <p>
     * <br><b>dataIn</b>: 	Datos de entradas.
     * <br><b>headIn</b>: 	Cabezera de entrada,.
     * <p>
     * <br><b>headDataOut</b>: Fichero de salida, que contiene los datos y la cabezera.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int appendHead(byte[] dataIn, byte[] headIn, ByteArrayOutputStream headDataOut) {
        int error = 0;
        try {
            ByteArrayOutputStream salidaDatos = new ByteArrayOutputStream();
            ByteArrayOutputStream salidaCabecera = new ByteArrayOutputStream();

            salidaDatos.write(dataIn);
            salidaCabecera.write(headIn);
            salidaDatos.close();
            salidaCabecera.close();

            // ISO-8859-1 maps each byte to one char and back, so binary head and data survive
            // unchanged. extractHead inverts this only when headIn contains no '#'. Example: head
            // "AB" and data "C#D" give "AB#C#D".
            String todo = salidaCabecera.toString("ISO8859_1") + "#" +
                    salidaDatos.toString("ISO8859_1");
            // The bytes are appended to headDataOut, which is not cleared first.
            headDataOut.write(todo.getBytes("ISO8859_1"));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // The result is always 0; an IOException is only printed.
        return error;
    }

    /*
     * 	Método que comprueba si el certificado utiliza Digital Signature para el proceso de firma
     */
    private boolean isDigitalSignature(byte[] certificado) {

        boolean digitalSignature = false;
        try {
            X509Certificate cert = new X509Certificate(certificado);
            // Key usage bits follow the X.509 order: index 0 is digitalSignature and index 1 is
            // nonRepudiation. If the certificate has no key usage extension, getKeyUsage returns
            // null, indexing it throws, and the catch below reports false.
            boolean[] b = cert.getKeyUsage();
            ByteArrayOutputStream politicaOID = new ByteArrayOutputStream();
            ByteArrayOutputStream userNotice = new ByteArrayOutputStream();
            AutenticacionFuerte af = new AutenticacionFuerte();
            // The policy extraction result decides which bit is checked. A result of 0 means a
            // policy OID was read and is compared against the three listed policies. A result of
            // 301 falls back to the digitalSignature bit. Any other code leaves the result false.
            int error = af.extractPolicy(certificado, politicaOID, userNotice);
            // ISO-8859-1 turns each byte into one char, so the comparison with the policy
            // constants is byte for byte.
            String politica = politicaOID.toString("ISO8859_1");
            if (error == 0) {
                //Para las políticas de eDNI y ANCERT se comprueba nonRepudiation en lugar de digitalSignature.
                if (politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_A)
                        || politica.equals(CtesAutenticacion.OID_POLITICA_eDNI_F)
                        || politica.equals(CtesAutenticacion.OID_POLITICA_ANCERT_FEREN_V2))
                    digitalSignature = b[1];
                else
                    digitalSignature = b[0];
            } else if (error == 301)
                digitalSignature = b[0];
            return digitalSignature;
        } catch (CertificateException ce) {
            System.err.println(ce);
            return false;
        } catch (Exception e) {
            System.err.println(e);
            return false;
        }
    }

    /*
     * Recoge la cadena de certificación de cert a partir de todos los certificados
     *	contenidos en cadenaIn
     */
    private X509Certificate[] getCertificateChain(X509Certificate[] cadenaIn, X509Certificate cert) {
        // The result always starts with cert itself, so its length is at least 1. A length of
        // exactly 1 means no issuer for cert was found in cadenaIn.
        Vector v = new Vector();
        v.addElement(cert);
        try {
            int i = 0;
            while (i < cadenaIn.length) {
                X509Certificate certificado = new X509Certificate(cadenaIn[i].toByteArray());
                if (cert.getIssuerDN().equals(certificado.getSubjectDN())) {
                    //Si el emisor ya está en la cadena (certificados que se emiten entre sí), se termina el proceso.
                    if (v.contains(certificado))
                        break;
                    v.addElement(new X509Certificate(certificado.toByteArray()));
                    //En el caso de que sea autofirmado, se quita de la cadena y se termina el proceso.
                    if (certificado.getSubjectDN().equals(certificado.getIssuerDN())) {
                        v.removeElementAt(v.size() - 1);
                        break;
                    }
                    // After each issuer is found, the scan restarts at the beginning of cadenaIn
                    // with that issuer as the current certificate, so the order of cadenaIn does
                    // not matter. Example: with cadenaIn = [Root, Leaf, SubCA] and cert = Leaf,
                    // the walk adds SubCA, then reaches Root, sees it is self-signed and removes
                    // it, giving [Leaf, SubCA].
                    i = 0;
                    cert = new X509Certificate(certificado.toByteArray());
                } else
                    i++;
            }
        } catch (CertificateException ce) {
            // A certificate that cannot be re-parsed ends the walk, and the chain built so far is
            // still returned.
            System.err.println(ce);
        }
        X509Certificate[] cadenaSalida = new X509Certificate[v.size()];
        for (int z = 0; z < v.size(); z++)
            cadenaSalida[z] = (X509Certificate) v.elementAt(z);
        return cadenaSalida;
    }

    /*
     * Método que elimina de la cadena cada retorno de carro junto con el carácter
     * que le sigue.
     */
    private void saltarReturns(String entrada, ByteArrayOutputStream salida) {
        String temporal = "";
        int indice = 0;
        int i = 0;
        for (i = 0; i < entrada.length(); i++) {
            if (entrada.charAt(i) == '\r') {

                temporal = temporal + entrada.substring(indice, i);
                indice = i + 2;
            }
        }
        temporal = temporal + entrada.substring(indice, i);
        try {
            salida.write(temporal.getBytes("ISO8859_1"));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /*
    *	Obtiene el certificado que coincide con el issuer y serial Number pasado por parametro.
    * (PRIVADO).
     */
    private X509Certificate getCertificate(Principal is, BigInteger sn, X509Certificate[] certP7) {
        boolean encontrado = false;
        X509Certificate salida = null;
        // The loop stops at the first match, so salida keeps that certificate. The flag, not
        // salida, tells a match apart from the last element tried.
        for (int i = 0; i < certP7.length && !(encontrado); i++) {
            salida = certP7[i];
            if (salida.getIssuerDN().equals(is) && salida.getSerialNumber().equals(sn))
                encontrado = true;
        }
        if (encontrado)
            return salida;
        return null;
    }


    private int sign(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                     InputStream data, String pathCS, String password, OutputStream p7, int mode) {

        int error = 0;
        try {
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            //Cargando los datos en memoria.
            ByteArrayOutputStream textoPlano_pru = new ByteArrayOutputStream();
            StreamCopier sc4 = new StreamCopier(data, textoPlano_pru);
            sc4.copyStream();
            ByteArrayInputStream is = new ByteArrayInputStream(textoPlano_pru.toByteArray());
            SignedDataStream sds = new SignedDataStream(is, mode);
            ByteArrayOutputStream aux = new ByteArrayOutputStream();
            error = cs.getCertCS(issuerIn, snIn, aux);
            if (error != 0)
                return error;
            PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
            if (pk != null) {
                X509Certificate cert0 = new X509Certificate(aux.toByteArray());

                //Obteniendo todos los certificados, hasta el ultimo.
                Vector vChain = new Vector();
                error = cs.getCertificateChain(cert0, vChain);
                if (error != 0)
                    return error;
                X509Certificate[] certAux = new X509Certificate[vChain.size()];
                vChain.copyInto(certAux);

                //Dejando la cadena de certificación sin la CA raíz.
                X509Certificate[] cert = new X509Certificate[certAux.length - 1];
                for (int i = 0; i < cert.length; i++)
                    cert[i] = certAux[i];

					/*
					 * Comprobación de que el certificado tenga el Key Usage
					 * correspondiente al trabajo que se está realizando.
					 */
                if (isDigitalSignature(cert[0].toByteArray())) {
                    //Escribiendo los datos en el fichero.
                    sds.setCertificates(cert);
                    IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert[0]);
                    SignerInfo si = new SignerInfo(iasn, signAlgorithm, pk);
                    sds.addSignerInfo(si);

                    if (mode == 2) {
                        InputStream is2 = sds.getInputStream();
                        is2.close();
                    }
					
						/*
						 * Insertando las nuevas firmas en el pkcs7 de salida.
						 */
                    ContentInfoStream cis = new ContentInfoStream(sds);
                    cis.writeTo(p7);
					
						/*
						 * Cerrando las streams utilizadas.
						 */
                    aux.close();
                    return error;
                } else {
                    error = 401;
                    return error;
                }
            }

        } catch (NoSuchAlgorithmException nsae) {
            error = 403;
            return error;
        } catch (IOException ioe) {
            System.err.println(ioe);
            return error;
        } catch (CertificateException ce) {
            error = 413;
            return error;
        } catch (PKCSException pkcse) {
            pkcse.printStackTrace();
            return error;
        }
        error = 407;
        return error;
    }


    private int sign(String issuerIn, String snIn, AlgorithmID signAlgorithm,
                     byte[] data, String pathCS, String password, OutputStream p7, int mode) {

        int error = 0;
        try {
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            ByteArrayInputStream is = new ByteArrayInputStream(data);
            // Mode 1 gives an attached PKCS#7 and mode 2 a detached one, as in the
            // ByteArrayOutputStream variant.
            SignedDataStream sds = new SignedDataStream(is, mode);
            ByteArrayOutputStream aux = new ByteArrayOutputStream();
            error = cs.getCertCS(issuerIn, snIn, aux);
            if (error != 0)
                return error;
            PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
            if (pk != null) {
                X509Certificate cert0 = new X509Certificate(aux.toByteArray());

                //Obteniendo todos los certificados, hasta el ultimo.
                Vector vChain = new Vector();
                error = cs.getCertificateChain(cert0, vChain);
                if (error != 0)
                    return error;
                X509Certificate[] certAux = new X509Certificate[vChain.size()];
                vChain.copyInto(certAux);

                //Dejando la cadena de certificación sin la CA raíz.
                X509Certificate[] cert = new X509Certificate[certAux.length - 1];
                for (int i = 0; i < cert.length; i++)
                    cert[i] = certAux[i];

					/*
					 * Comprobación de que el certificado tenga el Key Usage
					 * correspondiente al trabajo que se está realizando.
					 */
                if (isDigitalSignature(cert[0].toByteArray())) {
                    //Escribiendo los datos en el fichero.
                    sds.setCertificates(cert);
                    IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert[0]);
                    SignerInfo si = new SignerInfo(iasn, signAlgorithm, pk);
                    // Only the new signer goes into this PKCS#7; cert[0] is the signer and the
                    // rest of cert is its chain without the root.
                    sds.addSignerInfo(si);
					
						/*
						 * En modo detached se leen los datos para calcular el hash.
						 */
                    if (mode == 2) {
                        InputStream is2 = sds.getInputStream();
                        ByteArrayOutputStream textoPlano = new ByteArrayOutputStream();
                        StreamCopier sc3 = new StreamCopier(is2, textoPlano);
                        sc3.copyStream();
                        is2.close();
                        textoPlano.close();
                    }
					
						/*
						 * Insertando las nuevas firmas en el pkcs7 de salida.
						 */
                    ContentInfoStream cis = new ContentInfoStream(sds);
                    cis.writeTo(p7);
					
						/*
						 * Cerrando las streams utilizadas.
						 */
                    aux.close();
                    is.close();
                    return error;
                } else {
                    error = 401;
                    return error;
                }
            }

        } catch (NoSuchAlgorithmException nsae) {
            error = 403;
            return error;
        } catch (IOException ioe) {
            error = 411;
            return error;
        } catch (CertificateException ce) {
            error = 413;
            return error;
        } catch (PKCSException pkcse) {
            error = 411;
            return error;
        }
        error = 407;
        return error;
    }

    /**M&eacute;todo que verifica la firma del fichero pasado por par&aacute;metro, con el
     * fin de obtener los certificados con los que las firmas han sido realizadas.
     * <p>
     * <br><b>p7</b>: 			Objeto P7 con los datos firmados.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store. 
     * <p>
     * <br><b>datosFirmados</b>: Fichero obtenido al verificar po la firma.
     * <br><b>certOut</b>: 	Vector con todos los certificados con los que se han firmado los datos.
     * <br><b>certErrores</b>: Vector con los distintos errores referentes a cada uno de los
     * 						  certificados recogidos.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int verifySignAttached(InputStream p7, String pathCS, String password,
                                  OutputStream datosFirmados, Vector certOut, Vector certErrores) {
        int error = 0;
        try {
            //Objeto PKCS7 de entrada
            ContentInfoStream cis = new ContentInfoStream(p7);
            SignedDataStream sds = (SignedDataStream) cis.getContent();
            StreamCopier sc2 = new StreamCopier(sds.getInputStream(), datosFirmados);
            // The content goes to datosFirmados first because that read produces the digest used
            // by verify. It is written whatever the outcome of the signature checks.
            sc2.copyStream();

            //Obteniendo las firmas contenidas en el P7
            SignerInfo signerInfos[] = sds.getSignerInfos();

            //Verificando la validez de las firmas.
            X509Certificate cert = null;
            GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
            cs.setResponder(urlOCSP);

            X509Certificate[] certP7 = sds.getCertificates();
            int errorC = 0;
            RSACipherProvider rsaProv = new RSACipherProvider("IAIK", "IAIK");
            for (int i = 0; i < signerInfos.length; i++) {
                try {
                    signerInfos[i].setRSACipherProvider(rsaProv);
                    cert = sds.verify(i);
					/*
					 * Comprobación de que el certificado tenga el Key Usage
					 * correspondiente al trabajo que se está realizando.
					 */
                    if (isDigitalSignature(cert.toByteArray())) {

                        //Recogiendo la cadena de certificación del certificado de la firma actual.
                        X509Certificate[] certSigner = getCertificateChain(certP7, cert);
						/*
						 *	Si la cadena sólo contiene el certificado firmante y éste no es de CA,
						 * se obtiene la cadena del contenedor seguro; si no, se completa con la raíz.
						 */
                        BasicConstraints BC = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
                        if ((certSigner.length == 1) && ((BC == null) || (BC.toString().equals("CA: no")))) {

                            Vector vChain = new Vector();
                            errorC = cs.getCertificateChain(cert, vChain);
                            if (errorC == 0) {
                                X509Certificate[] chain = new X509Certificate[vChain.size()];
                                vChain.copyInto(chain);
                                errorC = cs.comprobar(chain);
                                if (errorC != 0)
                                    error = 420;
                            } else
                                error = 420;
                        } else {
								
							/*
							* Buscando la raiz del sistema, con el fin de agregarla 
							* al certSigner.
							*/
                            ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
                            errorC = cs.getRoot(certSigner[certSigner.length - 1], baosRoot);
                            if (errorC == 0) {
                                X509Certificate aliasRoot = new X509Certificate(baosRoot.toByteArray());
									/*
									*	Añadiendo la raíz al final de la cadena.
									*/
                                X509Certificate[] certSignerPlusRaiz = new X509Certificate[certSigner.length + 1];
                                for (int j = 0; j < certSigner.length; j++)
                                    certSignerPlusRaiz[j] = certSigner[j];
                                certSignerPlusRaiz[certSignerPlusRaiz.length - 1] = aliasRoot;
									
									/*
									* Comprobando la cadena de certificación del firmante, con la
									* raíz añadida al final.
									*/
                                errorC = cs.comprobar(certSignerPlusRaiz);
                                if (errorC != 0)
                                    error = 420;
                            } else
                                error = 420;
                            baosRoot.close();
                        }
                    } else {
                        error = 420;
                        errorC = 401;
                    }

                    certOut.addElement(cert);
                } catch (SignatureException se) {
                    se.printStackTrace();
                    IssuerAndSerialNumber ias =
                            signerInfos[i].getIssuerAndSerialNumber();
                    Principal is = ias.getIssuer();
                    BigInteger sn = ias.getSerialNumber();
                    X509Certificate falled = getCertificate(is, sn, certP7);
                    certOut.addElement(falled);
                    error = 420;
                    errorC = 402;
                } catch (X509ExtensionInitException eie) {
                    eie.printStackTrace();
                    error = 413;
                    errorC = 413;
                } catch (CertificateException ce) {
                    error = 413;

                }
                certErrores.addElement(new Integer(errorC));
            }
            return error;
        } catch (PKCSParsingException ppe) {
            error = 411;
        } catch (IOException ioe) {
            error = 409;
        }
        return error;
    }

    /**M&eacute;todo que verifica la firma del fichero pasado por par&aacute;metro, con el
     * fin de obtener los certificados con los que las firmas han sido realizadas.
     * <p>
     * <br><b>p7</b>: 			Objeto P7 con los datos firmados.
     * <br><b>pathCS</b>: 		Path donde se encuentra el key store en el que
     * 						  est&aacute;n los certificados.
     * <br><b>password</b>: 	Password para acceder al key store. 
     * <p>
     * <br><b>datosFirmados</b>: Fichero obtenido al verificar po la firma.
     * <br><b>certOut</b>: 	Vector con todos los certificados con los que se han firmado los datos.
     * <br><b>certErrores</b>: Vector con los distintos errores referentes a cada uno de los
     * 						  certificados recogidos.
     * <p>
     * @return      <b>error</b>: C&oacute;digo de error producido.
     */
    public int verifySignAttached2(InputStream p7, String pathCS, String password,
                                   OutputStream datosFirmados, Vector certOut, Vector certErrores) {
        int error = 0;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The whole PKCS#7 is buffered in memory before verifying. A read failure returns 1, a
            // code no other method in this class uses.
            StreamCopier sc = new StreamCopier(p7, os);
            sc.copyStream();
        } catch (IOException ioe) {
            error = 1;
            return error;
        }
        return verifySignAttached(new ByteArrayInputStream(os.toByteArray()), pathCS, password, datosFirmados, certOut, certErrores);
    }


    public void setResponder(String urlOCSP) {

        // The URL is handed to each GestionContenedorSeguro obtained by this class just before
        // use, so a change applies from the next call on.
        this.urlOCSP = urlOCSP;

    }

    /**
     * Borra la URL del servidor OCSP.
     */
    public void deleteResponder() {

        // Restores the initial empty value of urlOCSP.
        this.urlOCSP = "";

    }

}
