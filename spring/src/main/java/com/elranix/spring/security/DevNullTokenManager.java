/*
 * Token manager that holds no tokens: validation always fails, lookups and token creation return
 * null, removals do nothing, and lookup by username throws UnsupportedOperationException.
 */
package com.elranix.spring.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

public class DevNullTokenManager extends BaseTokenManager implements ITokenManager{
    private static final Logger logger = LoggerFactory.getLogger(DevNullTokenManager.class);

    @Override
    public boolean validToken(String token) {
        // Every token is reported invalid, so any check built on this method rejects the request.
        return false;
    }

    @Override
    public TokenDetails getUserFromToken(String token) {
        return null;
    }
    @Override
    public TokenDetails getUserFromUsername(String userName) {
        // Unlike the other lookups this throws instead of returning null, so callers must be ready
        // for UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getToken(TokenDetails userDetails) {
        // No token is issued; callers receive null from this and the three add methods below and
        // must handle it.
        return null;
    }

    @Override
    public String addToken(TokenDetails details) {
        return null;
    }

    @Override
    public String addToken(TokenDetails user, long timeout) {
        return null;
    }

    @Override
    public String addBasicToken(TokenDetails user, long timeout) {
        return null;
    }

    @Override
    public void removeToken(HttpServletRequest request) {
    }

    @Override
    public void removeToken(String token) {
    }

    @Override
    public void removeToken(Authentication authentication) {
    }
    @Override
    public String addTokenHeader(Authentication authentication,HttpServletRequest request,HttpServletResponse response)
    {
        // Nothing is written to the response; null is returned in place of a token, as in
        // addBasicTokenHeader.
        return null;
    }
    @Override
    public String addBasicTokenHeader(Authentication authentication,HttpServletRequest request,HttpServletResponse response)
    {
        return null;
    }
}
