// Stand-in for the workbench's connection to the server.
package com.inubit.ibis.utils;

public interface I_IBISClientInterface {

    /** Runs the connection test of the server-side plug-in registered under connectorName. */
    void testConnection(String user, String connectorName, String moduleXml) throws InubitException;
}
