// Stand-in for the host's interface of a server-side connector plug-in.
package com.inubit.ibis.plugins;

import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.utils.InubitException;

import java.io.InputStream;
import java.io.OutputStream;

public interface I_IBIS_SC_PluginInterface {

    void execute(InputStream[] inputStreams, InputStream[] propertyInputMessages, OutputStream[] outputStreams,
            OutputStream[] propertyOutputMessages) throws InubitException;

    void testConnection(IBISPluginPropertyHandler propertyHandler) throws InubitException;

    String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler);
}
