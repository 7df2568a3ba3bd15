/*
 * Drives the server-side plug-in end to end against the software HSM token set up by TestToken.
 * Each test builds module properties, hands them over as XML the way the server does, runs one
 * message through execute and reads back the workflow properties the plug-in writes. Sender tests
 * sign a fixed payload. Receiver tests feed the resulting signature and certificate back in and
 * verify them either on the token or against a local truststore. Further tests cover the PIN alias
 * lookup through a password file, the connection test, the connection identifier, module variables
 * and the checks on the stream arguments.
 */
package de.solnotor.inubit.plugins.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.plugins.IBISModuleVariableInfo;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.server.ServerComponentRegistry;
import com.inubit.ibis.utils.IBISPropertyHandler;

import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;
import de.solnotor.inubit.plugins.hsm.models.HsmLocalTruststoreModel;
import de.solnotor.inubit.plugins.hsm.models.HsmReceiverModel;
import de.solnotor.inubit.plugins.hsm.models.HsmSenderModel;
import de.solnotor.inubit.plugins.hsm.utils.EcdsaSignatureFormatter;
import de.solnotor.inubit.plugins.hsm.utils.HsmCertificateDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HsmConnectorPluginTest {

    /**
     * Fixed message that sign() signs; receiver tests pass the same bytes back so the signature
     * matches, and any change to them must make verification fail.
     */
    private static final byte[] PAYLOAD = "<order id=\"42\"/>".getBytes(StandardCharsets.UTF_8);

    private final HsmConnectorPlugin plugin = new HsmConnectorPlugin();

    /** Runs one message through the plug-in as the server does; returns the workflow properties. */
    private ModulePropertyHandler execute(IBISPropertyHandler module, byte[] payload, OutputStream output)
            throws Exception {
        // The stream arrays follow the order the plug-in expects: one input message; module
        // properties, then an initially empty workflow property set; one output message; two
        // property outputs, of which only the second is parsed back.
        ByteArrayOutputStream workflow = new ByteArrayOutputStream();
        plugin.execute(new InputStream[]{new ByteArrayInputStream(payload)},
                new InputStream[]{TestToken.xml(module), TestToken.xml(new ModulePropertyHandler())},
                new OutputStream[]{output}, new OutputStream[]{new ByteArrayOutputStream(), workflow});
        // Parsing the second property output lets tests read single entries such as
        // HsmConnector.Signature.
        return new ModulePropertyHandler(new ByteArrayInputStream(workflow.toByteArray()));
    }

    private static ModulePropertyHandler senderModule(String signingKey) {
        // Starts from the token connection settings with the right PIN and overlays a sender using
        // ECDSA over SHA256, so only the key alias varies between tests.
        ModulePropertyHandler module = TestToken.hsmModule(TestToken.PIN);
        module.setProperties(new HsmSenderModel("Sender", "ECDSA", "SHA256", signingKey).toPropertiesHandler());
        return module;
    }

    private ModulePropertyHandler sign() throws Exception {
        // The returned workflow properties carry the signature and certificate that receiverModule
        // copies into a receiver configuration.
        return execute(senderModule("signer"), PAYLOAD, new ByteArrayOutputStream());
    }

    private static ModulePropertyHandler receiverModule(ModulePropertyHandler signed, HsmLocalTruststoreModel localTruststore) {
        // With no truststore the module keeps the HSM provider path and PIN, so verification runs
        // on the token; with one the module is bare, so a success can only come from the local
        // truststore.
        ModulePropertyHandler module = localTruststore == null ? TestToken.hsmModule(TestToken.PIN) : new ModulePropertyHandler();
        module.setProperties(new HsmReceiverModel("Receiver", signed.getProperty("HsmConnector.Signature"),
                signed.getProperty("HsmConnector.Certificate"), "SHA256", "ECDSA", localTruststore != null,
                localTruststore).toPropertiesHandler());
        return module;
    }

    private static String sha256(byte[] data) throws Exception {
        // Base64 of the raw SHA-256 digest, the exact string form the tests compare with the
        // Digest and VerifiedDigest workflow properties.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    void senderSignsWithTheTokenKeyAndPassesThePayloadOn() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        ModulePropertyHandler workflow = execute(senderModule("signer"), PAYLOAD, output);

        // The sender passes the payload through unchanged; the signature travels only in the
        // workflow properties.
        assertArrayEquals(PAYLOAD, output.toByteArray());
        assertEquals("signer", workflow.getProperty("HsmConnector.SigningKeyAlias"));
        assertEquals(sha256(PAYLOAD), workflow.getProperty("HsmConnector.Digest"));
        X509Certificate[] chain = new HsmCertificateDecoder().decodeChainOfCertificate(
                workflow.getProperty("HsmConnector.Certificate"));
        // The token holds both the signer and the CA, but only the signer certificate is expected
        // in the Certificate property.
        assertEquals(1, chain.length, "the self-signed CA is left out");
        assertEquals("CN=signer", chain[0].getSubjectX500Principal().getName());
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(chain[0]);
        verifier.update(PAYLOAD);
        // The stored signature is r and s concatenated, two 32-byte halves for this key, so it is
        // converted to DER before the JDK verifier can check it with the signer's public key.
        byte[] signature = Base64.getDecoder().decode(workflow.getProperty("HsmConnector.Signature"));
        assertTrue(verifier.verify(new EcdsaSignatureFormatter().concatenatedToDerSignature(signature, 32)));
    }

    @Test
    void senderRefusesAKeyTheTokenDoesNotHold() {
        // The token has no key under alias nobody; the expected error is the generic signing text,
        // not a key-lookup message.
        assertEquals("Error while signing input message with HSM private key", assertThrows(HsmConnectorException.class,
                () -> execute(senderModule("nobody"), PAYLOAD, new ByteArrayOutputStream())).getMessage());
    }

    @Test
    void aFailedWriteOfTheOutputMessageFailsTheMessage() {
        // Every write fails as a full disk would, so the plug-in must report the I/O failure as an
        // HsmConnectorException rather than complete the message.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };

        assertThrows(HsmConnectorException.class, () -> execute(senderModule("signer"), PAYLOAD, full));
    }

    @Test
    void receiverVerifiesTheSignatureAgainstTheHsm() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        ModulePropertyHandler workflow = execute(receiverModule(sign(), null), PAYLOAD, output);

        assertArrayEquals(PAYLOAD, output.toByteArray());
        assertEquals("true", workflow.getProperty("HsmConnector.IsVerified"));
        // The provider name shows that the check ran through the PKCS#11 provider configured for
        // the token.
        assertEquals("SunPKCS11-SoftHSM", workflow.getProperty("HsmConnector.Provider"));
        assertEquals("SHA256withECDSA", workflow.getProperty("HsmConnector.SignatureAlgorithm"));
        assertEquals(sha256(PAYLOAD), workflow.getProperty("HsmConnector.VerifiedDigest"));
    }

    @Test
    void receiverVerifiesTheSignatureAgainstALocalTruststore() throws Exception {
        HsmLocalTruststoreModel truststore = new HsmLocalTruststoreModel(TestToken.TRUSTSTORE.toString(), "changeit",
                TestToken.truststore());

        ModulePropertyHandler workflow = execute(receiverModule(sign(), truststore), PAYLOAD, new ByteArrayOutputStream());

        assertEquals("true", workflow.getProperty("HsmConnector.IsVerified"));
        // In truststore mode the expected provider is Bouncy Castle, since the receiver module
        // holds no HSM settings.
        assertEquals("BC", workflow.getProperty("HsmConnector.Provider"));
    }

    @Test
    void receiverRefusesAChangedPayloadOrAnUntrustedCertificate() throws Exception {
        ModulePropertyHandler signed = sign();
        // An empty PKCS12 store loaded with a null stream and password has no trust anchor, so the
        // signer certificate cannot chain to anything in it.
        HsmLocalTruststoreModel noAnchor = new HsmLocalTruststoreModel("empty.p12", null, emptyKeyStore());

        HsmConnectorException changed = assertThrows(HsmConnectorException.class,
                () -> execute(receiverModule(signed, null), "<order id=\"43\"/>".getBytes(), new ByteArrayOutputStream()));
        HsmConnectorException untrusted = assertThrows(HsmConnectorException.class,
                () -> execute(receiverModule(signed, noAnchor), PAYLOAD, new ByteArrayOutputStream()));

        // Both failures share the outer message; the cause tells them apart: the changed payload
        // fails the signature check, and the empty truststore fails the certificate check.
        assertEquals("Signature verification failed", changed.getMessage());
        assertEquals("Signature verification failed !!", changed.getCause().getMessage());
        assertEquals("Certificate verification failed", untrusted.getCause().getMessage());
    }

    private static KeyStore emptyKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        return keyStore;
    }

    @Test
    void thePinIsTakenFromThePasswordManagerAlias(@TempDir Path dir) throws Exception {
        Path passwords = dir.resolve("passwords.properties");
        // The password file maps alias hsm-pin to the Base64 of the PIN, the form the alias lookup
        // is expected to decode.
        Files.writeString(passwords, "hsm-pin = " + Base64.getEncoder().encodeToString(TestToken.PIN.getBytes()) + "\n");
        // The system property is global to the JVM, which is why the finally block clears it for
        // later tests.
        System.setProperty(ServerComponentRegistry.PASSWORD_FILE_PROPERTY, passwords.toString());
        ModulePropertyHandler module = senderModule("signer");
        // The configuration model writes through to the wrapped module, so the settings below
        // change module itself, which execute then serializes.
        HsmConfigurationModel configuration = new HsmConfigurationModel(module);
        // An empty PIN leaves the alias as the only way to log in, so a successful signing proves
        // the alias was resolved.
        configuration.setHsmPin("");
        configuration.setHsmPinAliasSelected(true);
        try {
            configuration.setHsmPinAlias("hsm-pin");
            assertEquals("signer", execute(module, PAYLOAD, new ByteArrayOutputStream()).getProperty("HsmConnector.SigningKeyAlias"));

            // The same module with an alias the file lacks; the failure message names that alias.
            configuration.setHsmPinAlias("unknown");
            assertEquals("Failed to get password data from alias: unknown", assertThrows(HsmConnectorException.class,
                    () -> execute(module, PAYLOAD, new ByteArrayOutputStream())).getMessage());
        } finally {
            System.clearProperty(ServerComponentRegistry.PASSWORD_FILE_PROPERTY);
        }
    }

    @Test
    void connectionTestPassesWithTheRightPinAndFailsWithAWrongOne() {
        // The right PIN's test ends with a logout, so the wrong one meets a token nobody is logged in to.
        assertDoesNotThrow(() -> plugin.testConnection(new IBISPluginPropertyHandler(TestToken.hsmModule(TestToken.PIN))));

        // The failed login with a wrong PIN is reported with the connection-failed text.
        HsmConnectorException wrongPin = assertThrows(HsmConnectorException.class,
                () -> plugin.testConnection(new IBISPluginPropertyHandler(TestToken.hsmModule("9999"))));
        assertEquals("HSM connection failed !!", wrongPin.getMessage());
    }

    @Test
    void theSystemConnectionIdentifierIsTheServerHostOrTheModuleId() {
        IBISPluginPropertyHandler properties = new IBISPluginPropertyHandler(new ModulePropertyHandler());

        // Without a ServerName property the identifier is HSM_ followed by the module id.
        assertEquals("HSM_module-7", plugin.getSystemConnectionIdentifier("module-7", "Sign orders", properties));
        properties.setProperty("ServerName", "https://hsm01.local:8443/api");
        // With a URL as ServerName only the host is kept: the scheme, port 8443 and path are
        // dropped.
        assertEquals("HSM_hsm01.local", plugin.getSystemConnectionIdentifier("module-7", "Sign orders", properties));
    }

    @Test
    void anInputConnectorOffersReceiverAndAnOutputConnectorSender() {
        ModulePropertyHandler module = new ModulePropertyHandler();
        // The InputConnector flag decides which action the module offers: Receiver for an input
        // connector, Sender otherwise.
        module.setProperty("InputConnector", true);
        List<IBISModuleVariableInfo> input = plugin.getModuleVariables(module);
        module.setProperty("InputConnector", false);
        List<IBISModuleVariableInfo> output = plugin.getModuleVariables(module);

        // The declared variable name set stays the single action variable; only the variable infos
        // differ by direction.
        assertEquals(Set.of("HsmConnector.Action"), plugin.getModuleVariableNames());
        assertEquals(List.of("Receiver"), input.stream().map(IBISModuleVariableInfo::getName).toList());
        assertEquals(List.of("Sender"), output.stream().map(IBISModuleVariableInfo::getName).toList());
    }

    @Test
    void eachMissingStreamIsRefusedWithItsBundleText() {
        // One stream fills every slot; each call below breaks exactly one argument while the rest
        // stay valid, so each message is tied to its own check.
        InputStream in = new ByteArrayInputStream(PAYLOAD);
        InputStream[] properties = {in, in};
        OutputStream out = new ByteArrayOutputStream();
        OutputStream[] outputs = {out};
        OutputStream[] propertyOutputs = {out, out};

        assertEquals("The HSM connector needs an input message.", assertThrows(HsmConnectorException.class,
                () -> plugin.execute(null, properties, outputs, propertyOutputs)).getMessage());
        // Two input messages are refused because exactly one is required.
        assertEquals("The HSM connector accepts exactly one input message.", assertThrows(HsmConnectorException.class,
                () -> plugin.execute(new InputStream[]{in, in}, properties, outputs, propertyOutputs)).getMessage());
        // A null second entry counts as missing workflow properties.
        assertEquals("The module properties and the workflow properties must both be given.", assertThrows(
                HsmConnectorException.class,
                () -> plugin.execute(new InputStream[]{in}, new InputStream[]{in, null}, outputs, propertyOutputs)).getMessage());
        assertEquals("The HSM connector needs an output message.", assertThrows(HsmConnectorException.class,
                () -> plugin.execute(new InputStream[]{in}, properties, new OutputStream[0], propertyOutputs)).getMessage());
        // A null second property output is refused; that slot receives the updated workflow
        // properties.
        assertEquals("The HSM connector needs two property output messages.", assertThrows(HsmConnectorException.class,
                () -> plugin.execute(new InputStream[]{in}, properties, outputs, new OutputStream[]{out, null})).getMessage());
    }
}
