/*
 * Creates and loads java.security KeyStore objects from a file or from a caller's stream. Both
 * loadKeyStore overloads first get an empty instance from createKeyStoreInstance and then load it
 * with the password as a char array, so password must not be null.
 */
package com.elranix.spring.security.saml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreUtils {
    private static final Logger logger = LoggerFactory.getLogger(KeystoreUtils.class);

    /**
     * A null provider uses the default provider lookup. If the named provider does not offer this
     * type, it logs a warning and falls back to that lookup. A provider that is not registered at
     * all throws NoSuchProviderException, which is not caught.
     */
    protected static KeyStore createKeyStoreInstance(String type, String provider) throws KeyStoreException, NoSuchProviderException {
        KeyStore keyStore;
        if(provider == null) {
            keyStore = KeyStore.getInstance(type);
        } else {
            try {
                keyStore = KeyStore.getInstance(type, provider);
            } catch (KeyStoreException ignore) {
                logger.warn("Keystore of type: {} is not supported for provider: {}. Trying out other providers...", type, provider);
                keyStore = KeyStore.getInstance(type);
            }
        }
        return keyStore;
    }

    public static KeyStore loadKeyStore(String type, File path, String password, String provider) throws Exception {
        KeyStore keyStore = createKeyStoreInstance(type, provider);
        // try-with-resources closes the file even when load fails.
        try (InputStream inputStream = new FileInputStream(path)) {
            keyStore.load(inputStream, password.toCharArray());
        }
        return keyStore;
    }

    /**
     * The caller owns the stream and must close it, since it is read here but not closed.
     */
    public static KeyStore loadKeyStore(String type, InputStream inputStream, String password, String provider) throws Exception {
        KeyStore keyStore = createKeyStoreInstance(type, provider);

        keyStore.load(inputStream, password.toCharArray());

        return keyStore;
    }
}
