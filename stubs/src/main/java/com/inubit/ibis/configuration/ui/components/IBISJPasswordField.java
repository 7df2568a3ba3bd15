// Stand-in for the workbench's password field.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JPasswordField;

public class IBISJPasswordField extends JPasswordField implements NamedComponent<IBISJPasswordField> {
}
