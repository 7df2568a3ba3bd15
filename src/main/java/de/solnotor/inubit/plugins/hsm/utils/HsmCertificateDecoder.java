/*
 * Turns text into X509Certificate objects. A chain string is split into single certificate
 * strings, and each one loses optional surrounding colons, is Base64-decoded to DER, and is parsed
 * by the X.509 CertificateFactory. Base64 and certificate parsing failures are logged and rethrown
 * as HsmConnectorException.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsmCertificateDecoder {
    private final Logger logger = LoggerFactory.getLogger(HsmCertificateDecoder.class);
    public static final String X_509 = "X.509";

    public X509Certificate[] decodeChainOfCertificate(String encodedChainOfCerts) throws HsmConnectorException {
        logger.debug("Decoding chain of certificates");
        if (encodedChainOfCerts == null || encodedChainOfCerts.isEmpty()) {
            logger.error("Provided certificate chain is null or empty.");
            throw new HsmConnectorException("Certificate chain must not be null or empty.");
        }
        // The separator is exactly comma plus space, matching the joiner in HsmCertificateEncoder.
        // A leading separator yields an empty first element, which decodeCertificate then rejects.
        String[] encodedCerts = encodedChainOfCerts.split(", ");
        X509Certificate[] x509ChainOfCerts = new X509Certificate[encodedCerts.length];
        for (int i = 0; i < encodedCerts.length; i++) {
            x509ChainOfCerts[i] = decodeCertificate(encodedCerts[i]);
        }
        return x509ChainOfCerts;
    }

    public X509Certificate decodeCertificate(String encodedCert) throws HsmConnectorException {
        logger.debug("Decoding certificate");
        // The length check guards the colon stripping: a lone ":" both starts and ends with ":"
        // and would otherwise produce substring(1, 0).
        if (encodedCert == null || encodedCert.length() < 2) {
            logger.error("Invalid RFC9440 encoded certificate format.");
            throw new HsmConnectorException("Invalid RFC9440 encoded certificate format.");
        }
        try {
            String base64EncodedCert = getBase64EncodedCertificate(encodedCert);
            byte[] derEncodedCert = Base64.getDecoder().decode(base64EncodedCert);
            CertificateFactory certificateFactory = CertificateFactory.getInstance(X_509);
            return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(derEncodedCert));
        } catch (IllegalArgumentException ex) {
            logger.error("Base64 decoding failed:", ex);
            throw new HsmConnectorException("Base64 decoding failed:", ex);
        } catch (CertificateException ex) {
            logger.error("Certificate decoding failed:", ex);
            throw new HsmConnectorException("Certificate decoding failed:", ex);
        }
    }

    private String getBase64EncodedCertificate(String encodedCert) {
        // Only a string that both starts and ends with ":" is unwrapped, and exactly one character
        // is dropped from each end. Any other string is passed to the Base64 decoder unchanged.
        if (encodedCert.startsWith(":") && encodedCert.endsWith(":")) {
            logger.debug("RFC9440 encoded certificate format detected.");
            return encodedCert.substring(1, encodedCert.length() - 1);
        }
        // Certificates without the surrounding ":" are accepted as plain Base64
        logger.debug("Non Compliant RFC9440 encoded certificate format detected.");
        return encodedCert;
    }
}
