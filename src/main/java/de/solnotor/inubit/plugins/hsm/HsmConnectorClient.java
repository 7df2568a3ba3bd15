/*
 * Plugs the HSM connector into the module editor by reporting the name "HSM Connector" for both
 * plugin and component, handing the wizard its first panel and declaring what kind of connector
 * this is. No state is kept, so each call builds a fresh object.
 */
package de.solnotor.inubit.plugins.hsm;

import com.inubit.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.inubit.ibis.configuration.module.plugins.ConnectorFeatures;
import com.inubit.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import de.solnotor.inubit.plugins.hsm.ui.HsmConnectorWizardPanel;

public class HsmConnectorClient extends AbstractModulePlugin implements I_ConnectorPlugin {

    @Override
    public String getPluginName() {
        return "HSM Connector";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new HsmConnectorWizardPanel();
    }

    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
        // A new features object is built on every call and propertyHandler is never read, so every
        // module gets the same capabilities: input and output, but neither medium nor remote.
        ConnectorFeatures connectorFeatures = new ConnectorFeatures();
        connectorFeatures.setInputConnector(true);
        connectorFeatures.setOutputConnector(true);
        connectorFeatures.setMediumConnector(false);
        connectorFeatures.setListenerOption(0);
        connectorFeatures.setRemoteConnectorSupported(false);
        connectorFeatures.setSchedulerOption(0);

        return connectorFeatures;
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }

    @Override
    public String getComponentName() {
        return "HSM Connector";
    }

}
