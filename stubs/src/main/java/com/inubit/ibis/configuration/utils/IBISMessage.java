// Stand-in for the workbench's message dialogs.
package com.inubit.ibis.configuration.utils;

import java.awt.Component;

import javax.swing.JOptionPane;

public class IBISMessage {

    private static final IBISMessage INSTANCE = new IBISMessage();

    public static IBISMessage getInstance() {
        return INSTANCE;
    }

    public void showError(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
