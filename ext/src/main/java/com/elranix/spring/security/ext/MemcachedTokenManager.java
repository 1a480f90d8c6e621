/*
 * Keeps authentication tokens in a memcached server, using each token string as the key for the
 * TokenDetails stored under it. Tokens are derived from the details by the inherited buildToken
 * and buildBasicToken. The details are then stored, with an expiry converted from milliseconds to
 * seconds, only if no entry already exists under that key. Lookups treat an inactive entry as
 * absent and delete it from the cache. The single client opened in the constructor is shared by
 * every method.
 */
package com.elranix.spring.security.ext;

import com.elranix.spring.security.BaseTokenManager;
import com.elranix.spring.security.TokenDetails;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletRequest;

import net.spy.memcached.MemcachedClient;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;

public class MemcachedTokenManager extends BaseTokenManager {

	private static final Logger logger = Logger.getLogger(MemcachedTokenManager.class);
	private String m_MemcacheHost = "localhost";
	private int m_MemcachePort = 11211;
	private MemcachedClient m_MemcacheClient = null;

	/**
	 * Opens the client connection at once; a failure is logged and rethrown as
	 * IllegalStateException, so no instance exists without a client.
	 */
	public MemcachedTokenManager(String host, int port) {
		m_MemcacheHost = host;
		m_MemcachePort = port;
		try {
			m_MemcacheClient = new MemcachedClient(new InetSocketAddress[]{new InetSocketAddress(m_MemcacheHost, m_MemcachePort)});
		} catch (IOException ex) {
			logger.error("Could not create memcache client..." + ex);
			throw new IllegalStateException("Could not create memcache client", ex);
		}
	}

	public MemcachedTokenManager() {
		// 11211 is memcached's standard port.
		this("localhost", 11211);
	}

	@Override
	public boolean validToken(String token) {
		boolean valid = false;
		TokenDetails details = (TokenDetails) m_MemcacheClient.get(token);
		if (details != null) {
			valid = details.isActive();
		}
		// Deletes on a miss as well as on an inactive entry, so a token that fails validation is
		// cleared from the cache either way.
		if (!valid) {
			m_MemcacheClient.delete(token);
		}
		return valid;
	}

	@Override
	public TokenDetails getUserFromToken(String token) {
		TokenDetails tokenDetails = (TokenDetails) m_MemcacheClient.get(token);
		if (tokenDetails != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found user details for token: " + tokenDetails.getClientIP());
			}
			// An inactive entry is removed and reported as null, matching what validToken would
			// decide for the same token.
			if (!tokenDetails.isActive()) {
				m_MemcacheClient.delete(token);
				tokenDetails = null;
			}
		} else {
			logger.debug("Could not user for token");
		}
		return tokenDetails;
	}

	@Override
	public TokenDetails getUserFromUsername(String userName) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getToken(TokenDetails userDetails) {
		String token = null;
		String tokenFromDetails = buildToken(userDetails);
		// A derived key counts only if an entry is already cached under it; otherwise null is
		// returned even though a key could be built.
		if (tokenFromDetails != null) {
			Object temp = m_MemcacheClient.get(tokenFromDetails);
			if (temp != null) {
				token = tokenFromDetails;
			}
		}
		return token;
	}

	public String addToken(TokenDetails details) {
		return addToken(details, DEFAULT_TIMEOUT_MS);
	}

	/**
	 * Adds a token to the cache for the specified user
	 * @param user The user to get the token for.
	 * @param timeout Timeout value in ms.
	 * @return The token that was generated or null if none could be built
	 */
	@Override
	public String addToken(TokenDetails user, long timeout) {
                String token = buildToken(user);
                if(logger.isDebugEnabled())
                    logger.debug("Built token for user");
		if (token!=null) {
			Object temp = m_MemcacheClient.get(token);
			// An existing entry is left untouched, so repeated calls neither replace the stored
			// details nor reset their expiry.
			if (temp == null) {
                                if(logger.isDebugEnabled())
                                    logger.debug("User did NOT have token...setting now.");
				// The timeout is kept on the details as well as being used for the cache expiry.
				user.setTimeout(timeout);
				m_MemcacheClient.set(token, (int) timeout / 1000, user);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Token already exists for client details.");
				}
			}
		}
		return token;
	}

	@Override
	public String addBasicToken(TokenDetails user, long timeout) {
		String token = buildBasicToken(user);
		if (token != null) {
			if (m_MemcacheClient.get(token) == null) {
				user.setTimeout(timeout);
				// The timeout is in ms, memcached's expiry in seconds.
				m_MemcacheClient.add(token, (int) (timeout / 1000), user);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Token already exists for client details.");
				}
			}
		}
		return token;
	}

	public void removeToken(HttpServletRequest request) {
		String ksesToken = null;
		// Only the KSES-Token header is read; a request without it leaves the cache unchanged.
		if ((ksesToken = request.getHeader("KSES-Token")) != null) {
			m_MemcacheClient.delete(ksesToken);
		}
	}

	@Override
	public void removeToken(String token) {
		m_MemcacheClient.delete(token);
	}

	@Override
	public void removeToken(Authentication authentication) {
		// The cache is keyed by token alone, so a user's entries cannot be found.
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
