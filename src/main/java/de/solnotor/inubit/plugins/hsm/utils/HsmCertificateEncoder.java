/*
 * Turns X509Certificate objects into text. Each certificate's DER encoding is Base64-encoded
 * without surrounding colons, and a chain joins these strings in array order with ", ". Standard
 * Base64 contains no comma, so HsmCertificateDecoder's split on ", " recovers each certificate
 * through its plain-Base64 branch.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsmCertificateEncoder {
    private final Logger logger = LoggerFactory.getLogger(HsmCertificateEncoder.class);

    public String encodeChainOfCertificates(X509Certificate[] certificates) throws HsmConnectorException {
        logger.debug("Encoding chain of certificates");
        if (certificates == null || certificates.length == 0) {
            logger.error("Provided certificate chain is null or empty.");
            throw new HsmConnectorException("Certificate chain must not be null or empty.");
        }
        // Empty prefix and suffix mean a single-certificate chain yields just that certificate's
        // Base64 text with no separator.
        StringJoiner encodedChain = new StringJoiner(", ", "", "");
        for (X509Certificate certificate : certificates) {
            encodedChain.add(encodeCertificate(certificate));
        }
        return encodedChain.toString();
    }

    public String encodeCertificate(X509Certificate certificate) throws HsmConnectorException {
        logger.debug("Encoding certificate");
        // A null element inside a chain stops the whole encodeChainOfCertificates call through
        // this exception.
        if (certificate == null) {
            logger.error("Provided certificate is null.");
            throw new HsmConnectorException("Certificate must not be null.");
        }
        try {
            byte[] derEncodedCert = certificate.getEncoded();
            // The returned byte array contains the DER-encoded certificate in the X.509 format.
            // Since the certificate is in binary format, it is encoded to Base64.
            return Base64.getEncoder().encodeToString(derEncodedCert);
        } catch (CertificateEncodingException ex) {
            logger.error("Failed to encode certificate: {}", ex.getMessage());
            throw new HsmConnectorException("Failed to encode certificate", ex);
        } catch (Exception ex) {
            logger.error("Unexpected error during certificate encoding: {}", ex.getMessage());
            throw new HsmConnectorException("Unexpected error during certificate encoding.", ex);
        }
    }

}
