/*
 * Stand-in for IAIK's iaik.asn1.structures.AlgorithmID (the IAIK library is served by no registry).
 * It hands on to BouncyCastle's AlgorithmIdentifier; names and JCA names come from its own table.
 */
package iaik.asn1.structures;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

	private static final Map<String, AlgorithmID> tabla = new HashMap<String, AlgorithmID>();

	/**
	 * Only these constants are registered in the table, so a decoded OID outside them keeps its
	 * dotted form as name and getImplementationName throws NoSuchAlgorithmException for it,
	 * whereas IAIK's own AlgorithmID knows many more algorithms, for instance
	 * sha256WithRSAEncryption.
	 */
	public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA", "SHA-1", true);
	public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5", true);
	public static final AlgorithmID md2 = new AlgorithmID("1.2.840.113549.2.2", "MD2", "MD2", true);
	public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256", true);
	public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA384", "SHA-384", true);
	public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA512", "SHA-512", true);
	public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA", true);
	public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA", true);
	public static final AlgorithmID des_EDE3_CBC = new AlgorithmID("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede", false);
	public static final AlgorithmID des_CBC = new AlgorithmID("1.3.14.3.2.7", "DES-CBC", "DES", false);
	public static final AlgorithmID rc2_CBC = new AlgorithmID("1.2.840.113549.3.2", "RC2-CBC", "RC2", false);
	public static final AlgorithmID rc4 = new AlgorithmID("1.2.840.113549.3.4", "RC4", "RC4", false);
	public static final AlgorithmID aes128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES", false);
	public static final AlgorithmID pbeWithMD5AndDES_CBC = new AlgorithmID("1.2.840.113549.1.5.3", "pbeWithMD5AndDES-CBC", "PBEWithMD5AndDES", false);
	public static final AlgorithmID pbeWithSHAAnd128BitRC4 = new AlgorithmID("1.2.840.113549.1.12.1.1", "pbeWithSHAAnd128BitRC4", "PBEWithSHAAnd128BitRC4", false);
	public static final AlgorithmID pbeWithSHAAnd40BitRC4 = new AlgorithmID("1.2.840.113549.1.12.1.2", "pbeWithSHAAnd40BitRC4", "PBEWithSHAAnd40BitRC4", false);
	public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = new AlgorithmID("1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC", "PBEWithSHAAnd3-KeyTripleDES-CBC", false);
	public static final AlgorithmID pbeWithSHAAnd2_KeyTripleDES_CBC = new AlgorithmID("1.2.840.113549.1.12.1.4", "pbeWithSHAAnd2-KeyTripleDES-CBC", "PBEWithSHAAnd2-KeyTripleDES-CBC", false);
	public static final AlgorithmID pbeWithSHAAnd128BitRC2_CBC = new AlgorithmID("1.2.840.113549.1.12.1.5", "pbeWithSHAAnd128BitRC2-CBC", "PBEWithSHAAnd128BitRC2-CBC", false);
	public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC = new AlgorithmID("1.2.840.113549.1.12.1.6", "pbeWithSHAAnd40BitRC2-CBC", "PBEWithSHAAnd40BitRC2-CBC", false);

	private final AlgorithmIdentifier identificador;
	private final String nombre;
	private final String nombreImplementacion;

	private AlgorithmID(String oid, String nombre, String nombreImplementacion, boolean parametroNulo) {
		this.identificador = parametroNulo
				? new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE)
				: new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
		this.nombre = nombre;
		this.nombreImplementacion = nombreImplementacion;
		tabla.put(oid, this);
	}

	/** An AlgorithmID decoded from ASN.1: names come from the table when the OID is known. */
	public AlgorithmID(AlgorithmIdentifier identificador) {
		AlgorithmID conocido = tabla.get(identificador.getAlgorithm().getId());
		this.identificador = identificador;
		this.nombre = conocido != null ? conocido.nombre : identificador.getAlgorithm().getId();
		this.nombreImplementacion = conocido != null ? conocido.nombreImplementacion : null;
	}

	public AlgorithmIdentifier toAlgorithmIdentifier() {
		return identificador;
	}

	public String getName() {
		return nombre;
	}

	public String getImplementationName() throws NoSuchAlgorithmException {
		if (nombreImplementacion == null) {
			throw new NoSuchAlgorithmException("Algoritmo desconocido: " + nombre);
		}
		return nombreImplementacion;
	}

	public boolean equals(Object o) {
		return o instanceof AlgorithmID
				&& identificador.getAlgorithm().equals(((AlgorithmID) o).identificador.getAlgorithm());
	}

	public int hashCode() {
		return identificador.getAlgorithm().hashCode();
	}

	public String toString() {
		return nombre;
	}
}
