/*
 * Holds the PKCS#11 configuration path, PIN and retry settings for one HSM and derives a cache key
 * from the path at construction. No key store is held here: each getKeyStore call asks the
 * server's shared HSM key store cache, passing key, PIN, path and retry settings, and the provider
 * is looked up by the same key in the JCA registry.
 */
package de.solnotor.inubit.plugins.hsm.impl;

import com.inubit.ibis.plugins.hsm.cache.HsmKeyStoreCache;
import com.inubit.ibis.plugins.hsm.connection.HsmRetrySettings;
import com.inubit.ibis.server.ServerComponentRegistry;
import com.inubit.ibis.utils.IBISTracer;
import com.inubit.ibis.utils.InubitException;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;
import de.solnotor.inubit.plugins.hsm.utils.HsmUtilsHelper;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Optional;

/**
 * Gives access to the HSM key store and its PKCS#11 provider.
 * 
 *
 */
public class HsmProviderImpl {

  private static final IBISTracer TRACER = IBISTracer.getTracer(HsmProviderImpl.class);
  private final String pkcs11ConfigFilePath;
  private final char[] pin;
  private final HsmRetrySettings retrySettings;
  private final String hsmCacheKey;

  public HsmProviderImpl(String pkcs11ConfigFilePath, char[] pin, HsmRetrySettings retrySettings)
      throws HsmConnectorException {
    HsmUtilsHelper hsmUtilsHelper = new HsmUtilsHelper();
    try {
      this.retrySettings = retrySettings;
      this.pkcs11ConfigFilePath = pkcs11ConfigFilePath;
      this.pin = pin;
      // Only this helper call can throw InubitException; the assignments above it cannot fail.
      hsmCacheKey = hsmUtilsHelper.getHsmCacheKeyFromConfigFilePath(pkcs11ConfigFilePath);

    } catch (InubitException e) {
      TRACER.error("Failed to configure provider", e);
      throw new HsmConnectorException("Failed to configure provider", e);
    }

  }

  public KeyStore getKeyStore() throws HsmConnectorException {
    try {
      TRACER.debug("Getting KeyStore");
      Optional<HsmKeyStoreCache> hsmKeyStoreCache = ServerComponentRegistry.getInstance().getHsmKeyStoreCacheObject();
      // The cache is looked up anew on each call; when the server offers none, no key store can be
      // had and the call fails.
      if (hsmKeyStoreCache.isPresent()) {
        return hsmKeyStoreCache.get().getKeyStore(hsmCacheKey, pin, pkcs11ConfigFilePath, retrySettings);
      } else {
        throw new HsmConnectorException("Failed to get KeyStore from hsm Cache");
      }
    } catch (InubitException ex) {
      throw new HsmConnectorException("Failed to get KeyStore", ex);
    }
  }

  public char[] getPin() {
    // Hands out the same array passed to the constructor, so clearing it in a caller also clears
    // it here.
    return pin;
  }


  public Provider getPkcs11Provider() {
    // The provider is registered under the HSM cache key
    return Security.getProvider(hsmCacheKey);
  }

}
