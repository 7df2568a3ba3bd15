/*
 * Decides whether an X.509 certificate chain is trusted by running PKIX path validation against a
 * fixed set of trust anchors. The anchors are read once, in the constructor, from a key store;
 * client and server checks then share one routine that builds a path with Bouncy Castle and
 * validates it with revocation checking off. The authType argument plays no part in either check.
 */
package de.solnotor.inubit.plugins.hsm.crypto;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BouncyCastleTrustManager implements X509TrustManager {

  /**
   * Filled only by the constructor and read on every check; if the trust store has no certificate
   * entries it stays empty, the PKIXParameters constructor rejects an empty set, and so every
   * chain fails.
   */
  private final Set<TrustAnchor> trustAnchors = new HashSet<>();

  public BouncyCastleTrustManager(KeyStore trustStore) throws KeyStoreException {
    populateTrustAnchorsFromTrustStore(trustStore, trustAnchors);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // Validate the client's certificate chain
    validateCertificateChain(chain);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // Validate the server's certificate chain
    validateCertificateChain(chain);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return trustAnchors.stream().map(TrustAnchor::getTrustedCert)
        .toArray(X509Certificate[]::new);
  }

  private void validateCertificateChain(X509Certificate[] chain) throws CertificateException {
    try {
      Provider bcProvider;
      // Use Bouncy Castle as the provider, creating one if it is not registered
      if (Security.getProvider("BC") == null) {
        // This unregistered instance is used directly for the factory and validator but is not
        // added to the Security registry.
        bcProvider = new BouncyCastleProvider();
      } else {
        bcProvider = Security.getProvider("BC");
      }
      CertificateFactory certFactory =
          CertificateFactory.getInstance("X.509", bcProvider);
      // The chain is taken in the order given, target certificate first; a null array or null
      // element makes List.of throw, which the catch below turns into a CertificateException.
      CertPath certPath = certFactory.generateCertPath(List.of(chain));

      PKIXParameters pkixParams = new PKIXParameters(trustAnchors);
      // Only a registered provider can be named; otherwise the validator verifies without one.
      if (Security.getProvider("BC") != null) {
        pkixParams.setSigProvider("BC");
      }
      pkixParams.setRevocationEnabled(false); // Set to true if you want to check the revocation

      CertPathValidator certPathValidator =
          CertPathValidator.getInstance("PKIX", bcProvider);
      certPathValidator.validate(certPath, pkixParams);
    } catch (Exception e) {
      // Any failure, in building the path or in validating it, reaches the caller as a
      // CertificateException carrying the cause's message.
      throw new CertificateException("Certificate validation failed: " + e.getMessage(), e);
    }
  }


  private void populateTrustAnchorsFromTrustStore(KeyStore trustStore, Set<TrustAnchor> trustAnchors) throws KeyStoreException {
    for (String alias : Collections.list(trustStore.aliases())) {
      // Private key entries are skipped, so only trusted-certificate entries become anchors, each
      // without name constraints.
      if (trustStore.isCertificateEntry(alias)) {
        X509Certificate trustedCert = (X509Certificate) trustStore.getCertificate(alias);
        trustAnchors.add(new TrustAnchor(trustedCert, null));
      }
    }
  }

}
