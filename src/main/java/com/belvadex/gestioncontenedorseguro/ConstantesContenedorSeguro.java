/*
 * Holds the keystore file name constant for the secure container.
 */
package com.belvadex.gestioncontenedorseguro;

public interface ConstantesContenedorSeguro 
{	
    public static final String KS_FILENAME = "jce.keystore";			
}
