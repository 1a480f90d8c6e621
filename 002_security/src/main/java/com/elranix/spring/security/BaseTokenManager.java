package com.elranix.spring.security;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Calendar;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.jcajce.provider.digest.SHA1;
import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.codec.Base64;

public abstract class BaseTokenManager implements ITokenManager {

    private static final Logger logger = LoggerFactory.getLogger(BaseTokenManager.class);
    public static final int RANDOM_SEED_SIZE = 8;
    private static final int IV_BYTE_SIZE = 16;
    private static final int SECRET_BYTE_SIZE = 16;

    
    protected byte[] failsafeSHA1Token(TokenDetails user, byte[] rawValue) {
        byte[] failSafe = null;
        
        SHA1.Digest d = new SHA1.Digest();
        failSafe = d.digest(rawValue);
        
        return failSafe;
    }
    
    protected byte[] failsafeSHA256Token(TokenDetails user, byte[] rawValue) {
        byte[] failSafe = null;
        
        SHA256.Digest d = new SHA256.Digest();        
        failSafe = d.digest(rawValue);
        
        return failSafe;
    }    
    
    public String buildToken(TokenDetails user) {
        SecureRandom sr = new SecureRandom();
        byte[] seed = new byte[RANDOM_SEED_SIZE];
        sr.nextBytes(seed);
        StringBuffer randomSeedBuffer = new StringBuffer();
        for (Byte b : seed) {
            String bt = String.format("%02x", b);
            randomSeedBuffer.append(bt);
        }

        Random r = new Random(Calendar.getInstance().getTimeInMillis());
        r.nextInt();
        String token = "";

        StringBuilder sb = new StringBuilder();
        sb.append(user.getUserDetails().getUserId().hashCode());
        sb.append(":");
        sb.append(randomSeedBuffer);
        sb.append(":");
        sb.append(Long.toString(Calendar.getInstance().getTimeInMillis()));

        if (Security.getProvider("BC")==null){
            Security.addProvider(new BouncyCastleProvider());
        }
        boolean fallback = true;
        byte[] encodedValue = null;
        
        byte[] secretKey = new byte[SECRET_BYTE_SIZE];
        sr.nextBytes(secretKey);
        byte[] IVCode = new byte[IV_BYTE_SIZE];
        sr.nextBytes(IVCode);
        try {
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(IVCode);
            Cipher in = Cipher.getInstance("AES/GCM/NoPadding","BC");
            in.init(Cipher.ENCRYPT_MODE,key,ivSpec);
            encodedValue = in.doFinal(sb.toString().getBytes());
            
            Cipher out = Cipher.getInstance("AES/GCM/NoPadding","BC");
            out.init(Cipher.DECRYPT_MODE,key,ivSpec);
            out.doFinal(encodedValue);
            
            fallback = false;
            user.setType(TokenDetails.eTokenType.AES_GCM);
            
        } catch (NoSuchAlgorithmException ex) {
           logger.error("{}",ex);
        } catch (NoSuchProviderException ex) {
            logger.error("{}",ex);
        } catch (NoSuchPaddingException ex) {
            logger.error("{}",ex);
        } catch (InvalidKeyException ex) {
            logger.error("{}",ex);
        } catch (IllegalBlockSizeException ex) {
            logger.error("{}",ex);
        } catch (BadPaddingException ex) {
           logger.error("{}",ex);
        } catch (InvalidAlgorithmParameterException ex) {
            logger.error("{}",ex);
        }
        
        if (fallback) {
            logger.warn("Falling back to failsafe SHA256 token generation!");
            // This will generate a 256 bit SHA of the random IV bytes
            
            encodedValue = failsafeSHA256Token(user, IVCode);
            
            user.setType(TokenDetails.eTokenType.SHA256);
            
            if (encodedValue==null) {
                logger.warn("Falling back to failsafe SHA1 token generation!");
                
                // Fall back to a sha single 1 token generation
                encodedValue = failsafeSHA1Token(user, IVCode);
                user.setType(TokenDetails.eTokenType.SHA1);
            }
        }
        
        if (encodedValue==null) {
            logger.error("Event fallback failed. Something is really wrong here!");
            
            user.setType(TokenDetails.eTokenType.ERROR);
            
            return null;
        }
        
        byte[] base64 = Base64.encode(encodedValue);
        token = new String(base64);

        if (logger.isDebugEnabled()) {
            logger.debug("Token generated.");
        }

        return token;
    }

