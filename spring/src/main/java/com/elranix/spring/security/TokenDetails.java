/*
 * Holds the state kept for one issued token: the user, the client IP, when it was created and how
 * long it lasts, a secret and IV byte arrays, a token type that defaults to AES_GCM, a session id
 * and a Spring Authentication. The constructor stamps the creation time, and isActive measures the
 * timeout from that stamp. The IV array must be sized with initIVCode before generateIVCode fills
 * it, because nextBytes cannot write into a null array.
 */
package com.elranix.spring.security;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.UUID;

import org.springframework.security.core.Authentication;

public class TokenDetails implements Serializable {

    public enum eTokenType {
        ERROR,
        AES_GCM,
        SHA256,
        SHA1
    }

    private static final long serialVersionUID = 201310150759L;

    private KrestUser m_UserDetails;
    private String m_ClientIP;
    /**
     * Added to a millisecond timestamp in isActive, so it is in milliseconds; it stays 0 until
     * set, and a token is never active in that state.
     */
    private long m_Timeout;
    private long m_Created;
    private byte[] secret;
    private byte[] IVCode;
    private eTokenType type = eTokenType.AES_GCM;
    private String sessionUniqueId;
    private Authentication authentication;

    public TokenDetails(KrestUser userDetails, String clientIP) {
        m_UserDetails = userDetails;
        m_ClientIP = clientIP;
        m_Created = Calendar.getInstance().getTimeInMillis();
     }

    public String getClientIP() {
        return m_ClientIP;
    }

    public void setClientIP(String clientIP) {
        m_ClientIP = clientIP;
    }

    public KrestUser getUserDetails() {
        return m_UserDetails;
    }

    public void setUserDetails(KrestUser userDetails) {
        m_UserDetails = userDetails;
    }

    public long getTimeout() {
        return m_Timeout;
    }

    public void setTimeout(long timeout) {
        m_Timeout = timeout;
    }

    public long getCreated() {
        return m_Created;
    }

    /**
     * Active while created + timeout is strictly later than now; e.g. created 1000 with timeout
     * 500 is active at 1499 and inactive from 1500 on.
     */
    public boolean isActive() {
        boolean valid = false;

        long now = Calendar.getInstance().getTimeInMillis();
        if (m_Created+ m_Timeout > now) {
            valid = true;
        }
        return valid;
    }

    public String getSessionUniqueId() {
        return sessionUniqueId;
    }

    public void setSessionUniqueId(String sessionUniqueId) {
        this.sessionUniqueId = sessionUniqueId;
    }

    /**
     * Replaces any id given through setSessionUniqueId with a new random UUID string and returns
     * that same value.
     */
    public String generateSessionId() {
        sessionUniqueId = UUID.randomUUID().toString();
        return sessionUniqueId;
    }

    /**
     * Allocates bitSize elements of one byte each, all zero until generateIVCode runs.
     */
    public void initIVCode(int bitSize) {
        IVCode = new byte[bitSize];
    }
    /**
     * Fills the array from initIVCode or setIVCode in place, keeping its length.
     */
    public void generateIVCode(SecureRandom sr) {
        sr.nextBytes(IVCode);
    }
    public byte[] getIVCode() {
        return IVCode;
    }
    public void setIVCode(byte[] ivCode) {
        IVCode = ivCode;
    }

    public byte[] getSecret() {
        return secret;
    }

    public void setSecret(byte[] secret) {
        this.secret = secret;
    }

    public eTokenType getType() {
        return type;
    }

    public void setType(eTokenType type) {
        this.type = type;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }
}
