/*
 * Obtains an X.509 CRL, from a URL or from a local file, checks it and stores a copy in a
 * container directory. Both methods parse the bytes with IAIK, find the issuing CA in the
 * GestionContenedorSeguro keystore by issuer DN and, when present, Authority Key Identifier,
 * verify the CRL signature with that CA's key, fetch and check the CRL's chain, then write the raw
 * bytes under a name derived from the CA certificate. Results are int codes: 0, the container's
 * own codes, or 201 to 212.
 */
package com.belvadex.cargacrl;

import com.belvadex.AlgoritmosHash;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.security.provider.IAIK;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Vector;

public class CargaCRL {

	/**
	 * The IAIK object built here is not kept; registration happens through the static
	 * addAsProvider call.
	 */
	public CargaCRL(){
		new IAIK();
		IAIK.addAsProvider(false);
	}
    
	
	@SuppressWarnings("static-access")
	public int loadCRL(String URI,String proxyhost,String proxyport,String proxylogin,String proxypass,String path, String pass){
		int error=0;
		try{
			URL conexion=new URL(URI);
			// These are JVM-wide system properties that stay set after the call, so later
			// connections in the process also use this proxy; proxyport must be non-null because
			// Properties rejects null values.
			if (proxyhost!=null){
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", proxyhost);
				System.getProperties().put("proxyPort", proxyport);
			}
			URLConnection conConexion=conexion.openConnection();
			if (proxyhost!=null){
				// login:pass is encoded by Miscelanea.binBase64 and sent as Basic
				// Proxy-Authorization; the other headers are also set only in the proxy case.
				String logpass=proxylogin + ":" + proxypass;
				com.belvadex.miscelanea.Miscelanea funciones=new com.belvadex.miscelanea.Miscelanea();
				ByteArrayOutputStream baos= new ByteArrayOutputStream();
				funciones.binBase64(logpass.getBytes("ISO8859_1"),baos);
				conConexion.setRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)");
				conConexion.setRequestProperty("Accept","text/html, image/*");
				conConexion.setDoInput(true);
				conConexion.setDoOutput(true);
				conConexion.setUseCaches(false);
				conConexion.setRequestProperty("Proxy-Authorization","Basic "+baos.toString("ISO8859_1"));
			}	
			// The whole response is buffered in memory because the same bytes are parsed and later
			// written unchanged to disk.
			InputStream is=conConexion.getInputStream();
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			int linea=0;
			byte[] temp=new byte[4096];
			while ((linea=is.read(temp))!=-1){
				baos.write(temp, 0, linea);
			}
			is.close();
			X509CRL x509crl=new X509CRL(baos.toByteArray());
			if (!path.endsWith(File.separator)) path+=File.separator;
			String issuer=x509crl.getIssuerDN().toString();
			// Without the optional AKI extension the CA is searched by issuer DN alone; a
			// malformed extension gives 209.
			AuthorityKeyIdentifier aki= (AuthorityKeyIdentifier) x509crl.getExtension(AuthorityKeyIdentifier.oid);
			ByteArrayOutputStream cacert=new ByteArrayOutputStream();
			GestionContenedorSeguro cs =GestionContenedorSeguro.getInstance(path, pass);
			if (aki!=null){
				byte[] authority=aki.getKeyIdentifier();
				error=cs.getCAFromKeyStore(issuer, authority, cacert);
			}else
				error=cs.getCAFromKeyStore(issuer,null, cacert);
			// A zero code with nothing written to cacert skips verification and storage and still
			// returns 0.
			if (error==0 && cacert.size()>0){
				X509Certificate x509cert=new X509Certificate(cacert.toByteArray());
				// A CRL not signed by this CA key fails here with SignatureException, code 205.
				x509crl.verify(x509cert.getPublicKey());
				Vector listacerts=new Vector();
				// The array is filled before the check; a non-zero chain code returns at once
				// without writing.
				int errorcarga=cs.getCertificateChain(x509crl, listacerts);
				X509Certificate[] cadenacrl=new X509Certificate[listacerts.size()];
				for (int i=0;i<listacerts.size();i++) cadenacrl[i]=(X509Certificate)listacerts.elementAt(i);
				if (errorcarga!=0) return error=errorcarga;
				error=cs.comprobar(cadenacrl);
				if (error==0){
					ByteArrayOutputStream hash=new ByteArrayOutputStream();
					ByteArrayOutputStream nuevohash64=new ByteArrayOutputStream();
					// The name depends only on the CA certificate's issuer DN and serial number,
					// so each newer CRL from the same CA lands on the same file.
					String nombrecrl= x509cert.getIssuerDN().toString() + x509cert.getSerialNumber().toString();
					com.belvadex.miscelanea.Miscelanea funciones=new com.belvadex.miscelanea.Miscelanea();
					AlgoritmosHash alg=new AlgoritmosHash();
					alg.setAlgorithm("sha");
					funciones.newHash(alg.getAlgorithm(),nombrecrl.getBytes("ISO8859_1"), hash, true);
					funciones.binBase64(hash.toByteArray(),nuevohash64);
					String htemporal=nuevohash64.toString("ISO8859_1");
					// Replacing '/' keeps the Base64 digest from acting as a path separator inside
					// the file name.
					htemporal=htemporal.replace('/','_');
					String pathcompleto=path + htemporal + ".crl";
					File crl=new File(pathcompleto);
					// 201 only reports the existing file; the code continues and overwrites it.
					if (crl.exists()) error=201;
					byte[] tempcrl=baos.toByteArray();
					ByteArrayInputStream bis=new ByteArrayInputStream(tempcrl);
					FileOutputStream fi=new FileOutputStream(crl);
					int linea2=0;
					byte[] temp2=new byte[4096];
					try{
						while ((linea2=bis.read(temp2))!=-1){
							fi.write(temp2, 0, linea2);
						}
					}finally{
						fi.close();
					}
					bis.close();
					nuevohash64.close();
					hash.close();
					cacert.close();
					baos.close();
				}
				
			}
		}catch (ConnectException ce){
                    // ConnectException, UnknownHostException, MalformedURLException and
                    // FileNotFoundException are IOException subclasses, so they must precede the
                    // final IOException clause; a refused connection gives 202.
                    error=202;
                } catch (SignatureException se){
                    error=205;
                } catch (NoSuchProviderException nspe){
                    error=206;
                } catch (InvalidKeyException ike){
                    error=207;
                } catch (NoSuchAlgorithmException nsae){ 
                    error=204;
                } catch (CRLException crle){
                    error=208;
                } catch (CertificateException ce){
                    error=203;
                } catch (X509ExtensionInitException xeie){
                    error=209;
                } catch (MalformedURLException mue){
                    error=210;
                } catch (FileNotFoundException fnfe) {
                    error=211;
                } catch (UnknownHostException uhe) {
                	error=212;
                } catch (IOException ioe){
                    // Any other I/O failure shares 211 with a missing file and is the only case
                    // that prints a stack trace.
                    ioe.printStackTrace();
                    error=211;
                }
                // Runtime exceptions are not caught and propagate instead of becoming a code.
                return error;
	}

	@SuppressWarnings("static-access")
	public int loadCRLFile(String pathCrl,String fileCrl,String path, String pass){
		int error=0;
		try{
			String pathcompleto=null;
			if (!pathCrl.endsWith(File.separator)) pathCrl+=File.separator;
			File fcrl=new File(pathCrl + fileCrl);
			// A missing CRL file gives 211; the finally block closes the stream even when a read
			// fails.
			FileInputStream ficrl=new FileInputStream(fcrl);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int leer = 0;
			byte[] temporal = new byte[4096];
			try{
				while ( (leer=ficrl.read(temporal)) != -1) {
					baos.write(temporal, 0, leer);
				}
			}finally{
				ficrl.close();
			}
			X509CRL x509crl=new X509CRL(baos.toByteArray());
			if (!path.endsWith(File.separator)) path+=File.separator;
			String issuer=x509crl.getIssuerDN().toString();
			AuthorityKeyIdentifier aki= (AuthorityKeyIdentifier) x509crl.getExtension(AuthorityKeyIdentifier.oid);
			ByteArrayOutputStream cacert=new ByteArrayOutputStream();
			GestionContenedorSeguro cs =GestionContenedorSeguro.getInstance(path, pass);
			if (aki!=null){
				byte[] authority=aki.getKeyIdentifier();
				error=cs.getCAFromKeyStore(issuer, authority, cacert);
			}else
				error=cs.getCAFromKeyStore(issuer,null, cacert);
			// As in loadCRL, a zero code with no CA bytes returns 0 without verifying or writing.
			if (error==0 && cacert.size()>0){
				X509Certificate x509cert=new X509Certificate(cacert.toByteArray());
				x509crl.verify(x509cert.getPublicKey());
				Vector listacerts=new Vector();
				int errorcarga=cs.getCertificateChain(x509crl, listacerts);
				X509Certificate[] cadenacrl=new X509Certificate[listacerts.size()];
				for (int i=0;i<listacerts.size();i++) cadenacrl[i]=(X509Certificate)listacerts.elementAt(i);
				if (errorcarga!=0) return error=errorcarga;
				error=cs.comprobar(cadenacrl);
				if (error==0){
					ByteArrayOutputStream hash=new ByteArrayOutputStream();
					ByteArrayOutputStream nuevohash64=new ByteArrayOutputStream();
					String nombrecrl= x509cert.getIssuerDN().toString() + x509cert.getSerialNumber().toString();
					com.belvadex.miscelanea.Miscelanea funciones=new com.belvadex.miscelanea.Miscelanea();
					AlgoritmosHash alg=new AlgoritmosHash();
					alg.setAlgorithm("sha");
					funciones.newHash(alg.getAlgorithm(),nombrecrl.getBytes("ISO8859_1"), hash, true);
					funciones.binBase64(hash.toByteArray(),nuevohash64);
					String htemporal=nuevohash64.toString("ISO8859_1");
					htemporal=htemporal.replace('/','_');
					pathcompleto=path + htemporal + ".crl";
					File crl=new File(pathcompleto);
					// 201 flags an existing file, which is then overwritten.
					if (crl.exists()) error=201;
					byte[] tempcrl=baos.toByteArray();
					ByteArrayInputStream bis=new ByteArrayInputStream(tempcrl);
					FileOutputStream fi=new FileOutputStream(crl);
					int linea2=0;
					byte[] temp2=new byte[4096];
					try{
						while ((linea2=bis.read(temp2))!=-1){
							fi.write(temp2, 0, linea2);
						}
					}finally{
						fi.close();
					}
					bis.close();
					hash.close();
					nuevohash64.close();
					cacert.close();
					baos.close();
				}
				
			}
		}catch (ConnectException ce){
                    error=202;
                } catch (SignatureException se){
                    error=205;
                } catch (NoSuchProviderException nspe){
                    error=206;
                } catch (InvalidKeyException ike){
                    error=207;
                } catch (NoSuchAlgorithmException nsae){ 
                    error=204;
                } catch (CRLException crle){
                    error=208;
                } catch (CertificateException ce){
                    error=203;
                } catch (X509ExtensionInitException xeie){
                    error=209;
                } catch (MalformedURLException mue){
                    error=210;
                } catch (FileNotFoundException fnfe) {
                    error=211;
                } catch (IOException ioe){
                    ioe.printStackTrace();
                    error=211;
                }
                return error;
	}	
}
