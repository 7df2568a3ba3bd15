/*
 * Exercises the workbench configuration wizard through its Swing components. open builds the page
 * that the client's dispatcher picks for a module; tests fill fields found by name; finish either
 * returns validation errors or writes the page into the module properties. Sender and receiver
 * pages are checked in new and edit modes. The tests cover PIN versus PIN alias, verification on
 * the HSM versus a local truststore, and truststore loading. A final test sends the connection
 * test to the server-side plug-in through the component registry.
 */
package de.solnotor.inubit.plugins.hsm.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel.Mode;
import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardDispatcherPanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.configuration.ui.panels.security.TrustStoreFileLoaderStrategy;
import com.inubit.ibis.server.ServerComponentRegistry;
import com.inubit.ibis.utils.InubitException;
import com.inubit.ibis.utils.property.type.KeyStoreProperty;
import com.inubit.ibis.utils.property.type.PasswordProperty;
import com.inubit.ibis.utils.ssl.readers.EmptyKeyStoreException;

import de.solnotor.inubit.plugins.hsm.HsmConnectorClient;
import de.solnotor.inubit.plugins.hsm.HsmConnectorPlugin;
import de.solnotor.inubit.plugins.hsm.TestToken;
import de.solnotor.inubit.plugins.hsm.models.HsmLocalTruststoreModel;
import de.solnotor.inubit.plugins.hsm.models.HsmReceiverModel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HsmConnectorWizardTest {

    /**
     * Validation texts expected from finish, listed in the order the page reports them.
     */
    private static final String NO_PATH = "Please enter the path of the HSM provider configuration.";
    private static final String NO_PIN = "Please enter the HSM PIN.";
    private static final String NO_ALIAS = "Please select an alias for the HSM PIN.";
    private static final String NO_KEY = "Please enter the alias of the HSM signing key.";

    /** Opens the page that the plug-in's first wizard panel chooses, as the workbench does. */
    private static ConnectorWizardBasePanel open(ModulePropertyHandler module, boolean input, Mode mode)
            throws Exception {
        // The dispatcher reads this flag from the model to pick the receiver or sender page, so it
        // is set before the dispatcher gets the model.
        module.setProperty("InputConnector", input);
        ModuleEditorWizardDispatcherPanel dispatcher =
                (ModuleEditorWizardDispatcherPanel) new HsmConnectorClient().getFirstWizardPanel();
        dispatcher.setModel(module);
        // createNextPanel builds the page for the model; open then fills it, from the stored
        // values in EDIT mode and with defaults in NEW mode, as the tests below show.
        ConnectorWizardBasePanel page = (ConnectorWizardBasePanel) dispatcher.createNextPanel();
        page.open(mode);
        return page;
    }

    private static <T extends Component> T find(Container container, String name, Class<T> type) {
        // Depth-first search by component name: the first match in container order wins, null
        // means no component has that name, and the cast throws if the match has another type.
        for (Component component : container.getComponents()) {
            if (name.equals(component.getName())) {
                return type.cast(component);
            }
            if (component instanceof Container child && find(child, name, type) != null) {
                return find(child, name, type);
            }
        }
        return null;
    }

    private static void type(Container page, String field, String text) {
        // Throws a NullPointerException when no text component has the given name, so a renamed
        // field fails the test at once.
        find(page, field, JTextComponent.class).setText(text);
    }

    private static Object selected(Container page, String comboBox) {
        return find(page, comboBox, JComboBox.class).getSelectedItem();
    }

    @Test
    void theDispatcherOpensTheReceiverForAnInputConnectorAndTheSenderOtherwise() throws Exception {
        assertInstanceOf(HsmConnectorReceiverWizardPanel.class, open(new ModulePropertyHandler(), true, Mode.NEW));
        assertInstanceOf(HsmConnectorSenderWizardPanel.class, open(new ModulePropertyHandler(), false, Mode.NEW));
    }

    @Test
    void aNewSenderStartsWithTheFirstAlgorithmsAndNoKey() throws Exception {
        ModulePropertyHandler module = new ModulePropertyHandler();
        // Stale values stored in the module must not appear on a NEW page.
        module.setProperty("HsmSigningKey", "old");
        module.setProperty("HsmHashingAlgorithm", "SHA512");

        ConnectorWizardBasePanel page = open(module, false, Mode.NEW);

        // NEW mode ignores the stored key and algorithms: the key field is empty and each combo
        // box shows its first entry.
        assertEquals("", find(page, "HsmSigningKey", JTextComponent.class).getText());
        assertEquals("ECDSA", selected(page, "SignatureAlgorithm"));
        assertEquals("SHA256", selected(page, "HashingAlgorithm"));
    }

    @Test
    void anEmptySenderPageIsNotSaved() throws Exception {
        ModulePropertyHandler module = new ModulePropertyHandler();

        // All three missing fields are reported together, and a page with errors writes nothing,
        // so actionName stays unset.
        assertEquals(List.of(NO_PATH, NO_PIN, NO_KEY), open(module, false, Mode.NEW).finish().getErrors());
        assertNull(module.getProperty("actionName"));
    }

    @Test
    void aFilledSenderPageIsSavedAndLoadsBackWhenEdited() throws Exception {
        ModulePropertyHandler module = new ModulePropertyHandler();
        ConnectorWizardBasePanel page = open(module, false, Mode.NEW);
        type(page, "HsmProviderPath", TestToken.CONFIG);
        type(page, "HsmPin", "1234");
        type(page, "HsmSigningKey", "signer");
        // A non-default hash is chosen so that the EDIT round trip below proves the stored value
        // is loaded, not the default.
        find(page, "HashingAlgorithm", JComboBox.class).setSelectedItem("SHA512");

        assertEquals(List.of(), page.finish().getErrors());

        assertEquals("Sender", module.getProperty("actionName"));
        assertEquals("ECDSA", module.getProperty("HsmSigningAlgorithm"));
        assertEquals("SHA512", module.getProperty("HsmHashingAlgorithm"));
        assertEquals("signer", module.getProperty("HsmSigningKey"));
        // The PIN is stored as a password property, and the alias flag as the string false.
        assertInstanceOf(PasswordProperty.class, module.get("HsmPin"));
        assertEquals("false", module.getProperty("IsPinAliasSelected"));
        ConnectorWizardBasePanel edited = open(module, false, Mode.EDIT);
        assertEquals("signer", find(edited, "HsmSigningKey", JTextComponent.class).getText());
        assertEquals(TestToken.CONFIG, find(edited, "HsmProviderPath", JTextComponent.class).getText());
        assertEquals("SHA512", selected(edited, "HashingAlgorithm"));
    }

    @Test
    void theAliasModeAsksForAnAliasInsteadOfAPin() throws Exception {
        ConnectorWizardBasePanel page = open(new ModulePropertyHandler(), false, Mode.NEW);
        type(page, "HsmProviderPath", TestToken.CONFIG);
        type(page, "HsmSigningKey", "signer");

        // With the alias button selected the empty PIN is no longer reported; only the missing
        // alias is.
        find(page, "UseAliasRadioButton", AbstractButton.class).setSelected(true);

        assertEquals(List.of(NO_ALIAS), page.finish().getErrors());
    }

    @Test
    void theReceiverInHsmModeSavesTheHsmSettingsAndDropsTheTruststore() throws Exception {
        ModulePropertyHandler module = new ModulePropertyHandler();
        // A truststore path left over from an earlier configuration, which saving in HSM mode has
        // to remove.
        module.setProperty("localTruststoreFilePath", "stale.p12");
        ConnectorWizardBasePanel page = open(module, true, Mode.EDIT);
        type(page, "HsmProviderPath", TestToken.CONFIG);
        type(page, "HsmPin", "1234");
        // The field name as it stands on the receiver page; its text is saved under HsmSignature.
        type(page, "HsmHsmSignature", "c2ln");

        assertEquals(List.of(), page.finish().getErrors());

        assertEquals("Receiver", module.getProperty("actionName"));
        assertEquals(TestToken.CONFIG, module.getProperty("HsmProviderPath"));
        assertEquals("c2ln", module.getProperty("HsmSignature"));
        assertEquals("false", module.getProperty("useLocalTruststore"));
        assertNull(module.getProperty("localTruststoreFilePath"));
    }

    @Test
    void theReceiverWithALocalTruststoreSavesItAndDropsTheHsmSettings() throws Exception {
        // Starts from HSM settings plus a receiver model that selects a local truststore, so
        // saving has to drop the HSM path and PIN.
        ModulePropertyHandler module = TestToken.hsmModule("1234");
        module.setProperties(new HsmReceiverModel("Receiver", "c2ln", "Y2VydA==", "SHA256", "ECDSA", true,
                new HsmLocalTruststoreModel(TestToken.TRUSTSTORE.toString(), "changeit", TestToken.truststore()))
                .toPropertiesHandler());

        assertEquals(List.of(), open(module, true, Mode.EDIT).finish().getErrors());

        // The truststore is saved as a key store property whose CA entry matches the file's.
        KeyStore saved = ((KeyStoreProperty) module.get("localTruststore")).getKeyStore();
        assertEquals(TestToken.truststore().getCertificate("ca"), saved.getCertificate("ca"));
        assertEquals(TestToken.TRUSTSTORE.toString(), module.getProperty("localTruststoreFilePath"));
        assertNull(module.getProperty("HsmProviderPath"));
        assertNull(module.getProperty("HsmPin"));
    }

    @Test
    void aTruststorePathTypedIntoTheFieldIsLoadedAndSaved(@TempDir Path dir) throws Exception {
        // A JKS store that holds only the CA, written to disk so that its path can be typed into
        // the field rather than picked.
        File typed = dir.resolve("truststore.jks").toFile();
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        jks.setCertificateEntry("ca", TestToken.truststore().getCertificate("ca"));
        try (OutputStream out = new FileOutputStream(typed)) {
            jks.store(out, "changeit".toCharArray());
        }
        ModulePropertyHandler module = new ModulePropertyHandler();
        ConnectorWizardBasePanel page = open(module, true, Mode.NEW);
        find(page, "LocalTruststore", AbstractButton.class).setSelected(true);
        type(page, "ServerTruststore", typed.getPath());

        assertEquals(List.of(), page.finish().getErrors());

        // Both the stored path and the stored CA entry come from the typed file.
        assertEquals(typed.getAbsolutePath(), module.getProperty("localTruststoreFilePath"));
        assertEquals(jks.getCertificate("ca"), ((KeyStoreProperty) module.get("localTruststore")).getKeyStore().getCertificate("ca"));
    }

    @Test
    void theLocalTruststoreModeNeedsAFile() throws Exception {
        ConnectorWizardBasePanel page = open(new ModulePropertyHandler(), true, Mode.NEW);

        // In local truststore mode the only error is the missing file; the HSM fields are not
        // required.
        find(page, "LocalTruststore", AbstractButton.class).setSelected(true);

        assertEquals(List.of("Please select a local truststore file."), page.finish().getErrors());
    }

    @Test
    void aPasswordProtectedTruststoreOpensEmptyWithoutItsPassword() throws Exception {
        HsmConnectorReceiverWizardPanel page = (HsmConnectorReceiverWizardPanel) open(new ModulePropertyHandler(), true, Mode.NEW);
        File truststore = TestToken.TRUSTSTORE.toFile();

        // Without the password the loader finds no entries and reports EmptyKeyStoreException;
        // with it, the single ca entry is read.
        assertThrows(EmptyKeyStoreException.class,
                () -> page.loadKeyStoreFileAndThrowIfEmpty(truststore, new TrustStoreFileLoaderStrategy(null)));
        KeyStore loaded = page.loadKeyStoreFileAndThrowIfEmpty(truststore, new TrustStoreFileLoaderStrategy("changeit".toCharArray()));
        assertArrayEquals(new String[]{"ca"}, Collections.list(loaded.aliases()).toArray());
        // A path that does not exist yields null rather than an exception.
        assertNull(page.loadKeyStoreFileAndThrowIfEmpty(new File("missing.p12"), new TrustStoreFileLoaderStrategy(null)));
    }

    @Test
    void theConnectionTestReachesTheServerSidePlugin() throws Exception {
        HsmConnectorClient client = new HsmConnectorClient();
        // Registering the server-side plug-in under the client's plug-in name lets the page's test
        // case reach it inside this JVM.
        ServerComponentRegistry.getInstance().registerConnectorPlugin(client.getPluginName(), new HsmConnectorPlugin());
        ConnectorWizardBasePanel page = open(TestToken.hsmModule("1234"), false, Mode.EDIT);

        assertDoesNotThrow(() -> page.getTestCase().runTest());

        // Only the PIN field changes while the module still holds the right PIN, so the failure
        // shows that runTest uses the current field values.
        type(page, "HsmPin", "9999");
        assertEquals("HSM connection failed !!", assertThrows(InubitException.class, () -> page.getTestCase().runTest()).getMessage());
        // The receiver page fails in the same way with the wrong PIN.
        ConnectorWizardBasePanel receiver = open(TestToken.hsmModule("1234"), true, Mode.EDIT);
        type(receiver, "HsmPin", "9999");
        assertThrows(InubitException.class, () -> receiver.getTestCase().runTest());
    }
}
