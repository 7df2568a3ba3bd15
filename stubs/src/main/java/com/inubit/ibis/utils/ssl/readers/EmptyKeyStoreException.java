// Stand-in for the host's EmptyKeyStoreException: a key store opened but holds no entries.
package com.inubit.ibis.utils.ssl.readers;

public class EmptyKeyStoreException extends Exception {

    public EmptyKeyStoreException(String message) {
        super(message);
    }
}
