package net.mellelor.decryptionoracle;

import java.io.File;
import java.nio.file.Path;

public final class TestKeystore {

	/** Makes a PKCS12 keystore with an RSA key pair under the given alias with the JDK's keytool. */
	public static Path create(Path dir, String alias, String password) throws Exception {
		final Path keystore = dir.resolve(alias + ".p12");
		final String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		final Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "365", "-dname", "CN=decryption-oracle", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", password).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
		return keystore;
	}
}
