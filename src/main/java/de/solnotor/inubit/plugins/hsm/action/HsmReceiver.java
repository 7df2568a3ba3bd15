package de.solnotor.inubit.plugins.hsm.action;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.plugins.hsm.connection.HsmRetrySettings;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;
import de.solnotor.inubit.plugins.hsm.api.IBISHsmAction;
import de.solnotor.inubit.plugins.hsm.crypto.BouncyCastleTrustManager;
import de.solnotor.inubit.plugins.hsm.impl.HsmProviderImpl;
import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;
import de.solnotor.inubit.plugins.hsm.models.HsmReceiverModel;
import de.solnotor.inubit.plugins.hsm.utils.EcdsaSignatureFormatter;
import de.solnotor.inubit.plugins.hsm.utils.HsmCertificateDecoder;
import de.solnotor.inubit.plugins.hsm.utils.HsmUtilsHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the receiver component for HSM operations. It
 * implements the IBISHsmAction interface to verify signed messages using
 * an HSM (Hardware Security Module) or a local truststore. The class retrieves
 * the truststore and the public key of the signing certificate to ensure
 * message integrity and authenticity.
 *
 */
public class HsmReceiver implements IBISHsmAction {

    /**
     * Logger instance for logging debug and error messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HsmReceiver.class);

    /**
     * Helper class for HSM-related utility functions.
     */
    private final HsmUtilsHelper hsmUtilsHelper = new HsmUtilsHelper();
     /**
     * Performs the action of receiving and verifying a signed message.
     * This method reads the input stream, retrieves the necessary HSM
     * configuration, and verifies the signature of the message using the
     * public key of the provided certificate.
     *
     * @param modulePropertyHandler Handles module properties configuration.
     * @param workflowProperties Contains workflow properties.
     * @param inputStreams Array of input streams to be processed.
     * @return An InputStream containing the unchanged input payload.
     * @throws HsmConnectorException If an error occurs during processing.
     */
    @Override
    public InputStream perform(final ModulePropertyHandler modulePropertyHandler,
        final ModulePropertyHandler workflowProperties,
        final InputStream[] inputStreams) throws HsmConnectorException {
        LOGGER.debug("HsmReceiver.perform(): started.");

        try {
            HsmConfigurationModel hsmConfigurationModel = new HsmConfigurationModel(modulePropertyHandler);
            HsmReceiverModel hsmReceiverModel = new HsmReceiverModel(modulePropertyHandler);
            // Only the first stream is read. An empty array raises ArrayIndexOutOfBoundsException,
            // which is not an IOException, so it leaves this method unwrapped.
            byte[] inputPayload = hsmUtilsHelper.getInputStreamAsByteArray(inputStreams[0]);

            // A failed verification throws instead of returning false, so whenever execution
            // continues past this call the flag is true.
            boolean verifiedOriginalMessage = verifySignatureAndReturnStatus(
                hsmConfigurationModel, hsmReceiverModel,
                workflowProperties, inputPayload);

            // This encoding is used only for the debug log below; the returned stream carries the
            // raw payload bytes.
            String base64Message = Base64.getEncoder().encodeToString(inputPayload);
            LOGGER.debug("Signature verification status: {}", verifiedOriginalMessage);
            LOGGER.debug("HsmReceiver.perform(): ended.");

            LOGGER.debug("Hsm receiver module output as base64: {}", base64Message);
            // The payload passes through unchanged. The verification result reaches the workflow
            // only through the properties written in updateWorkflowProperties.
            return new ByteArrayInputStream(inputPayload);
        } catch (IOException ex) {
            throw new HsmConnectorException("Error while reading input payload", ex);
        }

    }

