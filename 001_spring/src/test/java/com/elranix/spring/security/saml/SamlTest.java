package com.elranix.spring.security.saml;

import static org.junit.Assert.*;

import com.elranix.spring.security.KrestUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

public class SamlTest {

	@Test
	public void keyStoreLoadsFromFileAndStreamWithProviderFallback() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyStore made = KeyStore.getInstance("JKS");
		made.load(null, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		made.store(bytes, "password".toCharArray());
		File file = File.createTempFile("keystore", ".jks");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes.toByteArray());
		}

		assertEquals("JKS", KeystoreUtils.loadKeyStore("JKS", file, "password", null).getType());
		KeyStore fallback = KeystoreUtils.loadKeyStore("JKS", new ByteArrayInputStream(bytes.toByteArray()), "password", "BC");
		assertEquals("JKS", fallback.getType());
		assertFalse("BC".equals(fallback.getProvider().getName()));
		try {
			KeystoreUtils.loadKeyStore("JKS", file, "wrong", null);
			fail();
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void providerAnswersWithItsFixedUser() {
		SAMLAuthenticationProvider provider = new SAMLAuthenticationProvider();
		Authentication auth = provider.authenticate(new UsernamePasswordAuthenticationToken("x", "y"));
		KrestUser user = (KrestUser) auth.getPrincipal();
		assertEquals("testuser", user.getUsername());
		assertEquals("1", user.getUserId());
		assertTrue(provider.supports(Object.class));
	}
}
