// Stand-in for the workbench's label.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JLabel;

public class IBISJLabel extends JLabel {

    public IBISJLabel(String text) {
        super(text);
    }
}
