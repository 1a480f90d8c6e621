package com.elranix.spring.security;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class TokenManagerTest {

	/**
	 * An enabled user with id u1, name alice, stored password "hash" and no authorities;
	 * carriesPasswordDigest depends on these three values.
	 */
	private final KrestUser user = new KrestUser("u1", "alice", "hash", true, true, true, true, new ArrayList<GrantedAuthority>());
	/**
	 * The credentials are null, so only the principal and its empty authorities travel with the
	 * token.
	 */
	private final UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());

	private TokenDetails details(String clientIP) {
		return new TokenDetails(user, clientIP);
	}

	/** Whether the token ends in the MD5 of the user's name, id and password. */
	private static boolean carriesPasswordDigest(String token) {
		// The string joins name, id and password as "alice:u1:hash". The token is Base64-decoded
		// and checked for this uppercased digest at its end.
		String digest = new KrestAuthenticationProvider().MD5("alice:u1:hash").toUpperCase();
		return new String(org.springframework.security.core.codec.Base64.decode(token.getBytes())).endsWith(digest);
	}

	@Test
	public void inMemoryTokensAreIssuedResolvedExpiredAndRevoked() {
		InMemoryTokenManager manager = new InMemoryTokenManager();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The returned token must also be written to the KSES-Token response header.
		String token = manager.addTokenHeader(auth, new MockHttpServletRequest(), response);
		assertEquals(token, response.getHeader("KSES-Token"));
		assertFalse(carriesPasswordDigest(token));
		assertTrue(manager.validToken(token));
		assertSame(auth, manager.getUserFromToken(token).getAuthentication());

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("KSES-Token", token);
		// Removal here reads the token from the request's KSES-Token header.
		manager.removeToken(request);
		assertNull(manager.getUserFromToken(token));

		// Each token gets fresh details with its own client address. It is then removed by its
		// string, and in the next step through the authentication it belongs to.
		String byToken = manager.addToken(details("client-a"));
		manager.removeToken(byToken);
		assertFalse(manager.validToken(byToken));

		String byUser = manager.addToken(details("client-b"));
		manager.removeToken(auth);
		assertNull(manager.getUserFromToken(byUser));

		// A timeout of 0 gives a token that has already expired, so resolving it yields null.
		String expired = manager.addToken(details("client-c"), 0);
		assertNull(manager.getUserFromToken(expired));
		assertFalse(manager.validToken("unknown"));
	}

	@Test
	public void basicTokenCarriesTheAuthentication() {
		InMemoryTokenManager manager = new InMemoryTokenManager();
		MockHttpServletResponse response = new MockHttpServletResponse();
		String token = manager.addBasicTokenHeader(auth, new MockHttpServletRequest(), response);
		assertEquals(token, response.getHeader("KSES-Token"));
		assertSame(auth, manager.getUserFromToken(token).getAuthentication());
		// Unlike the zero-timeout case above, a basic token resolves with a positive timeout.
		assertTrue(manager.getUserFromToken(token).getTimeout() > 0);
		assertFalse(carriesPasswordDigest(token));
		// A second login with the same authentication must give a different token.
		assertFalse(token.equals(manager.addBasicTokenHeader(auth, new MockHttpServletRequest(), new MockHttpServletResponse())));
	}

	@Test
	public void devNullIssuesNothing() {
		DevNullTokenManager manager = new DevNullTokenManager();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Both issuing methods return null and neither writes the header.
		assertNull(manager.addTokenHeader(auth, new MockHttpServletRequest(), response));
		assertNull(manager.addBasicTokenHeader(auth, new MockHttpServletRequest(), response));
		assertNull(response.getHeader("KSES-Token"));
		assertFalse(manager.validToken("any"));
	}

	@Test
	public void tokenBankBuildsAnAesGcmToken() {
		InMemoryTokenManager manager = new InMemoryTokenManager();
		TokenDetails details = details("client-a");
		// Building the token also sets the details' type to AES_GCM. Two builds from the same
		// details must differ, so each build has to vary its output.
		String token = manager.buildTokenBank(details);
		assertEquals(TokenDetails.eTokenType.AES_GCM, details.getType());
		assertTrue(org.springframework.security.core.codec.Base64.isBase64(token.getBytes()));
		assertFalse(token.equals(manager.buildTokenBank(details)));
	}
}
