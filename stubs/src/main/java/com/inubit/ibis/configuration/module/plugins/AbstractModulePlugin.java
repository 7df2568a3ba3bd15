// Stand-in for the workbench's AbstractModulePlugin: what the workbench reads of a module plug-in.
package com.inubit.ibis.configuration.module.plugins;

import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public abstract class AbstractModulePlugin {

    public abstract String getPluginName();

    public abstract String getComponentName();

    public abstract ModuleEditorWizardBasePanel getFirstWizardPanel();

    public abstract boolean isShowModuleEditorInWizard();
}
