/*
 * Authenticates a username-and-password token against the account that KrestUserService loads, and
 * returns a new token carrying the KrestUser and its authorities. Accounts flagged passwordSecured
 * go through matchSecurePassword, which prepares the password (lower case or MD5, depending on the
 * system account list, legacyLogin and passwordStoredInHash) and checks it against a salted,
 * iterated hash, then may rehash it and records either the login or the failed attempt. Other
 * accounts go through matchOldWays, which compares the plain or MD5 forms directly. The user
 * service must be set before authenticate is called.
 */
package com.elranix.spring.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * A custom authenticator used with the authentication manager to check a
 * username and password against the stored password hash of a KrestUser.
 */
public class KrestAuthenticationProvider implements AuthenticationProvider {
  private static final Logger logger = LoggerFactory.getLogger(KrestAuthenticationProvider.class);
  
  /**
   * Loads users and stores hash updates, logins and failed attempts; authenticate dereferences it,
   * so it must be set through setuserDetailsService first.
   */
  private KrestUserService m_userDetailsService;

  public KrestUserService getuserDetailsService() {
    return (m_userDetailsService);
  }

  public void setuserDetailsService(KrestUserService m_userDetailsService) {
    this.m_userDetailsService = m_userDetailsService;
  }
  /**
   * Bounds for rehashing: a user whose iteration count is below iterationMin gets a new count
   * drawn from this range.
   */
  private Integer iterationMin = 4000;
  private Integer iterationMax = 5000;
  /**
   * Off by default, so a successful match rewrites no hash unless this is turned on.
   */
  private Boolean rehashingEnabled = false;
  private Boolean secureWhenInsecure = false;
  /**
   * The limit passed to incorrectPassword after a failed secure match, but only when
   * incorrectPasswordDisable is true.
   */
  private Integer incorrectPasswordMax = 3;
  private Boolean incorrectPasswordDisable = true;
  /**
   * Defaults to true; a non-system password is hashed with MD5 before the secure check only if
   * legacyLogin is false.
   */
  private Boolean passwordStoredInHash = true;
  /**
   * Defaults to true, which makes both match paths use the received password as given,
   * lower-cased, rather than hashing it.
   */
  private Boolean legacyLogin = true;

  public KrestAuthenticationProvider() {
  }

  public Integer getIncorrectPasswordMax() {
    return incorrectPasswordMax;
  }

  public void setIncorrectPasswordMax(Integer incorrectPasswordMax) {
    this.incorrectPasswordMax = incorrectPasswordMax;
  }

  public Boolean getIncorrectPasswordDisable() {
    return incorrectPasswordDisable;
  }

  public void setIncorrectPasswordDisable(Boolean incorrectPasswordDisable) {
    this.incorrectPasswordDisable = incorrectPasswordDisable;
  }

  public Integer getIterationMin() {
    return iterationMin;
  }

  public void setIterationMin(Integer iterationMin) {
    this.iterationMin = iterationMin;
  }

  public Integer getIterationMax() {
    return iterationMax;
  }

  public void setIterationMax(Integer iterationMax) {
    this.iterationMax = iterationMax;
  }

  public Boolean getRehashingEnabled() {
    return rehashingEnabled;
  }

  public void setRehashingEnabled(Boolean rehashingEnabled) {
    this.rehashingEnabled = rehashingEnabled;
  }

  public Boolean getPasswordStoredInHash() {
    return passwordStoredInHash;
  }

  public void setPasswordStoredInHash(Boolean passwordStoredInHash) {
    this.passwordStoredInHash = passwordStoredInHash;
  }

  public Boolean getLegacyLogin() {
    return legacyLogin;
  }

  public void setLegacyLogin(Boolean legacyLogin) {
    this.legacyLogin = legacyLogin;
  }
  
  /**
   * System accounts are found by exact username; null means there are none.
   */
  private List<SystemAccount> systemAccounts;
  
  public List<SystemAccount> getSystemAccounts() {
    return (systemAccounts);
  }
  
  public void setSystemAccounts(List<SystemAccount> systemAccounts) {
    this.systemAccounts = systemAccounts;
  }

  public Boolean getSecureWhenInsecure() {
    return secureWhenInsecure;
  }

  public void setSecureWhenInsecure(Boolean value) {
    this.secureWhenInsecure = value;
  }
  /**
   * Assigned only here, so it stays true and selects the MD5 branch of matchOldWays whenever
   * legacyLogin is off.
   */
  private boolean hashPassword = true;

