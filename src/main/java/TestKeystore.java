/*
 * Exercises a keystore in two steps: it finds a certificate by issuer and subject DN and prints
 * its serial number, then signs a short message with the same issuer, subject and keystore and
 * prints the detached signature in Base64 or an error text. The two steps are independent, so a
 * failed lookup does not stop the signing.
 */
import com.belvadex.AlgoritmosFirmaDigital;
import com.belvadex.firmaelectronica.FirmaElectronica;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;

public class TestKeystore {

	public static void main(String[] args) {
		
		String certificateIssuer = "CN=CA personal de AAPP vascas (2) - DESARROLLO,OU=AZZ Ziurtagiri publikoa - Certificado publico SCA,O=BELVADEX S.A.,C=ES";
		String certificateSubjet = "CN=DIRECCION DE EJEMPLO,serialNumber=X0000000X,OU=sello electr\u00f3nico,OU=ZIURTAGIRI ONARTUA - CERTIFICADO RECONOCIDO,O=ORGANIZACION DE EJEMPLO,C=ES";
		String keystorePath = "/opt/example/keystore";
		String keystorePassword = "KEYSTORE_PASSWORD";
		// Algoritmo de firma a utilizar
		AlgoritmosFirmaDigital AlgFirma = new AlgoritmosFirmaDigital();
		// The name is uppercased and looked up in the table, where this key maps to
		// AlgorithmID.sha1; a name not in the table would set the algorithm to null.
		AlgFirma.setAlgorithm("SHAWITHRSASIGNATURE");
		// Mensaje
		byte MensajeAFirmar[] = {'t','e','s','t'};
		// Datos firmados
		ByteArrayOutputStream simpleSignature = new ByteArrayOutputStream();
		
		GestionContenedorSeguro cs;
		ByteArrayOutputStream certArray;
		cs = GestionContenedorSeguro.getInstance(keystorePath,keystorePassword);
		certArray = new ByteArrayOutputStream();
		
		int error = cs.getCertIssuerSubjectCS(certificateIssuer, certificateSubjet, certArray);
		String snIn = "";
		// The certificate bytes are parsed only on a zero return; a parse failure sets error to
		// 413 and leaves snIn empty.
		if (error == 0){
			try{
				X509Certificate cert0 = new X509Certificate(certArray.toByteArray());
				snIn = cert0.getSerialNumber().toString();
			}catch(CertificateException ce){error = 413;}
		}
		System.out.println("snIn : "+snIn);
		
		
		FirmaElectronica belvadexSignature = new FirmaElectronica();
		
		// The signature is written into simpleSignature, and any non-zero return is an error code.
		int errorCode = belvadexSignature.signDettached(certificateIssuer, certificateSubjet, AlgFirma.getAlgorithm(),
				MensajeAFirmar, keystorePath, keystorePassword, null, simpleSignature, true);

		if (errorCode != 0){
			// Code 1204 gets a fixed message, and all other codes are translated by
			// Error.getError.
			if (errorCode==1204){System.out.println("ER_BELVADEX : CERTIFICADO_REVOCADO");}
			else{System.out.println("ER_BELVADEX : " + new com.belvadex.Error().getError(errorCode));}
		}else{
				System.out.println(java.util.Base64.getEncoder().encodeToString(simpleSignature.toByteArray()));
			
		}


	}
}
