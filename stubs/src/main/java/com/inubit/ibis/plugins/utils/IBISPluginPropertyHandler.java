// Stand-in for the host's IBISPluginPropertyHandler: the module properties that the server hands
// to a server-side plug-in.
package com.inubit.ibis.plugins.utils;

import com.inubit.ibis.utils.IBISPropertyHandler;

public class IBISPluginPropertyHandler extends IBISPropertyHandler {

    public IBISPluginPropertyHandler(IBISPropertyHandler moduleProperties) {
        super(moduleProperties);
    }
}
