// Stand-in for the workbench's KeyStoreLoaderStrategy: how a key store file is opened.
package com.inubit.ibis.configuration.ui.panels.security;

import com.inubit.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.io.File;
import java.security.KeyStore;

public interface KeyStoreLoaderStrategy {

    /** Null when the file holds no readable key store. */
    KeyStore loadKeyStoreFromFile(File file) throws EmptyKeyStoreException;
}
