// Stand-in for the workbench's ModuleEditorWizardBasePanel: a wizard page on a module's properties.
package com.inubit.ibis.configuration.module.wizard;

import com.inubit.ibis.configuration.ui.components.IBISJPanel;

public class ModuleEditorWizardBasePanel extends IBISJPanel {

    private ModulePropertyHandler model;

    public ModulePropertyHandler getModel() {
        return model;
    }

    public void setModel(ModulePropertyHandler model) {
        this.model = model;
    }
}
