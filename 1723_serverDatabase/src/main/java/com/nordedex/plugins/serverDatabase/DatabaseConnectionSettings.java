/*
 * Holds the parameters for a direct database connection, with every null replaced by an empty
 * string so the getters never return null. isValid checks the vendor name and required fields
 * before use. equals and hashCode compare all parameters except the SSL flag.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.logging.Log;

import java.util.Arrays;
import java.util.Objects;

public class DatabaseConnectionSettings {

    private String host;
    private String databaseName;
    private String vendor;
    private String password;
    private String schema;
    private String useSsl;

    public DatabaseConnectionSettings(String hostName, String databaseName, String vendor, String password, String schema, String useSsl) {
        this.host = nullToEmpty(hostName);
        this.databaseName = nullToEmpty(databaseName);
        this.vendor = nullToEmpty(vendor);
        this.password = nullToEmpty(password);
        this.schema = nullToEmpty(schema);
        this.useSsl = nullToEmpty(useSsl);
    }

    public static DatabaseConnectionSettings fromOptions(ConnectionOptions connectionOptions) {
        DirectConnectionOptions options = (DirectConnectionOptions) connectionOptions.getDirectConnectionOptions();
        // The vendor is stored by its enum name and the SSL flag as the text true or false, which
        // isUseSsl parses back.
        return new DatabaseConnectionSettings(options.getHostName(), options.getDatabaseName(), options.getVendor().name(), options.getPassword(), (String)options.schemaOption.getValue(), String.valueOf(options.isUseSsl()));
    }

    private boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    private String nullToEmpty(String str){
        return  isNotEmpty(str) ? str : "";
    }


    /**
     * Valid only when vendor is the exact name of a DatabaseVendor constant, host and database
     * name are set, and a schema is set for MYSQL. A vendor written as mysql in lower case fails
     * valueOf and logs the accepted names.
     */
    public boolean isValid() {
        if(isNotEmpty(vendor)) {
            DatabaseVendor databaseVendor;
            try {
                databaseVendor = DatabaseVendor.valueOf(vendor);
            } catch (IllegalArgumentException e) {
                Log.warning("The database type '" + getVendor() + "' was not recognized, please use one of: " +
                        Arrays.toString(DatabaseVendor.values()) + "\n" + e.getMessage());
                return false;
            }
            if (databaseVendor == DatabaseVendor.MYSQL && !isNotEmpty(this.schema)){
                return false;
            }
        } else {
            return false;
        }
        return isNotEmpty(host) && isNotEmpty(databaseName);
    }

    /**
     * Password and schema do not count here, so settings holding only a password report no value.
     */
    public boolean hasAnyValue(){
        return isNotEmpty(host) || isNotEmpty(databaseName) || isNotEmpty(vendor);
    }

    public String getHost() {
        return host;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getVendor() {
        return vendor;
    }

    public String getPassword() {
        return password;
    }

    public boolean hasPassword(){
        return isNotEmpty(getPassword());
    }

    public boolean isUseSsl() {
        // Anything but true, ignoring case, reads as false, including the empty string.
        return Boolean.parseBoolean(this.useSsl);
    }

    public String getSchema() {
        return schema;
    }

    public boolean hasSchema(){
        return isNotEmpty(getSchema());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DatabaseConnectionSettings that = (DatabaseConnectionSettings) o;
        // The null checks always pass, since the constructor stores empty strings instead of null.
        // useSsl is left out here and in hashCode, which keeps the two consistent.
        if (host != null && !host.equals(that.getHost()))
            return false;
        if (databaseName != null && !databaseName.equals(that.getDatabaseName()))
            return false;
        if (vendor != null && !vendor.equals(that.getVendor()))
            return false;
        if (password != null && !password.equals(that.getPassword()))
            return false;
        if (schema != null && !schema.equals(that.getSchema()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, databaseName, vendor, password, schema);
    }
}
