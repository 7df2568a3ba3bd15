// Stand-in for the workbench's WizardErrors: the error texts a wizard page reports.
package com.inubit.ibis.configuration.ui.wizard;

import java.util.ArrayList;
import java.util.List;

public class WizardErrors {

    private final List<String> errors = new ArrayList<>();

    public void addError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }
}
