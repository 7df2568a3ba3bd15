// Stand-in for the workbench's info button: shows its text when pressed.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class InfoButtonWithBalloonTip extends JButton implements NamedComponent<InfoButtonWithBalloonTip> {

    public InfoButtonWithBalloonTip(String text) {
        super("?");
        setToolTipText(text);
        addActionListener(e -> JOptionPane.showMessageDialog(this, text));
    }
}
