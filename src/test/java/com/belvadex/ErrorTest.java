/*
 * Checks that Error.getError prefixes a known code in brackets and answers an unknown code with a
 * fixed text.
 */
package com.belvadex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorTest
{
	@Test
	public void codigoConocidoYDesconocido()
	{
		Error error = new Error();
		assertEquals("[14] Certificado repetido en el KeyStore", error.getError(14));
		assertEquals("Error desconocido", error.getError(99999));
	}
}
