/*
 * Chooses how to answer an unauthenticated request from its Accept header. If that header contains
 * "text/html", a new LoginUrlAuthenticationEntryPoint redirects to the configured login form;
 * otherwise, including when the header is missing, a 401 error is sent with a fixed message.
 */
package com.elranix.spring.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

public class KrestEntryPoint implements AuthenticationEntryPoint
{
  private String loginFormUrl;

  /**
   * The login page that browsers are redirected to.
   */
  public void setLoginFormUrl(String loginFormUrl)
  {
    this.loginFormUrl = loginFormUrl;
  }

  @Override
  public void commence(HttpServletRequest httpReq, HttpServletResponse httpRes, AuthenticationException ae) throws IOException, ServletException
  {
    String accept = httpReq.getHeader("accept");
    if (accept != null)
    {
      // This is a substring test, so values such as "application/json, text/html" or
      // "text/html;q=0.9" take the login-form route.
      if (accept.contains("text/html"))
      {
        // A new entry point is built for each call, using the loginFormUrl set at that moment.
        LoginUrlAuthenticationEntryPoint entryPoint = new LoginUrlAuthenticationEntryPoint();
        entryPoint.setLoginFormUrl(loginFormUrl);
        entryPoint.commence(httpReq, httpRes, ae);
      }
      else
      {
        httpRes.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized: Authentication token was either missing or invalid.");
      }
    }
    else
    {
      httpRes.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized: Authentication token was either missing or invalid.");
    }
  }
  
}
