/*
 * Holds the saved settings for connecting to a server database: a direct SQL page and a database
 * server page, picked with a button chooser, plus a connect-on-startup flag that defaults to true.
 * Every getSelectedMethod accessor and createConnection goes through getSelectedMethodOptions,
 * which looks up the child page whose key equals the chooser's current value and delegates to it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerConnectionOptions;
import com.nordedex.utilities.ValueSource;

import java.io.File;
import java.util.Collections;

class ConnectionOptions extends Options {


    /**
     * Its value is the key of a child page, so it has to match DIRECT_OPTION_KEY or
     * SERVER_OPTION_KEY for the lookup in getSelectedMethodOptions to succeed.
     */
    final Option methodChooser;

    private final BooleanOption connectOnStartup;


    ConnectionOptions(String exactFileName, File saveLocation) {
        this(exactFileName, saveLocation, null);
    }

    ConnectionOptions(String exactFileName, File saveLocation, ValueSource<String> customFields) {
        super(ServerDatabasePlugin.class, exactFileName);

        DirectConnectionOptions directOptions = new DirectConnectionOptions(exactFileName, saveLocation, customFields);
        ServerConnectionOptions serverOptions = new ServerConnectionOptions(exactFileName);

        // The keys given here are the ones getSelectedMethodOptions looks up, so renaming one
        // breaks method selection.
        addChildOptions(DIRECT_OPTION_KEY, "Direct SQL Connection", "", directOptions);
        addChildOptions(SERVER_OPTION_KEY, "Geneious Database Server", "", serverOptions);
        methodChooser = addChildOptionsPageChooser("method", "Connection Method:", Collections.emptyList(), Options.PageChooserType.BUTTONS, false);


        connectOnStartup = addBooleanOption("connectOnStartup", "Connect account on start up", true);
    }

    /**
     * Throws IllegalStateException if the chooser names no child page, or a child page that is not
     * a ConnectionMethodOptions.
     */
    ConnectionMethodOptions getSelectedMethodOptions() {
        Options options = getChildOptions().get(methodChooser.getValue().toString());
        if (options == null || !(options instanceof ConnectionMethodOptions)) {
            throw new IllegalStateException("At least one ConnectionMethodOptions should have been chosen");
        }
        return (ConnectionMethodOptions) options;
    }

    String getSelectedMethodText() {
        return getSelectedMethodOptions().getText();
    }

    String getSelectedMethodValue() {
        // Casts the selected method's value option to String, so a value of another type fails
        // with ClassCastException.
        return (String) getSelectedMethodOptions().valueOption.getValue();
    }

    String getSelectedMethodDetails() {
        return getSelectedMethodOptions().getDetails();
    }

    String getSelectedMethodSummary() {
        return getSelectedMethodOptions().getSummary();
    }

    boolean isConnectOnStartup() {
        return connectOnStartup.getValue();
    }


    /**
     * The connection is built by whichever method is selected at the moment of the call.
     */
    ServerDatabaseApi createConnection(ExceptionTranslator exceptionTranslator) throws DatabaseServiceException {
        return getSelectedMethodOptions().createConnection(exceptionTranslator);
    }

    public static final String SERVER_OPTION_KEY = "server";
    public static final String DIRECT_OPTION_KEY = "direct";

}
