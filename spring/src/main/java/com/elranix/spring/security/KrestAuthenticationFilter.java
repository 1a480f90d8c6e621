/*
 * Authenticates each request by one of three routes: a saved session token, HTTP Basic
 * credentials, or the inherited form login. doFilter first looks for a token in the KSES-Token
 * header, or else in a _token parameter. If the token manager resolves that token, its stored
 * Authentication goes into the security context and the chain runs. Otherwise an Authorization
 * header starting with "Basic " goes to authenticateBasicHttp, and any other request goes to
 * authenticateForm, whose AuthResult tells doFilter what to do next. After a fresh Basic or form
 * login the token manager adds a token header to the response, and doFilter uses the tokenManager
 * and entry point fields directly.
 */
package com.elranix.spring.security;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.codec.Base64;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.NullRememberMeServices;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.util.Assert;

public class KrestAuthenticationFilter extends UsernamePasswordAuthenticationFilter 
{
  /**
   * Header name read for an incoming token, and also written back on the response when a token
   * restores an empty security context.
   */
  public static final String KSES_HEADER_TOKEN = "KSES-Token";
  /**
   * Parameter consulted only when the header is absent; it is matched case-insensitively, so
   * "_TOKEN" also counts.
   */
  public static final String KSES_PARAM_TOKEN = "_token";
  /**
   * Receives loginFail and loginSuccess calls from the Basic route; the default null
   * implementation does nothing with them.
   */
  private RememberMeServices rememberMeServices = new NullRememberMeServices();  
  /**
   * Answers the response when a Basic payload cannot be decoded, when Basic authentication fails,
   * and when form authentication fails without ignoreFailure.
   */
  AuthenticationEntryPoint m_AuthenticationEntryPoint;
  
  public AuthenticationEntryPoint getAuthenticationEntryPoint()
  {
    return m_AuthenticationEntryPoint;
  }
  
  public void setAuthenticationEntryPoint(AuthenticationEntryPoint value)
  {
    m_AuthenticationEntryPoint = value;
  }
  
  /**
   * Used to turn the decoded Basic bytes into "user:password"; the header text itself is always
   * read as UTF-8 before decoding.
   */
  private String credentialsCharset = "UTF-8";
  
  /**
   * The character encoding to be used to convert the Base64 encoded username and password into a String object.
   *
   * @param credentialsCharset the name of a valid charset to be passed to the String(byte[], String) constructor.
   * <p>Defaults to UTF-8.
   */
  public void setCredentialsCharset(String credentialsCharset) 
  {
    Assert.hasText(credentialsCharset, "credentialsCharset cannot be null or empty");
    this.credentialsCharset = credentialsCharset;
  }
  
  /**
   * Returns the character set name which will be used to decode the Base64 encoded authentication credentials.
   * <p>Defaults to UTF-8 if not set explicitly.
   *
   * @param httpRequest the request being processed
   */
  protected String getCredentialsCharset(HttpServletRequest httpRequest) 
  {
    // The request is ignored, so every request gets the same configured name.
    return this.credentialsCharset;
  }
  
  /**
   * When true, a failed Basic or form login continues the chain instead of calling the entry
   * point.
   */
  private boolean ignoreFailure = false;
  
  protected boolean isIgnoreFailure() 
  {
    return ignoreFailure;
  }
  
  public void setIgnoreFailure(boolean ignoreFailure) 
  {
    this.ignoreFailure = ignoreFailure;
  }
  
  /**
   * For example, if the context already holds an authenticated username/password token for "alice"
   * and the header also names "alice", the result is false and the credentials are not checked
   * again.
   */
  private boolean authenticationIsRequired(String username) {
    // Only reauthenticate if username doesn't match SecurityContextHolder and user isn't authenticated
    Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();

    if(existingAuth == null || !existingAuth.isAuthenticated()) {
      return true;
    }

    // Limit username comparison to providers which use usernames (ie UsernamePasswordAuthenticationToken)
    if (existingAuth instanceof UsernamePasswordAuthenticationToken && !existingAuth.getName().equals(username)) {
      return true;
    }
        
    if (existingAuth instanceof AnonymousAuthenticationToken) {
      return true;
    }

    return false;
  }
  
