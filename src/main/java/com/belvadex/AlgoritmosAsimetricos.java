package com.belvadex;

import iaik.asn1.structures.AlgorithmID;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Esta clase permite obtener el algoritmo de cifrado asimetrico de una cadena. 
 */

public class AlgoritmosAsimetricos {
	
	/**
	 * Atributo que almacena el algoritmo.
	 */
		private AlgorithmID algoritmo;

		/** Tabla donde se almacenan los algoritmos de la clase. */
		private Hashtable as = new Hashtable();
		
		/**
		 * Constructor de la clase que construye la tabla de algoritmos.
		 */
		public AlgoritmosAsimetricos(){
			as.put("RSAENCRYPTION", AlgorithmID.rsaEncryption);}
			
		/**
		 * Establece el algoritmo que se va a cifrar a partir de su representacion en String
		 * @param alg  string con el codigo del algoritmo.
		 */	
		public void setAlgorithm(String alg){
			// Upper-casing with Locale.ENGLISH makes the lookup independent of the default locale,
			// so "rsaEncryption" matches. An unknown code stores null, and a null argument throws
			// NullPointerException.
			algoritmo = (AlgorithmID)as.get(alg.toUpperCase(Locale.ENGLISH));		
		}
		
		/**
		 * Devuelve el algoritmo como objeto de tipo AlgorithmID
		 * @return Algoritmo
		 */	
		public AlgorithmID getAlgorithm(){
			// Null until setAlgorithm gets a known code, because there is no default.
			return algoritmo;
		}
	}
