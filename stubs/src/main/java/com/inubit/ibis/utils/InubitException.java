// Stand-in for the host's InubitException: a checked exception that carries a message key and
// turns it into text when asked for its message.
package com.inubit.ibis.utils;

import java.text.MessageFormat;

public class InubitException extends Exception {

    private final String errorKey;
    private final String[] params;

    public InubitException(String errorKey) {
        this(errorKey, null, (String[]) null);
    }

    public InubitException(String errorKey, String... params) {
        this(errorKey, null, params);
    }

    public InubitException(String errorKey, Throwable cause) {
        this(errorKey, cause, (String[]) null);
    }

    private InubitException(String errorKey, Throwable cause, String[] params) {
        super(errorKey, cause);
        this.errorKey = errorKey;
        this.params = params;
    }

    @Override
    public String getMessage() {
        return params == null ? getErrorLangString(errorKey) : getErrorLangString(errorKey, params);
    }

    protected String getErrorLangString(String errorKey) {
        return errorKey;
    }

    protected String getErrorLangString(String errorKey, String... params) {
        return MessageFormat.format(errorKey, (Object[]) params);
    }
}
