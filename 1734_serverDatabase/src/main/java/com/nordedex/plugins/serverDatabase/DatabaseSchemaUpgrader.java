package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.VersionUtilities;

import java.io.File;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the schema version of the server database and upgrades it step by step to the latest schema.
 */
@SuppressWarnings({"SqlDialectInspection", "SqlNoDataSourceInspection"})
public class DatabaseSchemaUpgrader {

    private static final String SCHEMA_VERSION_KEY = "version_of_geneious_that_introduced_this_schema";
    private static final String MIN_VERSION_KEY = "minimum_version_of_geneious_required_to_read_this_schema";

    private static final String MEDIUM_TEXT_SCRIPT = "convertMediumTextToLongTextScript.sql";
    private static final String FOUR_EIGHT_ZERO_PREFIX = "fourEightZeroTableCreation_";
    private static final String ADDITIONAL_XML_PREFIX = "additionalXmlTableCreation_";
    private static final String FOREIGN_KEY_UPGRADE_SCRIPT = "foreignKeyUpgradeScript.sql";
    private static final String FOREIGN_KEY_INDEX_SCRIPT = "foreignKeyIndexCreationScript.sql";

    private DatabaseSchemaUpgrader() {
    }

    /**
     * Checks whether this version of Geneious can read the database schema
     * @param connectionWrapper the connection wrapper instance
     * @return null if compatible, a message describing the incompatibility otherwise
     * @throws SQLException if it encounters an unexpected error
     */
    public static String getIncompatibilityMessage(ConnectionWrapper connectionWrapper) throws SQLException {
        String returnMessage = null;

        PreparedStatementWrapper statement = connectionWrapper.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        statement.setObject(1, MIN_VERSION_KEY);
        ResultSet resultSet = statement.executeQuery();
        // If the metadata row is missing, the database counts as incompatible rather than
        // compatible. A lower client version than requiredVersion also blocks use, for example
        // 5.5.0 against 5.6.0.
        if (resultSet.next()) {
            String requiredVersion = resultSet.getString("value");

            if (VersionUtilities.compareVersions(ApplicationInfo.getVersion(), requiredVersion) < 0) {
                returnMessage = "The database has been set up for a more recent version of Geneious, this means that this"
                        + " version of Geneious is not compatible with the database and it will be disconnected.  Upgrade"
                        + " Geneious to at least version "+requiredVersion+" to make use of the database.";
            }
        }
        else {  // No record of the min required version
            returnMessage = "The database has been tampered with and is missing a meta data entry that describes which versions of "+ApplicationInfo.getApplicationName()+" "
                    + "it is compatible with.  Please contact "+ApplicationInfo.getApplicationName()+" support or use the user forum to help you resolve this issue.";
        }

        return returnMessage;
    }

    /**
     * Upgrades the database to handle the latest schema if required and permissions are available
     * @param schemaVersion The current schema version of the database
     * @param dbType The db type of the database that will be upgraded
     * @param connectionWrapper A wrapper for the connection to the database
     * @param headless true to print errors instead of showing dialogs and to upgrade without asking
     * @return True if the database is up to date after this call, false if not
     */
    static boolean upgradeDatabase(String schemaVersion, DatabaseVendor dbType, ConnectionWrapper connectionWrapper, boolean headless) {
        ConditionalUpgradeStep conditionalStep;
        try {
            conditionalStep = findConditionalStep(schemaVersion, dbType, connectionWrapper);
        } catch (SQLException e) {
            if(!headless) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Database Verification Failed", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, "Database verification failed: "+e.getMessage(), ErrorUtilities.getStackTraceString(e));
            }
            else {
                e.printStackTrace();
            }
            return false;
        }

        // Skip the upgrade only when no conditional fix applies and the schema is already at 7.1.0
        // or later. Otherwise a conditional fix can still be needed on an up-to-date schema, as
        // with the 5.6.1 SQL Server column fix.
        if(conditionalStep == null && VersionUtilities.compareVersions(schemaVersion, "7.1.0") >= 0) {
            return true; // We are on the latest version and don't need to do any upgrades
        }

        // Any step at 5.6.0 or later records a minimum reader version of 5.6.0 or higher. So
        // upgrading from below 5.6.0 locks out older clients, and the dialog warns about this.
        boolean compatibleWith560 = true;
        if(VersionUtilities.compareVersions(schemaVersion, "5.6.0") < 0) {
            compatibleWith560 = false;
        }

        String explanationMessage = (conditionalStep != null ? "The database needs upgrading" : "The database is using the schema from "+ApplicationInfo.getApplicationName()+" "+schemaVersion) + " and needs upgrading for "+ApplicationInfo.getNameAndVersion();

        if(lacksUpgradePrivileges(dbType, connectionWrapper)) {
            Dialogs.showMessageDialog(explanationMessage + "\n\n<b>You do not possess privileges to perform the upgrade. Contact your database administrator to do this for you</b>", "Cannot Perform Database Upgrade");
            return false;
        }

        // Headless and test runs upgrade without asking. Interactive runs stop when the user
        // answers No.
        boolean dontUpgrade = (headless || TestGeneious.isRunningTest()) ? false : !Dialogs.showYesNoDialog(
                explanationMessage + ".\n\n<b>"+ApplicationInfo.getApplicationName()+" will now upgrade your database to the latest schema.\nThis operation requires" +
                        " you to have CREATE and ALTER privileges on the database</b>.\n\n"
                        + (compatibleWith560? "The database will still be compatible with previous versions of Geneious from 5.6.0 and later.\n\n" : "The database will no longer be compatible with versions of Geneious below 5.6.0.")
                        + "  Is this OK?", "Upgrade database?", null, Dialogs.DialogIcon.QUESTION);

