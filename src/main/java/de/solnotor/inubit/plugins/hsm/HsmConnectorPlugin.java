/*
 * Runs the HSM connector module. execute checks the stream arrays and reads module properties from
 * propertyInputMessages[0] and workflow properties from [1]. It then picks an action by the
 * "actionName" module property, performs it on the input, and writes the workflow properties to
 * propertyOutputMessages[1] and the action's result bytes to outputStreams[0]. testConnection
 * builds the configuration from plugin properties and checks that the PKCS#11 provider accepts the
 * PIN and opens its key store. The class also names one module variable, offers "Sender" or
 * "Receiver" variables and builds a system connection identifier.
 */
package de.solnotor.inubit.plugins.hsm;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.plugins.IBISBaseConnector;
import com.inubit.ibis.plugins.IBISModuleVariableInfo;
import com.inubit.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.inubit.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.inubit.ibis.plugins.hsm.cache.HsmKeyStoreCache;
import com.inubit.ibis.plugins.hsm.connection.HsmRetrySettings;
import com.inubit.ibis.plugins.hsm.utils.ConfigurationProviderHandler;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.server.ServerComponentRegistry;
import com.inubit.ibis.utils.IBISPropertyHandler;
import com.inubit.ibis.utils.InubitException;

import de.solnotor.inubit.plugins.hsm.api.IBISHsmAction;
import de.solnotor.inubit.plugins.hsm.factory.HsmActionFactory;
import de.solnotor.inubit.plugins.hsm.models.HsmConfigurationModel;
import de.solnotor.inubit.plugins.hsm.utils.HsmUtilsHelper;
import de.solnotor.inubit.plugins.hsm.utils.PasswordCallbackHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link I_IBIS_SC_PluginInterface}.<br>
 * <br>
 */
