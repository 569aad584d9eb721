/*
 * Round-trips a ReleaseKey through XML and checks that a document with an external entity is
 * refused rather than read.
 */
package net.mellelor.decryptionoracle.decryption.xml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import net.mellelor.decryptionoracle.decryption.keys.ReleaseKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLUtilsTest {

	@Test
	void releaseKeyRoundTripsAndExternalEntitiesAreNotRead(@TempDir Path dir) throws Exception {
		final String xml = XMLUtils.marshalClassToXMLString(new ReleaseKey(new byte[] { 1, 2 }, "0xabc", new byte[] { 3 }));
		final ReleaseKey key = XMLUtils.unmarshalXml(xml, ReleaseKey.class);
		assertThat(key.getValue()).containsExactly(1, 2);
		assertThat(key.getContract()).isEqualTo("0xabc");

		final Path secret = Files.writeString(dir.resolve("secret"), "c2VjcmV0");
		// Drops the XML declaration and declares entity x as the file's URI. A reference to x then
		// replaces the value element's text.
		final String withEntity = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]>"
				+ xml.substring(xml.indexOf("?>") + 2).replace(">AQI=<", ">&x;<");
		// Any RuntimeException passes, so the test does not pin down how the refusal is reported.
		assertThatThrownBy(() -> XMLUtils.unmarshalXml(withEntity, ReleaseKey.class)).isInstanceOf(RuntimeException.class);
	}
}
