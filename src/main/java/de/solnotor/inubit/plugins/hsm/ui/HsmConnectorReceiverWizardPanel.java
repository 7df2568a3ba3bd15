/*
 * Builds the wizard page where a receiver connector is configured to verify signatures, either
 * against the HSM or against a local truststore file chosen by the user. initializePanel stacks
 * the truststore choice, the signature settings (with the nested local truststore row) and the HSM
 * configuration with its connection test. The HSM radio button's listener and prepareComponents
 * show only the section that matches the current choice. setFields copies the stored model into
 * the widgets for the new, edit and view modes. savePanel writes back only the branch that is
 * selected, removes the properties of the other branch and then stores the receiver model, which
 * the connection test serializes after saving.
 */
package de.solnotor.inubit.plugins.hsm.ui;

import com.inubit.ibis.common.CurrentUser;
import com.inubit.ibis.common.IBISClient;
import com.inubit.ibis.configuration.module.plugins.utils.TestCase;
import com.inubit.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.configuration.ui.BrowsableTextComponent;
import com.inubit.ibis.configuration.ui.components.IBISComponentFactory;
import com.inubit.ibis.configuration.ui.components.IBISJComboBox;
import com.inubit.ibis.configuration.ui.components.IBISJLabel;
import com.inubit.ibis.configuration.ui.components.IBISJPanel;
import com.inubit.ibis.configuration.ui.components.IBISJRadioButton;
import com.inubit.ibis.configuration.ui.components.IBISJTextField;
import com.inubit.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.inubit.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.inubit.ibis.configuration.ui.dialog.DialogPanel;
import com.inubit.ibis.configuration.ui.dialog.cells.DlgCell;
import com.inubit.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.inubit.ibis.configuration.ui.dialog.security.SimplePasswordDialog;
import com.inubit.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.inubit.ibis.configuration.ui.filechooser.SSLKeyStoreFileFilter;
import com.inubit.ibis.configuration.ui.panels.security.KeyStoreLoaderStrategy;
import com.inubit.ibis.configuration.ui.panels.security.TrustStoreFileLoaderStrategy;
import com.inubit.ibis.configuration.ui.util.ComponentUtils;
import com.inubit.ibis.configuration.ui.util.ResourceManager;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;
import com.inubit.ibis.configuration.utils.BasePanel;
import com.inubit.ibis.configuration.utils.IBISMessage;
import com.inubit.ibis.utils.I_IBISClientInterface;
import com.inubit.ibis.utils.ssl.readers.EmptyKeyStoreException;

import de.solnotor.inubit.plugins.hsm.HsmConnectorPlugin;
import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;
import de.solnotor.inubit.plugins.hsm.models.HsmLocalTruststoreModel;
import de.solnotor.inubit.plugins.hsm.models.HsmReceiverModel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.security.KeyStore;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;

public class HsmConnectorReceiverWizardPanel extends ConnectorWizardBasePanel {

  /**
   * Returned when the password dialog is cancelled, so the retried load gets an empty password
   * instead of null.
   */
  private static final char[] NO_PASSWORD = new char[0];
  private HsmConfigurationPanel hsmConfigurationPanel;

  private IBISJTextField hsmSignatureField;
  private IBISJTextField hsmCertificateField;

  private IBISJComboBox<String> messageSigningAlgorithm;
  private IBISJComboBox<String> messageHashingAlgorithm;

  private IBISJRadioButton useLocalFileAsTruststore;
  private IBISJRadioButton useHsmAsTruststore;

  private IBISJTextField trustStoreFilePathField;
  private BrowsableTextComponent browseTrustStore;

  /**
   * Last truststore that loaded successfully, together with its file and password; savePanel
   * compares the typed path with trustStoreFile to decide whether the store must be loaded again.
   */
  private transient KeyStore trustStore;
  private File trustStoreFile;

  /**
   * Stays null when the store loaded without asking for a password, and is then saved as a null
   * password string.
   */
  private char[] trustStorePassword;

  private DialogPanel hsmConfigurationWithTestPanel;
  private DialogPanel hsmLocalTrustStorePanel;

