// Stand-in for the workbench's ConnectorFeatures: what kinds of connector a plug-in offers.
package com.inubit.ibis.configuration.module.plugins;

public class ConnectorFeatures {

    private boolean inputConnector;
    private boolean outputConnector;
    private boolean mediumConnector;
    private boolean remoteConnectorSupported;
    private int listenerOption;
    private int schedulerOption;

    public boolean isInputConnector() {
        return inputConnector;
    }

    public void setInputConnector(boolean inputConnector) {
        this.inputConnector = inputConnector;
    }

    public boolean isOutputConnector() {
        return outputConnector;
    }

    public void setOutputConnector(boolean outputConnector) {
        this.outputConnector = outputConnector;
    }

    public void setMediumConnector(boolean mediumConnector) {
        this.mediumConnector = mediumConnector;
    }

    public void setRemoteConnectorSupported(boolean remoteConnectorSupported) {
        this.remoteConnectorSupported = remoteConnectorSupported;
    }

    public void setListenerOption(int listenerOption) {
        this.listenerOption = listenerOption;
    }

    public void setSchedulerOption(int schedulerOption) {
        this.schedulerOption = schedulerOption;
    }
}
