package com.belvadex;

import iaik.asn1.structures.AlgorithmID;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Esta clase permite obtener el algoritmo de hash de una cadena. 
 */

public class AlgoritmosHash {
	/**
	 * Atributo que almacena el algoritmo.
	 */
		private AlgorithmID algoritmo = AlgorithmID.sha256;

		/** Tabla donde se almacenan los algoritmos de la clase. */
		private Hashtable afd = new Hashtable();
		
		/**
		 * Constructor de la clase que construye la tabla de algoritmos.
		 */
		public AlgoritmosHash(){
			// "SHA" and "SHA1" are aliases for the same ID. Keys must be upper case, because
			// lookups upper-case their argument first.
			afd.put("SHA", AlgorithmID.sha1);
			afd.put("SHA1", AlgorithmID.sha1);
			afd.put("SHA256", AlgorithmID.sha256);
			afd.put("SHA384", AlgorithmID.sha384);
			afd.put("SHA512", AlgorithmID.sha512);
			afd.put("MD5", AlgorithmID.md5);
			afd.put("MD2", AlgorithmID.md2);
		}
		
		/**
		 * Establece el algoritmo que se va a cifrar a partir de su representacion en String
		 * @param alg  string con el codigo del algoritmo.
		 */	
		public void setAlgorithm(String alg){
			// An unknown code overwrites the sha256 default with null, and a null argument throws
			// NullPointerException.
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
