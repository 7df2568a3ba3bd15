// Stand-in for the host's HsmKeyStoreCache: the server's logged-in PKCS#11 key stores, one per key.
package com.inubit.ibis.plugins.hsm.cache;

import com.inubit.ibis.plugins.hsm.connection.HsmRetrySettings;
import com.inubit.ibis.plugins.hsm.utils.ConfigurationProviderHandler;
import com.inubit.ibis.utils.InubitException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public class HsmKeyStoreCache {

    private final Map<String, KeyStore> keyStores = new HashMap<>();

    /** Opens the HSM key store once, logging in with the PIN, and serves it from the cache after. */
    public synchronized KeyStore getKeyStore(String key, char[] pin, String pkcs11ConfigFilePath,
            HsmRetrySettings retrySettings) throws InubitException {
        KeyStore keyStore = keyStores.get(key);
        if (keyStore == null) {
            String providerName = new ConfigurationProviderHandler().configureProvider(pkcs11ConfigFilePath, retrySettings);
            try {
                keyStore = KeyStore.getInstance("PKCS11", Security.getProvider(providerName));
                keyStore.load(null, pin);
            } catch (GeneralSecurityException | IOException e) {
                throw new InubitException("Cannot open the HSM key store", e);
            }
            keyStores.put(key, keyStore);
        }
        return keyStore;
    }

    public synchronized void invalidateCache(String key) {
        keyStores.remove(key);
    }
}
