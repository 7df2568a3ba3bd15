// Stand-in for the workbench's server client. Workbench and server run in one JVM here, so a call
// goes straight to the server-side plug-in registered in the ServerComponentRegistry.
package com.inubit.ibis.common;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.server.ServerComponentRegistry;
import com.inubit.ibis.utils.I_IBISClientInterface;
import com.inubit.ibis.utils.InubitException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBISClient implements I_IBISClientInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(IBISClient.class);

    private static final IBISClient INSTANCE = new IBISClient();

    public static I_IBISClientInterface getInstanceIgnoreConnectionErrors() {
        return INSTANCE;
    }

    @Override
    public void testConnection(String user, String connectorName, String moduleXml) throws InubitException {
        LOGGER.info("{} tests the connection of {}", user, connectorName);
        I_IBIS_SC_PluginInterface plugin = ServerComponentRegistry.getInstance().getConnectorPlugin(connectorName);
        if (plugin == null) {
            throw new InubitException("No server-side plug-in is registered for " + connectorName);
        }
        ModulePropertyHandler module = new ModulePropertyHandler(
                new ByteArrayInputStream(moduleXml.getBytes(StandardCharsets.UTF_8)));
        plugin.testConnection(new IBISPluginPropertyHandler(module));
    }
}
