// Stand-in for the workbench's combo box.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JComboBox;

public class IBISJComboBox<T> extends JComboBox<T> implements NamedComponent<IBISJComboBox<T>> {

    public IBISJComboBox(T[] items) {
        super(items);
    }
}
