package com.belvadex;

/**
 * Holds the version text of the API.
 */
public class Version
{
	/**
	 * A compile-time constant. Classes that read this field directly copy its value when compiled
	 * and keep the old text until they are recompiled.
	 */
	public static final String version = "2.4.7";

	/**
	 * Este metodo devuelve el valor de la version del API
	 */
	public static String getVersion() {
		// Callers going through this method get the value from this class when it runs, so they
		// need no recompile when the version changes.
		return version;
	}
}
