/*
 * Holds a sending action's name, signing and hashing algorithm names and signing key value, read
 * from and written back to a property handler under four fixed keys. Unlike the receiver model it
 * supplies no defaults, so an absent key yields whatever the handler returns for it.
 */
package de.solnotor.inubit.plugins.hsm.models;

import com.inubit.ibis.utils.IBISPropertyHandler;

public class HsmSenderModel {

  /**
   * Same key as the receiver model's action name, while the algorithm keys differ from the
   * receiver's "Message..." names.
   */
  private static final String PROPERTY_ACTION_NAME = "actionName";

  private static final String PROPERTY_SIGNING_ALGORITHM = "HsmSigningAlgorithm";

  private static final String PROPERTY_HASHING_ALGORITHM = "HsmHashingAlgorithm";

  private static final String PROPERTY_HSM_SIGNING_KEY = "HsmSigningKey";

  private final String actionName;

  private final String signingAlgorithm;

  private final String hashingAlgorithm;

  private final String hsmSigningKey;

  public HsmSenderModel(String actionName, String signingAlgorithm, String hashingAlgorithm, String hsmSigningKey) {
    this.actionName = actionName;
    this.signingAlgorithm = signingAlgorithm;
    this.hashingAlgorithm = hashingAlgorithm;
    this.hsmSigningKey = hsmSigningKey;
  }

  public HsmSenderModel(IBISPropertyHandler propertyHandler) {
    this.actionName = propertyHandler.getProperty(PROPERTY_ACTION_NAME);
    this.signingAlgorithm = propertyHandler.getProperty(PROPERTY_SIGNING_ALGORITHM);
    this.hashingAlgorithm = propertyHandler.getProperty(PROPERTY_HASHING_ALGORITHM);
    this.hsmSigningKey = propertyHandler.getProperty(PROPERTY_HSM_SIGNING_KEY);
  }

  public String getActionName() {
    return actionName;
  }

  public String getSigningAlgorithm() {
    return signingAlgorithm;
  }

  public String getHashingAlgorithm() {
    return hashingAlgorithm;
  }

  public String getHsmSigningKey() {
    return hsmSigningKey;
  }

  /**
   * Writes exactly the keys the property constructor reads, so new
   * HsmSenderModel(m.toPropertiesHandler()) yields the same four values as m.
   */
  public IBISPropertyHandler toPropertiesHandler() {
    IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

    propertyHandler.setProperty(PROPERTY_ACTION_NAME, getActionName());
    propertyHandler.setProperty(PROPERTY_SIGNING_ALGORITHM, getSigningAlgorithm());
    propertyHandler.setProperty(PROPERTY_HASHING_ALGORITHM, getHashingAlgorithm());
    propertyHandler.setProperty(PROPERTY_HSM_SIGNING_KEY, getHsmSigningKey());

    return propertyHandler;
  }

}
