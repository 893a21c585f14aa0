package com.belvadex.miscelanea;

import iaik.asn1.structures.AlgorithmID;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Maps upper-case names to PBE algorithm identifiers. When no valid name has been set,
 * getAlgorithm returns SHA with 3-key triple DES.
 */
public class AlgoritmosMiscelanea
{	

	/**
	 * The same identifier can also be chosen by the name SHAAND40BITRC2_CBC through setAlgorithm.
	 */
	public static final AlgorithmID SHAAnd40BitRC2_CBC = AlgorithmID.pbeWithSHAAnd40BitRC2_CBC;
	private Hashtable algoritmos;

	private AlgorithmID algoritmo = AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC;


	public AlgoritmosMiscelanea()
	{
		// All keys are upper case because setAlgorithm upper-cases its argument before the lookup.
		algoritmos = new Hashtable();
		algoritmos.put("SHAAND2_KEYTRIPLEDES_CBC", AlgorithmID.pbeWithSHAAnd2_KeyTripleDES_CBC);
		algoritmos.put("MD5ANDDES_CBC", AlgorithmID.pbeWithMD5AndDES_CBC);
		algoritmos.put("SHAAND3_KEYTRIPLEDES_CBC", AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC);
		algoritmos.put("SHAAND128BITRC4", AlgorithmID.pbeWithSHAAnd128BitRC4);
		algoritmos.put("SHAAND40BITRC4", AlgorithmID.pbeWithSHAAnd40BitRC4);
		algoritmos.put("SHAAND128BITRC2_CBC", AlgorithmID.pbeWithSHAAnd128BitRC2_CBC);
		algoritmos.put("SHAAND40BITRC2_CBC", AlgorithmID.pbeWithSHAAnd40BitRC2_CBC);

	}

	/**
	 * Decide el algoritmo a utilizar.
	 * @param alg Nombre del algoritmo a utilizar.
	 * Posibles algoritmos.
	 * 		SHAAND128BITRC2_CBC: Uso de PKCS#12 con SHA-1 y con triple clave de 128-bit RC2 para cifrar en CBC.
	 * 		SHAAND3_KEYTRIPLEDES_CBC: Uso de PKCS#12 con SHA-1 y con triple clave de 192-bit en DES3 para cifrar en CBC.
	 * 		MD5ANDDES_CBC: Uso de PKCS#5 con MD5 y con DES para cifrar en CBC.
	 * 		SHAAND2_KEYTRIPLEDES_CBC: Uso de PKCS#12 con SHA-1 y con doble clave de 128-bit en DES3 para cifrar en CBC.
	 * 		SHAAND40BITRC4: Uso de PKCS#12 con SHA-1 y con 40-bit RC4 clave para cifrar.
	 * 		SHAAND40BITRC2_CBC: Uso de PKCS#12 con SHA-1 y con 40-bit RC2 clave para cifrar en CBC.
	 * 		SHAAND128BITRC4: Uso de PKCS#12 con SHA-1 y con 128-bit RC4 clave para cifrar.
	 * Si el nombre no esta en la tabla se mantiene el algoritmo actual.
	*/
	public void setAlgorithm(String alg)
	{
		// Locale.ENGLISH keeps the upper-casing independent of the default locale, so
		// "md5anddes_cbc" selects MD5ANDDES_CBC. A null name throws NullPointerException.
		AlgorithmID elegido = (AlgorithmID)algoritmos.get(alg.toUpperCase(Locale.ENGLISH));
		if (elegido != null)
			algoritmo = elegido;
	}

	public AlgorithmID getAlgorithm()
	{
		return algoritmo;
	}
}
