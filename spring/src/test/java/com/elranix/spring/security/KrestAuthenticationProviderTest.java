/*
 * Tests KrestAuthenticationProvider on a fresh database through KrestUserService. setUp turns
 * legacy login off, so the tests that need it switch it on themselves. The assertions pin down the
 * outcomes: a wrong password throws BadCredentialsException, and an inactive account throws
 * DisabledException. An unknown or EXTERNAL user gets null, which in Spring Security lets the next
 * provider try.
 */
package com.elranix.spring.security;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

public class KrestAuthenticationProviderTest {

	private SessionFactory db;
	private KrestAuthenticationProvider provider;

	@Before
	public void setUp() throws Exception {
		db = TestDatabase.create();
		KrestUserService service = new KrestUserService();
		service.setSessionFactory(db);
		provider = new KrestAuthenticationProvider();
		provider.setuserDetailsService(service);
		provider.setLegacyLogin(false);
	}

	private Authentication login(String username, String password) {
		return provider.authenticate(new UsernamePasswordAuthenticationToken(username, password));
	}

	private Object column(String column, String id) {
		return TestDatabase.query(db, "SELECT " + column + " FROM krf_user WHERE usr_id = ?", id);
	}

	@Test
	public void securedPasswordLoginSucceedsAndCountsFailures() throws Exception {
		TestDatabase.user(db, "u1", "alice", provider.MD5("secret"), "INTERNAL");
		try {
			login("alice", "wrong");
			fail();
		} catch (BadCredentialsException expected) {
		}
		// The failed attempt is stored in usr_password_incorrect_count.
		assertEquals(1, column("usr_password_incorrect_count", "u1"));

		Authentication auth = login("alice", "secret");
		assertEquals("u1", ((KrestUser) auth.getPrincipal()).getUserId());
		// A successful login resets the failure count to 0 and stamps usr_last_login.
		assertEquals(0, column("usr_password_incorrect_count", "u1"));
		assertNotNull(column("usr_last_login", "u1"));
		assertNull(login("nobody", "secret"));
	}

	@Test
	public void legacyClientsSendTheMd5() throws Exception {
		TestDatabase.user(db, "u1", "alice", provider.MD5("secret"), "INTERNAL");
		provider.setLegacyLogin(true);
		// With legacy login on, the client sends the MD5 in upper case and is still accepted.
		assertNotNull(login("alice", provider.MD5("secret").toUpperCase()));
	}

	@Test
	public void systemAccountsChooseWhetherThePasswordArrivesInMd5() throws Exception {
		TestDatabase.user(db, "s1", "plainsvc", provider.MD5("pw"), "SYSTEM");
		TestDatabase.user(db, "s2", "md5svc", provider.MD5("pw"), "SYSTEM");
		// plainsvc, built with false as its third argument, logs in with the plain password.
		// md5svc, built with the one-argument constructor, must send the MD5.
		provider.setSystemAccounts(Arrays.asList(new SystemAccount("plainsvc", 60, false), new SystemAccount("md5svc")));
		assertNotNull(login("plainsvc", "pw"));
		assertNotNull(login("md5svc", provider.MD5("pw")));
		// The one-argument SystemAccount reports 1 minute, and a role built with 120 reports 2.
		assertEquals(1, new SystemAccount("md5svc").getTimeoutMinutes());
		assertEquals(2, new SystemAccountRole("ROLE_ADMIN", 120).getTimeoutMinutes());
	}

	@Test
	public void externalUsersAreLeftToOtherProviders() throws Exception {
		TestDatabase.user(db, "e1", "ext", provider.MD5("secret"), "EXTERNAL");
		assertNull(login("ext", "secret"));
	}

	@Test(expected = DisabledException.class)
	public void inactiveUserIsRefused() throws Exception {
		// This row stores an unsecured plain password and is inactive. The matching MD5 is still
		// refused with DisabledException.
		TestDatabase.insert(db, "krf_user(usr_id, usr_username, usr_password, password_secured, usr_is_active)", "u1", "alice", "secret", false, false);
		login("alice", provider.MD5("secret"));
	}

	@Test
	public void hashBelowTheMinimumIterationsIsRehashed() throws Exception {
		TestDatabase.user(db, "u1", "alice", provider.MD5("secret"), "INTERNAL");
		provider.setRehashingEnabled(true);
		provider.setIterationMin(2000);
		provider.setIterationMax(2000);
		assertNotNull(login("alice", "secret"));
		assertEquals(2000, column("usr_iteration", "u1"));
		assertNotNull(login("alice", "secret"));
	}

	@Test
	public void olderAccountsCompareThePlainOrMd5Password() throws Exception {
		// password_secured is false and the stored text is plain "Secret". Without legacy login,
		// its MD5 is accepted.
		TestDatabase.insert(db, "krf_user(usr_id, usr_username, usr_password, password_secured)", "o1", "old", "Secret", false);
		assertNotNull(login("old", provider.MD5("Secret")));
		provider.setLegacyLogin(true);
		// With legacy login on, plain "secret" matches the stored "Secret", so case is not
		// significant on this path, while "other" still throws.
		assertNotNull(login("old", "secret"));
		try {
			login("old", "other");
			fail();
		} catch (BadCredentialsException expected) {
		}
	}
}
