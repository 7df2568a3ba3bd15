// Stand-in for the workbench's interface of a connector plug-in.
package com.inubit.ibis.configuration.module.plugins;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

public interface I_ConnectorPlugin {

    ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler);
}