    /**
     * Verify the signature of a signed message and returns the status of
     * the signature verification
     *
     * @param hsmConfigurationModel HSM configuration model.
     * @param hsmReceiverModel HSM receiver configuration model.
     * @param workflowProperties Workflow properties.
     * @param inputPayload Input payload to be verified.
     * @return true if the signature is valid; an invalid signature raises an exception.
     * @throws HsmConnectorException If verification fails or an error occurs.
     */
    public boolean verifySignatureAndReturnStatus(final HsmConfigurationModel hsmConfigurationModel,
        final HsmReceiverModel hsmReceiverModel, final ModulePropertyHandler workflowProperties, final byte[] inputPayload)
        throws HsmConnectorException {

        LOGGER.debug("Verifying input message with HSM public key");
        // Every failure below is caught by the generic handler and rethrown as one
        // HsmConnectorException with the same message. That covers an untrusted chain, malformed
        // Base64 and a false result, and an HsmConnectorException from a helper gets wrapped a
        // second time.
        try {
            // Get the truststore
            KeyStore trustStore = getTruststore(hsmConfigurationModel, hsmReceiverModel);

            // Verify the certificate's chain of trust with a trust manager
            verifyCertificateWithTrustManager(trustStore, hsmReceiverModel.getHsmCertificate(),
                hsmReceiverModel.isUseLocalTruststore());

            // Reaching this point means the chain was accepted. The public key used below is taken
            // from the same certificate text.
            LOGGER.debug("Certificate verification with trust manager successful");

            // Get the public key from the certificate
            PublicKey publicKey = getPublicKeyFromCertificate(hsmReceiverModel.getHsmCertificate());
            LOGGER.debug("Public key retrieved from HSM..");

            // Construct the appropriate secure algorithm for verification
            String signatureAlgorithm = getSignatureAlgorithm(hsmReceiverModel);
            LOGGER.debug("Signature algorithm : {}", signatureAlgorithm);



            // The signature arrives as fixed-length r||s, but the JCA Signature verifies DER, and
            // this length drives the conversion. With a component length of 32, a 64-byte value
            // splits into two 32-byte integers r and s.
            int componentSize = getSignatureFormatter().resolveEcdsaComponentLength(signatureAlgorithm);
            // Malformed Base64 throws IllegalArgumentException, which the generic handler below
            // wraps.
            byte[] concatenatedSignature = Base64.getDecoder().decode(hsmReceiverModel.getHsmSignature().getBytes());

            Signature signature = getSignatureInstance(hsmConfigurationModel, hsmReceiverModel,
                        signatureAlgorithm);

            // initVerify must come before update, and the whole payload must be fed before verify;
            // initialising again would discard data already fed.
            signature.initVerify(publicKey);
            signature.update(inputPayload);
            // This must use the component length the sender used to build the concatenated form; a
            // different length splits r and s at the wrong point.
            byte[] derSignature = getSignatureFormatter().concatenatedToDerSignature(
                    concatenatedSignature, componentSize);

            boolean isVerified = signature.verify(derSignature);


            LOGGER.debug("Verification status : {}", isVerified);
            // This call throws when isVerified is false, so this method only ever returns true.
            updateWorkflowProperties(workflowProperties, signature, isVerified, inputPayload,
                hsmReceiverModel.getMessageHashingAlgorithm());
            return isVerified;
        } catch (Exception ex) {
            LOGGER.error("Signature verification failed", ex);
            throw new HsmConnectorException("Signature verification failed", ex);
        }

    }

    /**
     * Gets the signature instance for verification. If the local truststore is used,
     * it returns a signature instance from the BouncyCastle provider; otherwise,
     * it returns one from the HSM provider.
     *
     * @param hsmConfigurationModel HSM configuration model.
     * @param hsmReceiverModel HSM receiver model.
     * @param signatureAlgorithm The algorithm used for signature verification.
     * @return Signature instance for verification.
     * @throws HsmConnectorException If there is an error retrieving the signature instance.
     */
    public Signature getSignatureInstance(final HsmConfigurationModel hsmConfigurationModel,
        final HsmReceiverModel hsmReceiverModel, final String signatureAlgorithm)
        throws HsmConnectorException {
        Signature signature;
        try {
            // The same flag also selects the truststore and the trust manager. In local mode no
            // HSM provider is built in this class, and in HSM mode BouncyCastle is not used.
            if (hsmReceiverModel.isUseLocalTruststore()) {
                LOGGER.debug("Getting signature instance with BouncyCastle provider");
                // A registered BC provider is reused by name. Otherwise a fresh instance serves
                // this call only and is not added to the Security provider list.
                if (Security.getProvider("BC") == null) {
                    signature = Signature.getInstance(signatureAlgorithm, new BouncyCastleProvider());
                } else {
                    signature = Signature.getInstance(signatureAlgorithm, "BC");
                }
            } else {
                LOGGER.debug("Getting signature instance with HSM provider");
                // Each call builds a new HsmProviderImpl, so one verification in HSM mode creates
                // one here and another in getTruststore.
                signature = Signature.getInstance(signatureAlgorithm, getHsmProviderImpl(hsmConfigurationModel)
                    .getPkcs11Provider());
            }

        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new HsmConnectorException("Error while getting signature instance", e);
        }
        return signature;
    }

