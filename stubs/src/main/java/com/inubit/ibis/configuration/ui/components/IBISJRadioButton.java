// Stand-in for the workbench's radio button.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JRadioButton;

public class IBISJRadioButton extends JRadioButton implements NamedComponent<IBISJRadioButton> {

    public IBISJRadioButton(String text) {
        super(text);
    }
}
