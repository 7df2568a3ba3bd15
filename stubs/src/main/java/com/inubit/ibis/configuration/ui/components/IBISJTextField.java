// Stand-in for the workbench's text field: the hint is its tooltip, a mandatory field is tinted.
package com.inubit.ibis.configuration.ui.components;

import java.awt.Color;

import javax.swing.JTextField;

public class IBISJTextField extends JTextField implements NamedComponent<IBISJTextField> {

    public void setHint(String hint) {
        setToolTipText(hint);
    }

    public void setMandatory(boolean mandatory) {
        if (mandatory) {
            setBackground(new Color(255, 250, 215));
        }
    }
}
