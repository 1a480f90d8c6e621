/*
 * Checks that a PBKDF2 hash validates only the same password with the same salt and iteration
 * count, and that each new hash gets its own salt.
 */
package com.elranix.spring.security;

import static org.junit.Assert.*;

import org.junit.Test;

public class PasswordHashTest {

	@Test
	public void hashValidatesOnlyTheSamePassword() throws Exception {
		PasswordHashDetails hash = PasswordHash.createHash(1000, "secret");
		assertEquals(1000, hash.getIterations());
		assertTrue(PasswordHash.validatePassword("secret", hash));
		assertFalse(PasswordHash.validatePassword("Secret", hash));
		assertFalse(hash.getSalt().equals(PasswordHash.createHash(1000, "secret").getSalt()));

		PasswordHashDetails stored = new PasswordHashDetails(hash.getSalt(), hash.getHash());
		// The same salt and hash checked with 999 iterations instead of 1000 no longer match.
		stored.setIterations(999);
		assertFalse(PasswordHash.validatePassword("secret", stored));
	}
}
