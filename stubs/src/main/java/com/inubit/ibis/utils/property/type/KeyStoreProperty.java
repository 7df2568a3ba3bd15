// Stand-in for the host's KeyStoreProperty: a property that holds a key store.
package com.inubit.ibis.utils.property.type;

import java.security.KeyStore;

public class KeyStoreProperty extends IBISProperty {

    private final KeyStore keyStore;

    public KeyStoreProperty(String name, KeyStore keyStore) {
        super(name, null);
        this.keyStore = keyStore;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }
}
