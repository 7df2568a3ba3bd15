// Stand-in for the host's interface of a plug-in that declares module variables.
package com.inubit.ibis.plugins;

import com.inubit.ibis.utils.IBISPropertyHandler;

import java.util.List;
import java.util.Set;

public interface I_IBIS_ModuleVariablesInfoProvider {

    Set<String> getModuleVariableNames();

    List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties);
}
