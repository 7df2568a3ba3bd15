/*
 * Carries an error key, with optional message parameters or a cause, up to InubitException, and
 * resolves the key's text from the "bundle" resources loaded for HsmConnectorPlugin. The four
 * constructors only pass their arguments on, and the two overrides do the lookup.
 */
package de.solnotor.inubit.plugins.hsm;

import com.inubit.ibis.configuration.ui.util.ResourceManager;
import com.inubit.ibis.utils.InubitException;

@SuppressWarnings("serial")
public class HsmConnectorException extends InubitException {

    /**
     * Static, so the bundle is looked up once, when the class is initialized, and shared by every
     * instance.
     */
    private static final ResourceManager RESOURCE_MANAGER = ResourceManager.getInstance( HsmConnectorPlugin.class, "bundle" );

    public HsmConnectorException( String errorKey ) {
        super( errorKey );
    }

    public HsmConnectorException( String errorKey, String... params ) {
        super( errorKey, params );
    }

    public HsmConnectorException( String errorKey, Exception exception ) {
        super( errorKey, exception );
    }

    public HsmConnectorException( String errorKey, Throwable cause ) {
        super( errorKey, cause );
    }

    @Override
    protected String getErrorLangString( String errorKey ) {
        return RESOURCE_MANAGER.getString( errorKey );
    }

    @Override
    protected String getErrorLangString( String errorKey, String... params ) {
        return RESOURCE_MANAGER.getMessage( errorKey, params );
    }
}
