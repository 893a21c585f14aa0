package com.belvadex.miscelanea;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Funciones de apoyo: resumenes (hash) y conversiones Base64.
 * Los metodos devuelven 0 si todo va bien y un codigo de error en otro caso.
 */
public class Miscelanea
{
	/** Algoritmo de hash no permitido. */
	private static final int ERR_ALGORITMO_HASH = 801;
	/** Error al leer o codificar los datos. */
	private static final int ERR_CODIFICAR = 804;
	/** Error al descodificar desde Base64. */
	private static final int ERR_BASE64 = 813;

	public Miscelanea()
	{
	}

	/**
	 * Escribe en out el Base64 del resumen de data.
	 * @param alg Algoritmo de hash (AlgoritmosHash).
	 * @param data Datos a resumir.
	 * @param out Salida con el resumen en Base64.
	 * @return 0 si todo va bien, codigo de error en otro caso.
	 */
	public int newHash(AlgorithmID alg, byte[] data, ByteArrayOutputStream out)
	{
		return newHash(alg, data, out, false);
	}

	/**
	 * Escribe en out el resumen de data, en binario si binario es true y en Base64 si no.
	 */
	public int newHash(AlgorithmID alg, byte[] data, ByteArrayOutputStream out, boolean binario)
	{
		// A null alg, or a name no JCA provider knows, gives ERR_ALGORITMO_HASH before anything is
		// written to out.
		MessageDigest md = resumen(alg);
		if (md == null)
			return ERR_ALGORITMO_HASH;
		byte[] hash = md.digest(data);
		if (binario)
		{
			out.write(hash, 0, hash.length);
			return 0;
		}
		return binBase64(hash, out);
	}

	/**
	 * Escribe en out el Base64 del resumen de todo lo que se lee de in, usando buffer para leer.
	 */
	public int newHash(AlgorithmID alg, byte[] buffer, InputStream in, ByteArrayOutputStream out)
	{
		MessageDigest md = resumen(alg);
		if (md == null)
			return ERR_ALGORITMO_HASH;
		try
		{
			int leidos;
			// Every chunk read is fed to the digest; an IOException leaves out untouched and gives
			// ERR_CODIFICAR.
			while ((leidos = in.read(buffer)) > 0)
				md.update(buffer, 0, leidos);
		}
		catch (IOException e)
		{
			return ERR_CODIFICAR;
		}
		return binBase64(md.digest(), out);
	}

	/** Escribe en out el Base64 de in en lineas de 76 caracteres (CRLF), sin salto de linea final. */
	public int binBase64(byte[] in, ByteArrayOutputStream out)
	{
		byte[] b64 = Base64.getMimeEncoder().encode(in);
		out.write(b64, 0, b64.length);
		return 0;
	}

	/** Escribe en out el Base64 de in en una sola linea. */
	public int binBase64_NoLineBreaks(byte[] in, ByteArrayOutputStream out)
	{
		byte[] b64 = Base64.getEncoder().encode(in);
		out.write(b64, 0, b64.length);
		return 0;
	}

	/** Escribe en out los bytes que representa el texto Base64 b64 (admite saltos de linea). */
	public int base64Bin(String b64, ByteArrayOutputStream out)
	{
		try
		{
			// The MIME decoder skips characters outside the Base64 alphabet, such as CRLF, so
			// wrapped text decodes.
			byte[] bin = Base64.getMimeDecoder().decode(b64);
			out.write(bin, 0, bin.length);
			return 0;
		}
		catch (RuntimeException e)
		{
			// Decoding finishes before anything is written, so on error out is unchanged.
			return ERR_BASE64;
		}
	}

	/** Devuelve todo lo que se lee de in. */
	public byte[] inputStreamToBytes(InputStream in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try
		{
			int leidos;
			while ((leidos = in.read(buffer)) > 0)
				out.write(buffer, 0, leidos);
		}
		catch (IOException e)
		{
			// Read failures become unchecked, so callers get no error code here.
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	private MessageDigest resumen(AlgorithmID alg)
	{
		if (alg == null)
			return null;
		try
		{
			// The IAIK implementation name is used as the JCA algorithm name.
			return MessageDigest.getInstance(alg.getImplementationName());
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}
}
