/*
 * Hands the PIN given at construction to a login through the standard callback mechanism: each
 * PasswordCallback in the batch receives that same PIN, and the first callback of any other kind
 * ends the loop with an exception.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the password callback of the PKCS#11 login with the HSM PIN. Any other callback is
 * rejected.
 */
public class PasswordCallbackHandler implements CallbackHandler {

    private final char[] pin;

    public PasswordCallbackHandler(char[] pin) {
        this.pin = pin;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback passwordCallback) {
                // Password callbacks earlier in the array keep the PIN even when a later callback
                // is rejected.
                passwordCallback.setPassword(pin);
            } else {
                throw new UnsupportedCallbackException(callback, "Only the HSM PIN can be supplied");
            }
        }
    }
}
