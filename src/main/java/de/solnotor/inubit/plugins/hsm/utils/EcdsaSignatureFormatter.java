/*
 * Converts ECDSA signatures between two forms: a DER SEQUENCE of the two INTEGERs r and s, and a
 * fixed-width byte array of r followed by s, each half exactly partLength bytes long.
 * resolveEcdsaComponentLength supplies that half length from an algorithm name. Parse and encode
 * IOExceptions are wrapped in HsmConnectorException.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcdsaSignatureFormatter {
    private final Logger logger = LoggerFactory.getLogger(EcdsaSignatureFormatter.class);

    public byte[] derToConcatenatedSignature(byte[] derEncodedSignature, int partLength) throws HsmConnectorException {
        logger.debug("Converting DER to concatenated signature");
        try {
            ASN1Primitive asn1Primitive = ASN1Primitive.fromByteArray(derEncodedSignature);
            ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(asn1Primitive);

            // Exactly two elements (r, then s) are accepted, and any other count is rejected
            // before the elements are cast to ASN1Integer.
            if (asn1Sequence.size() != 2) {
                throw new HsmConnectorException("Invalid ECDSA signature format");
            }

            return getConcatenatedSequence(partLength, asn1Sequence);
        } catch (IOException e) {
            throw new HsmConnectorException("Error while parsing DER signature", e);
        }
    }

    public byte[] concatenatedToDerSignature(byte[] concatenatedSignature, int partLength) throws HsmConnectorException {
        logger.debug("Converting concatenated signature to DER format");

        // Example: with partLength 32, only 64-byte input is accepted, split as bytes 0 to 31 for
        // r and bytes 32 to 63 for s.
        if (concatenatedSignature.length != 2 * partLength) {
            throw new HsmConnectorException("Invalid concatenated signature length");
        }

        byte[] rBytes = Arrays.copyOfRange(concatenatedSignature, 0, partLength);
        byte[] sBytes = Arrays.copyOfRange(concatenatedSignature, partLength, 2 * partLength);

        try {
            // Signum 1 reads each half as unsigned, so a first byte of 0x80 or more does not make
            // r or s negative. The ASN1Integer encoding then adds any sign byte it needs.
            SignatureComponents signatureComponents = new SignatureComponents(
                    new BigInteger(1, rBytes),
                    new BigInteger(1, sBytes)
            );

            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(new ASN1Integer(signatureComponents.r()));
            vector.add(new ASN1Integer(signatureComponents.s()));
            DERSequence sequence = new DERSequence(vector);
            return sequence.getEncoded();
        } catch (IOException e) {
            throw new HsmConnectorException("Error while encoding DER signature", e);
        }
    }

    private byte[] getConcatenatedSequence(int partLength, ASN1Sequence asn1Sequence) throws IOException {
        logger.debug("Converting ASN1 sequence to concatenated signature");
        // A component longer than partLength throws IllegalArgumentException from
        // normalizeSignatureComponent. That exception is not an IOException, so it escapes
        // derToConcatenatedSignature unwrapped.
        byte[] r = normalizeSignatureComponent(((ASN1Integer) asn1Sequence.getObjectAt(0)).getValue(), partLength);
        byte[] s = normalizeSignatureComponent(((ASN1Integer) asn1Sequence.getObjectAt(1)).getValue(), partLength);

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            outputStream.write(r);
            outputStream.write(s);
            return outputStream.toByteArray();
        }
    }

    private record SignatureComponents(BigInteger r, BigInteger s) {
    }

    public int resolveEcdsaComponentLength(String signatureAlgorithm) throws HsmConnectorException {
        logger.debug("Resolving ECDSA component length for algorithm: {}", signatureAlgorithm);

        // Hyphens are removed and the name is upper-cased before matching. For example,
        // "SHA-256withECDSA" becomes "SHA256WITHECDSA" and maps to 32.
        String normalizedAlg = signatureAlgorithm.replace("-", "").toUpperCase();

        return switch (normalizedAlg) {
            case "SHA256WITHECDSA", "SHA256ECDSA" -> 32;
            case "SHA384WITHECDSA", "SHA384ECDSA" -> 48;
            // The SHA512 names map to 66 bytes, not 64, and any unlisted name throws instead of
            // falling back to a default.
            case "SHA512WITHECDSA", "SHA512ECDSA" -> 66;
            default -> throw new HsmConnectorException("Unsupported or unknown signature algorithm: " + signatureAlgorithm);
        };
    }

    private byte[] normalizeSignatureComponent(BigInteger value, int length) {
        logger.debug("Normalizing signature component to length: {}", length);

        byte[] bytes = value.toByteArray();

        // toByteArray is two's complement, so a positive value whose top bit is set gains a
        // leading 0x00. For example, a 32-byte r starting with 0x9A comes back as 33 bytes and is
        // trimmed to 32. A zero value stays the single byte [0].
        if (bytes[0] == 0 && bytes.length > 1) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }

        if (bytes.length > length) {
            throw new IllegalArgumentException("Integer too large for ECDSA component length " + length);
        }

        byte[] result = new byte[length];
        // Shorter values are right-aligned and left-padded with zeros. For example, a 31-byte s
        // with length 32 gets one leading 0x00.
        System.arraycopy(bytes, 0, result, length - bytes.length, bytes.length);
        return result;
    }
}
