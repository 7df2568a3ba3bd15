/*
 * Round-trip tests for the certificate encoder and decoder. A chain from TestToken is encoded to
 * one string and decoded back to an equal array. One certificate must decode the same whether it
 * is plain Base64 or wrapped in colons. Empty, null, non-Base64 and non-certificate input must
 * each raise HsmConnectorException, and the exact messages are checked where they tell the failing
 * stage apart.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;
import de.solnotor.inubit.plugins.hsm.TestToken;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class HsmCertificateCodecTest {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so these two
     * objects carry no state from one test to the next.
     */
    private final HsmCertificateEncoder encoder = new HsmCertificateEncoder();
    private final HsmCertificateDecoder decoder = new HsmCertificateDecoder();

    @Test
    void aChainSurvivesEncodingAndDecoding() throws Exception {
        X509Certificate[] chain = TestToken.chain();

        String encoded = encoder.encodeChainOfCertificates(chain);

        // The encoded chain must split on comma-plus-space into exactly two parts, so changing the
        // separator the encoder uses breaks this count.
        assertEquals(2, encoded.split(", ").length);
        // assertArrayEquals compares element by element with equals, so the decoded certificates
        // must come back in the same order, not merely as the same set.
        assertArrayEquals(chain, decoder.decodeChainOfCertificate(encoded));
    }

    @Test
    void colonWrappedAndPlainBase64DecodeAlike() throws Exception {
        X509Certificate signer = TestToken.chain()[0];
        String plain = encoder.encodeCertificate(signer);

        assertEquals(signer, decoder.decodeCertificate(plain));
        // The colon-wrapped form must give a certificate equal to the one from the plain Base64
        // string.
        assertEquals(signer, decoder.decodeCertificate(":" + plain + ":"));
    }

    @Test
    void emptyAndMalformedInputIsRefused() {
        // An empty array and a null certificate are refused on encoding instead of giving an empty
        // string.
        assertThrows(HsmConnectorException.class, () -> encoder.encodeChainOfCertificates(new X509Certificate[0]));
        assertThrows(HsmConnectorException.class, () -> encoder.encodeCertificate(null));
        assertThrows(HsmConnectorException.class, () -> decoder.decodeChainOfCertificate(""));
        assertThrows(HsmConnectorException.class, () -> decoder.decodeCertificate(":"));
        // The '*' character lies outside the Base64 alphabet, so the first decoding stage fails
        // here, and its message must match exactly.
        assertEquals("Base64 decoding failed:",
                assertThrows(HsmConnectorException.class, () -> decoder.decodeCertificate("not*base64")).getMessage());
        // This is valid Base64 of plain text, so it passes the first stage and only certificate
        // parsing can fail.
        String notACertificate = Base64.getEncoder().encodeToString("no certificate".getBytes());
        assertEquals("Certificate decoding failed:",
                assertThrows(HsmConnectorException.class, () -> decoder.decodeCertificate(notACertificate)).getMessage());
    }
}