  /**
   * Recompute the hash with a random iteration count between the configured
   * minimum and maximum if the user's iteration count is below the minimum.
   *
   * @param userDetails
   * @param plainPassword
   */
  protected void rehashUser(KrestUser userDetails, String plainPassword)
  {
    // Example with the defaults: itDiff is 1000 and nextInt(1000) returns 0 to 999, so the new
    // count falls between 4000 and 4999 and iterationMax itself is never chosen.
    if (userDetails.getIteration() < iterationMin)
    {
      if (iterationMax < iterationMin)
      {
        logger.error("Something is wrongfully configured. Max is less than min!");
        return;
      }

      int itDiff = iterationMax - iterationMin;
      Random random = new Random(System.currentTimeMillis());
      // Random.nextInt requires a positive bound, so equal min and max use min
      int iteration = iterationMin + (itDiff > 0 ? random.nextInt(itDiff) : 0);

      // The count is set on the user before hashing so that createHash and the stored details use
      // the same value.
      userDetails.setIteration(iteration);

      try
      {
        // The password is hashed in the same prepared form that was just validated, so later
        // logins that prepare it the same way still match.
        PasswordHashDetails pwdHashDetails = PasswordHash.createHash(userDetails.getIteration(), plainPassword);
        m_userDetailsService.updateUserHash(userDetails, pwdHashDetails);
      }
      catch (NoSuchAlgorithmException ex)
      {
        logger.error("Could not update user hash details: " + ex);
      }
      catch (InvalidKeySpecException ex)
      {
        logger.error("Could not update user hash details: " + ex);
      }
    }
  }
  
  
  /**
   * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits.
   */
  protected String MD5(String value)
  {
    // Falls back to the lower-cased value if the digest cannot be computed.
    String md5 = value.toLowerCase();

    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");

      byte[] pwdByteArray = value.getBytes("UTF-8");

      byte[] digest = md.digest(pwdByteArray);
      StringBuilder digested = new StringBuilder();
      for (byte b : digest)
      {
        // 0xFF & b widens the byte to an int from 0 to 255, so each byte prints as exactly two hex
        // digits.
        digested.append(String.format("%02X", 0xFF & b));
      }

      if (logger.isDebugEnabled())
        logger.debug("MD5 of password computed.");

      md5 = digested.toString().toLowerCase().trim();
    }
    catch (UnsupportedEncodingException ex)
    {
      logger.error("Could not find character set...cannot confirm password.");
      return (md5);
    }
    catch (NoSuchAlgorithmException ex)
    {
      logger.error("Could not find message digest...cannot confirm password.");
      return (md5);
    }

