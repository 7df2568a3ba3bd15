/*
 * Typed view over an IBISPropertyHandler for HSM connection settings: provider path, PIN, PIN
 * alias, an alias-selected flag, and retry count and interval. Every getter and setter goes
 * straight to the handler, so the model keeps no copy and sees changes made to the handler
 * elsewhere.
 */
package de.solnotor.inubit.plugins.hsm.models;

import com.inubit.ibis.utils.IBISPropertyHandler;
import com.inubit.ibis.utils.property.type.PasswordProperty;

public class HsmConfigurationModel {

  public static final String PROPERTY_HSM_PROVIDER = "HsmProviderPath";

  public static final String PROPERTY_HSM_PIN = "HsmPin";

  public static final String PROPERTY_HSM_PIN_ALIAS = "HsmPinAlias";

  public static final String PROPERTY_IS_PIN_ALIAS_SELECTED = "IsPinAliasSelected";

  private static final String PROPERTY_RETRY_NUMBER = "RetryNumber";

  private static final String PROPERTY_RETRY_INTERVAL = "RetryInterval";

  private final IBISPropertyHandler propertyHandler;

  public HsmConfigurationModel(IBISPropertyHandler propertyHandler) {
    this.propertyHandler = propertyHandler;
  }

  public String getHsmProviderPath() {
    return propertyHandler.getProperty(PROPERTY_HSM_PROVIDER);
  }

  public void setHsmProviderPath(String hsmProviderPath) {
    propertyHandler.setProperty(PROPERTY_HSM_PROVIDER, hsmProviderPath);
  }


  public String getHsmPin() {
    return propertyHandler.getProperty(PROPERTY_HSM_PIN);
  }

  public void setHsmPin(String hsmPin) {
    // Unlike the other setters, the PIN is stored as a PasswordProperty rather than a plain string
    // value.
    propertyHandler.setProperty(new PasswordProperty(PROPERTY_HSM_PIN, hsmPin));
  }

  public String getHsmPinAlias() {
    return propertyHandler.getProperty(PROPERTY_HSM_PIN_ALIAS);
  }

  public void setHsmPinAlias(String hsmPinAlias) {
    propertyHandler.setProperty(PROPERTY_HSM_PIN_ALIAS, hsmPinAlias);
  }

  public boolean isHsmPinAliasSelected() {
    return propertyHandler.getBoolProperty(PROPERTY_IS_PIN_ALIAS_SELECTED);
  }

  public void setHsmPinAliasSelected(boolean isPinAliasSelected) {
    propertyHandler.setProperty(PROPERTY_IS_PIN_ALIAS_SELECTED, isPinAliasSelected);
  }

  /**
   * The retry settings are read-only here; no setter writes these keys, so their values come from
   * whatever filled the handler.
   */
  public int getRetryNumber() {
    return propertyHandler.getIntProperty(PROPERTY_RETRY_NUMBER);
  }

  public int getRetryInterval() {
    return propertyHandler.getIntProperty(PROPERTY_RETRY_INTERVAL);
  }

}
