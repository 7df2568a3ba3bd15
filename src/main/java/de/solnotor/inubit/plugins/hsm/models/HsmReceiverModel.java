/*
 * Holds the settings of a receiving action: signature and certificate values, hashing and signing
 * algorithm names, and an optional local trust store. It is built either from explicit values or
 * from a flat property handler, and toPropertiesHandler writes the same keys back. Trust store
 * settings share that property namespace and are carried by a nested HsmLocalTruststoreModel,
 * which the property constructor creates only when the use-local-truststore flag is set.
 */
package de.solnotor.inubit.plugins.hsm.models;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.utils.IBISPropertyHandler;

public class HsmReceiverModel {

  private static final String PROPERTY_ACTION_NAME = "actionName";

  private static final String PROPERTY_HSM_SIGNATURE = "HsmSignature";

  private static final String PROPERTY_HSM_CERTIFICATE = "HsmCertificate";

  private static final String PROPERTY_MESSAGE_HASHING_ALGORITHM = "MessageHashingAlgorithm";

  private static final String PROPERTY_MESSAGE_SIGNING_ALGORITHM = "MessageSigningAlgorithm";

  private static final String PROPERTY_USE_LOCAL_TRUSTSTORE = "useLocalTruststore";

  /**
   * Used when the hashing algorithm key is absent, so a handler without it yields "SHA256" here,
   * and toPropertiesHandler then writes "SHA256" back.
   */
  private static final String DEFAULT_HASHING_ALGO = "SHA256";

  private static final String DEFAULT_SIGNING_ALGO = "ECDSA";

  private final String actionName;

  private final String hsmSignature;

  private final String hsmCertificate;

  private final String messageHashingAlgorithm;

  private final String messageSigningAlgorithm;

  private final boolean useLocalTruststore;

  /**
   * Null when the property constructor finds useLocalTruststore false; the value constructor
   * stores whatever it is given.
   */
  private final HsmLocalTruststoreModel localTruststoreModel;

  public HsmReceiverModel(String actionName, String hsmSignature, String hsmCertificate, String messageHashingAlgorithm, String messageSigningAlgorithm,
      boolean useLocalTruststore, HsmLocalTruststoreModel localTruststoreModel) {
    this.actionName = actionName;
    this.hsmSignature = hsmSignature;
    this.hsmCertificate = hsmCertificate;
    this.messageHashingAlgorithm = messageHashingAlgorithm;
    this.messageSigningAlgorithm = messageSigningAlgorithm;
    this.useLocalTruststore = useLocalTruststore;
    this.localTruststoreModel = localTruststoreModel;
  }

  /**
   * Constructs a HsmReceiverModel from an IBISPropertyHandler.
   * This constructor extracts values from the properties handler, providing default values for
   * hashing and signing algorithms if not specified.
   * 
   * @param propertyHandler the IBISPropertyHandler containing the receiver configuration
   */
  public HsmReceiverModel(IBISPropertyHandler propertyHandler) {
    this.actionName = propertyHandler.getProperty(PROPERTY_ACTION_NAME);
    this.hsmSignature = propertyHandler.getProperty(PROPERTY_HSM_SIGNATURE);
    this.hsmCertificate = propertyHandler.getProperty(PROPERTY_HSM_CERTIFICATE);
    this.messageHashingAlgorithm = propertyHandler.getProperty(PROPERTY_MESSAGE_HASHING_ALGORITHM, DEFAULT_HASHING_ALGO);
    this.messageSigningAlgorithm = propertyHandler.getProperty(PROPERTY_MESSAGE_SIGNING_ALGORITHM, DEFAULT_SIGNING_ALGO);
    this.useLocalTruststore = propertyHandler.getBoolProperty(PROPERTY_USE_LOCAL_TRUSTSTORE);
    // The same properties are wrapped, so the trust store keys are read from the receiver's own
    // key set; if the trust store key holds no KeyStoreProperty, the nested model gets a null
    // store and empty path and password.
    this.localTruststoreModel = useLocalTruststore ? new HsmLocalTruststoreModel(new ModulePropertyHandler(propertyHandler)) : null;
  }

  public String getActionName() {
    return actionName;
  }

  public String getHsmSignature() {
    return hsmSignature;
  }

  public String getHsmCertificate() {
    return hsmCertificate;
  }

  public String getMessageHashingAlgorithm() {
    return messageHashingAlgorithm;
  }

  public String getMessageSigningAlgorithm() {
    return messageSigningAlgorithm;
  }

  public boolean isUseLocalTruststore() {
    return useLocalTruststore;
  }

  public HsmLocalTruststoreModel getLocalTruststoreModel() {
    return localTruststoreModel;
  }

  /**
   * Converts the model to an IBISPropertyHandler.
   * This method stores all properties in the handler, including local truststore settings if
   * enabled.
   * 
   * @return the populated IBISPropertyHandler
   */
  public IBISPropertyHandler toPropertiesHandler() {
    IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

    propertyHandler.setProperty(PROPERTY_ACTION_NAME, getActionName());
    propertyHandler.setProperty(PROPERTY_HSM_SIGNATURE, getHsmSignature());
    propertyHandler.setProperty(PROPERTY_HSM_CERTIFICATE, getHsmCertificate());
    propertyHandler.setProperty(PROPERTY_MESSAGE_HASHING_ALGORITHM, getMessageHashingAlgorithm());
    propertyHandler.setProperty(PROPERTY_MESSAGE_SIGNING_ALGORITHM, getMessageSigningAlgorithm());
    propertyHandler.setProperty(PROPERTY_USE_LOCAL_TRUSTSTORE, isUseLocalTruststore());

    if (isUseLocalTruststore()) {
      // Copies the three trust store keys into the result; this dereferences localTruststoreModel,
      // so a model with the flag set needs a non-null trust store model.
      propertyHandler.setProperties(localTruststoreModel.toPropertiesHandler());
    } else {
      // With the flag off the result carries none of the trust store keys, even if the model was
      // given trust store data.
      propertyHandler.removeProperty(HsmLocalTruststoreModel.PROPERTY_LOCAL_TRUSTSTORE_FILE_PATH);
      propertyHandler.removeProperty(HsmLocalTruststoreModel.PROPERTY_LOCAL_TRUSTSTORE_PASSWORD);
      propertyHandler.removeProperty(HsmLocalTruststoreModel.PROPERTY_LOCAL_TRUSTSTORE);
    }

    return propertyHandler;
  }

}
