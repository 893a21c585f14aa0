/*
 * Stand-in for IAIK's iaik.asn1.structures.Attribute (the IAIK library is served by no registry); hands on to BouncyCastle / the JDK.
 * An X.501 attribute {type, SET OF values}.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class Attribute {

	private final org.bouncycastle.asn1.x509.Attribute atributo;

	public Attribute(org.bouncycastle.asn1.x509.Attribute a) {
		atributo = a;
	}

	/** Attribute of the value's type holding its ASN.1 form as single value. */
	public Attribute(AttributeValue valor) throws CodingException {
		atributo = new org.bouncycastle.asn1.x509.Attribute(new ASN1ObjectIdentifier(valor.getAttributeType().getID()),
				new DERSet(valor.toASN1Object().toASN1Primitive()));
	}

	public org.bouncycastle.asn1.x509.Attribute toAttribute() {
		return atributo;
	}

	/** The first value, as a generic AttributeValue (type = attribute type, ASN.1 = raw value). */
	public AttributeValue getAttributeValue() throws CodingException {
		ASN1Encodable[] valores = atributo.getAttributeValues();
		if (valores.length == 0) {
			throw new CodingException("Atributo sin valores");
		}
		return new Generico(new ObjectID(atributo.getAttrType().getId()), new ASN1Object(valores[0]));
	}

	private static final class Generico extends AttributeValue {
		private final ObjectID tipo;
		private final ASN1Object valor;

		Generico(ObjectID tipo, ASN1Object valor) {
			this.tipo = tipo;
			this.valor = valor;
		}

		public ObjectID getAttributeType() {
			return tipo;
		}

		public ASN1Object toASN1Object() {
			return valor;
		}
	}
}
