package com.belvadex;

import iaik.asn1.structures.AlgorithmID;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Esta clase permite obtener el algoritmo de cifrado simetrico de una cadena. 
 */

public class AlgoritmosSimetricos {
	/**
	 * Atributo que almacena el algoritmo.
	 */
		private AlgorithmID algoritmo = AlgorithmID.aes128_CBC;

		/** Tabla donde se almacenan los algoritmos de la clase. */
		private Hashtable as = new Hashtable();
		
		/**
		 * Constructor de la clase que construye la tabla de algoritmos.
		 */
		public AlgoritmosSimetricos(){
			// Keys are upper case because setAlgorithm upper-cases before the lookup, so
			// "aes128_cbc" finds AES128_CBC.
			as.put("DES_EDE3_CBC", AlgorithmID.des_EDE3_CBC);
			as.put("DES_CBC",      AlgorithmID.des_CBC);
			as.put("RC4",          AlgorithmID.rc4);
			as.put("RC2",          AlgorithmID.rc2_CBC);
		    as.put("AES128_CBC",   AlgorithmID.aes128_CBC);
		}
		
		/**
		 * Establece el algoritmo que se va a cifrar a partir de su representacion en String.
		 * Si el codigo no esta en la tabla se mantiene el algoritmo actual.
		 * @param alg  string con el codigo del algoritmo.
		 */	
		public void setAlgorithm(String alg){
			// A null argument throws NullPointerException here, before the null check runs.
			AlgorithmID elegido = (AlgorithmID)as.get(alg.toUpperCase(Locale.ENGLISH));
			if (elegido != null)
				algoritmo = elegido;
		}
		
		/**
		 * Devuelve el algoritmo como objeto de tipo AlgorithmID
		 * @return Algoritmo
		 */	
		public AlgorithmID getAlgorithm(){
			// Never null, because it starts as aes128_CBC and only values from the table can
			// replace it.
			return algoritmo;
		}
}