    protected String buildTokenAlt(TokenDetails user) {

        Random r = new Random(Calendar.getInstance().getTimeInMillis());
        r.nextInt();

        String token = "";

        StringBuilder sb = new StringBuilder();
        sb.append(user.getUserDetails().getUsername());
        // Append the current time.
        sb.append(":");
        sb.append(Long.toString(Calendar.getInstance().getTimeInMillis()));
        // Append the IP address of the user.
        sb.append(":");
        sb.append(user.getClientIP());

        // Calculate an MD5 of the users details
        StringBuilder md5Build = new StringBuilder();
        md5Build.append(user.getUserDetails().getUsername());
        md5Build.append(":");
        md5Build.append(user.getUserDetails().getUserId());
        md5Build.append(":");
        md5Build.append(user.getUserDetails().getPassword());

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] pwdByteArray = md5Build.toString().getBytes("UTF-8");
            byte[] digest = md.digest(pwdByteArray);

            StringBuilder digested = new StringBuilder();

            for (Byte b : digest) {
                String bt = String.format("%02X", b);
                digested.append(bt);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MD5 of hash calculated.");
            }

            sb.append(":");
            sb.append(digested.toString());

            byte[] base64 = Base64.encode(sb.toString().getBytes("UTF-8"));
            token = new String(base64);

            if (logger.isDebugEnabled()) {
                logger.debug("Token generated.");
            }
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Token manager could not generate hash. " + ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            logger.error("Token manager could not use unsupported encoding. " + ex);
            return null;
        }

        return token;
    }

    protected String buildBasicToken(TokenDetails user) {

        Random r = new Random(Calendar.getInstance().getTimeInMillis());
        r.nextInt();

        String token = "";

        StringBuilder sb = new StringBuilder();
        sb.append(user.getUserDetails().getUsername());
        // Append the IP address of the user.
        sb.append(":");
        sb.append(user.getClientIP());

        // Calculate an MD5 of the users details
        StringBuilder md5Build = new StringBuilder();
        md5Build.append(user.getUserDetails().getUsername());
        md5Build.append(":");
        md5Build.append(user.getUserDetails().getUserId());
        md5Build.append(":");
        md5Build.append(user.getUserDetails().getPassword());

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] pwdByteArray = md5Build.toString().getBytes("UTF-8");
            byte[] digest = md.digest(pwdByteArray);

            StringBuilder digested = new StringBuilder();

            for (Byte b : digest) {
                String bt = String.format("%02X", b);
                digested.append(bt);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MD5 of hash calculated.");
            }

            sb.append(":");
            sb.append(digested.toString());

            byte[] base64 = Base64.encode(sb.toString().getBytes("UTF-8"));
            token = new String(base64);

            if (logger.isDebugEnabled()) {
                logger.debug("Token generated.");
            }
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Token manager could not generate hash. " + ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            logger.error("Token manager could not use unsupported encoding. " + ex);
            return null;
        }

        return token;
    }
    
    @Override
    public String addTokenHeader(Authentication a, HttpServletRequest request, HttpServletResponse response) {
        String token = null;

        if (a.getPrincipal() instanceof KrestUser) {
            KrestUser authUser = (KrestUser) a.getPrincipal();

            TokenDetails tokenDetails = new TokenDetails(authUser, request.getRemoteHost());
            tokenDetails.setAuthentication(a);
            
            token = addToken(tokenDetails);
            
            // Add X-Token to response header
            if (token != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding token for user: " + authUser.getUsername());
                }

                response.addHeader("X-Token", token);
            }
        }

        return token;
    }

    @Override
    public String addBasicTokenHeader(Authentication a, HttpServletRequest request, HttpServletResponse response) {
        String token = null;

        if (a.getPrincipal() instanceof KrestUser) {
            KrestUser authUser = (KrestUser) a.getPrincipal();

            TokenDetails tokenDetails = new TokenDetails(authUser, request.getRemoteHost());
            token = addBasicToken(tokenDetails, 30000);

            // Add X-Token to response header
            if (token != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding token for user: " + authUser.getUsername());
                }

                response.addHeader("X-Token", token);
            }
        }

        return token;
    }
}
