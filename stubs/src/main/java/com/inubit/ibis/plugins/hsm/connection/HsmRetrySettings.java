// Stand-in for the host's HsmRetrySettings: how often opening the HSM is tried again, and the wait
// between tries in milliseconds.
package com.inubit.ibis.plugins.hsm.connection;

public class HsmRetrySettings {

    private final int retryNumber;
    private final int retryInterval;

    public HsmRetrySettings(int retryNumber, int retryInterval) {
        this.retryNumber = retryNumber;
        this.retryInterval = retryInterval;
    }

    public int getRetryNumber() {
        return retryNumber;
    }

    public int getRetryInterval() {
        return retryInterval;
    }
}
