// Stand-in for the workbench's DlgCellFixed: a cell that keeps its component's size.
package com.inubit.ibis.configuration.ui.dialog.cells;

import java.awt.Component;

public class DlgCellFixed extends DlgCell {

    public DlgCellFixed(Component component) {
        super(component);
    }
}
