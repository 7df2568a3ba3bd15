// Stand-in for the workbench's text field: the hint is its tooltip, a mandatory field is tinted,
// and a long text scrolls inside instead of widening the page.
package com.inubit.ibis.configuration.ui.components;

import java.awt.Color;

import javax.swing.JTextField;

public class IBISJTextField extends JTextField implements NamedComponent<IBISJTextField> {

    public IBISJTextField() {
        super(30);
    }

    public void setHint(String hint) {
        setToolTipText(hint);
    }

    public void setMandatory(boolean mandatory) {
        if (mandatory) {
            setBackground(new Color(255, 250, 215));
        }
    }
}
