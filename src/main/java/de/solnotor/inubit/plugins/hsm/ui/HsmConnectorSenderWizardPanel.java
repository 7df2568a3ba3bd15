/*
 * Builds the wizard page for a sender-direction HSM connector: a shared HSM settings panel, a
 * connection-test row, and a signing group with signature and hashing combo boxes and a
 * signing-key field. The components are created in initializePanel, so every other method assumes
 * it has already run. Edit and view modes load the page from the wizard model through setFields,
 * and new mode loads it and then resets the signing fields to defaults. savePanel writes the HSM
 * settings and a sender model back into that same model, and the connection test calls savePanel
 * before it serializes the model.
 */
package de.solnotor.inubit.plugins.hsm.ui;

import com.inubit.ibis.common.CurrentUser;
import com.inubit.ibis.common.IBISClient;
import com.inubit.ibis.configuration.module.plugins.utils.TestCase;
import com.inubit.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.configuration.ui.components.IBISComponentFactory;
import com.inubit.ibis.configuration.ui.components.IBISJComboBox;
import com.inubit.ibis.configuration.ui.components.IBISJLabel;
import com.inubit.ibis.configuration.ui.components.IBISJPanel;
import com.inubit.ibis.configuration.ui.components.IBISJTextField;
import com.inubit.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.inubit.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.inubit.ibis.configuration.ui.dialog.DialogPanel;
import com.inubit.ibis.configuration.ui.dialog.cells.DlgCell;
import com.inubit.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.inubit.ibis.configuration.ui.util.ResourceManager;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;
import com.inubit.ibis.utils.I_IBISClientInterface;

import de.solnotor.inubit.plugins.hsm.HsmConnectorPlugin;
import de.solnotor.inubit.plugins.hsm.models.HsmSenderModel;

public class HsmConnectorSenderWizardPanel extends ConnectorWizardBasePanel {
    private HsmConfigurationPanel hsmConfigurationPanel;
    private IBISJComboBox<String> signingAlgorithm;
    private IBISJComboBox<String> hashingAlgorithm;
    private IBISJTextField hsmSigningKeyField;
    /**
     * Resolves every key passed to getLangString from the plugin's "bundle" resources, so titles,
     * labels, hints, info texts and error messages all come from this one source.
     */
    private final transient ResourceManager bundle = ResourceManager.getInstance(HsmConnectorPlugin.class, "bundle");