    /**
     * Retrieves the truststore based on the configuration.
     * If the local truststore is used, it returns the local truststore;
     * otherwise, it retrieves the truststore from the HSM.
     *
     * @param hsmConfigurationModel HSM configuration model.
     * @param hsmReceiverModel HSM receiver model.
     * @return KeyStore representing the truststore.
     * @throws HsmConnectorException If there is an error retrieving the truststore.
     */
    public KeyStore getTruststore(final HsmConfigurationModel hsmConfigurationModel,
        final HsmReceiverModel hsmReceiverModel)
        throws HsmConnectorException {
        KeyStore trustStore;
        try {
            if (hsmReceiverModel.isUseLocalTruststore()) {
                LOGGER.debug("Using local truststore");
                // A null truststore from the model is not rejected here;
                // verifyCertificateWithTrustManager rejects it.
                trustStore = hsmReceiverModel.getLocalTruststoreModel().getTruststore();
            } else {
                LOGGER.debug("Using HSM truststore");
                trustStore = getHsmProviderImpl(hsmConfigurationModel).getKeyStore();
            }
        } catch (Exception e) {
            LOGGER.error("Error while getting truststore", e);
            throw new HsmConnectorException("Error while getting truststore", e);
        }
        return trustStore;
    }

    /**
     * Gets the signature algorithm based on the message hashing algorithm
     * and signing algorithm specified in the HSM receiver model.
     *
     * @param hsmReceiverModel HSM receiver model.
     * @return The signature algorithm as a string.
     */
    public String getSignatureAlgorithm(final HsmReceiverModel hsmReceiverModel) {
        LOGGER.debug("Getting signature algorithm");
        // For example, "SHA256" and "ECDSA" give "SHA256withECDSA". The hashing part is also
        // passed alone to MessageDigest.getInstance, so it must name a digest in both uses.
        return hsmReceiverModel.getMessageHashingAlgorithm() + "with" + hsmReceiverModel.getMessageSigningAlgorithm();
    }

    /**
     * Retrieves the public key from the provided certificate.
     *
     * @param hsmCertificate Encoded certificate.
     * @return PublicKey instance.
     * @throws HsmConnectorException If there is an error obtaining the public key.
     */
    public PublicKey getPublicKeyFromCertificate(final String hsmCertificate) throws HsmConnectorException {
        try {
            LOGGER.debug("Decoding certificate to get public key");
            // Any decoding failure, runtime exceptions included, is wrapped in
            // HsmConnectorException.
            X509Certificate certificate = getCertificateDecoder().decodeCertificate(hsmCertificate);
            // Get the public key from the x509 certificate
            return certificate.getPublicKey();
        } catch (Exception e) {
            throw new HsmConnectorException("Error while getting public key from certificate", e);
        }
    }

    /**
     * Updates the workflow properties with the verification status
     * and related information.
     *
     * @param workflowProperties Workflow properties.
     * @param signature Signature instance.
     * @param isVerified Verification status.
     * @param inputPayload Original input payload.
     * @param hashingAlgorithm Hashing algorithm used.
     * @throws HsmConnectorException If the signature is not verified or the digest cannot be computed.
     */
    public void updateWorkflowProperties(final ModulePropertyHandler workflowProperties,
        final Signature signature, final boolean isVerified,
        final byte[] inputPayload, final String hashingAlgorithm) throws HsmConnectorException {
        LOGGER.debug("Validating signature verification status");
        if (isVerified) {
            LOGGER.debug("Updating workflow properties with signature verification status");
            // Properties are written only on success; on failure none of the four is set. The
            // provider name shows which path built the signature instance.
            workflowProperties.setProperty("HsmConnector.IsVerified", isVerified);
            workflowProperties.setProperty("HsmConnector.SignatureAlgorithm",
                    signature.getAlgorithm());
            workflowProperties.setProperty("HsmConnector.Provider", signature.getProvider().getName());
            workflowProperties.setProperty("HsmConnector.VerifiedDigest",
                getDigestOfVerifiedOriginalMessage(inputPayload, hashingAlgorithm));
        } else {
            LOGGER.debug("Signature verification failed..");
            throw new HsmConnectorException("Signature verification failed !!");
        }
    }

