package de.solnotor.inubit.plugins.hsm.action;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.plugins.hsm.connection.HsmRetrySettings;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;
import de.solnotor.inubit.plugins.hsm.api.IBISHsmAction;
import de.solnotor.inubit.plugins.hsm.impl.HsmProviderImpl;
import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;
import de.solnotor.inubit.plugins.hsm.models.HsmSenderModel;
import de.solnotor.inubit.plugins.hsm.utils.EcdsaSignatureFormatter;
import de.solnotor.inubit.plugins.hsm.utils.HsmCertificateEncoder;
import de.solnotor.inubit.plugins.hsm.utils.HsmUtilsHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the sender side of the HSM integration. It uses the HSM
 * to sign the input message using a key stored in the HSM. The signature and
 * related certificate information are written to the workflow properties and
 * the unchanged input payload is returned.
 *
 */
public class HsmSender implements IBISHsmAction {

    /**
     * Logger instance for logging debug and error messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HsmSender.class);

    /**
     * Helper class for HSM-related utility functions.
     */
    private final HsmUtilsHelper hsmUtilsHelper = new HsmUtilsHelper();

    /**
     * Performs the HSM signing operation using the provided module properties
     * and the input payload.
     *
     * @param modulePropertyHandler Configuration properties for the HSM module.
     * @param workflowProperties Properties related to the workflow.
     * @param inputStreams InputStream array; the first stream holds the payload.
     * @return The output InputStream that returns the input payload.
     * @throws HsmConnectorException If an error occurs during the signing process.
     */
    @Override
    public InputStream perform(final ModulePropertyHandler modulePropertyHandler,
        final ModulePropertyHandler workflowProperties,
        final InputStream[] inputStreams) throws HsmConnectorException {
        LOGGER.debug("HsmSender.perform(): started.");

        try {
            HsmConfigurationModel hsmConfigurationModel = new HsmConfigurationModel(modulePropertyHandler);
            HsmSenderModel hsmSenderModel = new HsmSenderModel(modulePropertyHandler);
            // The provider is built before the payload is read, so HSM configuration errors
            // surface before any input is consumed.
            HsmProviderImpl hsmProvider = getHsmProviderImpl(hsmConfigurationModel);
            // Only the first stream is read. An empty array raises ArrayIndexOutOfBoundsException,
            // which escapes unwrapped.
            byte[] inputPayload = hsmUtilsHelper.getInputStreamAsByteArray(inputStreams[0]);

            String signedInputMessage = signInputMessage(hsmProvider, hsmSenderModel, workflowProperties,
                inputPayload);
            LOGGER.debug("HsmSender.perform(): ended.");

            LOGGER.debug("Hsm sender module output is : {}", signedInputMessage);
            // The payload is returned unchanged. The signature, certificate chain and digest
            // travel only in the workflow properties.
            return new ByteArrayInputStream(inputPayload);
        } catch (IOException ex) {
            throw new HsmConnectorException("Error while reading input payload", ex);
        }

    }

    /**
     * Signs the input message using the specified HSM provider.
     *
     * @param hsmProvider The HSM provider used for signing.
     * @param hsmSenderModel Configuration model for the HSM sender.
     * @param workflowProperties Workflow properties to be updated.
     * @param inputPayload The input data to sign.
     * @return The signed message as a Base64 encoded string.
     * @throws HsmConnectorException If there is an error during the signing process
     */
    public String signInputMessage(final HsmProviderImpl hsmProvider,
        final HsmSenderModel hsmSenderModel, final ModulePropertyHandler workflowProperties,
        final byte[] inputPayload) throws HsmConnectorException {
        LOGGER.debug("Signing input message with HSM private key");
        // Any failure below, including an HsmConnectorException from a helper, is rethrown wrapped
        // in a new HsmConnectorException.
        try {
            KeyStore hsmProviderKeyStore = hsmProvider.getKeyStore();
            // The HSM PIN doubles as the key password. A missing alias yields null from
            // KeyStore.getKey rather than an exception, and that null reaches initSign in
            // getSignedInputMessage.
            Key privateKeyFromHSM = getKeyFromKeyStore(hsmSenderModel.getHsmSigningKey(), hsmProvider.getPin(),
                hsmProviderKeyStore);
            // The receiver builds its name in the same "<hash>with<sign>" form from its own
            // configuration, so both sides must be configured with matching names.
            String signatureAlgorithm = hsmSenderModel.getHashingAlgorithm()
                + "with" + hsmSenderModel.getSigningAlgorithm();
            String signedInputMessage = getSignedInputMessage(inputPayload, hsmProvider, privateKeyFromHSM,
                signatureAlgorithm);
            LOGGER.debug("Signed message data : {}", signedInputMessage);
            // This runs only after signing succeeded, so a failed signature leaves the workflow
            // properties untouched.
            updateWorkflowProperties(hsmSenderModel, workflowProperties, hsmProviderKeyStore,
                signedInputMessage, inputPayload);
            return signedInputMessage;
        } catch (Exception e) {
            LOGGER.error("Error while signing input message with HSM private key", e);
            throw new HsmConnectorException("Error while signing input message with HSM private key", e);
        }
    }

