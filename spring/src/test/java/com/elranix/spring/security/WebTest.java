/*
 * Drives KrestAuthenticationFilter end to end with mock requests. The filter sits on a
 * ProviderManager with one KrestAuthenticationProvider, whose user service reads a fresh H2
 * database holding alice and one role. Logins arrive as a Basic header or a form post, and later
 * requests carry the issued token in the KSES-Token header or the _token parameter. Each test
 * checks whether the chain was called, what the security context holds, the token header, and the
 * status or redirect.
 */
package com.elranix.spring.security;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.codec.Base64;
import org.springframework.security.core.context.SecurityContextHolder;

public class WebTest {

	private ProviderManager manager;
	private KrestAuthenticationFilter filter;

	@Before
	public void setUp() throws Exception {
		SessionFactory db = TestDatabase.create();
		// The stored PBKDF2 hash is made from the MD5 of "secret", not from "secret" itself, while
		// the tests send the plain "secret".
		TestDatabase.user(db, "u1", "alice", new KrestAuthenticationProvider().MD5("secret"), "INTERNAL");
		// Role 1 is ROLE_ADMIN, and the link row (1, u1, 1) gives it to alice;
		// assertTokenAuthenticates expects this as her first authority.
		TestDatabase.insert(db, "krf_role", 1, "ROLE_ADMIN");
		TestDatabase.insert(db, "krf_user_role", 1, "u1", 1);
		KrestUserService service = new KrestUserService();
		service.setSessionFactory(db);
		KrestAuthenticationProvider provider = new KrestAuthenticationProvider();
		provider.setuserDetailsService(service);
		provider.setLegacyLogin(false);
		manager = new ProviderManager();
		manager.setProviders(Arrays.<AuthenticationProvider>asList(provider));

		filter = new KrestAuthenticationFilter();
		filter.setAuthenticationManager(manager);
		filter.setAuthenticationEntryPoint(new KrestEntryPoint());
		filter.setTokenManager(new InMemoryTokenManager());
		// Called by hand because no Spring container runs here, and only after all the setters
		// above.
		filter.afterPropertiesSet();
	}

	@After
	public void tearDown() {
		// The context is thread-local by default, so without this an authentication could carry
		// into the next test.
		SecurityContextHolder.clearContext();
	}

