/*
 * Checks KeystoreUtils.loadKeyStore on an empty JKS store saved both to a temp file and to a byte
 * stream, including a wrong password. Also checks that SAMLAuthenticationProvider returns null for
 * a plain username-password token and claims support for any class.
 */
package com.elranix.spring.security.saml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public class SamlTest {

	@Test
	public void keyStoreLoadsFromFileAndStreamWithProviderFallback() throws Exception {
		// Registers BouncyCastle so the provider name "BC" can be asked for below.
		Security.addProvider(new BouncyCastleProvider());
		KeyStore made = KeyStore.getInstance("JKS");
		// Loading from a null stream creates an empty store, which is then saved with the password
		// "password".
		made.load(null, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		made.store(bytes, "password".toCharArray());
		File file = File.createTempFile("keystore", ".jks");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes.toByteArray());
		}

		assertEquals("JKS", KeystoreUtils.loadKeyStore("JKS", file, "password", null).getType());
		// The store is asked for from BC, but the check below only passes if a different provider
		// opens it.
		KeyStore fallback = KeystoreUtils.loadKeyStore("JKS", new ByteArrayInputStream(bytes.toByteArray()), "password", "BC");
		assertEquals("JKS", fallback.getType());
		assertFalse("BC".equals(fallback.getProvider().getName()));
		try {
			// A wrong password makes the store's integrity check fail, and this must surface as an
			// IOException.
			KeystoreUtils.loadKeyStore("JKS", file, "wrong", null);
			fail();
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void providerAnswersNullWhenItsSamlLoginFails() {
		SAMLAuthenticationProvider provider = new SAMLAuthenticationProvider();
		assertNull(provider.authenticate(new UsernamePasswordAuthenticationToken("x", "y")));
		// Supporting Object.class means the provider accepts every authentication class.
		assertTrue(provider.supports(Object.class));
	}
}