    /**
     * Updates the workflow properties with the signing result and
     * related certificate information.
     *
     * @param hsmSenderModel Configuration model for the HSM sender.
     * @param workflowProperties Properties to update within the workflow.
     * @param hsmProviderKeyStore The KeyStore from which the keys are retrieved.
     * @param signedInputMessage The signed input message as a string.
     * @param inputPayload The original input data.
     * @throws HsmConnectorException If there is an error during the updating process
     */
    public void updateWorkflowProperties(final HsmSenderModel hsmSenderModel,
        final ModulePropertyHandler workflowProperties,
        final KeyStore hsmProviderKeyStore, final String signedInputMessage,
        final byte[] inputPayload) throws HsmConnectorException {
        LOGGER.debug("Updating workflow properties..");
        X509Certificate[] x509ChainOfCerts = getCertificateChain(hsmProviderKeyStore, hsmSenderModel);
        // The chain goes through the same helper the receiver applies after decoding it.
        X509Certificate[] updatedChainOfCerts = hsmUtilsHelper.processSignatureCertificateChain(x509ChainOfCerts);
        String encodedCertificate = getCertificateEncoder().encodeChainOfCertificates(updatedChainOfCerts);
        // The alias, certificate and signature are set before the digest is computed, so an
        // unknown hashing algorithm leaves these three already written.
        workflowProperties.setProperty("HsmConnector.SigningKeyAlias",
            hsmSenderModel.getHsmSigningKey());
        workflowProperties.setProperty("HsmConnector.Certificate", encodedCertificate);
        workflowProperties.setProperty("HsmConnector.Signature", signedInputMessage);
        workflowProperties.setProperty("HsmConnector.Digest",
            getDigestOfInputMessage(inputPayload, hsmSenderModel.getHashingAlgorithm()));
        LOGGER.debug("Updated workflow properties with public key and certificate of HSM sender");
    }

    /**
     * Creates a digest of the input message using the specified hashing algorithm.
     *
     * @param inputPayload The input data to hash.
     * @param hashingAlgorithm The algorithm to use for hashing (e.g., SHA-256).
     * @return The hash of the input data as a Base64 encoded string.
     * @throws HsmConnectorException If there is an error during the hashing process
     */
    private String getDigestOfInputMessage(final byte[] inputPayload, final String hashingAlgorithm)
        throws HsmConnectorException {
        try {
            MessageDigest digest = MessageDigest.getInstance(hashingAlgorithm);
            return Base64.getEncoder().encodeToString(digest.digest(inputPayload));
        } catch (NoSuchAlgorithmException e) {
            throw new HsmConnectorException("Error while getting digest of input message", e);
        }

    }

    /**
     * Retrieves the chain of X509 certificates for a given alias from the provided KeyStore.
     *
     * @param keyStore The KeyStore from which the certificate chain is retrieved.
     * @param hsmSenderModel The model containing HSM sender information, including the signing key alias.
     * @return An array of X509Certificates that make up the certificate chain.
     * @throws HsmConnectorException If there is an error retrieving the certificate chain or if a non-X509 certificate is found.
     */
    public X509Certificate[] getCertificateChain(final KeyStore keyStore,
        final HsmSenderModel hsmSenderModel)
        throws HsmConnectorException {
        LOGGER.debug("Getting certificate chain from keystore..");
        String alias = hsmSenderModel.getHsmSigningKey();
        try {
            Certificate[] certChain = keyStore.getCertificateChain(alias);
            // KeyStore.getCertificateChain returns null when the alias is absent or is not a key
            // entry. Both null and an empty array end in the exception below.
            if (certChain != null && certChain.length > 0) {
                X509Certificate[] x509CertChain = new X509Certificate[certChain.length];
                for (int i = 0; i < certChain.length; i++) {
                    Certificate certificate = certChain[i];
                    // Pattern matching for instanceof requires Java 16 or later.
                    if (certificate instanceof X509Certificate x509CertificateChain) {
                        x509CertChain[i] = x509CertificateChain;
                    } else {
                        // This exception is not caught by the KeyStoreException handler, so it
                        // reaches the caller unchanged.
                        throw new HsmConnectorException("Non-X509 certificate found in chain");
                    }
                }
                return x509CertChain;
            } else {
                throw new HsmConnectorException("No certificate chain found for alias: " + alias);
            }
        } catch (KeyStoreException e) {
            throw new HsmConnectorException("Error while getting certificate chain from keystore", e);
        }

    }