	private MockHttpServletResponse send(MockHttpServletRequest request, MockFilterChain chain) throws Exception {
		// Cleared before every request, so the assertions see only what this request put in the
		// context.
		SecurityContextHolder.clearContext();
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, chain);
		return response;
	}

	private static MockHttpServletRequest basic(String credentials) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/items");
		// Standard Basic scheme: "Basic " followed by the Base64 of "user:password".
		request.addHeader("Authorization", "Basic " + new String(Base64.encode(credentials.getBytes())));
		return request;
	}

	private static MockHttpServletRequest form(String username, String password) {
		// Spring Security's default form login URL and parameter names.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/j_spring_security_check");
		request.addParameter("j_username", username);
		request.addParameter("j_password", password);
		return request;
	}

	private void assertTokenAuthenticates(MockHttpServletRequest request) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse response = send(request, chain);
		// A non-null request on the chain means the filter passed the request on, not just
		// answered it.
		assertNotNull(chain.getRequest());
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		assertEquals("alice", auth.getName());
		assertEquals("ROLE_ADMIN", auth.getAuthorities().iterator().next().getAuthority());
		// A request authenticated by its token also gets a KSES-Token header in the response.
		assertNotNull(response.getHeader("KSES-Token"));
	}

	@Test
	public void basicLoginIssuesATokenThatAuthenticatesLaterRequests() throws Exception {
		MockFilterChain chain = new MockFilterChain();
		String token = (String) send(basic("alice:secret"), chain).getHeader("KSES-Token");
		assertNotNull(token);
		assertNotNull(chain.getRequest());

		MockHttpServletRequest byHeader = new MockHttpServletRequest("GET", "/api/items");
		byHeader.addHeader("KSES-Token", token);
		assertTokenAuthenticates(byHeader);

		MockHttpServletRequest byParameter = new MockHttpServletRequest("GET", "/api/items");
		// The same token is accepted as the _token request parameter instead of the header.
		byParameter.addParameter("_token", token);
		assertTokenAuthenticates(byParameter);
	}

	@Test
	public void formLoginIssuesAToken() throws Exception {
		MockHttpServletResponse response = send(form("alice", "secret"), new MockFilterChain());
		String token = (String) response.getHeader("KSES-Token");
		assertNotNull(token);
		// A form login both issues the token and redirects.
		assertNotNull(response.getRedirectedUrl());

		MockHttpServletRequest byHeader = new MockHttpServletRequest("GET", "/api/items");
		byHeader.addHeader("KSES-Token", token);
		assertTokenAuthenticates(byHeader);
	}

	@Test
	public void badLoginsReachTheEntryPoint() throws Exception {
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse response = send(basic("alice:wrong"), chain);
		assertEquals(401, response.getStatus());
		// A failed login never reaches the chain and issues no token.
		assertNull(chain.getRequest());
		assertNull(response.getHeader("KSES-Token"));

		assertEquals(401, send(form("alice", "wrong"), new MockFilterChain()).getStatus());

		MockHttpServletRequest badToken = new MockHttpServletRequest("GET", "/api/items");
		badToken.addHeader("KSES-Token", "unknown");
		chain = new MockFilterChain();
		send(badToken, chain);
		// An unknown token leaves the context empty instead of authenticating.
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

	@Test
	public void devNullTokenManagerIssuesNoTokenButLoginWorks() throws Exception {
		// Swapped after afterPropertiesSet, so only the token manager changes, and login must
		// still succeed without a token.
		filter.setTokenManager(new DevNullTokenManager());
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse response = send(basic("alice:secret"), chain);
		assertNull(response.getHeader("KSES-Token"));
		assertNotNull(chain.getRequest());
		assertEquals("alice", SecurityContextHolder.getContext().getAuthentication().getName());
	}

	@Test
	public void entryPointAnswers401ToApiClientsAndRedirectsBrowsers() throws Exception {
		MockHttpServletRequest api = new MockHttpServletRequest("GET", "/api/items");
		api.addHeader("Accept", "application/json");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A client accepting JSON gets 401; no exception is passed in.
		new KrestEntryPoint().commence(api, response, null);
		assertEquals(401, response.getStatus());

		MockHttpServletRequest browser = new MockHttpServletRequest("GET", "/api/items");
		browser.addHeader("Accept", "text/html,application/xhtml+xml");
		response = new MockHttpServletResponse();
		KrestEntryPoint entryPoint = new KrestEntryPoint();
		entryPoint.setLoginFormUrl("/login.html");
		// A client accepting HTML is sent to the configured login form URL instead.
		entryPoint.commence(browser, response, null);
		assertTrue(response.getRedirectedUrl().endsWith("/login.html"));
	}

	@Test
	public void formFilterAnswersAGoodLoginWithAToken() throws Exception {
		KrestFormAuthenticationFilter formFilter = new KrestFormAuthenticationFilter();
		formFilter.setAuthenticationManager(manager);
		// The form filter shares the provider manager and gets no token manager here, yet a good
		// login must still answer with a token.
		formFilter.afterPropertiesSet();
		MockHttpServletResponse response = new MockHttpServletResponse();
		formFilter.doFilter(form("alice", "secret"), response, new MockFilterChain());
		assertNotNull(response.getHeader("KSES-Token"));

		response = new MockHttpServletResponse();
		formFilter.doFilter(form("alice", "wrong"), response, new MockFilterChain());
		assertNull(response.getHeader("KSES-Token"));
		// A wrong password gives 401 and no token header.
		assertEquals(401, response.getStatus());
	}
}
