// Part of the stand-in workbench components: withName(..) sets a component's name and returns it.
package com.inubit.ibis.configuration.ui.components;

import java.awt.Component;

public interface NamedComponent<T extends Component> {

    @SuppressWarnings("unchecked")
    default T withName(String name) {
        T component = (T) this;
        component.setName(name);
        return component;
    }
}
