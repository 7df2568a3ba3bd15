// Stand-in for the host's ServerComponentRegistry: the server's HSM key-store cache, its
// password manager and its server-side connector plug-ins. The password manager reads its
// aliases from the properties file named by the system property ibis.passwordManager.file, one
// line "alias = Base64 of the password" each.
package com.inubit.ibis.server;

import com.inubit.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.inubit.ibis.plugins.hsm.cache.HsmKeyStoreCache;
import com.inubit.ibis.server.data.PasswordManagerData;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ServerComponentRegistry {

    public static final String PASSWORD_FILE_PROPERTY = "ibis.passwordManager.file";

    private static final ServerComponentRegistry INSTANCE = new ServerComponentRegistry();

    private final HsmKeyStoreCache hsmKeyStoreCache = new HsmKeyStoreCache();

    private final Map<String, I_IBIS_SC_PluginInterface> connectorPlugins = new ConcurrentHashMap<>();

    public static ServerComponentRegistry getInstance() {
        return INSTANCE;
    }

    public Optional<HsmKeyStoreCache> getHsmKeyStoreCacheObject() {
        return Optional.of(hsmKeyStoreCache);
    }

    public DataFacade getDataFacade() {
        return new DataFacade();
    }

    public void registerConnectorPlugin(String connectorName, I_IBIS_SC_PluginInterface plugin) {
        connectorPlugins.put(connectorName, plugin);
    }

    public I_IBIS_SC_PluginInterface getConnectorPlugin(String connectorName) {
        return connectorPlugins.get(connectorName);
    }

    public static class DataFacade {

        public ConfigurationDataFacade getConfigurationDataFacade() {
            return new ConfigurationDataFacade();
        }
    }

    public static class ConfigurationDataFacade {

        /** Null when the password manager holds no such alias. */
        public PasswordManagerData getPasswordDataFromAlias(String alias) {
            String password = readPasswords().getProperty(alias);
            return password == null ? null : new PasswordManagerData(password);
        }

        public Set<String> getPasswordAliases() {
            return new TreeSet<>(readPasswords().stringPropertyNames());
        }

        private Properties readPasswords() {
            Properties passwords = new Properties();
            String file = System.getProperty(PASSWORD_FILE_PROPERTY);
            if (file != null) {
                try (Reader reader = Files.newBufferedReader(Path.of(file))) {
                    passwords.load(reader);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return passwords;
        }
    }
}
