/*
 * Checks a server database before use and, where needed, sets it up or repairs it. describe takes
 * a pooled connection and first runs checkSchema. checkSchema installs the schema from a vendor
 * setup script when none exists, after asking the user unless quiet, or upgrades an existing one.
 * Only if that succeeds and DatabaseSchemaUpgrader reports no problem does describe go on. It then
 * corrects next-id counters for the user and group tables, prepares FileDataStore2, checks
 * metadata and, for HSQL outside tests, starts the HSQL server. The result is user-facing problem
 * text, or null when the database can be used.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.privateapi.BiocodeInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Describes a server database
 */
public class DatabaseDescriber {
    /**
     * Describes a DatabaseConnection.  This can apply changes to the database, such as resetting table ids or corrupted metadata,
     * or changing the database schema.
     *
     * @param connectionPool the ConnectionPool to describe
     * @return the reason why it is impossible to use the given ConnectionPool, or null if it is valid.
     */
    public static String describe(ConnectionPool connectionPool) {
        return describe(connectionPool, false);
    }

    /**
     * Describes a DatabaseConnection.  This can apply changes to the database, such as resetting table ids or corrupted metadata,
     * or changing the database schema.
     *
     * @param connectionPool the ConnectionPool to describe
     * @param headless true if we are running headless and Dialogs should not be shown to the user.
     * @return the reason why it is impossible to use the given ConnectionPool, or null if it is valid.
     */
    public static String describe(ConnectionPool connectionPool, boolean headless) {
        DatabaseConnection dbConnection = null;
        String problem = null;
        try {
            dbConnection = connectionPool.getConnection();
            if(checkSchema(connectionPool.getVendor(), dbConnection, headless)) {
                problem = DatabaseSchemaUpgrader.findProblem(dbConnection);
                if(problem == null) {
                    updateNextTableIds(connectionPool);
                    FileDataStore2.prepare(connectionPool);
                    problem = checkMetadata(dbConnection, headless);
                    // HSQL server initialization is skipped while tests are running.
                    if(connectionPool.getVendor() == DatabaseVendor.HSQL && !TestGeneious.isRunningTest()) {
                        connectionPool.initializeHsqlServer(dbConnection);
                    }
                }
            } else {
                problem = "Your database is not set up correctly for use with "+ ApplicationInfo.getProductTitle()+".";
            }
        } catch (SQLException e) {
            // The finally block still releases the connection before this message is returned.
            return "An error occurred while connecting this account: " + e.getMessage();
        } catch(UnsupportedOperationException e) {
            // Only a driver's 'is not supported by this driver' error becomes a problem message;
            // any other UnsupportedOperationException propagates.
            if(e.getMessage() != null && e.getMessage().contains("is not supported by this driver")) {
                problem = "Driver is incompatible: " + e.getMessage();
            } else {
                throw e;
            }
        } finally {
            connectionPool.releaseConnection(dbConnection);
        }
        return problem;

    }

    /**
     * Reports a problem only when the metadata row exists, its value is exactly 'true' and the
     * caller is not headless; headless callers get null even then.
     */
    private static String checkMetadata(DatabaseConnection dbConnection, boolean headless) throws SQLException {
        String problem = null;
        DbStatement statement = dbConnection.prepare("SELECT value FROM metadata WHERE identifier = ?");
        statement.setParameter(1, "store_document_file_data_on_server_file_system_rather_than_database");
        ResultSet query = statement.executeQuery();
        if (query.next()) {
            if(!headless && Boolean.TRUE.toString().equals(query.getString("value"))) {
                problem = "The database you are connecting to is not compatible with the direct connection method.  Use the server connection method.\n\n" +
                        "<b>Reason</b>: <i>store_document_file_data_on_server_file_system_rather_than_database</i> is set to true.\n\n" +
                        "Contact your administrator for help.";
            }
        }
        return problem;
    }

    /**
     * Reads every next_table_id row but acts only on g_user and g_group. When a table's highest id
     * exceeds its stored next_id, next_id is raised to that highest id: max id 57 with next_id 40
     * sets next_id to 57. The update must touch exactly one row, otherwise IllegalStateException
     * is thrown.
     */
    private static void updateNextTableIds(ConnectionPool connectionPool) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            String query = "SELECT * FROM next_table_id";
            ResultSet resultSet = connection.prepare(query).executeQuery();