    /**
     * Returns null when authenticationIsRequired finds the context already covers this user, and
     * doFilter then adds no token header.
     */
    protected Authentication authenticateBasicHttp(String header, HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException, AuthenticationException 
    {
      Authentication authResult = null;
      
      // Skips the six characters of "Basic " so that only the Base64 payload is decoded.
      byte[] base64Token = header.substring(6).getBytes("UTF-8");
      String token;
      try {
        // A malformed payload makes decode throw IllegalArgumentException, which becomes
        // BadCredentialsException once the entry point has answered.
        token = new String(Base64.decode(base64Token), getCredentialsCharset(request));
      } catch (IllegalArgumentException ex) {
        BadCredentialsException failed = new BadCredentialsException("Failed to decode basic authentication token");
        m_AuthenticationEntryPoint.commence(request, response, failed);
        throw failed;
      }

      String username = "";
      String password = "";

      // Only the first colon splits the two fields, so "bob:a:b" gives username "bob" and password
      // "a:b"; with no colon both stay empty and are still sent on.
      int delim = token.indexOf(":");

      if (delim != -1) {
        username = token.substring(0, delim);
        password = token.substring(delim + 1);
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("Basic Authentication Authorization header found for user '" + username + "'");
      }

      if (authenticationIsRequired(username)) {
        UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, password);

        // authenticationDetailsSource is inherited from the parent filter.
        authRequest.setDetails(this.authenticationDetailsSource.buildDetails(request));

        try {
          authResult = this.getAuthenticationManager().authenticate(authRequest);
        } catch (AuthenticationException failed) {
          // Authentication failed
          if (logger.isDebugEnabled()) {
            logger.debug("Authentication request for user: " + username + " failed: " + failed.toString());
          }

          // Clears any earlier authentication so that a failed attempt leaves the request
          // unauthenticated.
          SecurityContextHolder.getContext().setAuthentication(null);

          rememberMeServices.loginFail(request, response);

          // Even with ignoreFailure the exception is still thrown after the chain runs, and
          // doFilter only logs it.
          if (ignoreFailure) {
            chain.doFilter(request, response);
          } else {
            m_AuthenticationEntryPoint.commence(request, response, failed);
          }
          
          throw failed;
        }

        // Authentication success
        if (logger.isDebugEnabled()) {
          logger.debug("Authentication success: " + authResult.toString());
        }

        // Later filters see the user as authenticated from this point on.
        SecurityContextHolder.getContext().setAuthentication(authResult);

        rememberMeServices.loginSuccess(request, response, authResult);
      }
      return authResult;
    }
    
      /**
       * When true, authenticateForm runs the rest of the chain before the token header and success
       * handling are applied.
       */
      private boolean m_ContinueChainOnSuccess = false;
  /**
   * Called after a successful form attempt and before the token header is added; the default
   * strategy does nothing.
   */
  private SessionAuthenticationStrategy sessionStrategy = new NullAuthenticatedSessionStrategy();
  
  /**
   * Resolves incoming tokens to TokenDetails and adds token headers after a Basic or form login
   * succeeds.
   */
  protected ITokenManager tokenManager;
  
    /**
     * Defines the strategy to be used for the session handling after
     * authentication has completed.
     * 
     * @return
     */
    public SessionAuthenticationStrategy getSessionStrategy()
    {
      return sessionStrategy;
    }
    
    public void setSessionStrategy(SessionAuthenticationStrategy value)
    {
      sessionStrategy = value;
    }
    