public class HsmConnectorPlugin implements I_IBIS_SC_PluginInterface, I_IBIS_ModuleVariablesInfoProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger( HsmConnectorPlugin.class );

    /**
     * Module property whose value is handed to HsmActionFactory to choose the action that execute
     * runs.
     */
    private static final String PROPERTY_ACTION_NAME = "actionName";

    @Override
    public Set<String> getModuleVariableNames() {
        Set<String> varNames = new HashSet<>();
        varNames.add( "HsmConnector.Action" );
        return varNames;
    }

    @Override
    public List<IBISModuleVariableInfo> getModuleVariables( IBISPropertyHandler moduleProperties ) {
        List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
        // Wraps the raw properties so that isInputConnector can be asked of them.
        ModulePropertyHandler model = new ModulePropertyHandler( moduleProperties );

        // As in the wizard, a module that is not an input connector offers "Sender"; an input
        // connector offers "Receiver".
        if ( !model.isInputConnector() ) {
            varDefs.add( new IBISModuleVariableInfo( "Sender" ) );
        }
        else {
            varDefs.add( new IBISModuleVariableInfo( "Receiver" ) );
        }
        return varDefs;
    }

    @Override
    public void testConnection( IBISPluginPropertyHandler propertyHandler ) throws HsmConnectorException {
        LOGGER.debug( "testConnection(...)" );

        // The model supplies the PIN, the provider configuration path and the retry count and
        // interval that are used below.
        HsmConfigurationModel hsmConfigurationModel = new HsmConfigurationModel( propertyHandler );

        HsmUtilsHelper hsmUtilsHelper = new HsmUtilsHelper();
        char[] hsmPin = hsmUtilsHelper.getHsmPassword( hsmConfigurationModel );

        String configFileName  = hsmConfigurationModel.getHsmProviderPath();
        HsmRetrySettings retrySettings = new HsmRetrySettings(hsmConfigurationModel.getRetryNumber(),hsmConfigurationModel.getRetryInterval());

        try {
            testHsmConnectionAndKeyStoreAvailability(configFileName, hsmPin,retrySettings);
            LOGGER.debug( "HSM connection successful" );
        }
        catch ( Exception ex ) {
            LOGGER.error( "HSM connection Failed", ex );
            throw new HsmConnectorException( "HSM connection failed !!", ex );
        }

    }


    @Override
    public void execute( InputStream[] inputStreams, InputStream[] propertyInputMessages,
                         OutputStream[] outputStreams, OutputStream[] propertyOutputMessages )
            throws HsmConnectorException {
        LOGGER.debug( "execute(...)" );

        // Validation runs first, so missing or surplus streams fail with a keyed
        // HsmConnectorException before any array slot is indexed below.
        checkModuleStreams( inputStreams, propertyInputMessages, outputStreams, propertyOutputMessages );

        try {
            // Slot 0 holds the module's own settings and slot 1 the workflow properties; the
            // action receives both, and the workflow set is what gets written back afterwards.
            ModulePropertyHandler moduleProperties = new ModulePropertyHandler( propertyInputMessages[0] );
            ModulePropertyHandler workflowProperties = new ModulePropertyHandler (propertyInputMessages[1]);

            HsmActionFactory hsmActionFactory = new HsmActionFactory();

            IBISHsmAction action = hsmActionFactory.getHsmConnectorAction(moduleProperties.getProperty( PROPERTY_ACTION_NAME ));

            // The action returns its result as a stream, which is only read once it is copied to
            // the output below.
            InputStream inputStreamData = action.perform(moduleProperties, workflowProperties, inputStreams);

            // Write WorkflowProperties to output message
            updateWorkflowProperties( propertyOutputMessages, workflowProperties );
            // Write the action result to the output message
            writeToOutputStream(inputStreamData, outputStreams[0]);
        }
        catch ( HsmConnectorException e ) {
            LOGGER.error( "Exception thrown during execution of HSM Connector module.", e );
            throw e;
        }
    }




    /**
     * Writes the given workflowProperties to the
     * propertyOutputMessages stream.
     *
     * @param propertyOutputMessages
     * @param workflowProperties
     * @throws HsmConnectorException
     */
    void updateWorkflowProperties( OutputStream[] propertyOutputMessages,
                                   ModulePropertyHandler workflowProperties ) throws HsmConnectorException {
        try {
            workflowProperties.writeAsXml( propertyOutputMessages[1] );
        }
        catch ( Exception e ) {
            // The cause is not attached; only its message text is passed on as a message
            // parameter.
            throw new HsmConnectorException( "Error while updating workflow properties", e.getMessage() );
        }
    }



    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) {
        // With no usable ServerName the module id is appended instead, e.g. moduleId "M42" gives
        // "HSM_M42". Only null or the empty string count as missing, so a blank-only name still
        // goes to getHostName.
        String scIdentifier = "HSM_";
        String serverName = propertyHandler.getProperty( "ServerName" );

        if ( serverName != null && !"".equalsIgnoreCase( serverName ) ) {
            scIdentifier += IBISBaseConnector.getHostName( serverName );
        }
        else {
            // empty servername - use module-id instead
            scIdentifier += moduleId;
        }

        LOGGER.debug( "getSystemConnectionIdentifier: return scIdentifier= {}", scIdentifier );
        return scIdentifier;
    }

    /**
     * The order matters: checkInputMessageIsSet rejects a null array first, because
     * checkExactlyOneInputMessageIsSet reads its length without a null check.
     */
    void checkModuleStreams( InputStream[] inputMessages, InputStream[] propertyMessages,
                             OutputStream[] outputMessages, OutputStream[] propertyOutputMessages )
            throws HsmConnectorException {
        checkInputMessageIsSet( inputMessages );
        checkExactlyOneInputMessageIsSet( inputMessages );

        checkModulePropertiesAreSet( propertyMessages );
        checkOutputMessageIsSet( outputMessages );
        checkModuleOutputPropertiesAreSet( propertyOutputMessages );
    }

    /**
     * Only slot 0 is checked, since only outputStreams[0] is written.
     */
    private void checkOutputMessageIsSet( OutputStream[] outputMessages ) throws HsmConnectorException {
        if ( outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null ) {
            throw new HsmConnectorException( "Error.MissingOutputMessage" );
        }
    }

    private void checkModuleOutputPropertiesAreSet( OutputStream[] propertyOutputMessages )
            throws HsmConnectorException {
        // Both slots must be non-null, although this class itself writes only slot 1.
        if ( propertyOutputMessages == null || propertyOutputMessages.length == 0 ||
                propertyOutputMessages[0] == null || propertyOutputMessages[1] == null ) {
            throw new HsmConnectorException( "Error.MissingOutputPropertyMessage" );
        }
    }

    private void checkModulePropertiesAreSet( InputStream[] propertyMessages ) throws HsmConnectorException {
        if ( propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null
                || propertyMessages[1] == null ) {
            throw new HsmConnectorException( "Error.MissingPropertyMessage" );
        }
    }

    private void checkExactlyOneInputMessageIsSet( InputStream[] inputMessages ) throws HsmConnectorException {
        // Any count other than one fails, e.g. two non-null input streams are rejected even though
        // each is set.
        if ( inputMessages.length != 1 )
            throw new HsmConnectorException( "Error.OnlyOneInputMessageSupported" );
    }

    private void checkInputMessageIsSet( InputStream[] inputMessages ) throws HsmConnectorException {
        if ( inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null )
            throw new HsmConnectorException( "Error.MissingInputMessage" );
    }

    /**
     * The whole result is read into memory at once. A read or write failure fails execute.
     */
    private void writeToOutputStream(InputStream inputStreamData , OutputStream outputStream) throws HsmConnectorException {
        try {
            // Neither stream is flushed or closed here; closing them is left to the caller.
            outputStream.write( inputStreamData.readAllBytes() );
        } catch (Exception e) {
            LOGGER.error("Error while writing output data to output stream", e);
            throw new HsmConnectorException("Error while writing output data to output stream", e);
        }
    }

    /**
     * Steps in order: register the provider from the PKCS#11 configuration and get its name back
     * as a cache key, log in with the PIN, load the key store, log out, unregister the provider,
     * and drop any cached key store for that key. The listed checked exceptions are wrapped into
     * one HsmConnectorException carrying the cause.
     */
    public void testHsmConnectionAndKeyStoreAvailability(String pkcs11ConfigFilePath, char[] pin, HsmRetrySettings retrySettings) throws HsmConnectorException {

        try {
            LOGGER.debug("Starting connection validation");
            String hsmCacheKey = new ConfigurationProviderHandler().configureProvider(pkcs11ConfigFilePath, retrySettings);
            PasswordCallbackHandler passwordCallbackHandler = new PasswordCallbackHandler(pin);
            // The cast assumes the provider registered under the returned key is an AuthProvider.
            AuthProvider authProvider = (AuthProvider) Security.getProvider(hsmCacheKey);
            // The PIN reaches the provider through the callback handler, and the null subject
            // means no subject is supplied for the login.
            authProvider.login(null, passwordCallbackHandler);
            KeyStore hsmKeyStore = KeyStore.getInstance("PKCS11", authProvider);
            // A PKCS#11 key store is loaded from the token itself, so no input stream is given and
            // the PIN serves as password.
            hsmKeyStore.load(null, pin);
            authProvider.logout();
            Security.removeProvider(hsmCacheKey);
            Optional<HsmKeyStoreCache> hsmKeyStoreCache = ServerComponentRegistry.getInstance().getHsmKeyStoreCacheObject();
            // When the server has no key store cache, this step is skipped.
            hsmKeyStoreCache.ifPresent(keyStoreCache -> keyStoreCache.invalidateCache(hsmCacheKey));
            LOGGER.debug("Connection validation successful, and KeyStore is accessible");
        } catch (LoginException | KeyStoreException | NoSuchAlgorithmException | CertificateException |
                 IOException | InubitException ex) {
            throw new HsmConnectorException("Failed to validate connection", ex);
        }
    }

}
