// Stand-in for the workbench's DialogGroupPanel: a DialogPanel under a titled border. Subclasses
// build their rows in initializePanel(), which they call themselves, and report missing input in
// validate(..).
package com.inubit.ibis.configuration.ui.dialog;

import com.inubit.ibis.configuration.ui.wizard.WizardErrors;

import javax.swing.BorderFactory;

public class DialogGroupPanel extends DialogPanel {

    public DialogGroupPanel(String title) {
        setBorder(BorderFactory.createTitledBorder(title));
    }

    protected void initializePanel() {
    }

    public void validate(WizardErrors errors) {
    }
}
