// Stand-in for the workbench's BasePanel; only its own texts (ssl.* and login.*) are used.
package com.inubit.ibis.configuration.utils;

import com.inubit.ibis.configuration.ui.util.ResourceManager;

import javax.swing.JPanel;

public class BasePanel extends JPanel {

    private static final ResourceManager TEXTS = ResourceManager.getInstance(BasePanel.class, "basepanel");

    public static String getLangString(String key) {
        return TEXTS.getString(key);
    }
}
