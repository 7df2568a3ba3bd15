/*
 * Builds a configuration group for an HSM connection: a mandatory provider path field, plus a
 * sub-panel where the PIN is either typed in or taken from an alias picked in a dialog. The
 * constructor creates every widget through initializePanel, so setData, saveData and validate rely
 * on the fields already existing. Loading and saving both wrap the given property handler in an
 * HsmConfigurationModel, so both directions use the same property mapping. An item listener on
 * both radio buttons switches which of the PIN field and the alias controls is enabled, and
 * validate checks only the input that belongs to the selected mode.
 */
package de.solnotor.inubit.plugins.hsm.ui;

import com.inubit.ibis.configuration.ui.AbstractToolsetAction;
import com.inubit.ibis.configuration.ui.BrowsableTextComponent;
import com.inubit.ibis.configuration.ui.components.IBISComponentFactory;
import com.inubit.ibis.configuration.ui.components.IBISJLabel;
import com.inubit.ibis.configuration.ui.components.IBISJPanel;
import com.inubit.ibis.configuration.ui.components.IBISJPasswordField;
import com.inubit.ibis.configuration.ui.components.IBISJRadioButton;
import com.inubit.ibis.configuration.ui.components.IBISJTextField;
import com.inubit.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.inubit.ibis.configuration.ui.dialog.DialogPanel;
import com.inubit.ibis.configuration.ui.util.ResourceManager;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;
import com.inubit.ibis.configuration.utils.alias.SelectExistingAliasDialog;
import com.inubit.ibis.utils.IBISPropertyHandler;

import de.solnotor.inubit.plugins.hsm.HsmConnectorPlugin;
import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;

import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

public class HsmConfigurationPanel extends DialogGroupPanel {

    // HSM Configuration fields
    private IBISJTextField hsmProviderPathField;
    private IBISJPasswordField hsmPinField;
    private IBISJTextField hsmPinAliasField;
    private IBISJRadioButton manualPinRadioButton;
    private IBISJRadioButton pinAliasRadioButton;
    private BrowsableTextComponent hsmPinAliasBrowseButton;
    /**
     * Localized texts come from the resource bundle named "bundle" next to HsmConnectorPlugin;
     * transient keeps it out of Java serialization of the panel.
     */
    private transient final ResourceManager bundle = ResourceManager.getInstance(HsmConnectorPlugin.class,
            "bundle");

    public HsmConfigurationPanel() {
        super("HSM Configuration");
        initializePanel();
    }

    @Override
    protected void initializePanel() {
        // Default method that is called during panel instantiation.
        createHsmConnectionPanel();
    }

    private void createHsmConnectionPanel() {
        hsmProviderPathField = IBISComponentFactory.createTextField().withName("HsmProviderPath");
        hsmProviderPathField.setHint(getLangString("HsmProviderPath.Hint"));
        hsmProviderPathField.setMandatory(true);

        IBISJLabel hsmProviderLabel = new IBISJLabel(getLangString("HsmConfiguration.Provider.Path") + ":");
        hsmProviderLabel.setLabelFor(hsmProviderPathField);
        addAsRow(hsmProviderLabel, hsmProviderPathField);
        addAsRow(createHsmPinPanel());
    }

    private IBISJPanel createHsmPinPanel() {
        DialogPanel hsmPinDialog = new DialogPanel();
        hsmPinField = IBISComponentFactory.createPasswordField().withName("HsmPin");
        IBISJLabel hsmPasswordLabel = new IBISJLabel(getLangString("HsmConfiguration.Pin") + ":");
        hsmPasswordLabel.setLabelFor(hsmPinField);
        // The alias field is never made editable, so its text changes only through the browse
        // dialog or setData; it starts disabled to match the manual PIN mode selected by default.
        hsmPinAliasField = IBISComponentFactory.createTextField("").withName("Alias");
        hsmPinAliasField.setEditable(false);
        hsmPinAliasField.setEnabled(false);
        IBISJLabel hsmPinAliasLabel = new IBISJLabel(getLangString("HsmConfiguration.PinAlias") + ":");
        hsmPinAliasBrowseButton = new BrowsableTextComponent(hsmPinAliasField,
                getLangString("HsmConfiguration.TooltipBrowse"),
                new AbstractToolsetAction(getLangString("HsmConfiguration.SelectedAlias")) {
                    @Override
                    public void perform(ActionEvent event) {
                        // The dialog gets no owner, the current alias text and the
                        // "Username/Password" string; once setVisible returns, whatever
                        // getSelectedAliasName gives overwrites the field.
                        SelectExistingAliasDialog dialog = new SelectExistingAliasDialog(null,
                                hsmPinAliasField.getText(),
                                "Username/Password");
                        dialog.pack();
                        dialog.setLocationRelativeToOwner();
                        dialog.setVisible(true);
                        hsmPinAliasField.setText(dialog.getSelectedAliasName());
                    }
                });
        // Disabled at start for the same reason as the alias field, since manual PIN entry is the
        // default mode.
        hsmPinAliasBrowseButton.setEnabled(false);
        manualPinRadioButton = IBISComponentFactory
                .createRadioButton(getLangString("HsmConfiguration.ManualPinRadioButton"))
                .withName("ManualPinRadioButton");
        manualPinRadioButton.setSelected(true);
        manualPinRadioButton.setEnabled(true);
        pinAliasRadioButton = IBISComponentFactory
                .createRadioButton(getLangString("HsmConfiguration.UseAliasRadioButton")).withName(
                        "UseAliasRadioButton");
        pinAliasRadioButton.setSelected(false);
        pinAliasRadioButton.setEnabled(true);
        // Each button gets its own listener instance, but both read only pinAliasRadioButton, so
        // the deselect and select events fired by one switch lead to the same enabled state.
        pinAliasRadioButton.addItemListener(getPinSelectionListener());
        manualPinRadioButton.addItemListener(getPinSelectionListener());

        // The group makes the two modes mutually exclusive, so saveData and validate can treat
        // "not alias" as "manual".
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(manualPinRadioButton);
        radioButtonGroup.add(pinAliasRadioButton);

        // Add components to the panel
        hsmPinDialog.addAsRow(manualPinRadioButton, pinAliasRadioButton);
        hsmPinDialog.addAsRow(hsmPasswordLabel, hsmPinField);
        hsmPinDialog.addAsRow(hsmPinAliasLabel, hsmPinAliasBrowseButton);

        return hsmPinDialog;
    }

