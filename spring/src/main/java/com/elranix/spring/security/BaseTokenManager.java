/*
 * Builds session tokens for authenticated users and attaches them to HTTP responses, leaving
 * storage to subclasses through ITokenManager's addToken and addBasicToken. addTokenHeader and
 * addBasicTokenHeader wrap a KrestUser principal and the request's remote host in TokenDetails,
 * hand it to the subclass, and copy any non-null token into the KSES-Token response header.
 * buildToken and buildBasicToken produce Base64 text of colon-separated fields ending in an MD5
 * hex digest over a random value, so every call yields a new string. buildTokenBank instead
 * encrypts a seed string with AES-GCM, falls back to hash digests, and records on the details
 * which kind of token it produced.
 */
package com.elranix.spring.security;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Calendar;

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

    /**
     * Returns the 20-byte SHA-1 digest of rawValue by using the Bouncy Castle digest class
     * directly, so no registered provider is needed.
     */
    @SuppressWarnings("deprecation")
    protected byte[] failsafeSHA1Token(TokenDetails user, byte[] rawValue) {
        return new SHA1.Digest().digest(rawValue);
    }

    /**
     * Returns the 32-byte SHA-256 digest of rawValue; buildTokenBank uses it when the AES-GCM path
     * fails.
     */
    @SuppressWarnings("deprecation")
    protected byte[] failsafeSHA256Token(TokenDetails user, byte[] rawValue) {
        return new SHA256.Digest().digest(rawValue);
    }

    /**
     * Sets the token type on the details to match the step that succeeded: AES_GCM, SHA256, SHA1,
     * or ERROR, in which case it returns null.
     */
    @SuppressWarnings("empty-statement")
    public String buildTokenBank(TokenDetails user) {
        //Build A random seed
        SecureRandom sr = new SecureRandom();
        // Eight random bytes, each written below as two lowercase hex digits, give a 16-character
        // seed; %02x prints a Byte unsigned, so -1 becomes ff.
        byte[] seed = new byte[RANDOM_SEED_SIZE];
        sr.nextBytes(seed);
        StringBuffer randomSeedBuffer = new StringBuffer();
        for (Byte b : seed) {
            randomSeedBuffer.append(String.format("%02x", b));
        }

        String token = "";
        StringBuilder sb = new StringBuilder();
        // The plaintext is the userId hash code, the hex seed and the current millis joined by
        // colons, for example -1234:0a1b2c3d4e5f6071:<millis>; the hash code can be negative.
        sb.append(user.getUserDetails().getUserId().hashCode());
        sb.append(":");
        sb.append(randomSeedBuffer);
        sb.append(":");
        sb.append(Long.toString(Calendar.getInstance().getTimeInMillis()));

        // Registers Bouncy Castle if it is absent; without it, the "BC" lookups below throw
        // NoSuchProviderException and the fallback runs.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        byte[] encodedValue = null;
        // Stays true unless the whole encrypt-and-check sequence completes, and while true it
        // selects the digest fallback below.
        boolean fallback = true;

        // Each call draws a fresh 16-byte key (AES-128) and a fresh 16-byte IV, and both live only
        // in these locals.
        byte[] secretKey = new byte[SECRET_BYTE_SIZE];
        sr.nextBytes(secretKey);

        byte[] IVCode = new byte[IV_BYTE_SIZE];
        sr.nextBytes(IVCode);



        try {
            //Generate Key
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
            //Generate Initialization Vector PreSpec



            IvParameterSpec ivSpec = new IvParameterSpec(IVCode);
            // GCM appends an authentication tag, so the ciphertext is longer than the plaintext;
            // with a 128-bit tag it grows by 16 bytes.
            Cipher in = Cipher.getInstance("AES/GCM/NoPadding", "BC");

            //Confirm input
            in.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            System.out.println("Pre-text: " + sb.toString());
            encodedValue = in.doFinal(sb.toString().getBytes());

            Cipher out = Cipher.getInstance("AES/GCM/NoPadding", "BC");
            //Confirm output
            out.init(Cipher.DECRYPT_MODE, key, ivSpec);
            // Decrypting with the same key and IV checks the round trip; any failure throws before
            // fallback is cleared.
            byte[] decipheredValue = out.doFinal(encodedValue);
            System.out.println(new String(decipheredValue));
            System.out.println("");
            fallback = false;
            user.setType(TokenDetails.eTokenType.AES_GCM);
        } catch (NoSuchAlgorithmException ex) {
            // Each checked crypto exception is only logged and leaves fallback true; unchecked
            // exceptions are not caught and leave the method.
            logger.error("{}", ex);
        } catch (NoSuchProviderException ex) {
            logger.error("{}", ex);
        } catch (NoSuchPaddingException ex) {
            logger.error("{}", ex);
        } catch (InvalidKeyException ex) {
            logger.error("{}", ex);
        } catch (IllegalBlockSizeException ex) {
            logger.error("{}", ex);
        } catch (BadPaddingException ex) {
            logger.error("{}", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            logger.error("{}", ex);
        }

        if (fallback) {
            logger.warn("Falling back to failsafe SHA256 token generation!");
            // The fallback digests the random IV bytes, not the seed string, which gives 32 bytes
            // and therefore a 44-character Base64 token.
            encodedValue = failsafeSHA256Token(user, IVCode);
            user.setType(TokenDetails.eTokenType.SHA256);

            // Runs only if the SHA-256 call returned null; SHA-1 gives 20 bytes, which become a
            // 28-character token.
            if (encodedValue == null) {
                logger.warn("Falling back to failsafe SHA1 token generation!");
                encodedValue = failsafeSHA1Token(user, IVCode);
                user.setType(TokenDetails.eTokenType.SHA1);
            }
        }

        // Any path that ends without bytes marks the details as ERROR and returns null.
        if (encodedValue == null) {
            logger.error("Event fallback failed. Something is really wrong here!");
            user.setType(TokenDetails.eTokenType.ERROR);
            return null;
        }

        // Spring's Base64 codec returns ASCII bytes, so converting them with the platform charset
        // keeps them intact.
        byte[] base64 = Base64.encode(encodedValue);
        token = new String(base64);
        if (logger.isDebugEnabled()) {
            logger.debug("Token generated.");
        }
        return token;
    }

    /**
     * Returns Base64 of username:millis:clientIP:MD5HEX, where MD5HEX is 32 uppercase hex digits
     * of MD5 over username:userId:random128. For alice the decoded text looks like
     * alice:<millis>:<ip>:9F3A..., and the millis together with the 128-bit random number make
     * each call's result distinct. Returns null if MD5 or UTF-8 is unavailable.
     */
    protected String buildToken(TokenDetails user) {
        String token = "";
        StringBuilder sb = new StringBuilder();
        sb.append(user.getUserDetails().getUsername());
        sb.append(":");
        sb.append(Long.toString(Calendar.getInstance().getTimeInMillis()));
        sb.append(":");
        sb.append(user.getClientIP());
        //Generate MD5 Hash code
        StringBuilder md5Build = new StringBuilder();
        md5Build.append(user.getUserDetails().getUsername());
        md5Build.append(":");
        md5Build.append(user.getUserDetails().getUserId());
        md5Build.append(":");
        // new BigInteger(128, rnd) is uniform over 0 to 2^128-1 and is appended in decimal.
        md5Build.append(new BigInteger(128, new SecureRandom()));
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] pwdByteArray = md5Build.toString().getBytes("UTF-8");
            byte[] digest = md.digest(pwdByteArray);
            StringBuilder digested = new StringBuilder();
            for (byte b : digest) {
                // Each byte is boxed to Byte and %02X prints it unsigned, so the 16 digest bytes
                // always give 32 characters.
                digested.append(String.format("%02X", b));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("MD5 of hash generated.");
            }
            sb.append(":");
            sb.append(digested.toString());

            // The fields are encoded as UTF-8 bytes, so non-ASCII usernames survive, and decoding
            // the token gives back these readable fields.
            byte[] base64 = Base64.encode(sb.toString().getBytes("UTF-8"));
            token = new String(base64);
            if (logger.isDebugEnabled()) {
                logger.debug("Token generated.");
            }


        } catch (NoSuchAlgorithmException ex) {
            // Either failure returns null, so the header methods then add no header.
            logger.error("Token manager could not generate hash. " + ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            logger.error("Token manager could not use unsupported encoding. " + ex);
            return null;
        }
        return token;
    }

    /**
     * Works like buildToken but without the timestamp, giving username:clientIP:MD5HEX in Base64;
     * the random number inside the digest still makes each call's token different.
     */
    protected String buildBasicToken(TokenDetails user) {
        String token = "";
        StringBuilder sb = new StringBuilder();
        sb.append(user.getUserDetails().getUsername());
        sb.append(":");
        sb.append(user.getClientIP());
        //Generate MD5 Hash code
        StringBuilder md5Build = new StringBuilder();
        md5Build.append(user.getUserDetails().getUsername());
        md5Build.append(":");
        md5Build.append(user.getUserDetails().getUserId());
        md5Build.append(":");
        md5Build.append(new BigInteger(128, new SecureRandom()));
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] pwdByteArray = md5Build.toString().getBytes("UTF-8");
            byte[] digest = md.digest(pwdByteArray);
            StringBuilder digested = new StringBuilder();
            for (byte b : digest) {
                digested.append(String.format("%02X", b));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("MD5 of hash generated.");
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
    public String addTokenHeader(Authentication authentication, HttpServletRequest request, HttpServletResponse response) {
        String token = null;
        // Only KrestUser principals get a token; any other principal type returns null and sets no
        // header.
        if (authentication.getPrincipal() instanceof KrestUser) {
            KrestUser authUser = (KrestUser) authentication.getPrincipal();
            // getRemoteHost returns a host name, or the IP address if the name cannot be resolved,
            // and this becomes the token's client field.
            TokenDetails tokenDetails = new TokenDetails(authUser, request.getRemoteHost());
            tokenDetails.setAuthentication(authentication);
            // Storage and expiry belong to the subclass; the in-memory manager applies
            // DEFAULT_TIMEOUT_MS here.
            token = addToken(tokenDetails);
            if (token != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding token for user.");
                }
                // This header name must match the one that removeToken(HttpServletRequest) reads
                // back.
                response.addHeader("KSES-Token", token);
            }
        }
        return token;
    }

    @Override
    public String addBasicTokenHeader(Authentication authentication, HttpServletRequest request, HttpServletResponse response) {
        String token = null;
        if (authentication.getPrincipal() instanceof KrestUser) {
            KrestUser authUser = (KrestUser) authentication.getPrincipal();
            TokenDetails tokenDetails = new TokenDetails(authUser, request.getRemoteHost());
            tokenDetails.setAuthentication(authentication);
            // Basic tokens get a fixed timeout of 30000, which is 30 seconds if, like
            // DEFAULT_TIMEOUT_MS, the value is in milliseconds.
            token = addBasicToken(tokenDetails, 30000L);
            if (token != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding token for user.");
                }
                response.addHeader("KSES-Token", token);
            }
        }
        return token;
    }
}
