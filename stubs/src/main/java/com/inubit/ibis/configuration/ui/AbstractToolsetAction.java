// Stand-in for the workbench's AbstractToolsetAction: a named action that runs perform(..).
package com.inubit.ibis.configuration.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class AbstractToolsetAction extends AbstractAction {

    protected AbstractToolsetAction(String name) {
        super(name);
    }

    public abstract void perform(ActionEvent event);

    @Override
    public void actionPerformed(ActionEvent event) {
        perform(event);
    }
}
