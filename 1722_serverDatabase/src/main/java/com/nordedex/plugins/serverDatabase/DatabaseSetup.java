/*
 * Checks that a database is ready for use and prepares it, returning a problem message or null. On
 * the thread's connection it verifies the schema, which may ask the user and run the vendor's
 * setup script, then runs the schema check. Next it raises the next_table_id entries for g_user
 * and g_group to at least their max ids and corrects large object permissions. Finally it rejects
 * databases flagged to store file data on the server file system, and starts an HSQL server for
 * embedded HSQL outside tests. Helpers call getConnection on the same thread, so they reuse the
 * caller's wrapper through nesting.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.PluginUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class DatabaseSetup {

    /**
     * Equivalent to passing promptIfEmpty as false.
     */
    public static String checkSetup(DatabaseConnectionSource connectionSource) {
        return checkSetup(connectionSource, false);
    }

    /**
     * Returns null when the database is usable, otherwise a message. A SQLException becomes a
     * message, and so does an UnsupportedOperationException whose text contains "is not supported
     * by this driver"; other such exceptions are rethrown. The connection is released in every
     * case.
     */
    public static String checkSetup(DatabaseConnectionSource connectionSource, boolean promptIfEmpty) {

        String problem = null;
        ConnectionWrapper c = null;
        try {
            c = connectionSource.getConnection();
            if (!verifySchema(connectionSource.getVendor(), c, promptIfEmpty)) {
                problem = "Your database is not set up correctly for use with " + ProductInfo.getFullProductName() + '.';
            } else {
                problem = SchemaManager.checkSchema(c);
                if (problem == null) {
                    // Runs only after the schema check passes; it shares c's wrapper through the
                    // nested getConnection call.
                    correctNextIds(connectionSource);

                    FileDataManager.correctLargeObjectPermissions(connectionSource);

                    problem = checkFileStorageFlag(c, promptIfEmpty);
                    // This step runs whatever checkFileStorageFlag returned, and the result of
                    // startHsqlServer is not used here.
                    if(connectionSource.getVendor() == DatabaseVendor.HSQL && !TestGeneious.isRunningTest()) {
                        connectionSource.startHsqlServer(c);
                    }
                }
            }
        } catch (SQLException e) {
            return "An error occurred while connecting this account: " + e.getMessage();
        } catch (UnsupportedOperationException e) {
            if(e.getMessage() != null && e.getMessage().contains("is not supported by this driver")) {
                return "Driver is incompatible: " + e.getMessage();
            }
            throw e;
        }
        finally {
            connectionSource.releaseConnection(c);
        }
        return problem;
    }

    /**
     * Returns a message only when promptIfEmpty is false and the metadata value equals "true"
     * exactly, case included. A missing row returns null.
     */
    private static String checkFileStorageFlag(ConnectionWrapper c, boolean promptIfEmpty) throws SQLException {
        PartitionedStatement st = c.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        st.setParameter(1, "store_document_file_data_on_server_file_system_rather_than_database");

        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            if (!promptIfEmpty && Boolean.TRUE.toString().equals(rs.getString("value"))) {
                return "The database you are connecting to is not compatible with the direct " +
                        "connection method.  Use the server connection method.\n" +
                        "\n" +
                        "<b>Reason</b>: <i>store_document_file_data_on_server_file_system_rather_than_database</i> " +
                        "is set to true.\n" +
                        "\n" +
                        "Contact your administrator for help.";
            }
        }
        return null;
    }

    /**
     * Looks only at the g_user and g_group rows. When a table's Max(id) exceeds its stored
     * next_id, next_id is raised to that max. Example: a stored 10 and a max of 12 store 12, so
     * the next allocateIds block of 25 moves it to 37 and starts at id 13.
     */
    private static void correctNextIds(DatabaseConnectionSource connectionSource) throws SQLException {
        ConnectionWrapper c = null;
        try {
            c = connectionSource.getConnection();

            ResultSet rs = c.prepareStatement("SELECT * FROM next_table_id").executeQuery();
            while (rs.next()) {
                String table = rs.getString("table_name");
                //todo: could be more vigorous here and check all tables to see if they are correct
                if (!Arrays.asList(new String[]{"g_user", "g_group"}).contains(table)) {
                    continue;
                }
                int max = getMaxId(connectionSource, table);
                if(max > rs.getInt("next_id")) {
                    PartitionedStatement updateStatement = c.prepareStatement("UPDATE next_table_id SET next_id = ? WHERE table_name = ?");
                    updateStatement.setParameter(1, max);
                    updateStatement.setParameter(2, table);
                    int updated = updateStatement.executeUpdate();
                    //should always be 1
                    if (updated != 1) {
                        throw new IllegalStateException("Updated " + updated + " rows when correcting " + "next_table_id" + ", only expected to update 1");
                    }
                }
            }


        } finally {
            connectionSource.releaseConnection(c);
        }
    }

    /**
     * Max(id) of an empty table is SQL NULL, which getInt reads as 0.
     */
    private static int getMaxId(DatabaseConnectionSource connectionSource, String table) throws SQLException {
        ConnectionWrapper c = null;
        try {
            c = connectionSource.getConnection();
            ResultSet rs = c.executeQuery("SELECT Max(id) FROM " + table);
            rs.next();
            int maxId = rs.getInt(1);
            rs.close();
            return maxId;
        } finally {
            connectionSource.releaseConnection(c);
        }
    }

    //returns false on failure (user prompted and doesn't want to create, or the schema could not be used)
    private static boolean verifySchema(DatabaseVendor vendor, ConnectionWrapper c, boolean promptIfEmpty) throws SQLException {
        try {
            // A non-null result is handed to upgradeSchema, whose answer is returned. A null
            // result is treated as an empty database, which is confirmed with the user and then
            // set up.
            String schemaIssues = SchemaManager.getSchemaVersion(c, vendor);
            if (schemaIssues != null) {
                return SchemaManager.upgradeSchema(schemaIssues, vendor, c, promptIfEmpty);
            }
            // The dialog appears only when promptIfEmpty is false and no test is running. For
            // vendors other than MySQL, MariaDB and the two HSQL vendors, existing unrelated
            // tables switch it to a warning. Declining returns false before any script runs.
            if (!promptIfEmpty && !TestGeneious.isRunningTest()) {
                Dialogs.DialogIcon icon = Dialogs.DialogIcon.QUESTION;

                String message = ProductInfo.getProductName() + " has detected that the database you are connecting to is empty.  The database will now be set up for use with " + ProductInfo.getProductName() + ".\n\n" +
                        "Is this OK?";

                //MySQL, MariaDB and HSQL databases are not checked for other tables
                if (vendor != DatabaseVendor.MYSQL && vendor != DatabaseVendor.MARIADB && vendor != DatabaseVendor.HSQL && vendor != DatabaseVendor.HSQL_REMOTE && !SchemaManager.getExistingTables(c, vendor).isEmpty()) {
                    icon = Dialogs.DialogIcon.WARNING;
                    message = (ProductInfo.getProductName() + " has detected that the database you are connecting to is not empty but does not contain the correct tables for a Geneious Shared Database.  " + ProductInfo.getProductName() + " will now set up the tables necessary.\n\n") +
                            (PluginUtilities.isBiocodeInstalled() ? "<b>Note:</b> This is not the Biocode LIMS database\n\n" : "") +
                            "This may create conflicts if another system or program relies on this database.\n\n" +
                            "Are you sure you wish to continue?";
                }
                if (!Dialogs.showYesNoDialog(message, ProductInfo.getProductName() + " Shared Database Setup", null, icon)) {
                    return false;
                }
            }

        } catch (UnknownSchemaVersionException e) {
            String message =
                    "Unknown Schema: The following required tables are missing from your database: " +
                            StringUtilities.humanJoin(e.namesOfMissingTables) +
                            ". This should never happen. If it is acceptable to you to lose your data, you can let the administrator reset the database. Otherwise, " +
                            "please use the Support button in the Geneious toolbar to contact us" +
                            " for help, specifying this error message and the versions of " + ProductInfo.getProductName() + " from which you have recently upgraded.";
            // With promptIfEmpty true the message goes to standard output instead of a dialog.
            if (promptIfEmpty) {
                System.out.println(message);
            } else {
                Dialogs.showMessageDialog(message, "Tables Missing from Database", null, Dialogs.DialogIcon.WARNING);
            }
            return false;
        }

        return runSetupScripts(vendor, c);
    }

    /**
     * Runs the vendor's script from the plugin's setup scripts directory. An IOException shows a
     * dialog and returns false, using the exception's own message for a missing file; a
     * SQLException propagates.
     */
    private static boolean runSetupScripts(DatabaseVendor vendor, ConnectionWrapper c) throws SQLException {
        try {
            SqlScriptRunner.runScript(c, vendor, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), getSetupScriptName(vendor)), false);
            return true;
        } catch (IOException e) {
            Dialogs.showMessageDialog(
                    (e instanceof FileNotFoundException ? e.getMessage() : "There was a problem while reading the database setup scripts.  Please try again.") + " " +
                            "For help resolving this issue, please use the Support button in the Geneious toolbar to contact us", "Database setup failed", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
    }

    /**
     * MySQL and MariaDB share one script. Any vendor not listed, HSQL_REMOTE included, gets a
     * RuntimeException.
     */
    static String getSetupScriptName(DatabaseVendor vendor) {
        if (vendor.equals(DatabaseVendor.MYSQL) || vendor.equals(DatabaseVendor.MARIADB)) {
            return "db_mysql.sql";
        } else if (vendor.equals(DatabaseVendor.POSTGRESQL)) {
            return "db_postgresql.sql";
        } else if (vendor.equals(DatabaseVendor.SQL_SERVER)) {
            return "db_sqlServer.sql";
        } else if (vendor.equals(DatabaseVendor.ORACLE)) {
            return "db_oracle.sql";
        } else if (vendor.equals(DatabaseVendor.HSQL)) {
            return "db_hsql.sql";
        }
        throw new RuntimeException("Unsupported vendor selected");
    }
}
