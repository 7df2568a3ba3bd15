/*
 * Tests that a handler built with a PIN fills a PasswordCallback with that PIN. It also tests that
 * any other callback type is rejected with UnsupportedCallbackException, as the JAAS
 * CallbackHandler contract expects for callbacks it does not recognise.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

class PasswordCallbackHandlerTest {

    @Test
    void thePinAnswersThePasswordCallbackAndNothingElse() throws Exception {
        PasswordCallbackHandler handler = new PasswordCallbackHandler("1234".toCharArray());
        PasswordCallback password = new PasswordCallback("PIN: ", false);

        handler.handle(new Callback[]{password});

        // The PIN must reach the callback unchanged, character for character.
        assertArrayEquals("1234".toCharArray(), password.getPassword());
        // A NameCallback is not answered: the handler throws instead of silently skipping it.
        assertThrows(UnsupportedCallbackException.class, () -> handler.handle(new Callback[]{new NameCallback("User: ")}));
    }
}
