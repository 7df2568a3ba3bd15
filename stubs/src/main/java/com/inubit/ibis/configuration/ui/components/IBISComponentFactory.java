// Stand-in for the workbench's component factory.
package com.inubit.ibis.configuration.ui.components;

public final class IBISComponentFactory {

    private IBISComponentFactory() {
    }

    public static IBISJTextField createTextField() {
        return new IBISJTextField();
    }

    public static IBISJTextField createTextField(String text) {
        IBISJTextField textField = new IBISJTextField();
        textField.setText(text);
        return textField;
    }

    public static IBISJPasswordField createPasswordField() {
        return new IBISJPasswordField();
    }

    public static IBISJRadioButton createRadioButton(String text) {
        return new IBISJRadioButton(text);
    }

    public static <T> IBISJComboBox<T> createComboBox(T[] items) {
        return new IBISJComboBox<>(items);
    }

    public static InfoButtonWithBalloonTip createInfoButtonWithBalloonTip(String text) {
        return new InfoButtonWithBalloonTip(text);
    }
}
