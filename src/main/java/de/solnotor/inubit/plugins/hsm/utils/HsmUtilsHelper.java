/*
 * Helpers for HSM signing: trimming self-signed certificates from a chain, obtaining the HSM PIN
 * either directly from the configuration model or through a credential alias, deriving a cache key
 * from a PKCS#11 config file, and reading a stream fully into bytes. The methods share no state
 * beyond the static logger.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import com.inubit.ibis.plugins.hsm.utils.ConfigurationProviderHandler;
import com.inubit.ibis.server.ServerComponentRegistry;
import com.inubit.ibis.server.data.PasswordManagerData;
import com.inubit.ibis.utils.property.PropertyHelper;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;
import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides auxiliary functions for common, HSM-related tasks
 */
public class HsmUtilsHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(HsmUtilsHelper.class);

    public X509Certificate[] processSignatureCertificateChain(X509Certificate[] signatureCertificateChain) throws HsmConnectorException {
        LOGGER.debug("Processing signature certificate chain..");
        if (signatureCertificateChain == null) {
            LOGGER.error("Provided certificate chain is null.");
            throw new HsmConnectorException("Certificate chain must not be null.");
        }
        // Only chains of two or more certificates are filtered. A single certificate is returned
        // even if it is self-signed, and an empty array passes through as is.
        if (signatureCertificateChain.length > 1) {
            LOGGER.debug("Certificate chain length:{}", signatureCertificateChain.length);
            return removeRootCertificate(signatureCertificateChain);
        }
        LOGGER.info("Not Removing the certificate, as there is only one cert");
        return signatureCertificateChain;
    }

    private X509Certificate[] removeRootCertificate(X509Certificate[] signatureCertificateChain) {
        LOGGER.debug("Trying to remove root certificate/selfsigned if its found in chain");
        // The list is copied into a LinkedList because the fixed-size list from Arrays.asList
        // would reject iterator.remove. Every self-signed entry is dropped, not just the last, so
        // [leaf, intermediate, root] becomes [leaf, intermediate].
        List<X509Certificate> certificateList = new LinkedList<>(Arrays.asList(signatureCertificateChain));
        LOGGER.debug("Loaded certificates size: {}", certificateList.size());
        Iterator<X509Certificate> iterator = certificateList.iterator();
        while (iterator.hasNext()) {
            if (isSelfSignedCertificate(iterator.next())) {
                iterator.remove();
                LOGGER.debug("Removed root certificate from the certificate chain");
            }
        }
        return certificateList.toArray(new X509Certificate[0]);
    }

    private boolean isSelfSignedCertificate(X509Certificate certificate) {
        LOGGER.debug("isSelfSignedCertificate");
        // A certificate counts as self-signed when the subject and issuer names are identical as
        // strings. No signature check is made.
        return certificate.getSubjectX500Principal().getName().equals(certificate.getIssuerX500Principal().getName());
    }

    /**
     * When an alias is selected, the PIN comes from the credential manager and the directly
     * entered PIN is not read.
     */
    public char[] getHsmPassword(HsmConfigurationModel hsmConfigurationModel) throws HsmConnectorException {
        char[] hsmPin;
        if (hsmConfigurationModel.isHsmPinAliasSelected()) {
            hsmPin = getPasswordFromCredentialManager(hsmConfigurationModel.getHsmPinAlias());
        } else {
            hsmPin = hsmConfigurationModel.getHsmPin().toCharArray();
        }
        return hsmPin;
    }

    private char[] getPasswordFromCredentialManager(String hsmPinAlias) throws HsmConnectorException {
        LOGGER.debug("Getting HSM pin from credential manager");
        if (hsmPinAlias == null || hsmPinAlias.isEmpty()) {
            throw new HsmConnectorException("HSM pin alias is not set.");
        }
        // The alias is looked up in the server's password data, and a missing entry throws rather
        // than returning an empty PIN.
        PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(hsmPinAlias);        
		if (pmData == null) {
			throw new HsmConnectorException("Failed to get password data from alias: " + hsmPinAlias);
		}
		// The stored password is kept ciphered and is deciphered only here, just before it is
		// returned as a char array.
		return PropertyHelper.decipherPassword(pmData.getPassword()).toCharArray();
    }

    public String getHsmCacheKeyFromConfigFilePath(String pkcs11ConfigFilePath) throws HsmConnectorException {
        try {
            Properties prop = new ConfigurationProviderHandler().readConfigFileAsProperties(pkcs11ConfigFilePath);
            // The key is the PKCS#11 config's "name" property prefixed with "SunPKCS11-", which
            // follows the naming of the SunPKCS11 provider. Any failure to read the file is
            // wrapped.
            return "SunPKCS11-" + prop.getProperty("name");
        } catch (Exception e) {
            throw new HsmConnectorException("Failed to read HSM configuration file", e);
        }
    }

    public byte[] getInputStreamAsByteArray(InputStream inputStream) throws IOException {
        // Listing the argument as a resource means the caller's stream is closed once it has been
        // read to the end.
        try (InputStream stream = inputStream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            inputStream.transferTo(outputStream);
            return outputStream.toByteArray();
        }
    }

}
