// Stand-in for the workbench's ResourceManager: the resource bundle NAME in a class's package.
// A key that the bundle does not hold is its own text.
package com.inubit.ibis.configuration.ui.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceManager {

    private final ResourceBundle bundle;

    private ResourceManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static ResourceManager getInstance(Class<?> owner, String name) {
        return new ResourceManager(ResourceBundle.getBundle(owner.getPackageName() + "." + name));
    }

    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    public String getMessage(String key, Object... params) {
        return MessageFormat.format(getString(key), params);
    }
}
