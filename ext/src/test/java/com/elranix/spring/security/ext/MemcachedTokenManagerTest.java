/*
 * Drives one memcached-backed token manager through the whole token life cycle in a single test. A
 * header token is issued for a KrestUser authentication, resolved back to the same user and
 * authentication, and revoked through the KSES-Token request header. Direct tokens are added and
 * removed by value, and a zero timeout must yield a token that no longer resolves. Basic and
 * default-timeout tokens must resolve until they are removed.
 */
package com.elranix.spring.security.ext;

import static org.junit.Assert.*;

import com.elranix.spring.security.ITokenManager;
import com.elranix.spring.security.KrestUser;
import com.elranix.spring.security.TokenDetails;

import java.util.ArrayList;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Runs against the memcached on 127.0.0.1:11211.
 */
public class MemcachedTokenManagerTest {

	private final MemcachedTokenManager manager = new MemcachedTokenManager("127.0.0.1", 11211);
	private final KrestUser user = new KrestUser("u1", "alice", "hash", true, true, true, true, new ArrayList<GrantedAuthority>());

	@Test
	public void tokensAreIssuedResolvedExpiredAndRevoked() {
		UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
		MockHttpServletResponse response = new MockHttpServletResponse();
		String token = manager.addTokenHeader(auth, new MockHttpServletRequest(), response);
		// addTokenHeader must return the same string that it writes to the KSES-Token response
		// header.
		assertEquals(token, response.getHeader("KSES-Token"));
		assertTrue(manager.validToken(token));
		TokenDetails details = manager.getUserFromToken(token);
		assertEquals("alice", details.getUserDetails().getUsername());
		assertEquals("alice", details.getAuthentication().getName());

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("KSES-Token", token);
		manager.removeToken(request);
		// Once the token is revoked through the request header, looking it up gives null.
		assertNull(manager.getUserFromToken(token));

		String byToken = manager.addToken(new TokenDetails(user, "client-a"));
		assertNotNull(manager.getUserFromToken(byToken));
		manager.removeToken(byToken);
		assertFalse(manager.validToken(byToken));

		// With a zero timeout the new token must already fail to resolve.
		String expired = manager.addToken(new TokenDetails(user, "client-b"), 0);
		assertNull(manager.getUserFromToken(expired));

		// A basic token carries the Authentication set by addBasicTokenHeader, so its name reads
		// back as alice.
		String basic = manager.addBasicTokenHeader(auth, new MockHttpServletRequest(), new MockHttpServletResponse());
		assertEquals("alice", manager.getUserFromToken(basic).getAuthentication().getName());
		manager.removeToken(basic);

		String eightHours = manager.addBasicToken(new TokenDetails(user, "client-c"), ITokenManager.DEFAULT_TIMEOUT_MS);
		assertNotNull(manager.getUserFromToken(eightHours));
		manager.removeToken(eightHours);
	}
}
