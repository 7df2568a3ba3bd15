/*
 * Tests conversion of ECDSA signatures between DER, a SEQUENCE of the integers r and s, and the
 * fixed-length concatenation of r and s, each padded to the curve's component length. It checks a
 * hand-built round trip and a real secp384r1 signature that still verifies after conversion. It
 * also checks that wrong lengths, extra components, oversized integers and unknown algorithms are
 * refused.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.junit.jupiter.api.Test;

class EcdsaSignatureFormatterTest {

    private final EcdsaSignatureFormatter formatter = new EcdsaSignatureFormatter();

    /**
     * Builds a DER SEQUENCE of any number of INTEGERs, so inputs with a wrong component count can
     * be made as well.
     */
    private static byte[] der(BigInteger... components) throws Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (BigInteger component : components) {
            vector.add(new ASN1Integer(component));
        }
        return new DERSequence(vector).getEncoded();
    }

    @Test
    void derAndConcatenatedFormsConvertBothWays() throws Exception {
        // r is short and gets left-padded; s has its top bit set, so its DER sign byte is dropped.
        BigInteger r = BigInteger.ONE;
        // 2^256 - 1 fills all 32 bytes with 0xFF; DER adds a leading zero byte to keep it
        // positive.
        BigInteger s = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE);
        byte[] concatenated = formatter.derToConcatenatedSignature(der(r, s), 32);

        assertEquals(64, concatenated.length);
        // Byte 31 is r = 1 after 31 zero pad bytes; byte 32 starts s with 0xFF, which reads as -1.
        assertEquals(1, concatenated[31]);
        assertEquals(-1, concatenated[32]);
        // Converting back must reproduce the exact DER bytes, including the zero byte in front of
        // s.
        assertArrayEquals(der(r, s), formatter.concatenatedToDerSignature(concatenated, 32));
    }

    @Test
    void aConvertedRealSignatureStillVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPair keyPair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA384withECDSA");
        signer.initSign(keyPair.getPrivate());
        signer.update("payload".getBytes());
        // The hyphenated digest name is accepted, and for this curve each component takes 48
        // bytes, so the concatenation is 96 bytes long.
        int length = formatter.resolveEcdsaComponentLength("SHA-384withECDSA");

        byte[] concatenated = formatter.derToConcatenatedSignature(signer.sign(), length);

        Signature verifier = Signature.getInstance("SHA384withECDSA");
        verifier.initVerify(keyPair.getPublic());
        verifier.update("payload".getBytes());
        assertEquals(96, concatenated.length);
        assertEquals(true, verifier.verify(formatter.concatenatedToDerSignature(concatenated, length)));
    }

    @Test
    void malformedSignaturesAndUnknownAlgorithmsAreRefused() throws Exception {
        assertEquals("Invalid concatenated signature length",
                assertThrows(HsmConnectorException.class, () -> formatter.concatenatedToDerSignature(new byte[63], 32)).getMessage());
        assertEquals("Invalid ECDSA signature format", assertThrows(HsmConnectorException.class,
                () -> formatter.derToConcatenatedSignature(der(BigInteger.ONE, BigInteger.TWO, BigInteger.TEN), 32)).getMessage());
        // 2^300 needs 38 bytes, more than the 32 allowed for a component.
        assertThrows(IllegalArgumentException.class,
                () -> formatter.derToConcatenatedSignature(der(BigInteger.ONE.shiftLeft(300), BigInteger.ONE), 32));
        // A 512-bit hash selects 66-byte components, the size of a P-521 coordinate.
        assertEquals(66, formatter.resolveEcdsaComponentLength("SHA512withECDSA"));
        assertEquals("Unsupported or unknown signature algorithm: SHA256withED25519", assertThrows(
                HsmConnectorException.class, () -> formatter.resolveEcdsaComponentLength("SHA256withED25519")).getMessage());
    }
}