  private final transient ResourceManager bundle =
      ResourceManager.getInstance(
          HsmConnectorPlugin.class,
          "bundle");

  /**
   * The first entry of each array is the preselected default and the fallback used by
   * setDefaultFieldsIfNotSet.
   */
  private static final String[] SIGNATURE_ALGORITHMS = {"ECDSA", "ED25519"};
  private static final String[] HASHING_ALGORITHMS = {"SHA256", "SHA512"};

  @Override
  public String getTitle() {
    return getLangString("HsmConfiguration.Panel.Title");
  }

  @Override
  public String getDescription() {
    return getLangString("HsmConfiguration.Panel.Description");
  }

  @Override
  protected void initializePanel() {
    // Row order is the truststore choice, then the signature settings, then the HSM configuration
    // with its test; the radio listener refers to components built by the later rows.
    DialogGroupPanel wizardPanel = new DialogGroupPanel(getLangString("HsmConfiguration.Settings.Title"));

    wizardPanel.addAsRow(selectHsmOrLocalTruststore());
    wizardPanel.addAsRow(createHsmVerifySignaturePanel());
    wizardPanel.addAsRow(createHsmConfigurationWithTestPanel());

    addScrollable(wizardPanel);
  }

  private DialogPanel createHsmConfigurationWithTestPanel() {
    hsmConfigurationWithTestPanel = new DialogPanel();

    hsmConfigurationWithTestPanel.addAsRow(createHsmConfigurationPanel());
    hsmConfigurationWithTestPanel.addAsRow(new TestConnectionPanel(this));

    return hsmConfigurationWithTestPanel;
  }

  private IBISJPanel selectHsmOrLocalTruststore() {

    DialogPanel dialogPanel = new DialogPanel();

    useHsmAsTruststore = IBISComponentFactory.createRadioButton(getLangString("HSM.HSMAsTruststore"))
        .withName("HSMAsTruststore");
    // HSM is selected before the listener is attached, so this initial selection does not run the
    // listener while the panels it toggles are still unbuilt.
    useHsmAsTruststore.setSelected(true);
    useHsmAsTruststore.setEnabled(true);

    useLocalFileAsTruststore = IBISComponentFactory.createRadioButton(getLangString("HSM.LocalTruststore"))
        .withName("LocalTruststore");
    useLocalFileAsTruststore.setSelected(false);

    // Only the HSM button has a listener; the else branch runs when that button loses its
    // selection, and it shows the local truststore row while hiding the HSM configuration and
    // test.
    useHsmAsTruststore.addItemListener(e -> {
      if (useHsmAsTruststore.isSelected()) {
        hsmLocalTrustStorePanel.setVisible(false);
        trustStoreFilePathField.setEnabled(false);
        browseTrustStore.setEnabled(false);
        hsmConfigurationWithTestPanel.setVisible(true);
      } else {
        useLocalFileAsTruststore.setSelected(true);
        hsmLocalTrustStorePanel.setVisible(true);
        trustStoreFilePathField.setEnabled(true);
        browseTrustStore.setEnabled(true);
        hsmConfigurationWithTestPanel.setVisible(false);
      }
    });

    useLocalFileAsTruststore.setEnabled(true);

    // Puts both buttons in one selection group, so the two choices exclude each other.
    ComponentUtils.group(new AbstractButton[]{useHsmAsTruststore, useLocalFileAsTruststore});

    dialogPanel.addAsRow(useHsmAsTruststore, useLocalFileAsTruststore);

    return dialogPanel;
  }

  /**
   * Returns null when the dialog is closed without approval; the browse action checks for that
   * before loading anything.
   */
  public File chooseAuthenticationFile(String title) {
    IBISFileChooser chooser = createFileChooser(title);

    int result = chooser.showOpenDialog(this);

    if (result == JFileChooser.APPROVE_OPTION) {
      return chooser.getSelectedFile();
    } else {
      return null;
    }
  }

  public IBISFileChooser createFileChooser(String title) {
    IBISFileChooser chooser = new IBISFileChooser(title);
    chooser.setFileFilter(new SSLKeyStoreFileFilter());
    return chooser;
  }