    /**
     * Choice lists for the two combo boxes. Index 0 of each ("ECDSA" and "SHA256") is the default,
     * used when the page is built and again in setDefaultFields.
     */
    private static final String[] SIGNATURE_ALGORITHMS = new String[]{"ECDSA", "ED25519"};
    private static final String[] HASHING_ALGORITHMS = new String[]{"SHA256", "SHA512"};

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
        // The rows stack in this order: HSM settings, connection test, then signing settings.
        // Building the two panels here also assigns the component fields that the prepare,
        // validate and save methods later dereference.
        DialogPanel wizardPanel = new DialogPanel();
        wizardPanel.addAsRow(createHsmConfigurationPanel());
        wizardPanel.addAsRow(new TestConnectionPanel(this));
        wizardPanel.addAsRow(createHsmSigningPanel());
        addScrollable(wizardPanel);
    }

    private IBISJPanel createHsmSigningPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("HsmConfiguration.Signing.Title"));

        signingAlgorithm = IBISComponentFactory.createComboBox(SIGNATURE_ALGORITHMS).withName("SignatureAlgorithm");
        signingAlgorithm.setEnabled(true);
        signingAlgorithm.setSelectedItem(SIGNATURE_ALGORITHMS[0]);
        IBISJLabel signingLabel = new IBISJLabel(getLangString("HSM.SignatureAlgorithm.Label") + ":");
        InfoButtonWithBalloonTip signatureInfoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(getLangString("HSM.SignatureAlgorithm.Info")).withName("HSM.SignatureAlgorithm.Description");
        hashingAlgorithm = IBISComponentFactory.createComboBox(HASHING_ALGORITHMS).withName("HashingAlgorithm");
        hashingAlgorithm.setEnabled(true);
        hashingAlgorithm.setSelectedItem(HASHING_ALGORITHMS[0]);
        IBISJLabel hashingLabel = new IBISJLabel(getLangString("HSM.HashingAlgorithm.Label") + ":");
        InfoButtonWithBalloonTip hashingInfoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(getLangString("HSM.HashingAlgorithm.Info")).withName("HSM.HashingAlgorithm.Description");
        hsmSigningKeyField = IBISComponentFactory.createTextField().withName("HsmSigningKey");
        hsmSigningKeyField.setHint(getLangString("HsmSigningKey.Hint"));
        IBISJLabel hsmSigningKeyLabel = new IBISJLabel(getLangString("HsmConfiguration.SigningKey") + ":");
        // Linking the label to the field lets Swing move focus to the field through the label and
        // lets assistive tools announce the pair together.
        hsmSigningKeyLabel.setLabelFor(hsmSigningKeyField);

        // Each signing row puts a label first, then the combo box and its info button in fixed
        // cells beside it.
        panel.addAsRow(signingLabel, new DlgCell[]{new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(signingAlgorithm)), new DlgCellFixed(signatureInfoButton)});
        panel.addAsRow(hashingLabel, new DlgCell[]{new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(hashingAlgorithm)), new DlgCellFixed(hashingInfoButton)});
        panel.addAsRow(hsmSigningKeyLabel, hsmSigningKeyField);

        return panel;
    }

    private IBISJPanel createHsmConfigurationPanel() {
        // The panel is kept in a field because setFields, savePanel, validatePanel and
        // prepareComponents all delegate to it.
        hsmConfigurationPanel = new HsmConfigurationPanel();
        return hsmConfigurationPanel;
    }

    public void prepareElementsForModeEdit() {
        setFields();
    }

    public void prepareElementsForModeView() {
        setFields();
    }

    public void prepareElementsForModeNew() {
        // New mode first loads the model and then overwrites the key and both algorithms with
        // defaults. The HSM settings panel keeps whatever setFields loaded from the model.
        setFields();
        setDefaultFields();
    }

    private void setDefaultFields() {
        hsmSigningKeyField.setText("");
        signingAlgorithm.setSelectedItem(SIGNATURE_ALGORITHMS[0]);
        hashingAlgorithm.setSelectedItem(HASHING_ALGORITHMS[0]);
    }

    protected void prepareComponents() {
        hsmConfigurationPanel.setEnabled(true);
    }

    @Override
    public WizardErrors validatePanel() {
        // Errors accumulate in one list: the HSM settings panel adds its own, then the key check
        // runs. That check rejects only empty text, so a key made of spaces passes.
        WizardErrors errors = new WizardErrors();

        hsmConfigurationPanel.validate(errors);

        if (hsmSigningKeyField.getText().isEmpty()) {
            errors.addError(getLangString("Error.HsmSigningKey.Invalid"));
        }

        return errors;
    }

    @Override
    public TestCase getTestCase() {
        return new TestCase(this) {
            @Override
            public void runTest() throws Exception {
                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                // save the current panel values to the model
                HsmConnectorSenderWizardPanel.this.savePanel();
                // The test sends the model string, the current user's name and the connector type
                // "HSM Connector". Because savePanel ran first, the string holds the values on
                // screen, not only those saved earlier.
                ModulePropertyHandler model = new ModulePropertyHandler(HsmConnectorSenderWizardPanel.this.getModel());
                client.testConnection(CurrentUser.getName(), "HSM Connector", model.saveToString());
            }
        };
    }

    public void savePanel() {
        ModulePropertyHandler wizardProperties = getModel();
        // The HSM settings are written into the handler before the sender properties are applied
        // to it, and save runs only after both are in place.
        hsmConfigurationPanel.saveData(wizardProperties);

        // The combo selections are cast to String, which holds because both combo boxes are built
        // from String arrays.
        HsmSenderModel hsmSenderModel = new HsmSenderModel("Sender",
                (String) signingAlgorithm.getSelectedItem(),
                (String) hashingAlgorithm.getSelectedItem(),
                hsmSigningKeyField.getText());

        wizardProperties.setProperties(hsmSenderModel.toPropertiesHandler());
        wizardProperties.save();
    }

    private void setFields() {
        hsmConfigurationPanel.setData(getModel());

        // A second view of the same model supplies the sender values, so the combo boxes and key
        // field show what savePanel last stored.
        HsmSenderModel hsmSenderModel = new HsmSenderModel(getModel());
        hsmSigningKeyField.setText(hsmSenderModel.getHsmSigningKey());
        signingAlgorithm.setSelectedItem(hsmSenderModel.getSigningAlgorithm());
        hashingAlgorithm.setSelectedItem(hsmSenderModel.getHashingAlgorithm());
    }

    protected String getLangString(String i18nKey) {
        return bundle.getString(i18nKey);
    }

    /**
     * Passes params to the bundle's getMessage, while the single-argument overload returns the
     * plain string.
     */
    protected String getLangString(String i18nKey, Object... params) {
        return bundle.getMessage(i18nKey, params);
    }
}
