package net.mellelor.decryptionoracle.decryption.keys;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Base64;

/**
 * Internal XmlAdapter to handle byte[] fields.
 */
public final class Base64BytesAdapter
extends XmlAdapter<String, byte[]> {

	/**
	 * Null passes through unchanged in both directions. Input that is not valid Base64 makes the
	 * decoder throw IllegalArgumentException.
	 */
	@Override
	public byte[] unmarshal(final String v) {
		return v == null ? null : Base64.getDecoder().decode(v);
	}

	@Override
	public String marshal(final byte[] v) {
		return v == null ? null : Base64.getEncoder().encodeToString(v);
	}

	/**
	 * Utility function to convert byte array to Base64 String
	 * @param b Byte array to be converted
	 * @return A String in Base 64 format.
	 */
	public static String toBase64(final byte [] b) {
		return b == null ? null : Base64.getEncoder().encodeToString(b);
	}
}
