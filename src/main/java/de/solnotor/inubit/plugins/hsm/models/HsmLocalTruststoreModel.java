package de.solnotor.inubit.plugins.hsm.models;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.utils.property.type.IBISProperty;
import com.inubit.ibis.utils.property.type.KeyStoreProperty;
import com.inubit.ibis.utils.property.type.PasswordProperty;

import java.security.KeyStore;

/**
 * Model representing the local truststore configuration for HSM.
 * This class encapsulates the local truststore file path, password, and keystore object.
 * 
 *
 */
public class HsmLocalTruststoreModel {

  /**
   * These keys are shared with HsmReceiverModel, which removes them when the local truststore is
   * switched off.
   */
  public static final String PROPERTY_LOCAL_TRUSTSTORE_FILE_PATH = "localTruststoreFilePath";

  public static final String PROPERTY_LOCAL_TRUSTSTORE_PASSWORD = "localTruststorePassword";

  public static final String PROPERTY_LOCAL_TRUSTSTORE = "localTruststore";

  private final KeyStore truststore;

  private final String truststorePassword;

  private final String truststorePath;

  public HsmLocalTruststoreModel(String truststorePath, String truststorePassword, KeyStore truststore) {
    this.truststore = truststore;
    this.truststorePassword = truststorePassword;
    this.truststorePath = truststorePath;
  }

  /**
   * Constructs a HsmLocalTruststoreModel from a ModulePropertyHandler.
   * This constructor extracts the truststore path and password as well as the truststore keystore
   * from the provided moduleProperties.
   * 
   * @param moduleProperties the ModulePropertyHandler containing the truststore configuration
   * 
   */
  public HsmLocalTruststoreModel(ModulePropertyHandler moduleProperties) {
    // Path and password are only read when a KeyStoreProperty is present. Otherwise, including
    // when the property is absent, the truststore is null and both strings are empty.
    IBISProperty keyProperty = moduleProperties.get(PROPERTY_LOCAL_TRUSTSTORE);
    if (keyProperty instanceof KeyStoreProperty keyStoreProperty) {
      this.truststore = keyStoreProperty.getKeyStore();
      this.truststorePassword = moduleProperties.getProperty(PROPERTY_LOCAL_TRUSTSTORE_PASSWORD);
      this.truststorePath = moduleProperties.getProperty(PROPERTY_LOCAL_TRUSTSTORE_FILE_PATH);
    } else {
      this.truststore = null;
      this.truststorePassword = "";
      this.truststorePath = "";
    }
  }

  /**
   * All three properties are always written, even when the truststore is null and the strings are
   * empty.
   */
  public ModulePropertyHandler toPropertiesHandler() {
    ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
    propertyHandler.setProperty(PROPERTY_LOCAL_TRUSTSTORE_FILE_PATH, truststorePath);
    propertyHandler.setProperty(new PasswordProperty(PROPERTY_LOCAL_TRUSTSTORE_PASSWORD, truststorePassword));
    propertyHandler.setProperty(new KeyStoreProperty(PROPERTY_LOCAL_TRUSTSTORE, truststore));
    return propertyHandler;
  }

  public KeyStore getTruststore() {
    return truststore;
  }

  public String getTruststorePassword() {
    return truststorePassword;
  }

  public String getTruststorePath() {
    return truststorePath;
  }

}
