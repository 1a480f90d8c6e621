/*
 * Tests KrestUserService against a database seeded with one INTERNAL user, alice (u1), who has the
 * system role ROLE_ADMIN and the application role APP_VIEWER. Lookups return null rather than
 * throw for unknown or deleted users. createOrRetrieveDetails makes an EXTERNAL account once and
 * finds it on later calls. Wrong passwords are counted until the account goes inactive, and
 * lastLogin resets that count. updateUserHash replaces the salt, hash and iteration count.
 */
package com.elranix.spring.security;

import static java.util.Arrays.asList;
import static com.elranix.spring.security.TestDatabase.names;
import static org.junit.Assert.*;

import com.elranix.krest.base.SystemUser;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;

public class KrestUserServiceTest {

	private SessionFactory db;
	private KrestUserService service;

	@Before
	public void setUp() throws Exception {
		db = TestDatabase.create();
		TestDatabase.user(db, "u1", "alice", "secret", "INTERNAL");
		TestDatabase.insert(db, "krf_role", 1, "ROLE_ADMIN");
		TestDatabase.insert(db, "krf_user_role", 1, "u1", 1);
		TestDatabase.insert(db, "krf_application_role", 1, "APP_VIEWER");
		TestDatabase.insert(db, "krf_user_application", 1, "u1", 1);
		service = new KrestUserService();
		service.setSessionFactory(db);
	}

	@Test
	public void loadsUserWithSystemAndApplicationRoles() {
		KrestUser user = (KrestUser) service.loadUserByUsername("alice");
		assertEquals("u1", user.getUserId());
		assertEquals(KrestUser.eAccountType.INTERNAL, user.getAccountType());
		// A row written by TestDatabase.user loads with 1000 iterations and a secured password.
		assertEquals(1000, user.getIteration());
		assertTrue(user.getPasswordSecured());
		assertTrue(user.isEnabled());
		// The user's authorities list the application role first. getRolesForUserId lists the
		// system role first. Both assertions depend on that order.
		assertEquals(asList("APP_VIEWER", "ROLE_ADMIN"), names(user.getAuthorities()));
		assertEquals(asList("ROLE_ADMIN", "APP_VIEWER"), names(service.getRolesForUserId("u1")));
		assertEquals(asList("APP_VIEWER"), names(service.findUserApplicationRolesByUsername("alice")));
		assertEquals("u1", service.getUserIdByUsername("alice"));
		// An unknown name gives null, not an exception.
		assertNull(service.loadUserByUsername("nobody"));
		assertNull(service.getUserIdByUsername("nobody"));
	}

	@Test
	public void deletedUserIsNotFound() {
		// A row flagged is_deleted is hidden from every lookup. The role lookup then gives an
		// empty collection, not null.
		TestDatabase.insert(db, "krf_user(usr_id, usr_username, is_deleted)", "u2", "gone", true);
		assertNull(service.loadUserByUsername("gone"));
		assertNull(service.getUserIdByUsername("gone"));
		assertTrue(service.findUserApplicationRolesByUsername("gone").isEmpty());
	}

	@Test
	public void createsExternalUserOnceThenFindsIt() {
		SystemUser ldapUser = new SystemUser();
		ldapUser.setUserName("bob");
		ldapUser.setFirstName("Bob");
		// The first call creates the account with the user name "bob" as its id, active and
		// EXTERNAL.
		KrestUserService.SupplementaryInfo created = service.createOrRetrieveDetails(ldapUser, false);
		assertTrue(created.isCreated());
		assertTrue(created.isActive());
		assertEquals("bob", created.getUserId());
		assertEquals(KrestUser.eAccountType.EXTERNAL, created.getAccountType());

		// The second call, with the flag true, finds the existing row and reports that nothing was
		// created.
		KrestUserService.SupplementaryInfo found = service.createOrRetrieveDetails(ldapUser, true);
		assertFalse(found.isCreated());
		assertEquals("bob", found.getUserId());
		assertEquals(KrestUser.eAccountType.EXTERNAL, ((KrestUser) service.loadUserByUsername("bob")).getAccountType());

		ldapUser.setUserName("carol");
		// With the flag true, the unknown name "carol" does not come back with "carol" as its id.
		assertFalse("carol".equals(service.createOrRetrieveDetails(ldapUser, true).getUserId()));
	}

	@Test
	public void wrongPasswordsAreCountedUntilTheAccountGoesInactive() {
		KrestUser user = (KrestUser) service.loadUserByUsername("alice");
		// The limit is 3. One call by user object and one by user name make two failures, and the
		// account stays enabled.
		service.incorrectPassword(user, 3);
		service.incorrectPasswordByUsername("alice", 3);
		assertTrue(service.loadUserByUsername("alice").isEnabled());
		// The third failure brings the count to 3 and disables the account.
		service.incorrectPassword(user, 3);
		assertEquals(3, TestDatabase.query(db, "SELECT usr_password_incorrect_count FROM krf_user WHERE usr_id = ?", "u1"));
		assertFalse(service.loadUserByUsername("alice").isEnabled());

		// lastLogin resets the failure count to 0 and sets usr_last_login.
		service.lastLogin(user);
		assertEquals(0, TestDatabase.query(db, "SELECT usr_password_incorrect_count FROM krf_user WHERE usr_id = ?", "u1"));
		assertNotNull(TestDatabase.query(db, "SELECT usr_last_login FROM krf_user WHERE usr_id = ?", "u1"));
	}

	@Test
	public void updateUserHashStoresTheNewHash() throws Exception {
		KrestUser user = (KrestUser) service.loadUserByUsername("alice");
		PasswordHashDetails hash = PasswordHash.createHash(4500, "other");
		// After the update, the stored iteration count is 4500, the salt is the new salt, and the
		// password column holds the new hash.
		service.updateUserHash(user, hash);
		KrestUser updated = (KrestUser) service.loadUserByUsername("alice");
		assertEquals(4500, updated.getIteration());
		assertEquals(hash.getSalt(), updated.getSalt());
		assertEquals(hash.getHash(), updated.getPassword());
	}
}