    /**
     * Retrieves a key from the provided KeyStore using the specified alias and password.
     *
     * @param alias The alias of the key to retrieve from the KeyStore.
     * @param password The password protecting the key.
     * @param keyStore The KeyStore from which the key is retrieved.
     * @return The Key object corresponding to the given alias.
     * @throws HsmConnectorException If there is an error retrieving the key from the KeyStore.
     */
    public Key getKeyFromKeyStore(final String alias, final char[] password,
        final KeyStore keyStore)
        throws HsmConnectorException {
        try {
            // KeyStore.getKey returns null, not an exception, when the alias does not exist;
            // callers receive that null as is.
            return keyStore.getKey(alias, password);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new HsmConnectorException("Error while getting key from keystore", e);
        }
    }

    /**
     * Signs the input message using the provided private key and algorithm.
     *
     * @param inputPayload The input data to sign.
     * @param hsmProvider The HSM provider used for signing.
     * @param privateKeyFromHSM The private key retrieved from the HSM.
     * @param signatureAlgorithm The algorithm to use for the signing process.
     * @return The signed message as a Base64 encoded string.
     * @throws HsmConnectorException If there is an error during the signing process
     */
    public String getSignedInputMessage(final byte[] inputPayload,
        final HsmProviderImpl hsmProvider, final Key privateKeyFromHSM, final String signatureAlgorithm)
        throws HsmConnectorException {

        // This length is resolved before any HSM work, from the same algorithm name the receiver
        // uses to undo the conversion.
        int componentSize = getSignatureFormatter().resolveEcdsaComponentLength(signatureAlgorithm);
        byte[] signedMessage;
        try {
            Signature signature = Signature.getInstance(signatureAlgorithm,
                hsmProvider.getPkcs11Provider());
            // A key that is not a PrivateKey fails this cast with ClassCastException. That
            // exception is outside the types caught here, and signInputMessage wraps it.
            signature.initSign((PrivateKey) privateKeyFromHSM);
            signature.update(inputPayload);
            // The formatter treats this variable-length output as DER and rewrites it as two
            // fixed-length components, for example 2 × 32 = 64 bytes for a component length of 32.
            // The receiver decodes this Base64 and turns it back into DER.
            signedMessage = signature.sign();
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
            throw new HsmConnectorException("Error while signing input message", e);
        }
        return Base64.getEncoder().encodeToString(
                getSignatureFormatter().derToConcatenatedSignature(signedMessage, componentSize));
    }

    /**
     * Retrieves an instance of HsmProviderImpl configured with the given
     * HSM configuration model.
     *
     * @param hsmConfigurationModel HSM configuration model.
     * @return An instance of HsmProviderImpl for interacting with the HSM.
     * @throws HsmConnectorException If there is an error getting the HSM provider.
     */
    protected HsmProviderImpl getHsmProviderImpl(final HsmConfigurationModel hsmConfigurationModel)
        throws HsmConnectorException {
        LOGGER.debug("Getting HSM provider implementation at sender..");
        char[] hsmPin = hsmUtilsHelper.getHsmPassword(hsmConfigurationModel);
        String configFileName = hsmConfigurationModel.getHsmProviderPath();
        HsmRetrySettings retrySettings = new HsmRetrySettings(hsmConfigurationModel.getRetryNumber(),
            hsmConfigurationModel.getRetryInterval());
        // A new provider and a fresh PIN lookup are made on every call; nothing is cached between
        // messages.
        return new HsmProviderImpl(configFileName, hsmPin, retrySettings);
    }

    /**
     * Retrieves an instance of EcdsaSignatureFormatter used for converting signatures
     * between DER and concatenated formats.
     *
     * @return A new instance of EcdsaSignatureFormatter.
     */
    protected EcdsaSignatureFormatter getSignatureFormatter() {
        // This method is protected and returns a fresh instance each time, so a subclass can
        // substitute its own formatter.
        return new EcdsaSignatureFormatter();
    }

    /**
     * Retrieves an instance of HsmCertificateEncoder used for encoding certificates.
     *
     * @return A new instance of HsmCertificateEncoder.
     */
    protected HsmCertificateEncoder getCertificateEncoder() {
        // This method is protected and returns a fresh instance each time, so a subclass can
        // substitute its own encoder.
        return new HsmCertificateEncoder();
    }

}