    public ITokenManager getTokenManager()
    {
      // Throws IllegalArgumentException when no manager was set; doFilter reads the field directly
      // and bypasses this check.
      Assert.notNull(tokenManager, "TokenManager has to be set.");
      return (tokenManager);
    }
    
    public void setTokenManager(ITokenManager tokenManager)
    {
      this.tokenManager = tokenManager;
    }
    
    /**
     * Result from authentication.
     * 
     */
    public enum eFormAuthResult
    {
      /**
       * The request did not match the login-processing URL, and the chain has already been run.
       */
      NOT_AUTH_REQUEST,
      /**
       * Also the starting value, so it covers a null attempt result as well as a thrown failure.
       */
      AUTH_FAIL,
      AUTH_SUCCESS
    };
    
    /**
     * Encapsulates the authentication result.
     * 
     */
    private final class AuthResult
    {
      private eFormAuthResult m_AuthResult;
      private Authentication m_Authentication;
      /**
       * Set only when attemptAuthentication threw; after a null result it stays null, and doFilter
       * passes that null to the entry point.
       */
      private AuthenticationException m_AuthEx;
      
      public AuthResult(eFormAuthResult authResult, Authentication result)
      {
        m_AuthResult = authResult;
        m_Authentication = result;
      }
      
      /**
       * Shall we continue with the filter?
       * 
       * @return 
       */
      public eFormAuthResult getAuthResult()
      {
        return (m_AuthResult);
      }
      
      public void setAuthResult(eFormAuthResult m_AuthResult)
      {
        this.m_AuthResult = m_AuthResult;
      }
      
      /**
       * Authentication object as returned by {@link #attemptAuthentication(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) attemptAuthentication}.
       * 
       * @return 
       */
      public Authentication getAuthentication()
      {
        return (m_Authentication);
      }

      public void setAuthentication(Authentication m_Authentication)
      {
        this.m_Authentication = m_Authentication;
      }

      public AuthenticationException getAuthEx()
      {
        return m_AuthEx;
      }

      public void setAuthEx(AuthenticationException m_AuthEx)
      {
        this.m_AuthEx = m_AuthEx;
      }
    }
    
  /**
   * Follows the parent filter's login flow but reports the outcome instead of acting on it, so the
   * caller must handle AUTH_FAIL.
   */
  public AuthResult authenticateForm(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException
  {    
    AuthResult result = new AuthResult(eFormAuthResult.AUTH_FAIL, null);
    
    // Tests the request against the login-processing matcher inherited from the parent.
    if (!requiresAuthentication(request, response)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Request does NOT require authentication.");
      }
      // ...allow filter chain to process request.
      chain.doFilter(request, response);
      result.setAuthResult(eFormAuthResult.NOT_AUTH_REQUEST);
      return (result);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Request is to process authentication");
    }

    Authentication authResult = null;

    try {
      authResult = attemptAuthentication(request, response);
      // A null return from the attempt ends here as AUTH_FAIL with no exception recorded.
      if (authResult == null) {
        return (result);
      }
      sessionStrategy.onAuthentication(authResult, request, response);
    } catch (AuthenticationException failed) {
      // Authentication failed
      unsuccessfulAuthentication(request, response, failed);
      // The parent's failure handling has already run, and its handler may have committed the
      // response.
      result.setAuthEx(failed);
      return (result);
    }

    // Authentication success.
    if (m_ContinueChainOnSuccess) {
      chain.doFilter(request, response);
    }

    // The token header is added before successfulAuthentication, whose success handler may write
    // or redirect the response.
    tokenManager.addTokenHeader(authResult, request, response);
    successfulAuthentication(request, response, authResult);
    result.setAuthResult(eFormAuthResult.AUTH_SUCCESS);
    result.setAuthentication(authResult);
        
    return (result);
  }
  
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    // These casts assume HTTP requests and responses.
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    Authentication auth = null;
    
    boolean authenticate = true;
    String ksesToken = null;
    
