/*
 * Runs the LDAP provider against an in-memory UnboundID directory, loaded from an LDIF resource
 * and listening on a loopback port, while its server settings and group-to-role mappings come from
 * rows in a fresh test database. Each test logs in through login() and then checks three things:
 * the returned principal, the user rows written through KrestUserService, and the handled list
 * filled by the user handler. setUp must start the directory before it inserts the second server
 * row, because that row stores the live port. tearDown stops the server after each test.
 */
package com.elranix.spring.ldap;

import static java.util.Arrays.asList;
import static com.elranix.spring.security.TestDatabase.names;
import static org.junit.Assert.*;

import com.elranix.krest.base.SystemUser;
import com.elranix.spring.security.KrestUser;
import com.elranix.spring.security.KrestUserService;
import com.elranix.spring.security.TestDatabase;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class LdapAuthenticationProviderTest {

	private InMemoryDirectoryServer server;
	private SessionFactory db;
	private KrestUserService service;
	private LdapAuthenticationProvider provider;
	/**
	 * Filled by the handler with one entry per user it passes on. JUnit 4 builds a new test
	 * instance for each test, so every test starts with this list empty.
	 */
	private final List<String> handled = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Lets the service DN bind with servicepw even though the LDIF need not hold an entry for
		// it.
		config.addAdditionalBindCredentials("cn=service,dc=example,dc=com", "servicepw");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// A null schema turns off schema checking, so the LDIF entries are accepted as written.
		config.setSchema(null);
		server = new InMemoryDirectoryServer(config);
		// The true argument clears the directory before the import.
		server.importFromLDIF(true, getClass().getResource("/test-directory.ldif").getPath());
		server.startListening();

		db = TestDatabase.create();
		service = new KrestUserService();
		service.setSessionFactory(db);
		DaoLdapSecuritySettings settings = new DaoLdapSecuritySettings(db);
		provider = new LdapAuthenticationProvider();
		provider.setDaoLdapSettings(settings);
		provider.setuserDetailsService(service);
		// The LDAP client's unBind can wait this long for a write that the server's disconnect cuts short.
		provider.setTimeoutSeconds(2);
		provider.setUserHandler(new IUserHandler() {
			public void handleUser(SystemUser user, Collection<? extends GrantedAuthority> authorities) {
				handled.add(user.getUserName() + names(authorities));
			}
		});
		// Server row 1 points at port 1 with the service password "wrong". A successful login with
		// this row present shows that a bad server entry does not stop authentication.
		TestDatabase.insert(db, "glam_system_ldap(id, ldap_server, ldap_server_port, ldap_encryption, ldap_server_dn, ldap_server_password,"
				+ " ldap_base_dn, ldap_search_base, ldap_role_base, ldap_role_search)", 1, "localhost", 1, "NONE",
				"cn=service,dc=example,dc=com", "wrong", "dc=example,dc=com", "ou=people", "dc=example,dc=com", "ou=groups");
		TestDatabase.insert(db, "glam_system_ldap(id, ldap_server, ldap_server_port, ldap_encryption, ldap_server_dn, ldap_server_password,"
				+ " ldap_base_dn, ldap_search_base, ldap_role_base, ldap_role_search)", 2, "localhost", server.getListenPort(), "NONE",
				"cn=service,dc=example,dc=com", "servicepw", "dc=example,dc=com", "ou=people", "dc=example,dc=com", "ou=groups");
		TestDatabase.insert(db, "glam_system_ldap_role", 1, "admins", "ROLE_ADMIN", false);
		TestDatabase.insert(db, "glam_system_ldap_role", 2, "cn=ops,ou=groups,dc=example,dc=com", "ROLE_OPS", true);
		TestDatabase.insert(db, "glam_system_ldap_role", 3, "others", "ROLE_OTHER", false);
	}

	@After
	public void tearDown() {
		// The true argument also closes the connections that are still open.
		server.shutDown(true);
	}

	private Authentication login(String username, String password) {
		return provider.authenticate(new UsernamePasswordAuthenticationToken(username, password));
	}

	@Test
	public void ldapUserLogsInWithRolesMappedFromItsGroups() {
		KrestUser user = (KrestUser) login("jdoe", "ldappw").getPrincipal();
		assertEquals(service.getUserIdByUsername("jdoe"), user.getUserId());
		assertEquals(asList("ROLE_ADMIN", "ROLE_OPS"), names(user.getAuthorities()));
		assertTrue(user.isEnabled());
		// The account was written on this first login and marked EXTERNAL.
		assertEquals(KrestUser.eAccountType.EXTERNAL, ((KrestUser) service.loadUserByUsername("jdoe")).getAccountType());
		assertEquals(asList("jdoe[ROLE_ADMIN, ROLE_OPS]"), handled);

		// A second login gives back the same user id, so the account created on the first login is
		// reused and no second one is made.
		assertEquals(user.getUserId(), ((KrestUser) login("jdoe", "ldappw").getPrincipal()).getUserId());
	}

	@Test
	public void withoutLdapRolesTheKrestRolesAreUsed() {
		// With LDAP roles off, the authorities come from the krf role tables seeded below. The
		// handler is never called, so handled stays empty.
		provider.setUseLdapRoles(false);
		TestDatabase.insert(db, "krf_user(usr_id, usr_username, account_type, usr_is_active)", "k1", "jdoe", "EXTERNAL", true);
		TestDatabase.insert(db, "krf_role", 1, "ROLE_KREST");
		TestDatabase.insert(db, "krf_user_role", 1, "k1", 1);
		KrestUser user = (KrestUser) login("jdoe", "ldappw").getPrincipal();
		assertEquals("k1", user.getUserId());
		assertEquals(asList("ROLE_KREST"), names(user.getAuthorities()));
		assertTrue(handled.isEmpty());
	}

	@Test
	public void badLoginsGiveNull() {
		// A wrong password, an unknown user and an empty password each return null rather than
		// throw.
		assertNull(login("jdoe", "wrong"));
		assertNull(login("nobody", "ldappw"));
		assertNull(login("jdoe", ""));
		// Failed logins leave no krest user row behind.
		assertNull(service.getUserIdByUsername("jdoe"));
		// Once no server rows are left, even correct credentials give null.
		TestDatabase.execute(db, "DELETE FROM glam_system_ldap");
		assertNull(login("jdoe", "ldappw"));
	}

	@Test
	public void wrongPasswordsSuspendTheAccountWhichIsThenRefused() {
		provider.setSuspendAccount(true);
		provider.setIncorrectPasswordMax(2);
		TestDatabase.insert(db, "krf_user(usr_id, usr_username, account_type, usr_is_active)", "k1", "jdoe", "EXTERNAL", true);
		assertNull(login("jdoe", "wrong"));
		assertNull(login("jdoe", "wrong"));
		// With a limit of 2, the second wrong password sets usr_is_active to false.
		assertEquals(false, TestDatabase.query(db, "SELECT usr_is_active FROM krf_user WHERE usr_id = ?", "k1"));
		// The suspended account is refused with DisabledException whichever role source is active.
		// Plain bad logins, by contrast, return null.
		for (boolean useLdapRoles : new boolean[] {true, false}) {
			provider.setUseLdapRoles(useLdapRoles);
			try {
				login("jdoe", "ldappw");
				fail();
			} catch (DisabledException expected) {
			}
		}
	}

	@Test
	public void sslConnectionUsesTheConfiguredKeystore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		File file = File.createTempFile("keystore", ".p12");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, "storepw".toCharArray());
		}
		provider.setUseKeystore(true);
		provider.setKeystoreFile(file.getPath());
		provider.setKeystorePassword("storepw");
		TestDatabase.execute(db, "UPDATE glam_system_ldap SET ldap_encryption = 'SSL'");
		// Builds the connection directly from the stored settings, now set to SSL, and checks that
		// the keystore file fed key managers into its config.
		LdapNetworkConnection connection = (LdapNetworkConnection) provider.setupConnection(provider.getDaoLdapSettings().getLdapSettings());
		assertNotNull(connection.getConfig().getKeyManagers());
	}
}
