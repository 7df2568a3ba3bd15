// Stand-in for the host's ConfigurationProviderHandler: configures and registers the JDK's
// SunPKCS11 provider from a PKCS#11 configuration file.
package com.inubit.ibis.plugins.hsm.utils;

import com.inubit.ibis.plugins.hsm.connection.HsmRetrySettings;
import com.inubit.ibis.utils.InubitException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

public class ConfigurationProviderHandler {

    public Properties readConfigFileAsProperties(String pkcs11ConfigFilePath) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(pkcs11ConfigFilePath))) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Returns the name of the registered provider. A provider already registered under the
     * configuration's name is kept, so keys taken from it stay usable.
     */
    public String configureProvider(String pkcs11ConfigFilePath, HsmRetrySettings retrySettings)
            throws InubitException {
        String providerName;
        try {
            providerName = "SunPKCS11-" + readConfigFileAsProperties(pkcs11ConfigFilePath).getProperty("name");
        } catch (IOException | RuntimeException e) {
            throw new InubitException("Cannot read PKCS#11 configuration " + pkcs11ConfigFilePath, e);
        }
        for (int attempt = 0; Security.getProvider(providerName) == null; attempt++) {
            try {
                Provider provider = Security.getProvider("SunPKCS11").configure(pkcs11ConfigFilePath);
                Security.addProvider(provider);
            } catch (RuntimeException e) {
                if (attempt >= retrySettings.getRetryNumber()) {
                    throw new InubitException("Cannot configure PKCS#11 provider from " + pkcs11ConfigFilePath, e);
                }
                waitBeforeRetry(retrySettings.getRetryInterval());
            }
        }
        return providerName;
    }

    private void waitBeforeRetry(int interval) throws InubitException {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InubitException("Interrupted while waiting to retry the HSM", e);
        }
    }
}
