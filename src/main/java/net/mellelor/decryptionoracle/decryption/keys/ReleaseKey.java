/*
 * Release key that generateKey fills with a random secret plus the contract and transaction it is
 * bound to, then marshals to XML for encryption; verify decrypts it and unmarshals it back through
 * the private no-argument constructor.
 */
package net.mellelor.decryptionoracle.decryption.keys;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Class holding a release key.
 *
 * <p>The object is intended to be marshaled to-XML and then encrypted.</p>
 *
 */
@XmlType(name = "", propOrder = {
		"value",
})
@XmlRootElement(name = "releaseKey", namespace = "http://finnmath.net/erc/ILockingContract")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReleaseKey {

	// The secret becomes the element's text content, Base64-encoded through Base64BytesAdapter.
	@XmlValue
	@XmlJavaTypeAdapter(Base64BytesAdapter.class)
	private byte[] value;

	@XmlAttribute(name = "contract", required = true)
	private String contract;

	// Written as an XML attribute; JAXB encodes byte[] as Base64 by default.
	@XmlAttribute(name = "transaction", required = true)
	private byte[] transaction;


	/** Needed because JAXB requires it */
	@SuppressWarnings("unused")
	private ReleaseKey() {}

	public ReleaseKey(final byte[] value, final String contract, final byte[] transaction) {
		this.value = value;
		this.contract = contract;
		this.transaction = transaction;
	}

	public byte[] getValue() {
		return value;
	}

	public String getContract() {
		return contract;
	}

	public byte[] getTransaction() {
		return transaction;
	}

}
