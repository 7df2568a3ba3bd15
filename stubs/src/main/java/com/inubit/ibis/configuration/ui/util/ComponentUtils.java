// Stand-in for the workbench's ComponentUtils.
package com.inubit.ibis.configuration.ui.util;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public final class ComponentUtils {

    private ComponentUtils() {
    }

    /** Puts the buttons into one group, so only one of them is selected. */
    public static void group(AbstractButton[] buttons) {
        ButtonGroup group = new ButtonGroup();
        for (AbstractButton button : buttons) {
            group.add(button);
        }
    }
}
