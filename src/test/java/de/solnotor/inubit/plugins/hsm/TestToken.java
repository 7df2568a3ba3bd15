package de.solnotor.inubit.plugins.hsm;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.utils.IBISPropertyHandler;

import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The software HSM token that the build makes with stubs/softhsm/init-token.sh: key "signer",
 * its chain signer, CA, and truststore.p12 holding the CA.
 */
public final class TestToken {

    public static final Path DIR = Path.of(System.getProperty("softhsm.dir"));

    public static final String PIN = "1234";

    public static final String CONFIG = DIR.resolve("pkcs11.cfg").toString();

    public static final Path TRUSTSTORE = DIR.resolve("truststore.p12");

    private TestToken() {
    }

    /** The signer's certificate followed by the self-signed CA certificate. */
    public static X509Certificate[] chain() throws Exception {
        try (InputStream in = Files.newInputStream(DIR.resolve("signer.pem"))) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
    }

    public static KeyStore truststore() throws Exception {
        return KeyStore.getInstance(TRUSTSTORE.toFile(), "changeit".toCharArray());
    }

    /** Module properties that reach the token with its PIN. */
    public static ModulePropertyHandler hsmModule(String pin) {
        ModulePropertyHandler module = new ModulePropertyHandler();
        HsmConfigurationModel configuration = new HsmConfigurationModel(module);
        configuration.setHsmProviderPath(CONFIG);
        configuration.setHsmPin(pin);
        return module;
    }

    /** The properties as the server hands them to the plug-in: as XML. */
    public static InputStream xml(IBISPropertyHandler properties) {
        return new ByteArrayInputStream(new ModulePropertyHandler(properties).saveToString().getBytes(StandardCharsets.UTF_8));
    }
}
