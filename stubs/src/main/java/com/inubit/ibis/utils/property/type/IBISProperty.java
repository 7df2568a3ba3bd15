// Stand-in for the host's IBISProperty: a named property with a text value.
package com.inubit.ibis.utils.property.type;

public class IBISProperty {

    private final String name;
    private final String value;

    public IBISProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
