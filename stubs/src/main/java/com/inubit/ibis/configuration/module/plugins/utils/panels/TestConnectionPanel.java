// Stand-in for the workbench's TestConnectionPanel: a button that runs the page's connection test
// and shows its outcome.
package com.inubit.ibis.configuration.module.plugins.utils.panels;

import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.inubit.ibis.configuration.ui.components.IBISJPanel;
import com.inubit.ibis.configuration.utils.IBISMessage;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class TestConnectionPanel extends IBISJPanel {

    public TestConnectionPanel(ConnectorWizardBasePanel page) {
        super(new FlowLayout(FlowLayout.LEFT));
        JButton testButton = new JButton("Test connection");
        testButton.setName("TestConnection");
        testButton.addActionListener(e -> {
            try {
                page.getTestCase().runTest();
                JOptionPane.showMessageDialog(this, "The connection works.");
            } catch (Exception ex) {
                StringBuilder message = new StringBuilder("The connection test failed: " + ex.getMessage());
                for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
                    message.append("\n  caused by: ").append(cause);
                }
                IBISMessage.getInstance().showError(this, message.toString());
            }
        });
        add(testButton);
    }
}
