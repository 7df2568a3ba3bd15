/*
 * Tests three helper operations: trimming a signature certificate chain, deriving a provider cache
 * key from a PKCS#11 configuration file, and choosing the HSM password from a configuration model.
 * Each test pairs a working case with a failing one. Where the message tells the failure apart,
 * the test asserts the HsmConnectorException text.
 */
package de.solnotor.inubit.plugins.hsm.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;
import de.solnotor.inubit.plugins.hsm.TestToken;
import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class HsmUtilsHelperTest {

    private final HsmUtilsHelper helper = new HsmUtilsHelper();

    @Test
    void theSelfSignedRootLeavesALongerChainButALoneCertificateStays() throws Exception {
        X509Certificate[] chain = TestToken.chain();
        X509Certificate[] root = {chain[1]};

        // With the full test chain, only chain[0] is left. A one-element array holding chain[1]
        // comes back unchanged, so the lone certificate is kept instead of leaving an empty chain.
        assertArrayEquals(new X509Certificate[]{chain[0]}, helper.processSignatureCertificateChain(chain));
        assertArrayEquals(root, helper.processSignatureCertificateChain(root));
        // Null is refused with the helper's checked exception rather than a NullPointerException.
        assertThrows(HsmConnectorException.class, () -> helper.processSignatureCertificateChain(null));
    }

    @Test
    void theCacheKeyNamesTheSunPkcs11ProviderOfTheConfiguration() throws Exception {
        // A SunPKCS11 provider is named "SunPKCS11-" followed by the name entry of its
        // configuration, so this expects TestToken.CONFIG to name SoftHSM.
        assertEquals("SunPKCS11-SoftHSM", helper.getHsmCacheKeyFromConfigFilePath(TestToken.CONFIG));
        assertEquals("Failed to read HSM configuration file", assertThrows(HsmConnectorException.class,
                () -> helper.getHsmCacheKeyFromConfigFilePath("/no/such/pkcs11.cfg")).getMessage());
    }

    @Test
    void aSelectedAliasMustBeSet() throws Exception {
        HsmConfigurationModel configuration = new HsmConfigurationModel(TestToken.hsmModule("1234"));
        // With the alias option switched on, an empty alias is refused. Switching the option off
        // makes the helper return the pin given to hsmModule, as a char array.
        configuration.setHsmPinAliasSelected(true);
        configuration.setHsmPinAlias("");

        assertEquals("HSM pin alias is not set.",
                assertThrows(HsmConnectorException.class, () -> helper.getHsmPassword(configuration)).getMessage());
        configuration.setHsmPinAliasSelected(false);
        assertArrayEquals("1234".toCharArray(), helper.getHsmPassword(configuration));
    }
}
