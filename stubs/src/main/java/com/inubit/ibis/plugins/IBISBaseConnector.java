// Stand-in for the host's IBISBaseConnector; only its host-name helper is used.
package com.inubit.ibis.plugins;

import java.net.URI;

public class IBISBaseConnector {

    /** The host part of a server name given as host, host:port or URL. */
    public static String getHostName(String serverName) {
        if (serverName.contains("://")) {
            return URI.create(serverName).getHost();
        }
        int portSeparator = serverName.lastIndexOf(':');
        return portSeparator < 0 ? serverName : serverName.substring(0, portSeparator);
    }
}
