// Stand-in for the host's PasswordProperty: a property that holds a password.
package com.inubit.ibis.utils.property.type;

public class PasswordProperty extends IBISProperty {

    public PasswordProperty(String name, String value) {
        super(name, value);
    }
}
