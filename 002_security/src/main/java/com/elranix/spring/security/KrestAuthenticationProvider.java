package com.elranix.spring.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Iterator;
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
    private com.elranix.spring.security.KrestUserService m_userDetailsService;

    public com.elranix.spring.security.KrestUserService getuserDetailsService() {
        return m_userDetailsService;
    }

    public void setuserDetailsService(com.elranix.spring.security.KrestUserService m_userDetailsService) {
        this.m_userDetailsService = m_userDetailsService;
    }
    private Integer iterationMin = 4000;
    private Integer iterationMax = 5000;
    private Boolean rehashingEnabled = false;
    private Integer incorrectPasswordMax = 3;
    private Boolean incorrectPasswordDisable = true;
    private Boolean passwordStoredInHash = true;
    private List<SystemAccount> systemAccounts;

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

    public List<SystemAccount> getSystemAccounts() {
        return systemAccounts;
    }

    public void setSystemAccounts(List<SystemAccount> systemAccounts) {
        this.systemAccounts = systemAccounts;
    }
    
    
    private boolean hashPassowrd = true;
    
    protected void rehashUser(KrestUser userDetails, String plainPassword) {
        if (userDetails.getIteration()<iterationMin) {
            if (iterationMax<iterationMin) {
                logger.error("Something is wrongfully configured. Max is less than min!");
                return;
            }            
            
            int itDiff = iterationMax - iterationMin;
            Random random = new Random(System.currentTimeMillis());
            // Random.nextInt requires a positive bound, so equal min and max use min
            int iteration = iterationMin + (itDiff > 0 ? random.nextInt(itDiff) : 0);
            
            userDetails.setIteration(iteration);
            
            try {
                PasswordHashDetails pwdHashDetails = PasswordHash.createHash(userDetails.getIteration(), plainPassword);
                
                
                m_userDetailsService.updateUserHash(userDetails, pwdHashDetails);
                
            } catch (NoSuchAlgorithmException ex) {
                logger.error("Could not update user hash details: "+ex);
            } catch (InvalidKeySpecException ex) {
                logger.error("Could not update user hash details: "+ex);
            }
            
        }
    }
    
    protected String MD5(String value) {
        String md5 = value.toLowerCase();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] pwdByteArray = value.getBytes("UTF-8");
            byte[] digest = md.digest(pwdByteArray);

            StringBuilder digested = new StringBuilder();

            for (Byte b : digest) {
                String bt = String.format("%02X", 0xFF & b);
                digested.append(bt);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MD5 of password calculated.");
            }
            md5 = digested.toString().toLowerCase().trim();
        } catch (UnsupportedEncodingException ex) {
            logger.error("Could not find character set...cannot confirm password.");
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Could not find message digest...cannot confirm password.");
        }

        return md5;
    }

    
    
    @Override
    public Authentication authenticate(Authentication a) throws AuthenticationException {

        UsernamePasswordAuthenticationToken auth = (UsernamePasswordAuthenticationToken) a;

        String username = String.valueOf(auth.getPrincipal());
        String password = String.valueOf(auth.getCredentials());
        // Loads the users details
        KrestUser userDetails = (KrestUser) m_userDetailsService.loadUserByUsername(username);

        if (userDetails != null) {

            boolean match = false;

            if (userDetails.getAccountType()==KrestUser.eAccountType.EXTERNAL) {
                return null;
            }
            
            PasswordHashDetails pwdHashDetails = new PasswordHashDetails(userDetails.getSalt(), userDetails.getPassword());
            pwdHashDetails.setIterations(userDetails.getIteration());
            
            try {
                String md5Password = password;
                
                boolean systemAccount = false;
                // Check if system account
                if (systemAccounts!=null) {
                    for (SystemAccount acc : systemAccounts) {
                        if (acc.getUsername().equals(username)) {
                            // System account found
                            if (!acc.isPasswordInMD5() && passwordStoredInHash) {
                               md5Password = MD5(password); 
                            } else if (acc.isPasswordInMD5()) {
                                md5Password = md5Password.toLowerCase();
                            }
                            
                            systemAccount = true;
                            break;
                        }
                    }
                }
                
                if (!systemAccount && passwordStoredInHash) {
                    md5Password = MD5(password);
                }

                if (PasswordHash.validatePassword(md5Password, pwdHashDetails)) {

                    match = true;

                    if (rehashingEnabled) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Rehasing is enabled...");
                        }
                        
                        rehashUser(userDetails, md5Password);
                    }

                    m_userDetailsService.lastLogin(userDetails);
                    
                } else if (incorrectPasswordDisable) {
                    
                    m_userDetailsService.incorrectPassword(userDetails, incorrectPasswordMax);
                }
            } catch (NoSuchAlgorithmException ex) {

                logger.error("Could not compare password: "+ex);
                
            } catch (InvalidKeySpecException ex) {
                logger.error("Could not compare password: "+ex);
            }
            
            if (!match) {
                throw new BadCredentialsException("Invalid username/password.");
            }

            /* Check account is enabled */
            if (!userDetails.isEnabled()) {
                throw new DisabledException("User account disabled.", userDetails);
            }

            /* Account successfully authenticated by username /password combination */
            UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
            return authToken;
        }

        return null;
    }

    @Override
    public boolean supports(Class<? extends Object> type) {

        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(type);

    }

}