    /**
     * Alias mode disables the PIN field and enables the alias field and its browse button; manual
     * mode does the reverse.
     */
    private ItemListener getPinSelectionListener() {
        return e -> {
            if (pinAliasRadioButton.isSelected()) {
                hsmPinField.setEnabled(false);
                hsmPinAliasField.setEnabled(true);
                hsmPinAliasBrowseButton.getBrowseButton().setEnabled(true);
            } else {
                hsmPinAliasField.setEnabled(false);
                hsmPinField.setEnabled(true);
                hsmPinAliasBrowseButton.getBrowseButton().setEnabled(false);
            }
        };
    }

    // Set data method to load properties into UI
    public void setData(IBISPropertyHandler propertyHandler) {
        // read the properties
        HsmConfigurationModel hsmConfigurationModel = new HsmConfigurationModel(propertyHandler);

        // set data
        hsmProviderPathField.setText(hsmConfigurationModel.getHsmProviderPath());
        hsmPinField.setText(hsmConfigurationModel.getHsmPin());
        hsmPinAliasField.setText(hsmConfigurationModel.getHsmPinAlias());
        // A change of selection here fires the item listeners, so enabled states follow the loaded
        // mode; for example, a stored alias selection selects pinAliasRadioButton and disables the
        // PIN field. When manual stays selected no event fires, but the initial states already fit
        // that mode.
        manualPinRadioButton.setSelected(!hsmConfigurationModel.isHsmPinAliasSelected());
        pinAliasRadioButton.setSelected(hsmConfigurationModel.isHsmPinAliasSelected());
    }

    // Save data method to save properties from UI
    public void saveData(IBISPropertyHandler propertyHandler) {
        HsmConfigurationModel hsmConfigurationModel = new HsmConfigurationModel(propertyHandler);

        // overwrite data with new properties
        hsmConfigurationModel.setHsmProviderPath(hsmProviderPathField.getText());
        // Only the credential of the chosen mode is kept; the other is stored as "", so alias mode
        // saves an empty PIN and manual mode saves an empty alias.
        hsmConfigurationModel.setHsmPinAliasSelected(pinAliasRadioButton.isSelected());
        if (pinAliasRadioButton.isSelected()) {
            hsmConfigurationModel.setHsmPin("");
            hsmConfigurationModel.setHsmPinAlias(hsmPinAliasField.getText());
        } else {
            // getPassword returns a char array, turned into a String for the model.
            hsmConfigurationModel.setHsmPin(new String(hsmPinField.getPassword()));
            hsmConfigurationModel.setHsmPinAlias("");
        }
    }

    protected String getLangString(final String i18nKey) {
        return this.bundle.getString(i18nKey);
    }

    /**
     * Variant that fills params into the localized message through the bundle's getMessage.
     */
    protected String getLangString(final String i18nKey, final Object... params) {
        return this.bundle.getMessage(i18nKey, params);
    }

    /**
     * Problems are collected in errors rather than thrown. isEmpty means a path of only spaces
     * passes, and only the PIN or the alias is checked, depending on the selected radio button.
     */
    @Override
    public void validate(WizardErrors errors) {
        if (hsmProviderPathField.getText().isEmpty()) {
            errors.addError(getLangString("Error.HsmProviderPath.Invalid"));
        }
        if (manualPinRadioButton.isSelected()) {
            if (hsmPinField.getPassword().length == 0) {
                errors.addError(getLangString("Error.HsmPin.Invalid"));
            }
        } else {
            if (hsmPinAliasField.getText().isEmpty()) {
                errors.addError(getLangString("Error.HsmPinAlias.Invalid"));
            }
        }
    }
}
