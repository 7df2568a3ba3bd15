// Stand-in for the workbench's DialogPanel: lays its components out in rows, a label to the left
// of its field.
package com.inubit.ibis.configuration.ui.dialog;

import com.inubit.ibis.configuration.ui.components.IBISJPanel;
import com.inubit.ibis.configuration.ui.dialog.cells.DlgCell;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DialogPanel extends IBISJPanel {

    private int rows;

    public DialogPanel() {
        super(new GridBagLayout());
    }

    public void addAsRow(Component component) {
        add(component, cell(0, 2));
        rows++;
    }

    public void addAsRow(Component label, Component field) {
        add(label, cell(0, 1));
        add(field, cell(1, 1));
        rows++;
    }

    public void addAsRow(Component label, DlgCell[] cells) {
        JPanel cellPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        for (DlgCell dlgCell : cells) {
            cellPanel.add(dlgCell.getComponent());
        }
        addAsRow(label, cellPanel);
    }

    /** Keeps the component at its preferred width instead of stretching it across the row. */
    public static JComponent createKeepPreferredSizePane(Component component) {
        JPanel pane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pane.add(component);
        return pane;
    }

    private GridBagConstraints cell(int column, int width) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = column;
        constraints.gridy = rows;
        constraints.gridwidth = width;
        constraints.weightx = column + width > 1 ? 1 : 0;
        constraints.fill = column + width > 1 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 4, 2, 4);
        return constraints;
    }
}