    return (md5);
  }
  
  /**
   * Older password matching compatibility.
   * 
   * @param username
   * @param password
   * @param userDetails
   * @return 
   */
  private boolean matchOldWays(String username, String password, KrestUser userDetails)
  {
    // Starts true and is cleared only by a mismatch; an exception in the MD5 branch returns false
    // directly.
    boolean match = true;

    if (legacyLogin)
    {
      if (logger.isDebugEnabled())
        logger.debug("Comparing passwords.");

      // Compares the stored value with the received one case-insensitively, so a stored ABC123
      // matches a received abc123.
      if (!userDetails.getPassword().toLowerCase().equals(password.toLowerCase()))
      {
        logger.warn("Password did not match user details.");

        match = false;
      }

      // Records the received password on the user whether or not it matched.
      userDetails.setHashPwd(password);

    }
    else if (hashPassword)
    {
      try
      {
        // Here the stored value is hashed with MD5 and compared, trimmed and case-insensitively,
        // with the received password, so a match needs the received password to be that 32-digit
        // hex string in either case.
        MessageDigest md = MessageDigest.getInstance("MD5");

        byte[] pwdByteArray = userDetails.getPassword().getBytes("UTF-8");

        byte[] digest = md.digest(pwdByteArray);
        StringBuilder digested = new StringBuilder();
        for (byte b : digest)
        {
          digested.append(String.format("%02X", 0xFF & b));
        }

        if (logger.isDebugEnabled())
        {
          logger.debug("Comparing MD5 of password with received password.");
        }

        if (!digested.toString().toLowerCase().trim().equals(password.toLowerCase().trim()))
        {
          logger.warn("MD5 Password did not match user details.");

          match = false;
        }

        userDetails.setHashPwd(password);

      }
      catch (UnsupportedEncodingException ex)
      {
        logger.error("Could not find character set...cannot confirm password.");
        return (false);
      }
      catch (NoSuchAlgorithmException ex)
      {
        logger.error("Could not find message digest...cannot confirm password.");
        return (false);
      }
    }
    else
    {
      // Runs only when legacyLogin and hashPassword are both false, and compares the same way as
      // the legacy branch.
      if (logger.isDebugEnabled())
      {
        logger.debug("Comparing passwords.");
      }

      if (!userDetails.getPassword().toLowerCase().equals(password.toLowerCase()))
      {
        logger.warn("Password did not match user details.");
        match = false;
      }

      userDetails.setHashPwd(password);
    }

    return (match);
  }

  private boolean matchSecurePassword(String username, String password, KrestUser userDetails)
  {
    boolean match = false;

    // Salt and stored hash come from the user, and the user's iteration count is copied in for
    // validation.
    PasswordHashDetails pwdHashDetails = new PasswordHashDetails(userDetails.getSalt(), userDetails.getPassword());
    pwdHashDetails.setIterations(userDetails.getIteration());

    try
    {      
      String md5Password = password;
      
      // System accounts decide themselves whether the password arrives in MD5.
      boolean systemAccount = false;
      if (systemAccounts != null)
      {
        for (SystemAccount acc : systemAccounts)
        {
          // Matches the username exactly and case-sensitively, and the first matching account
          // wins.
          if (acc.getUsername().equals(username))
          {
            // There are three cases: not MD5 with passwordStoredInHash gives MD5(password), MD5
            // gives the lower-cased input, and not MD5 without passwordStoredInHash leaves the
            // password as given.
            if (!acc.isPasswordInMD5() && passwordStoredInHash)
            {
              md5Password = MD5(password);
            }
            else if (acc.isPasswordInMD5())
            {
              md5Password = md5Password.toLowerCase();
            }

            systemAccount = true;

            break;
          }
        }
      }

      if (!systemAccount)
      {
        // legacyLogin takes precedence, so with the defaults the password is only lower-cased; MD5
        // is applied only when legacyLogin is off and passwordStoredInHash is on.
        if (legacyLogin)
          md5Password = password.toLowerCase();
        else if (passwordStoredInHash)
          md5Password = MD5(password);
      }

      // PasswordHash checks the prepared string against the salted hash using the user's iteration
      // count.
      if (PasswordHash.validatePassword(md5Password, pwdHashDetails))
      {
        match = true;

        if (rehashingEnabled)
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("Rehasing is enabled...");
          }

          // Rehashing runs only after a successful match, and before the login is recorded.
          rehashUser(userDetails, md5Password);
        }

        m_userDetailsService.lastLogin(userDetails);
      }
      else
      {
        if (incorrectPasswordDisable)
        {
          // Passes the configured limit along with the user whose password was wrong.
          m_userDetailsService.incorrectPassword(userDetails, incorrectPasswordMax);
        }
      }
    }
    catch (NoSuchAlgorithmException ex)
    {
      // A crypto failure is logged and the result stays false, which authenticate turns into
      // BadCredentialsException.
      logger.error("Could not compare password: " + ex);
    }
    catch (InvalidKeySpecException ex)
    {
      logger.error("Could not compare password: " + ex);
    }

    return (match);
  }

  @Override
  public Authentication authenticate(Authentication authentication)
          throws AuthenticationException 
  {
    
    UsernamePasswordAuthenticationToken auth = (UsernamePasswordAuthenticationToken) authentication;
    // String.valueOf turns a null principal or null credentials into the text null instead of
    // throwing.
    String username = String.valueOf(auth.getPrincipal());
    String password = String.valueOf(auth.getCredentials());

    // A null user makes authenticate return null, which lets other providers try; exceptions
    // thrown by the service propagate.
    KrestUser userDetails = (KrestUser) m_userDetailsService.loadUserByUsername(username);

    if (userDetails != null) 
    {
      // External users are not authenticated by this provider.
      if (userDetails.getAccountType() == KrestUser.eAccountType.EXTERNAL)
        return (null);

      boolean match = false;

      // A null passwordSecured counts as not secured and takes the older path.
      if (userDetails.getPasswordSecured() != null && userDetails.getPasswordSecured())
      {
        match = matchSecurePassword(username, password, userDetails);
      }
      else
      {
        match = matchOldWays(username, password, userDetails);

        if (secureWhenInsecure != null && secureWhenInsecure)
        {
          if (match)
          {
          }
        }
      }

      // The password is checked before the enabled flag, so only a caller with the right password
      // learns that the account is disabled.
      if (!match) 
      {
        throw new BadCredentialsException("Invalid username/password.");
      }

      if (!userDetails.isEnabled()) {
        throw new DisabledException("User account disabled.", userDetails);
      }

      // We only create the authToken after we perform all the checks.
      UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(
              userDetails,
              null,
              userDetails.getAuthorities());

      // The returned token holds the KrestUser as principal and null credentials;
      // BaseTokenManager's header methods issue tokens only for that principal type.
      return (authToken);
    }

    return (null);
  }
  
  @Override
  public boolean supports(Class<? extends Object> type) {
    // Accepts UsernamePasswordAuthenticationToken and its subclasses, which matches the cast in
    // authenticate.
    return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(type));
  }
}
