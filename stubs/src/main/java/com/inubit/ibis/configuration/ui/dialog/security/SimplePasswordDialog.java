// Stand-in for the workbench's SimplePasswordDialog: asks for one password.
package com.inubit.ibis.configuration.ui.dialog.security;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class SimplePasswordDialog extends JDialog {

    private final JPasswordField passwordField = new JPasswordField(20);
    private boolean canceled = true;

    public SimplePasswordDialog(Component owner, boolean modal) {
        super(SwingUtilities.getWindowAncestor(owner), "Password", modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setName(getComponentName());
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            canceled = false;
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        add(new JLabel("Password:"), BorderLayout.WEST);
        add(passwordField, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
    }

    public String getComponentName() {
        return "SimplePasswordDialog";
    }

    public boolean isCanceled() {
        return canceled;
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    public void setLocationRelativeToOwner() {
        setLocationRelativeTo(getOwner());
    }
}
