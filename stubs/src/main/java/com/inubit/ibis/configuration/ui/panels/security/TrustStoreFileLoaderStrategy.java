// Stand-in for the workbench's TrustStoreFileLoaderStrategy: opens a truststore file of any type
// the JDK detects, with the given password (or none).
package com.inubit.ibis.configuration.ui.panels.security;

import com.inubit.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class TrustStoreFileLoaderStrategy implements KeyStoreLoaderStrategy {

    private final char[] password;

    public TrustStoreFileLoaderStrategy(char[] password) {
        this.password = password;
    }

    /**
     * A store that opens holding no entries, as a password-protected PKCS#12 opened without its
     * password does, throws EmptyKeyStoreException.
     */
    @Override
    public KeyStore loadKeyStoreFromFile(File file) throws EmptyKeyStoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance(file, password);
            if (keyStore.size() == 0) {
                throw new EmptyKeyStoreException("The key store " + file + " holds no entries");
            }
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }
}