    // A header token wins, and the parameter map is scanned only when the header is missing.
    ksesToken = request.getHeader(KSES_HEADER_TOKEN);
    if (ksesToken == null)
    {
      Map<String, String[]> parms = request.getParameterMap();

      for (String param : parms.keySet())
      {
        // If several keys match, the last one iterated wins, and only its first value is used.
        if (param.equalsIgnoreCase(KSES_PARAM_TOKEN))
        {
          // The container has already URL-decoded the parameter.
          ksesToken = parms.get(param)[0];
          
          if (logger.isDebugEnabled())
            logger.debug("Parameter token found.");
        }
      }
    }
    
    if (ksesToken != null)
    {
      if (logger.isDebugEnabled())
        logger.debug("Token is present, evaluating...");

      // A null result falls through to Basic or form authentication below.
      TokenDetails tokenDetails = tokenManager.getUserFromToken(ksesToken);
      if (tokenDetails != null)
      {
        if (logger.isDebugEnabled())
          logger.debug("Token found and still valid!");

        // Skips the Basic and form routes, because the chain runs once here.
        authenticate = false;

        Authentication checkAuth = SecurityContextHolder.getContext().getAuthentication();

        // An existing authentication is kept, and the token's authentication is stored only into
        // an empty context.
        if (checkAuth == null)
        {
          if (logger.isDebugEnabled())
            logger.debug("Re-authenticate user.");

          SecurityContextHolder.getContext().setAuthentication(tokenDetails.getAuthentication());
          
          response.addHeader(KSES_HEADER_TOKEN, ksesToken);          
        }
        else if (logger.isDebugEnabled())
          logger.debug("Already authenticated.");

        chain.doFilter(req, res);
      }
      else if (logger.isDebugEnabled())
        logger.debug("Token not valid anymore");
    }
    
    if (logger.isDebugEnabled())
      logger.debug(request.getRequestURL());
    
    // Also reached when a token was supplied but could not be resolved.
    if (authenticate)
    {
      String header = request.getHeader("Authorization");

      // The prefix test is case-sensitive, so a header starting with "basic " takes the form
      // route.
      if ((header != null) && header.startsWith("Basic "))
      {
        // Basic Authentication.
        if (logger.isDebugEnabled())
          logger.debug("Performing basic authentication...");

        try
        {
          auth = this.authenticateBasicHttp(header, request, response, chain);
          if (auth != null)
          {
            if (logger.isDebugEnabled())
              logger.debug("Basic authentication succeeded!!!");
            // Only a fresh login gets a token header; a null auth means the context already held
            // this user.
            tokenManager.addBasicTokenHeader(auth, request, response);
          }

          // Runs whether or not a new login happened, and is skipped when authenticateBasicHttp
          // throws.
          chain.doFilter(req, res);
        }
        catch (AuthenticationException ex)
        {
          // Only logged, because authenticateBasicHttp has already called the entry point or the
          // chain.
          logger.error("Basic authentication failed: " + ex);
        }
      }
      else
      {
        if (logger.isDebugEnabled())
          logger.debug("Performing other authentication...");
        
        AuthResult formAuthResult = authenticateForm(request, response, chain);
        switch (formAuthResult.getAuthResult())
        {
          case AUTH_FAIL:
            if (ignoreFailure)
            {
              // Continues the chain just as the Basic route does under ignoreFailure.
              chain.doFilter(request, response);
            } else if (!response.isCommitted())
            {
              // The failure handler of unsuccessfulAuthentication may already have answered.
              m_AuthenticationEntryPoint.commence(request, response, formAuthResult.getAuthEx());
            }
            break;
          // Ends here; the chain has run only when m_ContinueChainOnSuccess is true.
          case AUTH_SUCCESS:
            auth = formAuthResult.getAuthentication();
            break;
          // The chain has already run inside authenticateForm.
          case NOT_AUTH_REQUEST:
            break;
          default:
            break;
        }
      }
    }
  }
}
