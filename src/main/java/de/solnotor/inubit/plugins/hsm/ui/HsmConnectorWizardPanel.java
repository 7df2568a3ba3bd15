/*
 * Picks the wizard's next page from the model: input connectors go to the receiver page and every
 * other connector goes to the sender page. Both page classes are reported as the full set of
 * possible next pages.
 */
package de.solnotor.inubit.plugins.hsm.ui;

import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;

/**
 * Dispatches to the receiver or sender wizard panel depending on the connector direction.
 */
public class HsmConnectorWizardPanel extends ModuleEditorWizardDispatcherPanel {
    @Override
    protected Class<?> getNextPanelClass() {
        if (getModel().isInputConnector()) {
            return HsmConnectorReceiverWizardPanel.class;
        } else {
            return HsmConnectorSenderWizardPanel.class;
        }
    }

    @Override
    protected Class<?>[] getAllPossibleNextPanelClasses() {
        return new Class[]{HsmConnectorReceiverWizardPanel.class, HsmConnectorSenderWizardPanel.class};
    }
}
