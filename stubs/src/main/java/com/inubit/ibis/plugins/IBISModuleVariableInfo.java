// Stand-in for the host's IBISModuleVariableInfo: describes one module variable.
package com.inubit.ibis.plugins;

public class IBISModuleVariableInfo {

    private final String name;

    public IBISModuleVariableInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
