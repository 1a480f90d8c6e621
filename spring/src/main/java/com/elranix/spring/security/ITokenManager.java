/*
 * Contract for issuing, validating, looking up and revoking tokens bound to TokenDetails.
 * Revocation works by token string, request or Authentication, and helpers set a token header on a
 * response.
 */
package com.elranix.spring.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

public interface ITokenManager {
    /**
     * Implicitly public static final; 8 * 3600 * 1000 = 28,800,000 is computed in int, which it
     * fits, then widened to long.
     */
    final long DEFAULT_TIMEOUT_MS = 8 * 3600 * 1000; //8 hours
    boolean         validToken(String token);
    TokenDetails    getUserFromToken(String token);
    TokenDetails    getUserFromUsername(String userName);
    String          getToken(TokenDetails userDetails);
    String          addToken(TokenDetails details);
    String          addToken(TokenDetails user,long timeout) ;
    String          addBasicToken(TokenDetails user, long timeout);
    void            removeToken(HttpServletRequest request);
    void            removeToken(String token);
    void            removeToken(Authentication authentication);
    String          addTokenHeader(Authentication authentication,HttpServletRequest request,HttpServletResponse response);
    String          addBasicTokenHeader(Authentication authentication,HttpServletRequest request,HttpServletResponse response);
    
}
