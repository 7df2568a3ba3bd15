/*
 * Checks the factory that maps an action name to a connector action: Sender and Receiver give
 * their actions, and any other name, including null, is refused with a message that lists the
 * supported names.
 */
package de.solnotor.inubit.plugins.hsm.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;
import de.solnotor.inubit.plugins.hsm.action.HsmReceiver;
import de.solnotor.inubit.plugins.hsm.action.HsmSender;

import org.junit.jupiter.api.Test;

class HsmActionFactoryTest {

    private final HsmActionFactory factory = new HsmActionFactory();

    @Test
    void eachActionNameGivesItsAction() throws Exception {
        assertTrue(factory.getHsmConnectorAction("Sender") instanceof HsmSender);
        assertTrue(factory.getHsmConnectorAction("Receiver") instanceof HsmReceiver);
    }

    @Test
    void aMissingOrUnknownActionIsRefusedWithTheBundleText() {
        // Lower-case sender is refused, so the lookup is case-sensitive.
        String unknown = assertThrows(HsmConnectorException.class, () -> factory.getHsmConnectorAction("sender")).getMessage();
        // A null name is reported with the text null in the message instead of failing with a
        // NullPointerException.
        String missing = assertThrows(HsmConnectorException.class, () -> factory.getHsmConnectorAction(null)).getMessage();

        assertTrue(unknown.startsWith("The action sender is not supported. Supported actions: "), unknown);
        assertTrue(unknown.contains("Sender") && unknown.contains("Receiver"), unknown);
        assertTrue(missing.startsWith("The action null is not supported."), missing);
    }
}