            while (resultSet.next()) {
                String tableName = resultSet.getString("table_name");
                if(!Arrays.asList("g_user", "g_group").contains(tableName)) {
                    continue;
                }
                // getMaxId takes its own connection from the pool while this one is still held.
                int maxId = getMaxId(connectionPool, tableName);
                int nextId = resultSet.getInt("next_id"); 
                if (maxId > nextId) {
                    DbStatement updateStatement = connection.prepare("UPDATE next_table_id SET next_id = ? WHERE table_name = ?");
                    updateStatement.setParameter(1, maxId);
                    updateStatement.setParameter(2, tableName);
                    int rowCount = updateStatement.executeUpdate();
                    if(rowCount != 1) {
                        throw new IllegalStateException("Updated "+rowCount+" rows when correcting "+ "next_table_id"+", only expected to update 1");
                    }
                }
            }
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * An empty table gives SQL NULL for Max(id), which getInt reads as 0. tableName only ever
     * arrives from the g_user/g_group filter in updateNextTableIds.
     */
    private static int getMaxId(ConnectionPool connectionPool, String tableName) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            //The table name is concatenated because it cannot be passed as a statement parameter
            ResultSet query = connection.executeQuery("SELECT Max(id) FROM " + tableName);
            query.next();
            int maxId = query.getInt(1);
            query.close();
            return maxId;
        } finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Returns true when the database ends up with a usable schema. A null version means no schema;
     * outside quiet mode and tests the user is asked first, declining returns false, and otherwise
     * the vendor setup script runs. An existing version is handed to
     * DatabaseSchemaUpgrader.upgrade. Missing required tables are reported on standard output when
     * quiet, or in a dialog otherwise, and give false.
     */
    private static boolean checkSchema(DatabaseVendor databaseType, DatabaseConnection connection, boolean quiet) throws SQLException {
        try {
            String version = DatabaseSchemaUpgrader.readVersion(connection, databaseType);
            if(version == null) {
                if(!quiet && !TestGeneious.isRunningTest()) {
                    Dialogs.DialogIcon icon = Dialogs.DialogIcon.QUESTION;
                    String message = ApplicationInfo.getProductName()+" has detected that the database you are connecting to " +
                                    "is empty.  The database will now be set up for use with "+ ApplicationInfo.getProductName()+".\n\nIs this OK?";

                    // The stronger warning is used only for vendors other than MySQL, HSQL and
                    // HSQL_REMOTE whose database already has tables; for those three vendors
                    // listTables is never called.
                    if(databaseType == DatabaseVendor.MYSQL || databaseType == DatabaseVendor.HSQL || databaseType == DatabaseVendor.HSQL_REMOTE || DatabaseSchemaUpgrader.listTables(connection, databaseType).isEmpty()) {
                        //No warning needed
                    } else {
                        icon = Dialogs.DialogIcon.WARNING;
                        message = ApplicationInfo.getProductName()+" has detected that the database you are connecting to is not " +
                                    "empty but does not contain the correct tables for a Geneious Shared Database.  "+ ApplicationInfo.getProductName()+" will now set up the tables necessary.\n\n" +
                                    (BiocodeInfo.isBiocodeInstalled() ? "<b>Note:</b> This is not the Biocode LIMS database\n\n" : "") +
                                    "This may create conflicts if another system or program relies on this database.\n\n" +
                                    "Are you sure you wish to continue?";
                    }

                    if(!Dialogs.showYesNoDialog(message, ApplicationInfo.getProductName()+" Shared Database Setup", null, icon)) {
                        return false;
                    }
                }

                return runSetupScripts(databaseType, connection);
            } else {
                return DatabaseSchemaUpgrader.upgrade(version, databaseType, connection, quiet);
            }
        } catch (UnknownSchemaVersionException e) {
            String message = "Unknown Schema: The following required tables are missing from your database: " +
                    StringUtilities.humanJoin(e.namesOfMissingTables) + ". This should never happen. If it is " +
                    "acceptable to you to lose your data, you can let the administrator reset the database. " +
                    "Otherwise, " +
                    "please use the Support button in the Geneious toolbar to contact us" +
                    " for help, specifying this error " +
                    "message and the versions of " + ApplicationInfo.getProductName() + " from which you have recently upgraded.";
            if(quiet) {
                System.out.println(message);
                return false;
            } else {
                Dialogs.showMessageDialog(message, "Tables Missing from Database", null, Dialogs.DialogIcon.WARNING);
            }
        }
        return false;
    }

    /**
     * Runs the vendor's script from the setup scripts directory. On an IOException it shows an
     * information dialog and returns false; a missing file uses the exception's own message.
     */
    private static boolean runSetupScripts(DatabaseVendor databaseType, DatabaseConnection connection) throws SQLException {
        try{
            File file = new File(ServerDatabasePlugin.getSetupScriptsDirectory(), getSetupScriptName(databaseType));
            SqlScriptRunner.runScript(connection, databaseType, file, false);
            return true;
        } catch(IOException e) {
            String message = (e instanceof FileNotFoundException) ? e.getMessage() : "There was a problem while reading the database setup scripts.  Please try again.";
            message += " For help resolving this issue, please use the Support button in the Geneious toolbar to contact us";
            Dialogs.showMessageDialog(message, "Database setup failed", null, Dialogs.DialogIcon.INFORMATION);
        }
        return false;
    }

    /**
     * Maps each supported vendor to its script file; any other vendor, HSQL_REMOTE included,
     * throws RuntimeException.
     */
    static String getSetupScriptName(DatabaseVendor databaseType) {
        if(databaseType.equals(DatabaseVendor.MYSQL)) {
            return "db_mysql.sql";
        }
        if(databaseType.equals(DatabaseVendor.POSTGRESQL)) {
            return "db_postgresql.sql";
        }
        if(databaseType.equals(DatabaseVendor.SQL_SERVER)) {
            return "db_sqlServer.sql";
        }
        if(databaseType.equals(DatabaseVendor.ORACLE)) {
            return "db_oracle.sql";
        }
        if(databaseType.equals(DatabaseVendor.HSQL)) {
            return "db_hsql.sql";
        }
        throw new RuntimeException("Unsupported vendor selected");
    }

}
