// Stand-in for the workbench's ConnectorWizardBasePanel: open(..) and finish() drive a connector's
// wizard page the way the workbench does.
package com.inubit.ibis.configuration.module.wizard;

import com.inubit.ibis.configuration.module.plugins.utils.TestCase;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JScrollPane;

public abstract class ConnectorWizardBasePanel extends ModuleEditorWizardBasePanel {

    public enum Mode { NEW, EDIT, VIEW }

    public abstract String getTitle();

    public abstract String getDescription();

    protected abstract void initializePanel();

    public abstract void prepareElementsForModeNew();

    public abstract void prepareElementsForModeEdit();

    public abstract void prepareElementsForModeView();

    protected abstract void prepareComponents();

    public abstract WizardErrors validatePanel();

    public abstract TestCase getTestCase();

    public abstract void savePanel();

    protected void addScrollable(Component content) {
        setLayout(new BorderLayout());
        add(new JScrollPane(content), BorderLayout.CENTER);
    }

    /** Builds the page and loads the module's properties into it. */
    public void open(Mode mode) {
        initializePanel();
        switch (mode) {
            case NEW -> prepareElementsForModeNew();
            case EDIT -> prepareElementsForModeEdit();
            case VIEW -> prepareElementsForModeView();
        }
        prepareComponents();
    }

    /** Saves the page into the module when it validates; returns the errors found. */
    public WizardErrors finish() {
        WizardErrors errors = validatePanel();
        if (errors.getErrors().isEmpty()) {
            savePanel();
        }
        return errors;
    }
}
