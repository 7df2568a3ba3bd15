// Stand-in for the workbench's BrowsableTextComponent: a text field beside a browse button that
// runs the given action.
package com.inubit.ibis.configuration.ui;

import com.inubit.ibis.configuration.ui.components.IBISJPanel;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

public class BrowsableTextComponent extends IBISJPanel {

    private final JTextField textField;
    private final JButton browseButton;

    public BrowsableTextComponent(JTextField textField, String tooltip, Action browseAction) {
        super(new BorderLayout(4, 0));
        this.textField = textField;
        this.browseButton = new JButton(browseAction);
        if (browseAction.getValue(Action.NAME) == null) {
            browseButton.setText("...");
        }
        browseButton.setToolTipText(tooltip);
        add(textField, BorderLayout.CENTER);
        add(browseButton, BorderLayout.EAST);
    }

    public JButton getBrowseButton() {
        return browseButton;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }
}
