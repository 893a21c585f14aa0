package com.belvadex;

import iaik.asn1.structures.AlgorithmID;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Esta clase permite obtener el algoritmo de firma digital de una cadena.
 * Por Ejemplo algoritmo SHA1withRSA. 
 */
public class AlgoritmosFirmaDigital {
		/**
		 * Atributo que almacena el algoritmo.
		 */
		private AlgorithmID algoritmo = AlgorithmID.sha256;

		/** Tabla donde se almacenan los algoritmos de la clase. */
		private Hashtable afd = new Hashtable();
		
		/**
		 * Constructor de la clase que construye la tabla de algoritmos.
		 */
		public AlgoritmosFirmaDigital(){
			// Keys are signature names, but only the digest ID is stored; the RSA part is not
			// kept. Keys must stay upper case to match setAlgorithm.
			afd.put("SHAWITHRSASIGNATURE", AlgorithmID.sha1);
			afd.put("SHA256WITHRSAENCRYPTION", AlgorithmID.sha256);
			afd.put("SHA384WITHRSAENCRYPTION", AlgorithmID.sha384);
			afd.put("SHA512WITHRSAENCRYPTION", AlgorithmID.sha512);
			afd.put("MD5WITHRSAENCRYPTION", AlgorithmID.md5);
			afd.put("MD2WITHRSAENCRYPTION", AlgorithmID.md2);
		}
		
		/**
		 * Establece el algoritmo que se va a cifrar a partir de su representacion en String
		 * @param alg  string con el codigo del algoritmo.
		 */	
		public void setAlgorithm(String alg){
			// An unknown code replaces the sha256 default with null, unlike AlgoritmosSimetricos,
			// which keeps the current value.
			algoritmo = (AlgorithmID)afd.get(alg.toUpperCase(Locale.ENGLISH));		
		}
		
		/**
		 * Devuelve el algoritmo como objeto de tipo AlgorithmID
		 * @return Algoritmo
		 */	
		public AlgorithmID getAlgorithm(){
			return algoritmo;
		}
}
