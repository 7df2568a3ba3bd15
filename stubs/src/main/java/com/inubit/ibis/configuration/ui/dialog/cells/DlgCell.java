// Stand-in for the workbench's DlgCell: one component in a row of cells.
package com.inubit.ibis.configuration.ui.dialog.cells;

import java.awt.Component;

public abstract class DlgCell {

    private final Component component;

    protected DlgCell(Component component) {
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }
}
