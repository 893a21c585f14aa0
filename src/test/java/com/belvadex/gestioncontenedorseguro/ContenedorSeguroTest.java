package com.belvadex.gestioncontenedorseguro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.belvadex.PKIPruebas;

/**
 * Menu de administracion de la consola (crear, eliminar, cambiar la password) y la entrada a un
 * contenedor, con las llamadas que hace la consola: getInstance(path, pass) y el metodo del trabajo.
 */
public class ContenedorSeguroTest
{
	/** Lo que hace la consola al logearse: getInstance y mirar error_keystore. */
	private static int entrar(String path, String pass)
	{
		// getInstance reports the outcome of opening the store in error_keystore. These tests read
		// 0 when it opens, 11 for a wrong password and 2 once jce.keystore has been deleted.
		return GestionContenedorSeguro.getInstance(path, pass).error_keystore;
	}

	@Test
	public void crearEnDirectorioNuevoYEntrar() throws Exception
	{
		String path = PKIPruebas.directorioNuevo().getPath();
		assertEquals(0, GestionContenedorSeguro.getInstance(path, "clave").newKeyStore());
		assertTrue(new File(path, "jce.keystore").isFile());
		assertEquals(0, entrar(path, "clave"));
		// A second newKeyStore on a directory that already holds jce.keystore returns 1 and leaves
		// the existing store openable with its password.
		assertEquals(1, GestionContenedorSeguro.getInstance(path, "clave").newKeyStore());
		// password equivocada al logearse
		assertEquals(11, entrar(path, "otra"));
		assertEquals(0, entrar(path, "clave"));
	}

	@Test
	public void cambiarPassword() throws Exception
	{
		String path = PKIPruebas.directorioNuevo().getPath();
		assertEquals(0, GestionContenedorSeguro.getInstance(path, "vieja").newKeyStore());
		// With the wrong current password the change is refused with 11, and the store keeps
		// "vieja".
		assertEquals(11, GestionContenedorSeguro.getInstance(path, "mala").changePasswordCS("mala", "nueva"));
		assertEquals(0, GestionContenedorSeguro.getInstance(path, "vieja").changePasswordCS("vieja", "nueva"));
		// en la misma ejecucion la password vieja ya no abre el contenedor
		assertEquals(11, entrar(path, "vieja"));
		assertEquals(0, entrar(path, "nueva"));
		// lo que se guarda despues queda con la nueva
		assertEquals(0, GestionContenedorSeguro.getInstance(path, "nueva").insertRootCertificate(
				new com.belvadex.EscenarioPKI().raiz.getEncoded()));
		// Saving an entry after the change must write the store under the new password, so the old
		// one stays rejected.
		assertEquals(11, entrar(path, "vieja"));
		assertEquals(0, entrar(path, "nueva"));
	}

	@Test
	public void eliminar() throws Exception
	{
		String path = PKIPruebas.directorioNuevo().getPath();
		assertEquals(0, GestionContenedorSeguro.getInstance(path, "clave").newKeyStore());
		// A delete with the wrong password returns 11 and must leave the file on disk.
		assertEquals(11, GestionContenedorSeguro.getInstance(path, "mala").deleteKeyStore());
		assertTrue(new File(path, "jce.keystore").exists());
		assertEquals(0, GestionContenedorSeguro.getInstance(path, "clave").deleteKeyStore());
		assertFalse(new File(path, "jce.keystore").exists());
		// With the file gone, opening gives 2 rather than the 11 of a wrong password.
		assertEquals(2, entrar(path, "clave"));
	}
}