  protected TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy(char[] password) {
    return new TrustStoreFileLoaderStrategy(password);
  }

  /**
   * Returns null for a null path, a directory or a missing file. Otherwise it delegates to the
   * strategy and lets EmptyKeyStoreException propagate, which the browse action treats as the
   * signal to ask for a password.
   */
  public KeyStore loadKeyStoreFileAndThrowIfEmpty(File keyStoreFile, KeyStoreLoaderStrategy strategy)
      throws EmptyKeyStoreException {
    if (keyStoreFile == null || !keyStoreFile.isFile() || !keyStoreFile.exists()) {
      return null;
    }

    return strategy.loadKeyStoreFromFile(keyStoreFile);
  }

  /**
   * A cancelled dialog yields NO_PASSWORD, not null, so the caller still makes one more load
   * attempt with an empty password.
   */
  protected char[] getPasswordFromUser() {
    SimplePasswordDialog dialog = new SimplePasswordDialog(this, true) {
      @Override
      public String getComponentName() {
        return "KeyStorePassword";
      }
    };

    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);

    if (dialog.isCanceled()) {
      return NO_PASSWORD;
    }

    return dialog.getPassword();
  }

  /**
   * Builds a truststore strategy around the given password and goes through loadKeyStoreFile, so
   * failures are shown to the user and come back as null.
   */
  private KeyStore loadTrustStore(File trustStoreFile, char[] password) {
    return loadKeyStoreFile(trustStoreFile, getTrustStoreLoaderStrategy(password));
  }

  /**
   * Repeats the file checks, then turns both failure paths into an error message and a null
   * result: a null store shows the invalid-data error and an empty store shows the empty-keystore
   * error. Callers can therefore keep their previous state when null comes back.
   */
  public KeyStore loadKeyStoreFile(File keyStoreFile, KeyStoreLoaderStrategy strategy) {
    if (keyStoreFile == null || !keyStoreFile.isFile() || !keyStoreFile.exists()) {
      return null;
    }

    KeyStore store;
    try {
      store = loadKeyStoreFileAndThrowIfEmpty(keyStoreFile, strategy);

      if (store == null) {
        IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));

        return null;
      }

      return store;
    } catch (EmptyKeyStoreException e) {
      IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.empty.keystore"));

      return null;
    }
  }

  /**
   * Builds the signature section: signature and certificate text fields, the two algorithm combo
   * boxes preset to their first entries, and each combo box's info button.
   */
  private IBISJPanel createHsmVerifySignaturePanel() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("HsmConfiguration.VerifySignatureKey.Title"));

    hsmSignatureField = IBISComponentFactory.createTextField().withName("HsmHsmSignature");
    hsmSignatureField.setHint(getLangString("HsmSignature.Hint"));
    IBISJLabel hsmSignatureLabel = new IBISJLabel(getLangString("HsmConfiguration.Signature") + ":");
    hsmSignatureLabel.setLabelFor(hsmSignatureField);

    hsmCertificateField = IBISComponentFactory.createTextField()
        .withName("HsmCertificate");
    hsmCertificateField.setHint(getLangString("HsmCertificate.Hint"));
    IBISJLabel hsmCertificateLabel = new IBISJLabel(getLangString("HsmConfiguration.Certificate") + ":");
    hsmCertificateLabel.setLabelFor(hsmCertificateField);

    messageSigningAlgorithm = IBISComponentFactory.createComboBox(SIGNATURE_ALGORITHMS)
        .withName("MessageSignatureAlgorithm");
    messageSigningAlgorithm.setEnabled(true);
    messageSigningAlgorithm.setSelectedItem(SIGNATURE_ALGORITHMS[0]);
    IBISJLabel signingLabel = new IBISJLabel(getLangString("HSM.SignatureAlgorithm.Label") + ":");

    InfoButtonWithBalloonTip signatureInfoButton = IBISComponentFactory
        .createInfoButtonWithBalloonTip(getLangString("HSM.SignatureAlgorithm.Info"))
        .withName("HSM.SignatureAlgorithm.Description");

    messageHashingAlgorithm = IBISComponentFactory.createComboBox(HASHING_ALGORITHMS)
        .withName("MessageHashingAlgorithm");
    messageHashingAlgorithm.setEnabled(true);
    messageHashingAlgorithm.setSelectedItem(HASHING_ALGORITHMS[0]);
    IBISJLabel hashingLabel = new IBISJLabel(getLangString("HSM.HashingAlgorithm.Label") + ":");

    InfoButtonWithBalloonTip hashingInfoButton = IBISComponentFactory
        .createInfoButtonWithBalloonTip(getLangString("HSM.HashingAlgorithm.Info"))
        .withName("HSM.HashingAlgorithm.Description");

    panel.addAsRow(hsmSignatureLabel, hsmSignatureField);
    panel.addAsRow(hsmCertificateLabel, hsmCertificateField);
    panel.addAsRow(signingLabel, new DlgCell[]{new DlgCellFixed(
        DialogPanel.createKeepPreferredSizePane(messageSigningAlgorithm)),
        new DlgCellFixed(signatureInfoButton)});
    panel.addAsRow(hashingLabel, new DlgCell[]{new DlgCellFixed(
        DialogPanel.createKeepPreferredSizePane(messageHashingAlgorithm)),
        new DlgCellFixed(hashingInfoButton)});

    // The local truststore row is nested inside this group, so hiding hsmLocalTrustStorePanel
    // hides only that row and leaves the signature fields visible.
    panel.addAsRow(getHsmLocalTrustStorePanel());

    return panel;
  }

  /**
   * Despite the getter-style name, this creates the truststore row and assigns
   * hsmLocalTrustStorePanel, trustStoreFilePathField and browseTrustStore, which the radio
   * listener and prepareComponents later use.
   */
  private DialogPanel getHsmLocalTrustStorePanel() {
    hsmLocalTrustStorePanel = new DialogPanel();

    trustStoreFilePathField = IBISComponentFactory.createTextField()
        .withName("ServerTruststore");
    trustStoreFilePathField.setHint(getLangString("HsmTruststore.Hint"));

    browseTrustStore = new BrowsableTextComponent(trustStoreFilePathField,
        BasePanel.getLangString("login.dialog.ssl.trustStoreFile.tooltip"), new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            File file = chooseAuthenticationFile(
                BasePanel.getLangString("ssl.dialog.button.truststore.upload"));

            if (file != null) {
              KeyStore store;
              char[] password = null;
              try {
                // The first attempt runs without a password. For a store that needs one, the
                // exception leads to the password dialog and a second load through loadTrustStore,
                // which reports its own errors; for example, a protected file gives exception,
                // then prompt, then reload with the typed password.
                store = loadKeyStoreFileAndThrowIfEmpty(file, getTrustStoreLoaderStrategy(null));
              } catch (EmptyKeyStoreException ex) {
                password = getPasswordFromUser();

                store = loadTrustStore(file, password);
              }

              // The cached store, file, password and field text change only on a successful load,
              // so a failed or cancelled pick leaves the previous selection intact. The password
              // is still null when the first, password-less attempt succeeded.
              if (store != null) {
                trustStore = store;
                trustStoreFile = file;
                trustStorePassword = password;
                trustStoreFilePathField.setText(trustStoreFile.getAbsolutePath());
              }
            }
          }
        });

    IBISJLabel hsmLocalTrustStoreLabel = new IBISJLabel(getLangString("HsmTruststore.Label") + ":");
    hsmLocalTrustStoreLabel.setLabelFor(browseTrustStore);

    hsmLocalTrustStorePanel.addAsRow(hsmLocalTrustStoreLabel, browseTrustStore);
    return hsmLocalTrustStorePanel;
  }

  private IBISJPanel createHsmConfigurationPanel() {
    hsmConfigurationPanel = new HsmConfigurationPanel();
    return hsmConfigurationPanel;
  }

  @Override
  public void prepareElementsForModeEdit() {
    setFields();
  }

  @Override
  public void prepareElementsForModeView() {
    setFields();
  }

  @Override
  public void prepareElementsForModeNew() {
    setFields();
  }

  /**
   * Brings section visibility in line with whichever button is currently selected; the HSM branch
   * leaves the enabled state of the path field and browse button unchanged.
   */
  @Override
  protected void prepareComponents() {
    if (useHsmAsTruststore.isSelected()) {
      useHsmAsTruststore.setEnabled(true);
      hsmConfigurationWithTestPanel.setVisible(true);
      hsmLocalTrustStorePanel.setVisible(false);
    } else {
      useLocalFileAsTruststore.setEnabled(true);
      trustStoreFilePathField.setEnabled(true);
      browseTrustStore.setEnabled(true);
      hsmConfigurationWithTestPanel.setVisible(false);
      hsmLocalTrustStorePanel.setVisible(true);
    }
  }

  /**
   * With HSM selected, checking is delegated to the configuration panel. With the local file
   * selected, only an empty path is rejected; whether the file actually loads is checked later in
   * savePanel.
   */
  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();

    if (useHsmAsTruststore.isSelected()) {
      hsmConfigurationPanel.validate(errors);
    } else {
      if (trustStoreFilePathField.getText().isEmpty()) {
        errors.addError(getLangString("Error.HsmTrustStorePath.Invalid"));
      }
    }

    return errors;
  }

  /**
   * The test first saves the panel, so the serialized properties reflect what is on screen. It
   * then passes the current user, the connector label and the model string to the client's
   * connection test.
   */
  @Override
  public TestCase getTestCase() {
    return new TestCase(this) {

      @Override
      public void runTest() throws Exception {
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();

        // Write this panel back to the model before testing
        savePanel();

        ModulePropertyHandler model = new ModulePropertyHandler(getModel());

        client.testConnection(CurrentUser.getName(), "HSM Connector", model.saveToString());
      }

    };
  }

  /**
   * The local branch is taken only when the local option is selected and the path is non-empty;
   * any other state saves the HSM configuration. Each branch removes the properties of the other
   * branch, so the stored model never keeps stale settings from the option that was not chosen.
   */
  @Override
  public void savePanel() {
    ModulePropertyHandler wizardProperties = getModel();

    HsmLocalTruststoreModel localTruststoreModel = null;

    if (useLocalFileAsTruststore.isSelected() && !trustStoreFilePathField.getText().isEmpty()) {
      removeHsmConfigurationProperties(wizardProperties);

      // A path typed into the field instead of chosen with the browse button is loaded here.
      if (!new File(trustStoreFilePathField.getText()).equals(trustStoreFile)) {
        trustStoreFile = new File(trustStoreFilePathField.getText());
        trustStore = loadTrustStore(trustStoreFile, trustStorePassword);
      }
      // The char array is turned into a String for the model; null stays null.
      localTruststoreModel = new HsmLocalTruststoreModel(trustStoreFile.getAbsolutePath(),
          trustStorePassword != null ? new String(trustStorePassword) : null, trustStore);
    } else {
      hsmConfigurationPanel.saveData(getModel());
      removeTruststoreProperties(wizardProperties);
      // Empty path and password with no store are the placeholder for the unused local truststore.
      localTruststoreModel = new HsmLocalTruststoreModel("", "", null);
    }

    // The local flag is read straight from the button, so it is true only when the local option is
    // selected; with an empty path the HSM branch above was still taken.
    HsmReceiverModel hsmReceiverModel = new HsmReceiverModel("Receiver",
        hsmSignatureField.getText(), hsmCertificateField.getText(),
        (String) messageHashingAlgorithm.getSelectedItem(),
        (String) messageSigningAlgorithm.getSelectedItem(), useLocalFileAsTruststore.isSelected(),
        localTruststoreModel);

    // The receiver properties are merged into the handler before save, so the removals and the HSM
    // data written above are persisted together with them.
    wizardProperties.setProperties(hsmReceiverModel.toPropertiesHandler());
    wizardProperties.save();
  }

  /**
   * Fills every widget from the stored model. For a local truststore it also restores the cached
   * file, store and password, so a savePanel call without changes sees the same path and skips
   * reloading. For HSM it clears only the path text and leaves the cached store fields as they
   * are.
   */
  private void setFields() {
    hsmConfigurationPanel.setData(getModel());

    HsmReceiverModel hsmReceiverModel = new HsmReceiverModel(getModel());

    hsmSignatureField.setText(hsmReceiverModel.getHsmSignature());
    hsmCertificateField.setText(hsmReceiverModel.getHsmCertificate());

    messageHashingAlgorithm.setSelectedItem(hsmReceiverModel.getMessageHashingAlgorithm());
    messageSigningAlgorithm.setSelectedItem(hsmReceiverModel.getMessageSigningAlgorithm());

    boolean useLocalTruststore = hsmReceiverModel.isUseLocalTruststore();

    HsmLocalTruststoreModel localTruststoreModel = hsmReceiverModel.getLocalTruststoreModel();

    if (useLocalTruststore) {
      useHsmAsTruststore.setSelected(false);
      useLocalFileAsTruststore.setSelected(true);

      trustStoreFilePathField.setEnabled(true);
      browseTrustStore.setEnabled(true);

      trustStoreFilePathField.setText(localTruststoreModel.getTruststorePath());

      trustStore = localTruststoreModel.getTruststore();
      trustStoreFile = new File(localTruststoreModel.getTruststorePath());

      String password = localTruststoreModel.getTruststorePassword();
      trustStorePassword = password != null ? password.toCharArray() : null;
    } else {
      useLocalFileAsTruststore.setSelected(false);
      useHsmAsTruststore.setSelected(true);

      trustStoreFilePathField.setText("");
    }

    // Runs last so that a model without stored algorithms, which leaves a combo box with no
    // selection, falls back to the first entries.
    setDefaultFieldsIfNotSet();
  }

  /**
   * Only fills a combo box whose selection is null; an existing choice is kept.
   */
  private void setDefaultFieldsIfNotSet() {
    if (messageSigningAlgorithm.getSelectedItem() == null) {
      messageSigningAlgorithm.setSelectedItem(SIGNATURE_ALGORITHMS[0]);
    }
    if (messageHashingAlgorithm.getSelectedItem() == null) {
      messageHashingAlgorithm.setSelectedItem(HASHING_ALGORITHMS[0]);
    }
  }

  /**
   * Drops the HSM provider, PIN, PIN alias and alias-selection flag when the local truststore is
   * saved.
   */
  private void removeHsmConfigurationProperties(ModulePropertyHandler modulePropertyHandler) {
    modulePropertyHandler.removeProperty(HsmConfigurationModel.PROPERTY_HSM_PROVIDER);
    modulePropertyHandler.removeProperty(HsmConfigurationModel.PROPERTY_HSM_PIN);
    modulePropertyHandler.removeProperty(HsmConfigurationModel.PROPERTY_HSM_PIN_ALIAS);
    modulePropertyHandler.removeProperty(HsmConfigurationModel.PROPERTY_IS_PIN_ALIAS_SELECTED);
  }

  /**
   * Drops the truststore path, password and stored truststore when the HSM option is saved.
   */
  private void removeTruststoreProperties(ModulePropertyHandler modulePropertyHandler) {
    modulePropertyHandler.removeProperty(HsmLocalTruststoreModel.PROPERTY_LOCAL_TRUSTSTORE_FILE_PATH);
    modulePropertyHandler.removeProperty(HsmLocalTruststoreModel.PROPERTY_LOCAL_TRUSTSTORE_PASSWORD);
    modulePropertyHandler.removeProperty(HsmLocalTruststoreModel.PROPERTY_LOCAL_TRUSTSTORE);
  }

  /**
   * Resolves keys from the plugin's own bundle; the shared SSL texts above are fetched through
   * BasePanel.getLangString instead.
   */
  protected String getLangString(String i18nKey) {
    return bundle.getString(i18nKey);
  }

  /**
   * Like the single-argument form, but fills the message's placeholders from params.
   */
  protected String getLangString(String i18nKey, Object... params) {
    return bundle.getMessage(i18nKey, params);
  }
}
