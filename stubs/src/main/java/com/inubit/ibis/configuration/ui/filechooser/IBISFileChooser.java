// Stand-in for the workbench's file chooser.
package com.inubit.ibis.configuration.ui.filechooser;

import javax.swing.JFileChooser;

public class IBISFileChooser extends JFileChooser {

    public IBISFileChooser(String title) {
        setDialogTitle(title);
    }
}
