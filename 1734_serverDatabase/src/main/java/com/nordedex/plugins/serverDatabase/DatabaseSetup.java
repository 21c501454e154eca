/*
 * Validates a direct database connection and prepares it for use. It creates the schema on an
 * empty database after asking the user, or upgrades an existing schema, and then runs the
 * compatibility checks and corrections. validateAccountSetup runs these steps in order on one
 * pooled connection and returns null when all of them pass, or a message describing the first
 * problem. Schema creation runs the vendor-specific SQL script from the setup scripts directory
 * and records the product version in metadata. The id counters for users and groups are raised to
 * the largest existing id whenever they lag behind it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Branding;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

/**
 * Holds no state; every member is static.
 */
public class DatabaseSetup {
    /**
     *
     * @param connectionPool used to get details of the database connection
     * @return
     *      null if valid.
     */
    public static String validateAccount(ConnectionPool connectionPool) {
        // Behaves like validateAccountSetup with dialogs allowed.
        return validateAccountSetup(connectionPool, false);
    }

    /**
     * Checks if a database is set up correctly to use with Geneious
     * @param connectionPool used to get details of the database connection
     * @param suppressDialogs true if no GUI prompts should be shown
     * @return null if valid or description of problem with database setup
     */
    public static String validateAccountSetup(ConnectionPool connectionPool, boolean suppressDialogs) {
        ConnectionWrapper connection = null;
        String reason;
        try {
            connection = connectionPool.getConnection();
            // A false result means the user declined setup, the schema was unknown, or setup or
            // upgrade reported false; in that case the later checks are skipped.
            boolean setup = ensureDatabaseSetup(connectionPool.getVendor(), connection, suppressDialogs);
            if(!setup) {
                reason = "Your database is not set up correctly for use with "+ Branding.getFullProductName()+".";
            }
            else {
                reason = DatabaseSchemaUpgrader.getIncompatibilityMessage(connection);
                // The remaining steps run only for a compatible schema.
                if(reason == null) {
                    correctNextTableIds(connectionPool);
                    ElementTreeLoader.initialize(connectionPool);
                    reason = checkDirectConnectionCompatible(connection, suppressDialogs);
                    // HSQL preparation is skipped under tests.
                    if(connectionPool.getVendor() == DatabaseVendor.HSQL) {
                        if(!TestGeneious.isRunningTest()) {
                            connectionPool.prepareHsqlDatabase(connection);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors are returned as a message rather than thrown, and the finally block still
            // releases the connection.
            return "An error occurred while connecting this account: "+e.getMessage();
        }
        catch (UnsupportedOperationException e) {
            // Only driver-capability errors are turned into a message; any other
            // UnsupportedOperationException propagates to the caller.
            if(e.getMessage() != null && e.getMessage().contains("is not supported by this driver")) {
                return "Driver is incompatible: "+e.getMessage();
            }
            else {
                throw e;
            }
        } finally {
            // Runs on every path, including when getConnection threw and connection is still null.
            connectionPool.releaseConnection(connection);
        }
        return reason;
    }

    /**
     * Returns a message only when the metadata flag exists with the value "true" and dialogs are
     * allowed, so with suppressDialogs this check always passes.
     */
    private static String checkDirectConnectionCompatible(ConnectionWrapper connection, boolean suppressDialogs) throws SQLException {
        PreparedStatementWrapper stmt = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        stmt.setObject(1, "store_document_file_data_on_server_file_system_rather_than_database");
        ResultSet results = stmt.executeQuery();
        if(results.next() && !suppressDialogs && Boolean.TRUE.toString().equals(results.getString("value"))) {
            return "The database you are connecting to is not compatible with the direct connection method.  Use the server connection method.\n\n" +
                    "<b>Reason</b>: <i>store_document_file_data_on_server_file_system_rather_than_database</i> is set to true.\n\n" +
                    "Contact your administrator for help.";
        }
        return null;
    }

    /**
     * Uses its own pooled connection, and getMaxId takes another one for each table, so two
     * connections are held at the same time.
     */
    private static void correctNextTableIds(ConnectionPool connectionPool) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            ResultSet results = connection.prepareStatement("SELECT * FROM next_table_id").executeQuery();
            while(results.next()) {
                String table = results.getString("table_name");
                // Only the g_user and g_group counters are checked; rows for other tables are left
                // alone.
                boolean correct = Arrays.asList("g_user","g_group").contains(table);
                if(!correct) {
                    continue;
                }
                int max = getMaxId(connectionPool, table);
                int next = results.getInt("next_id");
                // Example: g_user has Max(id) 42 and next_id 40, so next_id becomes 42. When
                // next_id is already 42 or more, nothing is written.
                if(max > next) {
                    PreparedStatementWrapper update = connection.prepareStatement("UPDATE next_table_id SET next_id = ? WHERE table_name = ?");
                    update.setObject(1, max);
                    update.setObject(2, table);
                    int updatedRows = update.executeUpdate();
                    // This IllegalStateException is not an SQLException, so validateAccountSetup
                    // does not catch it.
                    if(updatedRows != 1) {
                        throw new IllegalStateException("Updated "+updatedRows+" rows when correcting "+"next_table_id"+", only expected to update 1");
                    }
                }
            }
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private static int getMaxId(ConnectionPool connectionPool, String table) throws SQLException {
        ConnectionWrapper connection = null;
        try {
            connection = connectionPool.getConnection();
            // The table name is concatenated into the SQL, and the only caller passes one of the
            // two fixed names.
            ResultSet resultSet = connection.executeQuery("SELECT Max(id) FROM "+table);
            resultSet.next();
            // On an empty table Max(id) is SQL NULL, which getInt reads as 0, so no correction is
            // made.
            int result = resultSet.getInt(1);
            resultSet.close();
            return result;
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * A null schema version means no schema exists. Oracle skips the table inspection, so its
     * prompt is always the plain empty-database text.
     */
    private static boolean ensureDatabaseSetup(DatabaseVendor dbVendor, ConnectionWrapper db, boolean suppressDialogs) throws SQLException {
        try {
            String version = DatabaseSchemaUpgrader.getSchemaVersion(db, dbVendor);
            if(version == null) {
                if(!suppressDialogs && !TestGeneious.isRunningTest()) {
                    Dialogs.DialogIcon dialogIcon = Dialogs.DialogIcon.QUESTION;
                    String message = Branding.getProductName() + " has detected that the database you are connecting to is empty.  The database will now be set up for use with " + Branding.getProductName() + ".\n\n" +
                            "Is this OK?";
                    if(dbVendor != DatabaseVendor.ORACLE){
                        Set<String> tableNames = DatabaseSchemaUpgrader.getTableNames(db, dbVendor);
                        if(!tableNames.isEmpty()) {
                            // Tables named extraction and plate together select the alternative
                            // warning text.
                            boolean probablyLIMS = tableNames.contains("extraction") && tableNames.contains("plate");
                            dialogIcon = Dialogs.DialogIcon.WARNING;
                            String warning = "<strong>Non-empty database detected, set up database anyway?</strong><br><br>";
                            if(probablyLIMS){
                                warning += "The database you're connecting to looks like a Biocode LIMS database.  The LIMS is not a Shared Database." +
                                        "<br><br>" +
                                        "Refer to <a href=\"http://software.mooreabiocode.org\">the Moorea Biocode Website</a> for instructions for connecting to the LIMS. " +
                                        "If you choose to continue the database will be set up as a Shared Database for sharing documents but this may conflict with other uses of the database.";
                            }
                            else{
                                warning += Branding.getProductName() + " has detected that the database you are connecting to is not empty but does not contain the correct tables for a Geneious Shared Database. " +
                                        Branding.getProductName() + " will now set up new tables. " +
                                        "This may create conflicts if another system or program relies on this database.";
                            }
                            message = warning+"<br><br>Are you sure you wish to continue?";
                        }
                    }
                    boolean setupDatabase = Dialogs.showYesNoDialog(message, Branding.getProductName() + " Shared Database Setup", null, dialogIcon);
                    // Declining leaves the database untouched and reports that setup failed.
                    if(!setupDatabase) {
                        return false;
                    }
                }
                // Under tests or with dialogs suppressed, the scripts run without asking.
                return runSetupScripts(dbVendor, db);
            }
            // An existing schema goes to the upgrader, which receives suppressDialogs for its own
            // prompts.
            return DatabaseSchemaUpgrader.upgradeDatabase(version, dbVendor, db, suppressDialogs);
        } catch (UnknownSchemaVersionException e) {
            String message = "Unknown Schema: The following required tables are missing from your database: "+ StringUtilities.humanJoin(e.namesOfMissingTables) +". This should never happen. "+
                    "If it is acceptable to you to lose your data, you can let the administrator reset the database. Otherwise, " +
                    "please use the Support button in the Geneious toolbar to contact us" +
                    " for help, specifying this error message and the versions of "+ Branding.getProductName() +" from which you have recently upgraded.";
            // With dialogs suppressed, the message goes to standard output instead of a dialog; in
            // both cases the method returns false.
            if(suppressDialogs) {
                System.out.println(message);
            }
            else {
                Dialogs.showMessageDialog(message, "Tables Missing from Database", null, Dialogs.DialogIcon.WARNING);
            }
        }
        return false;
    }

    /**
     * Creates all tables and stored procedures required for a database to be used with Geneious.
     * @param dbVendor Database used for lookup of SQL files from
     * @param db Connection to the database
     * @return true if the database was set up successfully, otherwise false
     * @throws SQLException if there was a database problem while creating tables or procedures
     */
    private static boolean runSetupScripts(DatabaseVendor dbVendor, ConnectionWrapper db) throws SQLException {
        try {
            SetupScriptRunner.runScript(db, dbVendor, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), getSetupScriptName(dbVendor)), false);
            // Records the running product version under versionWhenIndexRebuilt once the script
            // has completed.
            DirectAccessor.writeMetadata(db, "versionWhenIndexRebuilt", Geneious.getVersion());
            return true;
        } catch (IOException | DatabaseServiceException e) {
            // A missing script file shows its own message, while other read or service errors show
            // a generic one. This dialog is shown without checking suppressDialogs.
            Dialogs.showMessageDialog((e instanceof FileNotFoundException ?
                    e.getMessage() : "There was a problem while reading the database " +
                    "setup scripts.  Please try again.") + " For help resolving this issue, " +
                    "please use the Support button in the Geneious toolbar to contact us", "Database setup failed",
                    null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
    }

    /**
     * Returns the file name of the SQL setup script used for creating tables & stored procedures
     * @param dbVendor Database used for lookup of SQL files from
     * @return The file name of the SQL setup script
     */
    static String getSetupScriptName(DatabaseVendor dbVendor) {
        // MySQL and MariaDB share one script, and any vendor not listed here throws
        // RuntimeException.
        if(dbVendor.equals(DatabaseVendor.MYSQL) || dbVendor.equals(DatabaseVendor.MARIADB)){
            return "db_mysql.sql";
        }
        else if(dbVendor.equals(DatabaseVendor.POSTGRESQL)){
            return "db_postgresql.sql";
        }
        else if(dbVendor.equals(DatabaseVendor.SQL_SERVER)){
            return "db_sqlServer.sql";
        }
        else if(dbVendor.equals(DatabaseVendor.ORACLE)){
            return "db_oracle.sql";
        }
        else if(dbVendor.equals(DatabaseVendor.HSQL)){
            return "db_hsql.sql";
        }
        else{
            throw new RuntimeException("Unsupported vendor selected");
        }
    }
}
