/*
 * Abstract base for one way of connecting to the database. Each subclass stores its values in the
 * server plugin's preferences under the given suffix and gets username and password fields.
 * Subclasses supply the database name, server address and host, and create the backend.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;

import java.util.regex.Pattern;

/**
 * Base class for defining options for connecting to a database for the Geneious Server Plugin.
 */
public abstract class ConnectionMethodOptions extends Options {
    protected final StringOption userOption;
    protected final PasswordOption passwordOption;

    protected ConnectionMethodOptions(String preferenceNameSuffix) {
        super(ServerDatabasePlugin.class, preferenceNameSuffix);
        userOption = addStringOption("user", "Username:", "");
        passwordOption = (PasswordOption) addCustomOption(new PasswordOption("password", "Password:", false));
    }

    public final String getIdentifier() {
        // Slashes become underscores and commas are removed, so user "u" with server address
        // "h/db,2" gives "u@h_db2".
        return ((String)userOption.getValue() + "@" + getServerAddress()).replaceAll("/", "_").replaceAll(Pattern.quote(","), "");
    }

    protected abstract String getDatabaseName();

    protected abstract String getServerAddress();

    protected abstract String getHost();

    protected abstract ServerDatabaseBackend createBackend(DatabaseExceptionHandler exceptionHandler) throws DatabaseServiceException;
}
