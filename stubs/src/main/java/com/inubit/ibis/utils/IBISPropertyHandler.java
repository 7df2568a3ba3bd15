// Stand-in for the host's IBISPropertyHandler: named, typed properties of a module or workflow.
// Values may be null.
package com.inubit.ibis.utils;

import com.inubit.ibis.utils.property.type.IBISProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class IBISPropertyHandler {

    protected final Map<String, IBISProperty> properties;

    public IBISPropertyHandler() {
        this.properties = new LinkedHashMap<>();
    }

    /** A copy of the given handler's properties. */
    protected IBISPropertyHandler(IBISPropertyHandler other) {
        this.properties = new LinkedHashMap<>(other.properties);
    }

    public String getProperty(String name) {
        IBISProperty property = properties.get(name);
        return property == null ? null : property.getValue();
    }

    public String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolProperty(String name) {
        return Boolean.parseBoolean(getProperty(name));
    }

    public int getIntProperty(String name) {
        String value = getProperty(name);
        return value == null || value.isBlank() ? 0 : Integer.parseInt(value.trim());
    }

    public void setProperty(String name, String value) {
        setProperty(new IBISProperty(name, value));
    }

    public void setProperty(String name, boolean value) {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(IBISProperty property) {
        properties.put(property.getName(), property);
    }

    /** Copies every property of the other handler, with its type. */
    public void setProperties(IBISPropertyHandler other) {
        properties.putAll(other.properties);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }
}
