/*
 * Form-login filter that runs the inherited username/password attempt. When the attempt returns an
 * authentication, it adds a newly generated random UUID to the response under the KSES-Token
 * header.
 */
package com.elranix.spring.security;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class KrestFormAuthenticationFilter extends UsernamePasswordAuthenticationFilter 
{
  private static final String KSES_HEADER_TOKEN = "KSES-Token";
  
    @Override
  public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
          throws AuthenticationException {
    String ksesToken = null;

    Map<String, String[]> parms = request.getParameterMap();

    for (String key : parms.keySet()) {
    }
    if ((ksesToken = request.getHeader(KSES_HEADER_TOKEN)) != null) {
    }

    // A failed attempt throws from here, so no header is added in that case.
    Authentication auth = super.attemptAuthentication(request, response);
    if (auth != null) {
      // Each success gets a fresh random value, which is not tied to any incoming token.
      response.addHeader(KSES_HEADER_TOKEN, UUID.randomUUID().toString());
    }

    return (auth);
  }
    
}
