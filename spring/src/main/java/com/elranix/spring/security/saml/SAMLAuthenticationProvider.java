/*
 * Lets Spring Security authenticate through a SAML login. On each authenticate call, it loads a
 * JKS keystore from a fixed file using the injected passwords, builds an Auth from the
 * onelogin.saml.properties settings and calls login. Any exception is logged, and null is
 * returned. Only a login that returns normally yields an authenticated token for the same
 * hard-coded user with no roles.
 */
package com.elranix.spring.security.saml;

import com.elranix.spring.security.KrestUser;
import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.model.KeyStoreSettings;
import com.onelogin.saml2.settings.Saml2Settings;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

/**
 * An AuthenticationProvider that starts a SAML login and, when that login goes through,
 * returns a fixed user.
 */
public class SAMLAuthenticationProvider implements AuthenticationProvider {
    private static final Logger logger = LoggerFactory.getLogger(SAMLAuthenticationProvider.class);
    /**
     * No setter exists, so the type is always JKS.
     */
    private String keystoreType = "JKS";
    /**
     * Must be set before authenticate; if it is null, toCharArray throws inside loadKeyStore, the
     * generic catch logs it, and authenticate returns null.
     */
    private String keystorePassword;
    private String keyPassword;

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Set once the SAML login has gone through.
        boolean active = false;

        Saml2Settings settings = new Saml2Settings();

        Thread thread = Thread.currentThread();
        ClassLoader classLoader = thread.getContextClassLoader();
        try {
           // Passing null as the provider makes KeystoreUtils use the default provider lookup for
           // the type.
           KeyStore keyStore = KeystoreUtils.loadKeyStore(
                    keystoreType,
                new File("/home/jdoe/projects/saml/assetservice/src/main/resources/keystore.jks"),
                    keystorePassword,
                    null);

            // Reads the key entry under a fixed alias and opens it with keyPassword.
            KeyStoreSettings keyStoreSettings = new KeyStoreSettings(keyStore, "glam", keyPassword);
            Auth auth = new Auth("onelogin.saml.properties");
            System.out.println("login...");
            auth.login();
            // Reached only if every step above returned without throwing.
            active = true;

        } catch (IOException ex) {
            logger.error("{}", ex);
        } catch (SettingsException ex) {
            logger.error("{}", ex);
        } catch (com.onelogin.saml2.exception.Error ex) {
            logger.error("{}", ex);
        } catch (KeyStoreException ex) {
            logger.error("{}", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("{}", ex);
        }

        // In Spring's ProviderManager, a null result means this provider did not decide, so the
        // next configured provider is tried.
        if (!active) {
            return null;
        }

        List<GrantedAuthority> userRoles = new ArrayList<>();
        System.out.println("here");
        // Passes active as the fourth argument, which is always true at this point, with the empty
        // role list.
        KrestUser userDetails = new KrestUser("1", "testuser", "", active, true, true, true, userRoles);

        // Credentials are null, and this three-argument constructor marks the token as already
        // authenticated.
        UsernamePasswordAuthenticationToken authToken =
                new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());

        return authToken;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Returning true for any class means ProviderManager offers every Authentication type to
        // this provider.
        return true;
    }
}
