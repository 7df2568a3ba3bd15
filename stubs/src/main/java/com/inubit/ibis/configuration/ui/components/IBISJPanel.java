// Stand-in for the workbench's panel.
package com.inubit.ibis.configuration.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class IBISJPanel extends JPanel {

    public IBISJPanel() {
    }

    public IBISJPanel(LayoutManager layout) {
        super(layout);
    }
}