    /**
     * Computes the digest of the verified original message.
     *
     * @param inputPayload Original input payload.
     * @param hashingAlgorithm Hashing algorithm used.
     * @return Base64 encoded string of the digest.
     * @throws HsmConnectorException If there is an error computing the digest.
     */
    private String getDigestOfVerifiedOriginalMessage(final byte[] inputPayload, final String hashingAlgorithm)
        throws HsmConnectorException {
        try {
            MessageDigest digest = MessageDigest.getInstance(hashingAlgorithm);
            // This digest is computed over the raw payload independently of the Signature object,
            // and the digest bytes are returned as Base64.
            return Base64.getEncoder().encodeToString(digest.digest(inputPayload));
        } catch (NoSuchAlgorithmException e) {
            throw new HsmConnectorException("Error while getting digest of verified original message", e);
        }
    }

    /**
     * Verifies the certificate's chain of trust using the provided trust manager.
     *
     * @param trustStore KeyStore containing the trust certificates.
     * @param hsmCertificate Encoded certificate chain.
     * @param isLocalTruststore Indicates whether to use the local truststore.
     * @throws HsmConnectorException If verification fails.
     */
    public void verifyCertificateWithTrustManager(final KeyStore trustStore,
        final String hsmCertificate, final boolean isLocalTruststore)
        throws HsmConnectorException {

        // Checked first because TrustManagerFactory.init with a null KeyStore falls back to the
        // JVM default trust material instead of failing.
        if (trustStore == null) {
            LOGGER.error("KeyStore is null");
            throw new HsmConnectorException("KeyStore is null");
        }

        try {
            X509TrustManager x509TrustManager;
            if (isLocalTruststore) {
                // Local mode validates through BouncyCastleTrustManager over the given store, not
                // through the JDK factory.
                x509TrustManager = new BouncyCastleTrustManager(trustStore);
            } else {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // get the first X509TrustManager in the array as it's the one we're interested in
                x509TrustManager = (X509TrustManager) trustManagers[0];
            }
            X509Certificate[] x509ChainOfCertificates = getCertificateDecoder()
                .decodeChainOfCertificate(hsmCertificate);

            // Process and verify the certificate chain
            X509Certificate[] updatedChainOfCertificates = hsmUtilsHelper.processSignatureCertificateChain(
                x509ChainOfCertificates);

            validateServerTrust(x509TrustManager, updatedChainOfCertificates);

            LOGGER.debug("Certificate verification successful");
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            LOGGER.error("Certificate verification failed", e);
            throw new HsmConnectorException("Certificate verification failed", e);
        }
    }

    /**
     * Validates the server trust using the provided trust manager.
     *
     * @param x509TrustManager The trust manager to use for validation.
     * @param updatedChainOfCertificates Updated chain of X509 certificates.
     * @throws CertificateException If validation fails.
     */
    private void validateServerTrust(final X509TrustManager x509TrustManager,
        final X509Certificate[] updatedChainOfCertificates) throws CertificateException {
        // Only EC is supported as auth type
        x509TrustManager.checkServerTrusted(updatedChainOfCertificates, "EC");
        LOGGER.info("Certificate verified with authType EC");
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
        LOGGER.debug("Getting HSM provider implementation at receiver..");
        // A new provider and a fresh PIN lookup are made on every call; nothing is cached between
        // messages.
        char[] hsmPin = hsmUtilsHelper.getHsmPassword(hsmConfigurationModel);
        String configFileName = hsmConfigurationModel.getHsmProviderPath();
        HsmRetrySettings retrySettings = new HsmRetrySettings(hsmConfigurationModel.getRetryNumber(),
            hsmConfigurationModel.getRetryInterval());
        return new HsmProviderImpl(configFileName, hsmPin, retrySettings);
    }

    /**
     * Retrieves an instance of EcdsaSignatureFormatter used for converting signatures
     * between concatenated and DER formats.
     *
     * @return A new instance of EcdsaSignatureFormatter.
     */
    protected EcdsaSignatureFormatter getSignatureFormatter() {
        // This method is protected and returns a fresh instance each time, so a subclass can
        // substitute its own formatter.
        return new EcdsaSignatureFormatter();
    }

    /**
     * Retrieves an instance of HsmCertificateDecoder for decoding certificates.
     *
     * @return A new instance of HsmCertificateDecoder.
     */
    protected HsmCertificateDecoder getCertificateDecoder() {
        // This method is protected and returns a fresh instance each time, so a subclass can
        // substitute its own decoder.
        return new HsmCertificateDecoder();
    }
}
