/*
 * Checks that a database reached through a connection pool can serve as a shared database, and
 * builds the schema when the database is empty. testConnection borrows one connection and runs the
 * checks in order: it verifies or creates the schema, asks SchemaManager for schema problems,
 * repairs the next_table_id counters, prepares file data, checks the file storage flag, then runs
 * the HSQL and connection security checks. Each step runs only if the ones before it found nothing
 * wrong. Failures come back as a message string rather than an exception, except an
 * UnsupportedOperationException that is not a driver mismatch. Each helper that borrows its own
 * connection hands it back in a finally block.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationName;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

public class DatabaseSetup {

    /**
     * @param pool The connection pool to test.
     * @return An error message if the connection test failed. Else null
     */
    public static String testConnection(ConnectionPool pool) {
        // Passes false, so the database is checked as a direct client connection: the empty-schema
        // prompt is shown and file-system storage is rejected.
        return testConnection(pool, false);
    }

    /**
     * Returns null only when every check passes. The first problem found is the one reported,
     * because later checks run only while errorMessage is still null.
     */
    public static String testConnection(ConnectionPool pool, boolean isFileService) {
        String errorMessage = null;
        ConnectionWrapper connection =null;
        try {
            connection = pool.getConnection();
            if (!verifyOrCreateSchema(pool.getVendor(), connection, isFileService)) {
                errorMessage = "Your database is not set up correctly for use with " + ApplicationName.getDisplayName() + ".";
            } else {
                errorMessage = SchemaManager.getSchemaProblem(connection);
                if(errorMessage == null) {
                    // These repairs run only after the schema has been verified, because they read
                    // next_table_id and metadata and would fail on a database with missing tables.
                    correctNextTableIds(pool);
                    DatabaseFileData.prepare(pool);
                    errorMessage = checkFileStorageMode(connection, isFileService);
                    if (pool.getVendor() == DatabaseVendor.HSQL && !TestGeneious.isRunningTest()) {
                        String hsqlCheckMessage = pool.checkHsqlConnection(connection);
                        // An earlier file storage message takes priority over the HSQL check
                        // result. The HSQL check is skipped under tests.
                        errorMessage = errorMessage == null ? hsqlCheckMessage : errorMessage;
                    }
                }
            }

            // The security check runs even when the schema step produced no message, but never
            // overwrites an earlier error.
            if(errorMessage == null && ConnectionSecurityChecker.isSupported(pool.getVendor())) {
                String userName = pool.getUserName();
                ConnectionSecurityChecker checker = new ConnectionSecurityChecker(userName, ConnectionSecurity.forPool(pool));
                if(checker.hasProblem()) {
                    errorMessage = checker.getProblemMessage();
                }
            }

            Logs.info("Connection succeeded for server " + pool + ", driver " + pool.getDriver());
        } catch (SQLException e) {
            boolean hasTrustCert;
            // A security-related failure is recognised only if the pool was configured with
            // sslMode or, failing that, trustServerCertificate, and the driver reports a missing
            // certification path. Any other SQLException becomes a generic connection error.
            String trustCert = pool.properties.getProperty("sslMode");
            hasTrustCert = trustCert != null;

            if(!hasTrustCert) {
                trustCert = pool.properties.getProperty("trustServerCertificate");
                hasTrustCert = trustCert != null;
            }

            if(hasTrustCert && e.getMessage().contains("unable to find valid certification path to requested target")) {
                errorMessage = "Connected to the database but could not meet the Connection Security requirements. Either change the Connection Security level or provide the server certificate to this client.";
            } else {
                errorMessage = "An error occurred while connecting to this account: " + e.getMessage();

            }
        } catch (UnsupportedOperationException ex) {
            // Only driver-incompatibility messages are turned into a returned error. Any other
            // UnsupportedOperationException propagates, but the finally block still returns the
            // connection.
            if(ex.getMessage() != null && ex.getMessage().contains("is not supported by this driver")) {
                errorMessage = "Driver is incompatible: " + ex.getMessage();
            } else {
                throw ex;
            }
        }  finally {
            pool.returnConnection(connection);
        }

        return errorMessage;
    }

    /**
     * Returns a message only for a direct connection where the metadata row exists and its value
     * is exactly "true". A missing row, any other value, or a file service connection gives null.
     */
    private static String checkFileStorageMode(ConnectionWrapper connection, boolean isFileService) throws SQLException {
        PreparedStatementWrapper statement = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        String key = "store_document_file_data_on_server_file_system_rather_than_database";
        statement.setObject(1, key);
        ResultSet result = statement.executeQuery();
        if (result.next() && !isFileService) {
            // The comparison is case-sensitive against Boolean.TRUE.toString(), so a stored "TRUE"
            // does not block the connection.
            if (Boolean.TRUE.toString().equals(result.getString("value"))) {
                return "The database you are connecting to is not compatible with the direct connection method.  Use the server connection method.\n\n" +
                        "<b>Reason</b>: <i>" + key + "</i> is set to true.\n\n" +
                        "Contact your administrator for help.";
            }
        }
        return null;
    }

    /**
     * Raises the stored next_id for g_user and g_group to the current maximum id when the counter
     * has fallen behind. For example, max id 12 with next_id 9 updates next_id to 12, while
     * next_id 12 or 15 is left unchanged. This method holds its own pooled connection while
     * getMaxIdInTable borrows another, so the pool lends out several connections at once besides
     * the caller's.
     */
    private static void correctNextTableIds(ConnectionPool pool) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            PreparedStatementWrapper next_table_id = connection.prepareStatement("SELECT * FROM next_table_id");
            ResultSet resultSet = next_table_id.executeQuery();

            while(resultSet.next()) {
                String tableName = resultSet.getString("table_name");
                // Rows for all other tables are skipped. As a result, only these two fixed names
                // ever reach the SQL string built in getMaxIdInTable.
                if(!Arrays.asList("g_user", "g_group").contains(tableName)) {
                    continue;
                }
                int maxId = getMaxIdInTable(pool, tableName);
                int nextId = resultSet.getInt("next_id");

                if(maxId > nextId) {
                    PreparedStatementWrapper statement = connection.prepareStatement(
                            "UPDATE next_table_id SET next_id = ? WHERE table_name = ?");
                    statement.setObject(1, maxId);
                    statement.setObject(2, tableName);
                    int updated = statement.executeUpdate();
                    // table_name is expected to be unique in next_table_id. Any other row count
                    // aborts with an exception instead of leaving the counters in an unknown
                    // state.
                    if(updated != 1) {
                        throw new IllegalStateException("Updated " + updated + " rows when correcting next_table_id, only expected to update 1");
                    }
                }
            }
        } finally {
            pool.returnConnection(connection);
        }
    }

    private static int getMaxIdInTable(ConnectionPool pool, String tableName) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = pool.getConnection();
            ResultSet resultSet = connection.executeQuery("SELECT Max(id) FROM " + tableName);
            resultSet.next();
            // On an empty table, MAX(id) is SQL NULL and getInt returns 0, so the caller's maxId >
            // nextId test fails and no update happens.
            int len = resultSet.getInt(1);
            resultSet.close();
            return len;
        } finally {
            pool.returnConnection(connection);
        }
    }

    /**
     * @return True if the schema was verified correctly, false if it could not be verified and the operation should be cancelled.
     * @throws java.sql.SQLException If there was a problem creating the schema.
     */
    private static boolean verifyOrCreateSchema(DatabaseVendor vendor, ConnectionWrapper connection, boolean isFileService) throws SQLException {
        String schemaVersion;
        try {
            // A null version is treated as an empty database that needs setting up. Otherwise the
            // version is checked by SchemaManager.
            schemaVersion = SchemaManager.getSchemaVersion(connection, vendor);
            if (schemaVersion == null) {
                // File services and test runs skip the confirmation and go straight to running the
                // setup scripts.
                if (!isFileService && !TestGeneious.isRunningTest()) {
                    Dialogs.DialogIcon icon = Dialogs.DialogIcon.QUESTION;
                    String message = ApplicationName.getName() + " has detected that the database you are connecting to is empty.  " +
                            "The database will now be set up for use with " + ApplicationName.getName() + ".\n\nIs this OK?";
                    // Oracle skips the existing-table scan and keeps the plain question prompt.
                    // For other vendors, any existing tables turn the prompt into a warning.
                    if(vendor != DatabaseVendor.ORACLE){
                        Set<String> tablesAlreadyExisting = SchemaManager.getExistingTableNames(connection, vendor);
                        if (!tablesAlreadyExisting.isEmpty()) {
                            // The presence of both an extraction and a plate table is taken as a
                            // sign of a LIMS database, which gets its own warning text.
                            boolean looksLikeLims = tablesAlreadyExisting.contains("extraction") && tablesAlreadyExisting.contains("plate");
                            icon = Dialogs.DialogIcon.WARNING;
                            message = "<strong>Non-empty database detected, set up database anyway?</strong><br><br>";
                            if (looksLikeLims) {
                                message += "The database you're connecting to looks like a Biocode LIMS database.  The LIMS is not a Shared Database.<br><br>" +
                                        "Refer to <a href=\"http://software.mooreabiocode.org\">the Moorea Biocode Website</a> for instructions for connecting to the LIMS. "
                                          + "If you choose to continue the database will be set up as a Shared Database for sharing documents but this may "
                                          + "conflict with other uses of the database.";
                            } else {
                                message += ApplicationName.getName() + " has detected that the database you are connecting to is not empty but does not contain the correct tables for a Geneious Shared Database. " +
                                        ApplicationName.getName() + " will now set up new tables. This may create conflicts if another system or program relies on this database.";
                            }
                            message += "<br><br>Are you sure you wish to continue?";
                        }
                    }

                    boolean result = Dialogs.showYesNoDialog(
                            message, ApplicationName.getName() + " Shared Database Setup",
                            null,
                            icon
                    );
                    // If the user declines, false is returned and testConnection reports the
                    // database as not set up correctly.
                    if (!result) {
                        return false;
                    }
                }
                return runSetupScripts(vendor, connection);
            } else {
                return SchemaManager.verifySchemaVersion(schemaVersion, vendor, connection, isFileService);
            }
        } catch (UnknownSchemaVersionException e) {
            String message = "Unknown Schema: The following required tables are missing from your database: "+ StringUtilities.humanJoin(e.namesOfMissingTables) +". " +
                    "This should never happen. If it is acceptable to you to lose your data, you can let the administrator reset the database. Otherwise, "
                    + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON
                    + " for help, specifying this error message and the versions of " + ApplicationName.getName() + " from which you have recently upgraded." ;
            // File services have no user interface, so the message is printed to standard output
            // instead of shown in a dialog. Either way, false stops the connection test.
            if (isFileService) {
                System.out.println(message);
            } else {
                Dialogs.showMessageDialog(message, "Tables Missing from Database", null, Dialogs.DialogIcon.WARNING);
            }
            return false;
        }
    }

    private static boolean runSetupScripts(DatabaseVendor vendor, ConnectionWrapper connection) throws SQLException {
        String errorMessage;

        try {
            // The script file is chosen by vendor from the plugin's resource directory. A
            // SQLException from the script is not caught here and reaches testConnection as a
            // connection error.
            SqlScriptRunner.runScript(connection, vendor, new File(ServerDatabasePlugin.getResourceDirectory(), getSetupScriptName(vendor)), false);
            
            // Records the running version under versionWhenIndexRebuilt right after the schema is
            // created.
            DirectAccessor.setMetadataValue(connection, "versionWhenIndexRebuilt", Geneious.getVersion());
            return true;
        } catch (FileNotFoundException e) {
            errorMessage = e.getMessage() + " For help resolving this issue, "+ PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON;
        } catch(IOException e) {
            errorMessage = "There was a problem while reading the database setup scripts.  Please try again. For help resolving this issue, "+ PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON;
        } catch(DatabaseServiceException e) {
            errorMessage = "There was a problem while reading the database setup scripts.  Please try again. For help resolving this issue, "+ PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON;
        }

        // Every caught failure shows a dialog and returns false, even for file services.
        Dialogs.showMessageDialog(errorMessage, "Database setup failed", null, Dialogs.DialogIcon.INFORMATION);
        return false;
    }

    /**
     * MySQL and MariaDB share one script. Any vendor not listed throws instead of falling back to
     * a default script.
     */
    static String getSetupScriptName(DatabaseVendor vendor) {
        if(vendor.equals(DatabaseVendor.MYSQL) || vendor.equals(DatabaseVendor.MARIADB)) {
            return "db_mysql.sql";
        } else if(vendor.equals(DatabaseVendor.POSTGRESQL)) {
             return "db_postgresql.sql";
        } else if(DatabaseVendor.isMicrosoftSqlServer(vendor)){
             return "db_sqlServer.sql";
        } else if(vendor.equals(DatabaseVendor.ORACLE)){
            return "db_oracle.sql";
        } else if(vendor.equals(DatabaseVendor.HSQL)){
            return "db_hsql.sql";
        } else {
            throw new RuntimeException("Unsupported vendor selected");
        }
    }
}
