/*
 * Holds a choice between a direct SQL connection and a Geneious Server connection, each kept as a
 * child options page under DIRECT_METHOD or SERVER_METHOD. A button-style page chooser stores
 * which of those keys is selected. The getters and createBackend resolve the selected child
 * through getSelectedMethod and delegate to it, so their results follow whichever method is chosen
 * at the time of the call. A connect-on-startup flag, true by default, is kept alongside.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerConnectionOptions;
import com.nordedex.utilities.Checker;

import java.io.File;
import java.util.Collections;
import java.util.List;

class ConnectionOptions extends Options{
    final Options.Option methodChooser;
    private final BooleanOption connectOnStartupOption;
    public static final String SERVER_METHOD = "server";
    public static final String DIRECT_METHOD = "direct";

    /**
     * @param preferenceNameSuffix Suffix of the preference name under which these options are stored.
     * @param driverDirectory Database drivers for DIRECT connections will be searched for in this directory.
     */
    ConnectionOptions(String preferenceNameSuffix, File driverDirectory) {
        this(preferenceNameSuffix, driverDirectory, null);
    }

    /**
     * The unique-id checker goes only to the direct connection options; the two-argument
     * constructor passes null for it.
     */
    ConnectionOptions(String preferenceNameSuffix, File driverDirectory, Checker<String> uniqueIdChecker) {
        super(ServerDatabasePlugin.class, preferenceNameSuffix);
        ConnectionMethodOptions db = new DirectConnectionOptions(preferenceNameSuffix, driverDirectory, uniqueIdChecker);
        ConnectionMethodOptions server = new ServerConnectionOptions(preferenceNameSuffix);

        // The child pages are registered under the same keys that the chooser's value holds, which
        // is how getSelectedMethod finds them again.
        addChildOptions(DIRECT_METHOD, "Direct SQL Connection", "", db);
        addChildOptions(SERVER_METHOD, "Geneious Server Database", "", server);

        List<String> methodLabels = Collections.emptyList();
        methodChooser = addChildOptionsPageChooser("method", "Connection Method:", methodLabels, Options.PageChooserType.BUTTONS, false);
        connectOnStartupOption = addBooleanOption("connectOnStartup", "Connect account on start up", true);
    }

    ConnectionMethodOptions getSelectedMethod() {
        // The chooser's value names a child page key; if no child has that key, or the child is
        // not a ConnectionMethodOptions, an IllegalStateException is thrown.
        Options maybe = getChildOptions().get(methodChooser.getValue().toString());
        if(maybe != null && maybe instanceof ConnectionMethodOptions) {
            return ((ConnectionMethodOptions)maybe);
        } else {
            throw new IllegalStateException("At least one ConnectionMethodOptions should have been chosen");
        }
    }

    String getIdentifier() {
        return getSelectedMethod().getIdentifier();
    }

    String getUsername() {
        // The username is read straight from the protected userOption field of the selected
        // method.
        return (String)getSelectedMethod().userOption.getValue();
    }

    String getHost() {
        return getSelectedMethod().getHost();
    }

    String getDatabaseName() {
        return getSelectedMethod().getDatabaseName();
    }

    boolean isServerConnection() {
        // The stored key is compared with SERVER_METHOD, not with the button label "Geneious
        // Server Database".
        return methodChooser.getValueAsString().equals(SERVER_METHOD);
    }

    boolean isConnectOnStartup() {
        return (Boolean)connectOnStartupOption.getValue();
    }

    ServerDatabaseBackend createBackend(DatabaseExceptionHandler exceptionHandler) throws DatabaseServiceException {
        // Each call delegates to whichever method is selected at that moment, so changing the
        // chooser changes which kind of backend is built.
        return getSelectedMethod().createBackend(exceptionHandler);
    }
}
