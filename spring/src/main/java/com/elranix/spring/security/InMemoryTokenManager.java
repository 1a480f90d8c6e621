/*
 * Keeps tokens in a concurrent map from token string to TokenDetails, using the builders of
 * BaseTokenManager to make the keys. Entries expire lazily: getUserFromToken and validToken drop
 * an inactive entry when it is looked up, and once the map holds 1024 or more entries,
 * manageTokens sweeps out every inactive one before each add. A token can be revoked by value, by
 * the KSES-Token request header, or by matching the authenticated principal.
 */
package com.elranix.spring.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

public class InMemoryTokenManager extends BaseTokenManager implements ITokenManager {
    private static final Logger logger = LoggerFactory.getLogger(InMemoryTokenManager.class);
    /**
     * This is a sweep threshold, not a hard cap: if every entry is still active, nothing is
     * removed and the map keeps growing.
     */
    private final static int MAX_USERS = 1024;
    /**
     * ConcurrentHashMap lets request threads read and write without locking, and it rejects null
     * keys and values.
     */
    private final Map<String,TokenDetails> m_MemoryMap = new ConcurrentHashMap<>();
    

    /**
     * Collects the inactive keys first and removes them afterwards, so the map is not changed
     * while its key set is being walked; below the threshold it only logs the size.
     */
    protected void manageTokens()
    {
        if(m_MemoryMap.size() >= MAX_USERS)
        {
            logger.warn("More than maxiumum allowed tokens in this manager");
            List<String> remove = new ArrayList<>();
            for(String keyToken : m_MemoryMap.keySet())
            {
                TokenDetails details = m_MemoryMap.get(keyToken);
                if(!details.isActive())
                {
                    remove.add(keyToken);
                }
            }
            for(String remToken : remove)
            {
                if(m_MemoryMap.containsKey(remToken))
                {
                    m_MemoryMap.remove(remToken);
                }
            }
        }else if(logger.isDebugEnabled())
        {
            logger.debug("Number of tokens: " + m_MemoryMap.size());
        }
    }
    
    @Override
    public String addToken(TokenDetails details)
    {
        // Applies the interface's DEFAULT_TIMEOUT_MS.
        return this.addToken(details, DEFAULT_TIMEOUT_MS);
    }
    
    @Override
    public String addToken(TokenDetails user,long timeout)
    {
        // The sweep runs before the new entry is stored, so the size it checks does not include
        // that entry.
        manageTokens();
        String token = buildToken(user);
        if(token!=null)
        {
            // On a key collision the existing entry keeps its own details and timeout and the
            // given details are dropped, yet the same token is still returned.
            if(!m_MemoryMap.containsKey(token))
            {
                // The timeout is set on the details only when they are stored.
                user.setTimeout(timeout);
                m_MemoryMap.put(token,user);
            }else
            {
                if(logger.isDebugEnabled()) 
                {
                    logger.debug("Token already exists for client details.");
                }
            }
        }
        return token;
    }
    
    @Override
    public String addBasicToken(TokenDetails user, long timeout)
    {
        manageTokens();
        // Follows the same steps as addToken but uses the timestamp-free basic token.
        String token = buildBasicToken(user);
        if(token!=null)
        {
            if(!m_MemoryMap.containsKey(token))
            {
                user.setTimeout(timeout);
                m_MemoryMap.put(token,user);
            }else
            {
                if(logger.isDebugEnabled()) 
                {
                    logger.debug("Token already exists for client details.");
                }
            }
        }
        return token;
    }

    @Override
    public String getToken(TokenDetails userDetails)
    {
        String token = null;
        // Builds a token from the details and returns it only if that exact string is already a
        // key; otherwise it returns null.
        String tokenFromDetails = buildToken(userDetails);
        if(tokenFromDetails!=null && m_MemoryMap.containsKey(tokenFromDetails))
        {
            token = tokenFromDetails;
        }
        return token;
    }
    @Override
    public TokenDetails getUserFromToken(String token)
    {
        TokenDetails tokenDetails = m_MemoryMap.get(token);
        // An expired entry is removed when it is looked up and reported as null, which is what the
        // test expects after a zero timeout.
        if(tokenDetails!=null && !tokenDetails.isActive())
        {
            m_MemoryMap.remove(token);
            tokenDetails = null;
        }
        return tokenDetails;
    }
    @Override
    public TokenDetails getUserFromUsername(String userName)
    {
        // Always throws, because this manager keeps no index by username.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public boolean validToken(String token)
    {
        boolean valid = false;
        TokenDetails details = m_MemoryMap.get(token);
        if(details!=null)
        {
            valid = details.isActive();
        }
        // An unknown token also reaches this remove, where it changes nothing.
        if(!valid)
        {
            m_MemoryMap.remove(token);
        }
        return valid;
    }
    
    @Override
    public void removeToken(HttpServletRequest request)
    {
        String ksesToken = null;
        // Reads the same header that BaseTokenManager writes; a request without that header
        // changes nothing.
        if((ksesToken = request.getHeader("KSES-Token"))!=null)
        {
            if(m_MemoryMap.containsKey(ksesToken))
            {
                m_MemoryMap.remove(ksesToken);
            }
        }
    }
    
    
    @Override
    public void removeToken(String token)
    {
        if(m_MemoryMap.containsKey(token))
        {
            m_MemoryMap.remove(token);
        }
    }
    
    @Override
    public void removeToken(Authentication authentication)
    {
        // ConcurrentHashMap supports removal through its key-set iterator without throwing
        // ConcurrentModificationException.
        for (Iterator<String> it = m_MemoryMap.keySet().iterator(); it.hasNext();)
        {
            String token = it.next();
            TokenDetails details = m_MemoryMap.get(token);
            // Compares the stored KrestUser with the principal through equals, so every token of
            // that user is revoked; the null check covers entries removed in the meantime.
            if(details != null && details.getUserDetails().equals(authentication.getPrincipal()))
            {
                it.remove();
            }
        }
    }

}