        if (dontUpgrade) {
           return false;
        }
        Map<String, Set<String>> initialTables = null;
        try {
            if(conditionalStep != null) {
                conditionalStep.applyUpgrade(connectionWrapper, dbType);
            }
            // Each pass applies exactly one step and returns its version, so the loop advances one
            // step per pass. For example, a 5.4.0 schema runs 5.6.0, 5.6.1, 7.0.0, 7.0.2 and 7.1.0
            // in that order. The loop ends because the last step returns 7.1.0.
            while(VersionUtilities.compareVersions(schemaVersion, "7.1.0") < 0) {
                // The table snapshot is retaken before every step. A failure can then only undo
                // tables and columns added by the step that failed, and earlier committed steps
                // are left in place.
                initialTables = getTableColumns(connectionWrapper, dbType);
                schemaVersion = applyNextUpgrade(connectionWrapper, schemaVersion, dbType);
            }
        } catch (SQLException e) {
            // Only the uncommitted work of the failing step is rolled back. Steps already
            // committed by applyNextUpgrade stay applied, and the metadata records the last one
            // that succeeded.
            connectionWrapper.rollback();
            String error = "Upgrade of the database failed, this could be because you do not have enough privileges" +
                    " to create tables on the database.  Contact someone who has administrator privileges on the database" +
                    " to upgrade it.";

            // Now try to remove any 'created' tables
            try {
                // initialTables is still null when the conditional step fails, because that
                // happens before the loop takes its first snapshot. Nothing is dropped in that
                // case.
                if(initialTables != null) {
                    Map<String, Set<String>> finalTables = getTableColumns(connectionWrapper, dbType);
                    for(String table : finalTables.keySet()) {
                        // Table names come back lower-cased from getTableNames, so both snapshots
                        // compare in the same case.
                        if(!initialTables.containsKey(table)) { // A table was created during the failed upgrade, delete it
                            connectionWrapper.executeUpdate("DROP TABLE "+table);
                        } else {    // Table potentially exists with previous version, now iterate through the columns
                            Set<String> previousColumns = initialTables.get(table);
                            Set<String> newColumns = finalTables.get(table);

                            for(String newColumn : newColumns) {
                                // A dropped column is only detected if it was added. Columns or
                                // tables that a failed step removed or changed are not restored
                                // here.
                                if(!previousColumns.contains(newColumn)) {  // This suggest a column was created during the failed upgrade, delete it
                                    connectionWrapper.executeUpdate("ALTER TABLE "+table+" DROP COLUMN "+newColumn);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e2) {
                if(headless) {
                    e2.printStackTrace();
                }
                error += "\n\n<b>The database could not be reverted to its previous state; please use the Support" +
                " button in the Geneious toolbar to contact us.</b>";
            }
            if(!headless) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrade Failed", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, error, ErrorUtilities.getStackTraceString(e));
            }
            else {
                e.printStackTrace();
            }

            return false;
        } catch (IOException e) {
            connectionWrapper.rollback();
            if(!headless) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrde Failed", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, "Upgrade of the database failed, could not read database upgrade script.  Please try again. If the problem continues, please use the Support" +
                        " button in the Geneious toolbar to contact us", ErrorUtilities.getStackTraceString(e));
            }
            else {
                e.printStackTrace();
            }
            return false;
        }

        return true;
    }

    static ConditionalUpgradeStep findConditionalStep(String schemaVersion, DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws SQLException {
        for(ConditionalUpgradeStep step : ConditionalUpgradeStep.CONDITIONAL_STEPS) {
            if(step.appliesTo(schemaVersion, connectionWrapper, dbType)) {
                return step;
            }
        }
        return null;
    }

    /**
     * Performs the next upgrade required and updates the metadata in the db to record that fact
     *
     * @param connectionWrapper A wrapper for the connection to the database
     * @param currentVersion The current schema version for the database
     * @return The new schema version
     */
    private static String applyNextUpgrade(ConnectionWrapper connectionWrapper, String currentVersion, DatabaseVendor dbType) throws SQLException, IOException {
        // Transaction mode covers exactly one step. The step's schema changes and both metadata
        // updates commit together, so a version is never recorded without the matching schema
        // change.
        connectionWrapper.enterTransactionMode();
        try {
            PreparedStatementWrapper updateMetaDataStatement = connectionWrapper.prepareStatement("UPDATE metadata SET value = ? WHERE identifier = ?");

            // Find the next upgrade to do
            for(UpgradeStep step : UpgradeStep.UPGRADE_STEPS) {
                // UPGRADE_STEPS must stay sorted by ascending version. The first step newer than
                // currentVersion is taken as the next one, so an out-of-order entry would be
                // applied too early or skipped.
                if(VersionUtilities.compareVersions(currentVersion, step.version) < 0) {
                    connectionWrapper.beginTransaction();
                    step.applyUpgrade(connectionWrapper, dbType);
                    // The introducing version and the minimum reader version are written in the
                    // same transaction. getIncompatibilityMessage relies on the minimum-version
                    // row being present.
                    updateMetaDataStatement.setObject(1, step.version);
                    updateMetaDataStatement.setObject(2, SCHEMA_VERSION_KEY);
                    updateMetaDataStatement.executeUpdate();

                    updateMetaDataStatement.setObject(1, step.minimumVersion);
                    updateMetaDataStatement.setObject(2, MIN_VERSION_KEY);
                    updateMetaDataStatement.executeUpdate();

                    connectionWrapper.commitTransaction();
                    return step.version;
                }
            }
            // This is reached only when no step is newer than currentVersion. Returning 7.1.0 ends
            // the caller's loop.
            return "7.1.0"; // We are on the latest version (should have exited earlier, but lets return the current version)
        }finally {
            connectionWrapper.exitTransactionMode();
        }
    }

    /**
     * If MySQL convert the document_to_file_data table to InnoDb
     * @param dbType The database vendor for the db that the table is in
     * @param connectionWrapper A wrapper for the connection to the database
     * @throws SQLException
     */
    static void convertToInnodb(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws SQLException {
        // Tables already on InnoDB are left alone, so the step can be repeated without effect.
        if((dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB) && !isInnodbTable(connectionWrapper, dbType, "document_to_file_data")) {
            connectionWrapper.executeUpdate("ALTER TABLE document_to_file_data ENGINE=INNODB");
        }
    }

    static void recreateColumnAsDatetime(DatabaseVendor dbType, ConnectionWrapper connectionWrapper, String tableName, String column) throws SQLException {
        if(dbType == DatabaseVendor.SQL_SERVER) {
            // The column is dropped and re-added, not converted, so any values it held are lost
            // and the new column starts empty.
            connectionWrapper.executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + column);
            connectionWrapper.executeUpdate("ALTER TABLE " + tableName + " ADD " + column + " DATETIME");
        }
    }

    /**
     * Reports whether the specified table exists in the database and is an InnoDb table
     * @param connectionWrapper A wrapper for the connection to the database
     * @param dbType The database vendor for the db that the table is in
     * @param tableName The name of the table to check on
     * @return true if the specified table exists and is an InnoDb table
     *
     * @throws SQLException
     */
    static boolean isInnodbTable(ConnectionWrapper connectionWrapper, DatabaseVendor dbType, String tableName) throws SQLException {
        // Non-MySQL vendors always report false. Callers use this only together with a MySQL
        // check.
        if(dbType != DatabaseVendor.MYSQL && dbType != DatabaseVendor.MARIADB) { // No need to check for InnoDb, it's not mysql
            return false;
        }

        PreparedStatementWrapper statement = connectionWrapper.prepareStatement("SHOW TABLE STATUS WHERE name = ?");
        statement.setObject(1, tableName);
        ResultSet resultSet = statement.executeQuery();
        // A missing table gives false rather than an error.
        boolean result = resultSet.next();
        result = result && "innodb".equalsIgnoreCase(resultSet.getString("Engine"));
        resultSet.close();
        return result;
    }

    /**
     * Reports whether the database is MySQL or MariaDB and the schema version is in the range 5.3.99 to 5.4.0
     * @param schemaVersion A string containing the current schema version of the database
     * @param dbType The database vendor for the db
     * @return true iff the vendor is MySQL or MariaDB and the schema version is in that range
     */
    private static boolean isLegacyMysqlVersion(String schemaVersion, DatabaseVendor dbType) {
        if(dbType != DatabaseVendor.MYSQL && dbType != DatabaseVendor.MARIADB) {
            return false;
        }
        return isLegacyVersionRange(schemaVersion);
    }

    /**
     * Reports whether the schema version is in the range 5.3.99 to 5.4.0
     * @param schemaVersion A string containing the current schema version of the database
     * @return true iff the specified schemaVersion corresponds to a version in the range 5.3.99 to 5.4.0
     */
    private static boolean isLegacyVersionRange(String schemaVersion) {
        // The range includes both ends, from 5.3.99 to 5.4.0.
        return VersionUtilities.compareVersions(schemaVersion, "5.3.99") >= 0 && VersionUtilities.compareVersions(schemaVersion, "5.4.0") <= 0;
    }

    /**
     * Reports whether the column is a binary field or not (only checked on SQL Server)
     * @param dbType The database vendor for the db for the column
     * @param connectionWrapper A wrapper for the connection to the database
     * @param tableName The name of the table the column is in
     * @param columnName The name of the column to check
     * @return Whether the type of the column in the database is BINARY
     * @throws SQLException
     */
    private static boolean isBinaryColumn(DatabaseVendor dbType, ConnectionWrapper connectionWrapper, String tableName, String columnName) throws SQLException {
        if(dbType == DatabaseVendor.SQL_SERVER) {
            // All rows are selected, but only the result metadata is read to get the column's JDBC
            // type.
            ResultSet databaseName = connectionWrapper.executeQuery("SELECT " + columnName + " FROM " + tableName);

            boolean isBinary = databaseName.getMetaData().getColumnType(1) == Types.BINARY;
            databaseName.close();
            return isBinary;
        } else {
            return false;
        }
    }

    /**
     * Adds the Geneious major version columns to the additional_document_xml primary key, clears the
     * concatenated search values for all fields and, on MySQL, indexes the search values
     * @param dbType The database vendor for the db that contains the additional_document_xml table
     * @param connectionWrapper A wrapper for the connection to the database
     * @throws IOException
     * @throws SQLException
     */
    static void updateAdditionalXmlPrimaryKey(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws IOException, SQLException {
        connectionWrapper.executeUpdate("ALTER TABLE additional_document_xml ADD geneious_major_version_1 INTEGER DEFAULT 0 NOT NULL");
        connectionWrapper.executeUpdate("ALTER TABLE additional_document_xml ADD geneious_major_version_2 INTEGER DEFAULT 0 NOT NULL");
        // The primary key gains both major version columns. They were added with DEFAULT 0 NOT
        // NULL so existing rows satisfy the key.
        String pkConstraint = " ADD PRIMARY KEY(document_urn, element_key, g_user_id, geneious_major_version_1, geneious_major_version_2)";
        // In MySQL the key is dropped and re-added in one statement
        if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB) {
            // MySQL drops and re-adds the key in one ALTER, so the table is never left without a
            // primary key between statements.
            connectionWrapper.executeUpdate("ALTER TABLE additional_document_xml DROP PRIMARY KEY,"+pkConstraint);
        } else {
            if(dbType == DatabaseVendor.ORACLE) {   // In Oracle there is a shortcut for this
                connectionWrapper.executeUpdate("ALTER TABLE additional_document_xml DROP PRIMARY KEY");
            }
            else {    // Otherwise the primary key constraint is dropped by name
                // Without a name-free syntax, the constraint name is read from JDBC metadata. It
                // fails if the table has no primary key.
                String pkName = getPrimaryKeyName(connectionWrapper, "additional_document_xml");
                connectionWrapper.executeUpdate("ALTER TABLE additional_document_xml DROP CONSTRAINT "+pkName);
            }

            connectionWrapper.executeUpdate("ALTER TABLE additional_document_xml"+pkConstraint);
        }

        // Delete the concatenated search strings stored for all fields
        PreparedStatementWrapper deleteFiledValue = connectionWrapper.prepareStatement("DELETE FROM string_search_field_value WHERE search_field_code = ?");
        // The cached search values for the ALL field are cleared so they are rebuilt under the new
        // key layout.
        deleteFiledValue.setObject(1, DocumentField.ALL.getCode());
        deleteFiledValue.executeUpdate();

        if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB) {
            // MySQL can only index text columns with a prefix length, so only the first 255
            // characters are indexed.
            connectionWrapper.executeUpdate("CREATE INDEX string_value_index ON string_search_field_value(value(255))");
        }
    }

    static void runFiveSixOneUpgrade(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws IOException, SQLException {
        File directory = ServerDatabasePlugin.getSetupScriptsDirectory();
        SetupScriptRunner.runScript(connectionWrapper, dbType, new File(directory, "fiveSixOneUpgradeScript.sql"), false);
    }

    /**
     * Returns the name of the primary key constraint of the additional_document_xml table
     * @param connectionWrapper A wrapper for the connection to the database
     * @param tableName The table name used in the error message
     * @return The name of the primary key
     * @throws SQLException if no primary key is found
     */
    private static String getPrimaryKeyName(ConnectionWrapper connectionWrapper, String tableName) throws SQLException {
        DatabaseMetaData metaData = connectionWrapper.getConnection().getMetaData();
        // The lookup always uses additional_document_xml. tableName only appears in the error
        // message.
        ResultSet resultSet = metaData.getPrimaryKeys(null, null, "additional_document_xml");
        if(resultSet.next()) {
            String pkName = resultSet.getString("PK_NAME");
            resultSet.close();
            return pkName;
        }
        throw new SQLException("Missing primary key for "+tableName);
    }

    /**
     * Copies the document urn from each row in document_file_data to document_to_file_data then drops the column
     * @param connectionWrapper A wrapper for the connection to the database
     * @throws SQLException
     */
    static void migrateDocumentFileData(ConnectionWrapper connectionWrapper) throws SQLException {
        // Each row must insert exactly one row, or the step aborts. document_urn is dropped only
        // after every row has been copied.
        PreparedStatementWrapper multiMapInsert = connectionWrapper.prepareStatement("INSERT INTO document_to_file_data VALUES(?,?)");
        ResultSet existing = connectionWrapper.executeQuery("SELECT id,document_urn FROM document_file_data");
        while(existing.next()) {
            multiMapInsert.setObject(1, existing.getString("document_urn"));
            multiMapInsert.setObject(2, existing.getInt("id"));
            if(multiMapInsert.executeUpdate() != 1) {
                throw new SQLException("Failed to migrate data from table document_file_data to document_to_file_data");
            }
        }

        connectionWrapper.executeUpdate("ALTER TABLE document_file_data DROP COLUMN document_urn");
    }

    static void runFiveFourZeroUpgrade(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws IOException, SQLException {
        // Drop the foreign keys from document_file_data.document_urn to annotated_document before running the script
        if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB || dbType == DatabaseVendor.SQL_SERVER) {
            // The foreign keys from document_file_data.document_urn are dropped first, because the
            // column is dropped later in this step. Oracle and PostgreSQL skip this.
            ResultSet existingConstraints = connectionWrapper.getConnection().getMetaData().getExportedKeys(null, null, "annotated_document");
            List<String> foreignKeysToDrop = new ArrayList<String>();
            while(existingConstraints.next()) {
                if("document_file_data".equals(existingConstraints.getString("FKTABLE_NAME")) && "document_urn".equals(existingConstraints.getString("FKCOLUMN_NAME"))) {
                    foreignKeysToDrop.add(existingConstraints.getString("FK_NAME"));
                }
            }

            for(String foreignKey : foreignKeysToDrop) {
                // SQL Server drops foreign keys with DROP CONSTRAINT, while MySQL and MariaDB use
                // DROP FOREIGN KEY.
                connectionWrapper.executeUpdate("ALTER TABLE document_file_data DROP " + (dbType == DatabaseVendor.SQL_SERVER ? "CONSTRAINT " : "FOREIGN KEY ") + foreignKey);
            }
        }

        String script = "fiveFourZeroUpgradeScript";
        if(dbType == DatabaseVendor.ORACLE) {
            script += "_oracle";
        } else if(dbType == DatabaseVendor.SQL_SERVER) {
            script += "_sqlServer";
        }
        File directory = ServerDatabasePlugin.getSetupScriptsDirectory();
        SetupScriptRunner.runScript(connectionWrapper, dbType, new File(directory, script+".sql"), false);
    }


    static void runFourEightZeroTableCreation(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws IOException, SQLException {
        String script = FOUR_EIGHT_ZERO_PREFIX;
        if(dbType == DatabaseVendor.POSTGRESQL) {
            script+="postgresql";
        }
        else if(dbType == DatabaseVendor.SQL_SERVER) {
            script+="sqlserver";
        }
        else if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB) {
            script+="mysql";
        }
        else {
            // Any vendor not named above gets the Oracle script.
            script+="oracle";
        }
        script+=".sql";
        File directory = ServerDatabasePlugin.getSetupScriptsDirectory();
        SetupScriptRunner.runScript(connectionWrapper, dbType, new File(directory, script), false);
    }

    static void runAdditionalXmlTableCreation(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws IOException, SQLException {
        String script = ADDITIONAL_XML_PREFIX;
        if(dbType == DatabaseVendor.ORACLE) {
            script+="oracle";
        }
        else if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB) {
            script+="mysql";
        }
        else {
            script+="postgresql_sqlserver";
        }
        script+=".sql";
        File directory = ServerDatabasePlugin.getSetupScriptsDirectory();
        SetupScriptRunner.runScript(connectionWrapper, dbType, new File(directory, script), false);
    }

    static void runMediumTextConversion(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws SQLException, IOException {
        if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB) {
            File directory = ServerDatabasePlugin.getSetupScriptsDirectory();
            SetupScriptRunner.runScript(connectionWrapper, dbType, new File(directory, MEDIUM_TEXT_SCRIPT), false);
        }
    }

    /**
     * Gets the names of all tables that are currently missing
     * @param connectionWrapper A wrapper for the connection to the database
     * @param dbType The database vendor for the db
     * @return A list of tables that are missing
     * @throws SQLException
     */
    private static List<String> getMissingTables(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException {
        List<String> missing = new ArrayList<String>();
        Set<String> existing = getTableNames(connectionWrapper, dbType);

        for(String tableName: FolderDatabaseOps.ALL_TABLE_NAMES) {
            // getTableNames lower-cases names, so the expected names are lower-cased before
            // lookup.
            if(!existing.contains(tableName.toLowerCase())) {
                missing.add(tableName);
            }
        }

        return missing;
    }

    /**
     * Finds the current schema version of the database
     * @param connectionWrapper A wrapper for the connection to the database
     * @param dbType The database vendor for the db
     * @return If no schema is present returns null; if there is a schema returns the value for key SCHEMA_VERSION_KEY
     * @throws SQLException
     */
    static String getSchemaVersion(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException {
        List<String> missingTables = getMissingTables(connectionWrapper, dbType);
        if(missingTables.isEmpty()) {
            PreparedStatementWrapper statement = connectionWrapper.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statement.setObject(1, SCHEMA_VERSION_KEY);
            ResultSet result = statement.executeQuery();

            // All tables exist but there is no version row. That matches the 3.5.1 layout, where
            // metadata exists but the version key is only inserted by the 3.6.0 step.
            String schemaVersion = "3.5.1";   // Used when the metadata has no schema version entry
            if(result.next()) {
                schemaVersion = result.getString("value");
            }
            result.close();
            return schemaVersion;
        } else if (missingTables.size() == FolderDatabaseOps.ALL_TABLE_NAMES.size()) {
            return null;
        } else if(missingTables.size() == 2 && missingTables.contains("metadata") && missingTables.contains("hidden_folder_to_user")) {
            return "3.5.0";
        } else {
            // Any other partial set of tables is not a known schema and is reported as an error
            // listing the missing tables.
            throw new UnknownSchemaVersionException(missingTables);
        }
    }

    /**
     * Upgrades a 3.5.0 schema to 3.5.1 by creating the metadata and hidden_folder_to_user tables
     * @param dbType The database vendor for the db
     * @param connectionWrapper A wrapper for the connection to the database
     * @throws SQLException
     * @throws IOException
     */
    private static void createBaseSchema(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws SQLException, IOException {
        assert connectionWrapper.isInTransaction();

        connectionWrapper.prepareStatement("CREATE TABLE metadata (identifier VARCHAR(80) PRIMARY KEY, value VARCHAR(255))" + (!dbType.equals(DatabaseVendor.MYSQL) && !dbType.equals(DatabaseVendor.MARIADB)? "" : " ENGINE=INNODB")).executeUpdate();
        connectionWrapper.prepareStatement("CREATE TABLE hidden_folder_to_user (hidden_folder_id INTEGER PRIMARY KEY REFERENCES folder(id)," +
                " user_id INTEGER REFERENCES g_user(id))" + (!dbType.equals(DatabaseVendor.MYSQL) && !dbType.equals(DatabaseVendor.MARIADB)? "" : " ENGINE=INNODB")).executeUpdate();

        // Move hidden user folders encoded in folder names into hidden_folder_to_user
        ResultSet result = connectionWrapper.prepareStatement("SELECT id, name FROM folder WHERE name LIKE '%_ForUserId_%'").executeQuery();
        PreparedStatementWrapper insertQuery = connectionWrapper.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
        PreparedStatementWrapper updateFolderQuery = connectionWrapper.prepareStatement("UPDATE folder SET name = ? WHERE id = ?");
        while(result.next()) {
            String name = result.getString("name");
            // Folder names have the form base_ForUserId_N. For example, "Docs_ForUserId_12"
            // becomes folder "Docs" with user 12. A name with nothing after the marker makes
            // tokens[1] fail and aborts the step.
            String[] tokens = name.split("_ForUserId_");
            int userId = Integer.parseInt(tokens[1]);
            int folderId = result.getInt("id");
            insertQuery.setObject(1, folderId);
            insertQuery.setObject(2, userId);
            insertQuery.executeUpdate();
            updateFolderQuery.setObject(1, tokens[0]);
            updateFolderQuery.setObject(2, folderId);
            updateFolderQuery.executeUpdate();
        }
    }

    /**
     * Upgrades the database schema from 3.5.1 to 3.6.0
     * @param connectionWrapper A wrapper for the connection to the database
     * @param dbType The database vendor for the db
     * @throws SQLException
     * @throws IOException
     */
    static void runForeignKeyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
        assert connectionWrapper.isInTransaction();
        File setupScriptsDirectory = ServerDatabasePlugin.getSetupScriptsDirectory();

        // The old foreign keys must be gone before the script adds the 3.6.0 constraints.
        dropForeignKeyConstraints(dbType, connectionWrapper);

        SetupScriptRunner.runScript(connectionWrapper, dbType, new File(setupScriptsDirectory.getAbsolutePath()+File.separator+FOREIGN_KEY_UPGRADE_SCRIPT), false);

        if(!dbType.equals(DatabaseVendor.MYSQL) && !dbType.equals(DatabaseVendor.MARIADB)) {
            SetupScriptRunner.runScript(connectionWrapper, dbType, new File(setupScriptsDirectory.getAbsolutePath()+File.separator+FOREIGN_KEY_INDEX_SCRIPT), false);
        }

        // The version row is inserted here rather than updated, because the 3.5.1 schema has no
        // such row. applyNextUpgrade's UPDATE then sets it to the same 3.6.0.
        connectionWrapper.executeUpdate("INSERT INTO metadata VALUES('"+SCHEMA_VERSION_KEY+"', '3.6.0')");
    }

    /**
     * Drops the foreign key constraints on the 3.5.1 schema so that they can be switched out for 3.6.0 constraints
     * @param dbType The database vendor for the db
     * @param connectionWrapper A wrapper for the connection to the database
     * @throws SQLException
     */
    private static void dropForeignKeyConstraints(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) throws SQLException {
        List<String> possibleReferencingTables = new ArrayList<String>();
        // Tables whose foreign keys are dropped
        possibleReferencingTables.add("g_user_group_role");
        possibleReferencingTables.add("hidden_folder_to_user");
        possibleReferencingTables.add("special_element");
        possibleReferencingTables.add("annotated_document");
        possibleReferencingTables.addAll(SearchIndexer.indexTableNames);
        possibleReferencingTables.add("document_read");


        if(dbType.equals(DatabaseVendor.ORACLE)) {
            PreparedStatementWrapper constraintQuery = connectionWrapper.prepareStatement("SELECT constraint_name FROM user_constraints WHERE table_name = ? AND constraint_type = 'R'");
            for(String table : possibleReferencingTables) {
                // Oracle stores unquoted table names in upper case in user_constraints.
                constraintQuery.setObject(1, table.toUpperCase());
                ResultSet constraintNames = constraintQuery.executeQuery();
                while(constraintNames.next()) {
                    String constraintName = constraintNames.getString("constraint_name");
                    connectionWrapper.executeUpdate("ALTER TABLE " + table.toUpperCase() + " DROP CONSTRAINT " + constraintName);
                }
                constraintNames.close();
            }
        }
        else if(dbType.equals(DatabaseVendor.SQL_SERVER) || dbType.equals(DatabaseVendor.POSTGRESQL)) {
            String versionString = null;
            if(dbType.equals(DatabaseVendor.POSTGRESQL)) {
                ResultSet version = connectionWrapper.executeQuery("SELECT version()");
                version.next();
                versionString = version.getString("version");
                version.close();
            }

            // PostgreSQL 7.4 foreign keys are named $1, $2, ...
            if(versionString != null && versionString.equalsIgnoreCase("Postgresql 7.4")) {
                connectionWrapper.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$1\"");
                connectionWrapper.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$2\"");
                connectionWrapper.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$3\"");

                connectionWrapper.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$1\"");
                connectionWrapper.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$2\"");
                connectionWrapper.executeUpdate("ALTER TABLE annotated_document DROP CONSTRAINT \"$1\"");
                for(String table : SearchIndexer.indexTableNames) {
                    connectionWrapper.executeUpdate("ALTER TABLE "+table+" DROP CONSTRAINT \"$1\"");
                    connectionWrapper.executeUpdate("ALTER TABLE "+table+" DROP CONSTRAINT \"$2\"");
                }

                connectionWrapper.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$1\"");
                connectionWrapper.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$2\"");
            }
            else {
                PreparedStatementWrapper constraintQuery = connectionWrapper.prepareStatement("SELECT constraint_name FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE constraint_type = 'FOREIGN KEY' AND table_name = ?");
                for(String table : possibleReferencingTables) {
                    constraintQuery.setObject(1, table);
                    ResultSet constraintNames = constraintQuery.executeQuery();
                    while(constraintNames.next()) {
                        String constraintName = constraintNames.getString("constraint_name");
                        connectionWrapper.executeUpdate("ALTER TABLE " + table.toUpperCase() + " DROP CONSTRAINT \"" + constraintName+"\"");
                    }
                    constraintNames.close();
                }
            }

        }
    }

    /**
     * Returns the names of all tables in the database
     * @param connectionWrapper A wrapper for the connection to the database
     * @param dbType The database vendor for the db
     * @return A set containing the table names in lower case
     * @throws SQLException
     */
    public static Set<String> getTableNames(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException {
        Set<String> tableNames = new HashSet<String>();

        DatabaseMetaData metaData = connectionWrapper.getConnection().getMetaData();
        ResultSet resultSet = metaData.getTableTypes();
        boolean tableFound = false;
        while(resultSet.next()){
            String type = resultSet.getString(1);
            if("TABLE".equals(type)) {
                tableFound = true;
                break;
            }
        }

        resultSet.close();
        // Table types are filtered to TABLE only when the driver reports that type; otherwise all
        // types are listed. On Oracle the listing is limited to the current schema.
        resultSet = metaData.getTables(null,  (dbType == DatabaseVendor.ORACLE ? getOracleSchemaName(connectionWrapper) : null), "%", (tableFound ? new String[]{"TABLE"} : null));
        while(resultSet.next())  {
            // Skip recycle bin entries
            String tableName = resultSet.getString("TABLE_NAME");
            // On Oracle, dropped tables stay in the recycle bin under BIN$ names. They are not
            // real tables and must not count as existing.
            if(tableName.startsWith("BIN$")) {
                continue;
            }

            tableNames.add(tableName.toLowerCase());
        }
        resultSet.close();

        return tableNames;
    }

    /**
     * Returns the current schema name in the Oracle instance
     * @param connectionWrapper A wrapper for the connection to the database
     * @return The name of the current schema
     * @throws SQLException
     */
    public static String getOracleSchemaName(ConnectionWrapper connectionWrapper) throws SQLException {

        ResultSet resultSet = connectionWrapper.executeQuery("select sys_context( 'userenv', 'current_schema' ) from dual");
        String schemaName = null;
        if(resultSet.next())  {
            schemaName = resultSet.getString(1);
            resultSet.close();
            return schemaName;
        }
        else {
            return null;
        }
    }

    /**
     * Returns a list of column names for the table in the database
     * @param connectionWrapper A wrapper for the connection to the database
     * @param tableName The name of the table to query
     * @return A set containing the column names in lower case
     * @throws SQLException
     */
    public static Set<String> getColumnNames(ConnectionWrapper connectionWrapper, String tableName) throws SQLException {
        Set<String> columnNames = new HashSet<String>();

        DatabaseMetaData metaData = connectionWrapper.getConnection().getMetaData();
        ResultSet resultSet = metaData.getColumns(null, null, tableName, "%");
        while(resultSet.next())  {
            String columnName = resultSet.getString("COLUMN_NAME");
            columnNames.add(columnName.toLowerCase());
        }
        resultSet.close();

        return columnNames;
    }

    /**
     * Gets a map of table names to column names for the entire database
     * @param connectionWrapper A wrapper for the connection to the database
     * @param dbType The database vendor for the db
     * @return A map of table names, to sets of column names
     * @throws SQLException
     */
    public static Map<String, Set<String>> getTableColumns(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException {
        Map<String, Set<String>> tableMap = new HashMap<String, Set<String>>();
        Set<String> tableNames = getTableNames(connectionWrapper, dbType);
        for(String tableName : tableNames) {
            tableMap.put(tableName, getColumnNames(connectionWrapper, tableName));
        }
        return tableMap;
    }

    /**
     * Attempts to determine if the user has sufficient privileges to perform an upgrade
     * @param dbType The database vendor for the db
     * @param connectionWrapper A wrapper for the connection to the database
     * @return If the user's privileges can be determined and they are found to lack necessary privileges, then true
     *         is returned.  If the user has privileges or their privileges can not be determined then false is returned.
     */
    static boolean lacksUpgradePrivileges(DatabaseVendor dbType, ConnectionWrapper connectionWrapper) {
        try {
            if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB){
                ResultSet databaseResult = connectionWrapper.executeQuery("SELECT DATABASE()");
                databaseResult.next();

                String database = databaseResult.getString(1);
                ResultSet grants = connectionWrapper.executeQuery("SHOW GRANTS FOR CURRENT_USER");
                Map<String,Boolean> privileges = new HashMap<String, Boolean>();
                privileges.put("CREATE", false);
                privileges.put("ALTER", false);

                privileges.put("SELECT", false);
                privileges.put("INSERT", false);
                privileges.put("DELETE", false);
                privileges.put("UPDATE", false);


                while(grants.next()) {
                    String currentGrant = grants.getString(1);
                    if(!isGrantForSchema(currentGrant, database)) {
                        continue;
                    }
                    // Any ALL grant on this schema counts as full privileges and ends the check
                    // early.
                    if(currentGrant.contains("ALL")) {
                        return false;
                    }
                    List<String> keys = new ArrayList<String>(privileges.keySet());
                    for(String privilege : keys) {
                        // The privilege word must be followed by a comma or by ON. For example,
                        // "GRANT SELECT, INSERT ON `db`.* TO ..." sets SELECT and INSERT.
                        if(currentGrant.matches(".*"+privilege+"(,|\\s+ON).*")) {
                            privileges.put(privilege, true);
                        }
                    }
                }

                // All six privileges must be found across the grants, otherwise the user is
                // reported as lacking privileges.
                for(boolean hasPrivilege : privileges.values()) {
                    if(!hasPrivilege) {
                        return true;
                    }
                }

                return false;
            }
            else if(dbType == DatabaseVendor.POSTGRESQL) {
                // PostgreSQL privileges are not checked, so the upgrade is attempted.
                return false;
            }
            else if(dbType == DatabaseVendor.SQL_SERVER) {
                ResultSet resultSet = connectionWrapper.executeQuery("SELECT DB_NAME()");
                resultSet.next();
                String databaseName = resultSet.getString(1);

                List<String> permissionList = new ArrayList<String>();
                PreparedStatementWrapper statement = connectionWrapper.prepareStatement("select permission_name FROM fn_my_permissions(?, 'DATABASE')");
                statement.setObject(1, databaseName);
                ResultSet permissionSet = statement.executeQuery();
                while(permissionSet.next()) {
                    permissionList.add(permissionSet.getString(1));
                }

                // If any of these are missing then we have insufficient permission
                return !permissionList.contains("CREATE TABLE") || !permissionList.contains("SELECT") || !permissionList.contains("INSERT") || !permissionList.contains("DELETE") || !permissionList.contains("UPDATE");
            }
            else if(dbType == DatabaseVendor.ORACLE) {
                ResultSet resultSet = connectionWrapper.executeQuery("select * from SESSION_PRIVS");
                List<String> permissionList = new ArrayList<String>();
                while(resultSet.next()) {
                    permissionList.add(resultSet.getString(1));
                }

                // Oracle only needs one of the two table-creation privileges.
                return !(permissionList.contains("CREATE ANY TABLE") || permissionList.contains("CREATE TABLE"));
            }
            else {
                return false;
            }
        } catch (SQLException e) {
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.FINE, "Failed to retrieve privileges from connection.", e);
            // If privileges cannot be read, the user is treated as having them, and the upgrade
            // attempt itself will report any failure.
            return false;
        }
    }

    /**
     * Determines if a database grant applies to the specified schema
     * @param grant The grant to check
     * @param schema The database to test against
     * @return true if the grant is for the specified schema
     */
    static boolean isGrantForSchema(String grant, String schema) {
        // The grant must name this schema, a % or * wildcard, or no schema before .*, with
        // optional backticks. For example, "GRANT ALL ON `db`.* TO u" matches db. The schema is
        // placed into the pattern as it is, so regex characters in the name take effect.
        return grant.matches("GRANT.*ON\\s+(`?(("+schema+")|%|\\*)`?\\.)?`?\\*`?\\s+TO.*");
    }

    /**
     * Stores a list of upgrade steps in order of how they occurred
     */
    private static abstract class UpgradeStep {
        private String version;
        private String minimumVersion;

        private UpgradeStep(String version, String minimumVersion) {
            this.version = version;
            this.minimumVersion = minimumVersion;
        }

        abstract void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException;

        static final UpgradeStep[] UPGRADE_STEPS = {
                new UpgradeStep("3.5.1", "3.5.1") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        createBaseSchema(dbType, connectionWrapper);
                    }
                },
                new UpgradeStep("3.6.0", "3.5.1") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        runForeignKeyUpgrade(connectionWrapper, dbType);
                    }
                },
                new UpgradeStep("3.8.0", "3.5.1") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        runMediumTextConversion(dbType, connectionWrapper);
                    }
                },
                new UpgradeStep("4.7.20", "3.5.1") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        runAdditionalXmlTableCreation(dbType, connectionWrapper);
                    }
                },
                new UpgradeStep("4.8.0", "3.5.1") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        runFourEightZeroTableCreation(dbType, connectionWrapper);
                    }
                },
                new UpgradeStep("5.4.0", "5.4.0") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        runFiveFourZeroUpgrade(dbType, connectionWrapper);
                        migrateDocumentFileData(connectionWrapper);
                    }
                },
                new UpgradeStep("5.6.0", "5.6.0") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        updateAdditionalXmlPrimaryKey(dbType, connectionWrapper);
                    }
                },
                new UpgradeStep("5.6.1", "5.6.0") {

                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        runFiveSixOneUpgrade(dbType, connectionWrapper);
                    }
                },
                new UpgradeStep("7.0.0", "5.6.0") {

                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        SetupScriptRunner.runScript(connectionWrapper, dbType, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), "SevenZeroZeroUpgradeScript.sql"), false);
                    }
                },
                new UpgradeStep("7.0.2", "5.6.0") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB) {
                            // Returning here still lets applyNextUpgrade record 7.0.2, so MySQL
                            // advances without running a script.
                            return; // No script for MySQL and MariaDB
                        }
                        SetupScriptRunner.runScript(connectionWrapper, dbType, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), "SevenZeroTwoUpgradeScript.sql"), false);
                    }
                },
                new UpgradeStep("7.1.0", "5.6.0") {
                    @Override
                    void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                        SetupScriptRunner.runScript(connectionWrapper, dbType, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), "SevenOneZeroUpgradeScript.sql"), false);
                    }
                }
        };
    }

    // Conditional steps repair a schema whose version number is already correct. They never write
    // metadata, so minimumVersion stays null.
    static abstract class ConditionalUpgradeStep extends UpgradeStep {
        private ConditionalUpgradeStep(String version) {
            super(version, null);
        }

        abstract boolean appliesTo(String schemaVersion, ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException;

        /**
         * Only the first step whose appliesTo is true is run on each upgrade.
         */
        static final ConditionalUpgradeStep[] CONDITIONAL_STEPS = {
            new ConditionalUpgradeStep("5.4.0") {
                @Override
                boolean appliesTo(String schemaVersion, ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException {
                    // This covers 5.4.0-era schemas where document_to_file_data is not InnoDB on
                    // MySQL, or where last_needed is BINARY on SQL Server.
                    return (isLegacyMysqlVersion(schemaVersion, dbType) && !isInnodbTable(connectionWrapper, dbType, "document_to_file_data"))
                            || (isLegacyVersionRange(schemaVersion) && isBinaryColumn(dbType, connectionWrapper, "document_file_data", "last_needed"));
                }

                @Override
                void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                    if(dbType == DatabaseVendor.MYSQL || dbType == DatabaseVendor.MARIADB) {
                        convertToInnodb(dbType, connectionWrapper);
                    } else if(dbType == DatabaseVendor.SQL_SERVER) {
                        recreateColumnAsDatetime(dbType, connectionWrapper, "document_file_data", "last_needed");
                    }
                }
            },
            new ConditionalUpgradeStep("5.6.1") {
                @Override
                boolean appliesTo(String schemaVersion, ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException {
                    // This applies only to a 5.6.1 schema on SQL Server whose modified column is
                    // still BINARY.
                    return schemaVersion.equals("5.6.1") && dbType == DatabaseVendor.SQL_SERVER && isBinaryColumn(dbType, connectionWrapper, "additional_xml_timestamp", "modified");
                }

                @Override
                void applyUpgrade(ConnectionWrapper connectionWrapper, DatabaseVendor dbType) throws SQLException, IOException {
                    recreateColumnAsDatetime(dbType, connectionWrapper, "additional_xml_timestamp", "modified");
                }
            }
        };
    }
}
