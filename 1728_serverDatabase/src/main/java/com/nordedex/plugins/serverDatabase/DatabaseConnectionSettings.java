/*
 * Holds a server database's connection details as immutable values normalised in the constructor.
 * Null or whitespace-only text becomes "", and the port becomes an Integer or null. isValid
 * requires a type naming a DatabaseVendor constant plus a host and a database name. isAnySet only
 * asks whether any of those three was filled in. Equality and hashing cover host, database name,
 * type, user and password, but not port, SSL flag or options.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.Arrays;
import java.util.Objects;

public class DatabaseConnectionSettings {
    private final String host;
    private final Integer port;
    private final String databaseName;
    private final String databaseType;
    private final String user;
    private final String password;
    private final String useSsl;
    private final String options;

    public DatabaseConnectionSettings(String host, String databaseName, String databaseType, String user, String password, String useSsl, String port, String options) {
        this.host = emptyIfBlank(host);
        this.databaseName = emptyIfBlank(databaseName);
        this.databaseType = emptyIfBlank(databaseType);
        this.user = emptyIfBlank(user);
        this.password = emptyIfBlank(password);
        this.useSsl = emptyIfBlank(useSsl);
        // Null or unparsable text yields null; "5432" gives 5432, but " 5432" is not trimmed,
        // fails to parse and also yields null.
        this.port = parsePort(port);
        this.options = emptyIfBlank(options);
    }

    /**
     * Whitespace-only text counts as blank, so "  " is treated like null.
     */
    private boolean isNonBlank(String string) {
        return string != null && !string.trim().isEmpty();
    }

    private String emptyIfBlank(String string) {
        return isNonBlank(string) ? string : "";
    }

    private Integer parsePort(String port) {
        try {
            return port == null ? null : Integer.parseInt(port);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty type returns false without logging. Any other type must equal a DatabaseVendor
     * constant name exactly, because valueOf is case-sensitive. A mismatch is logged with the
     * accepted names before returning false.
     */
    public boolean isValid() {

        if (!isNonBlank(this.databaseType)) {
            return false;
        }

        try {
            DatabaseVendor.valueOf(this.databaseType);
        } catch (IllegalArgumentException ex) {
            Logs.info("The database type '" + getDatabaseType() +  "' was not recognized, please use one of: " + Arrays.toString(DatabaseVendor.values()) + "\n" + ex.getMessage());
            return false;
        }
        return isNonBlank(this.host) && isNonBlank(this.databaseName);
    }

    public boolean isAnySet() {
        return isNonBlank(this.host) || isNonBlank(this.databaseName) || isNonBlank(this.databaseType);
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public String getUser() {
        return user;
    }

    public boolean hasUser() {
        return isNonBlank(this.getUser());
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a blank or unrecognised setting
     * means no SSL.
     */
    public boolean isSsl() {
        return Boolean.parseBoolean(useSsl);
    }

    public String getPassword() {
        return password;
    }

    public String getOptions() {
        return options;
    }

    public boolean hasPassword() {
        return isNonBlank(this.getPassword());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DatabaseConnectionSettings that = (DatabaseConnectionSettings) o;
        // The constructor never stores null in these fields, so each check compares the normalised
        // strings directly.
        if (this.host != null && !this.host.equals(that.getHost())) {
            return false;
        }
        if (databaseName != null && !databaseName.equals(that.getDatabaseName())) {
            return false;
        }
        if (databaseType != null && !databaseType.equals(that.getDatabaseType())) {
            return false;
        }
        if (user != null && !user.equals(that.getUser())) {
            return false;
        }
        if (password != null && !password.equals(that.getPassword())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping equal settings in the same
        // hash bucket.
        return Objects.hash(host, databaseName, databaseType, user, password);
    }
}
