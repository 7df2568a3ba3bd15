// Stand-in for the workbench's dispatcher page: it shows nothing itself and hands the module on to
// the page that getNextPanelClass() names.
package com.inubit.ibis.configuration.module.wizard;

import java.util.Arrays;

public abstract class ModuleEditorWizardDispatcherPanel extends ModuleEditorWizardBasePanel {

    protected abstract Class<?> getNextPanelClass();

    protected abstract Class<?>[] getAllPossibleNextPanelClasses();

    /** Builds the next page on the same module properties. */
    public ModuleEditorWizardBasePanel createNextPanel() throws ReflectiveOperationException {
        Class<?> nextPanelClass = getNextPanelClass();
        if (!Arrays.asList(getAllPossibleNextPanelClasses()).contains(nextPanelClass)) {
            throw new IllegalStateException(nextPanelClass + " is not one of the possible next pages");
        }
        ModuleEditorWizardBasePanel nextPanel = (ModuleEditorWizardBasePanel) nextPanelClass.getConstructor().newInstance();
        nextPanel.setModel(getModel());
        return nextPanel;
    }
}
