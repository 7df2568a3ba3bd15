// Stand-in for the workbench's alias dialog: lists the aliases of the server's password manager
// and lets the user choose one.
package com.inubit.ibis.configuration.utils.alias;

import com.inubit.ibis.server.ServerComponentRegistry;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SelectExistingAliasDialog extends JDialog {

    private final JList<String> aliases;
    private String selectedAliasName;

    public SelectExistingAliasDialog(Window owner, String currentAlias, String aliasType) {
        super(owner, "Select alias (" + aliasType + ")", ModalityType.APPLICATION_MODAL);
        this.selectedAliasName = currentAlias;
        aliases = new JList<>(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
                .getPasswordAliases().toArray(new String[0]));
        aliases.setSelectedValue(currentAlias, true);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            if (aliases.getSelectedValue() != null) {
                selectedAliasName = aliases.getSelectedValue();
            }
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        add(new JScrollPane(aliases), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** The chosen alias, or the current one when the dialog was cancelled. */
    public String getSelectedAliasName() {
        return selectedAliasName;
    }

    public void setLocationRelativeToOwner() {
        setLocationRelativeTo(getOwner());
    }
}
