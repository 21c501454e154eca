/*
 * Checks whether a server database's schema can be used by the running application, and upgrades
 * older schemas step by step to the 5.4.0 layout. getCompatibilityError compares the running
 * version with the minimum version stored in the metadata table. getIntroducedSchemaVersion infers
 * the schema's version from which required tables exist. upgradeDatabase opens one transaction and
 * runs version-gated steps, mostly vendor-specific SQL scripts from the plugin's script directory,
 * then stamps the metadata and commits. On SQL failure it rolls back and uses a table/column
 * snapshot from getTableColumns to drop whatever the steps added.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ExceptionUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.VersionUtilities;

import java.io.File;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods; the private constructor below keeps it from being instantiated.
 */
public class SchemaUpgrader {

    private SchemaUpgrader() {
    }

    /**
     * Performs checks on the schema version the database has to see if it is compatible with this version.  If it isn't, a user friendly message describing why is returned.
     *
     * @param connection the database connection to perform the checks on.
     * @return null if the database has a compatible version of the schema, or a user friendly message explaining why it isn't.
     * @throws java.sql.SQLException
     */
    public static String getCompatibilityError(DatabaseConnection connection) throws SQLException {
        // Stays null unless a check below finds a problem, so null means the schema is compatible.
        String message = null;
        PreparedQuery query = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        // The required minimum version is kept as one key/value row in the metadata table.
        query.setParameter(1, "minimum_version_of_geneious_required_to_read_this_schema");
        ResultSet resultSet = query.executeQuery();
        if(resultSet.next()) {
            String version = resultSet.getString("value");
            // The code treats a negative result as the running version being older than the stored
            // minimum, e.g. running 5.3.2 against a stored 5.4.0 gives a negative value and
            // produces the message.
            int compareValue = VersionUtilities.compareVersions(ApplicationInfo.getVersion(), version);
            if(compareValue < 0) {
                message = "The database has been set up for a more recent version of Geneious, this means that this version of Geneious is not compatible with the database and it will be disconnected.  Upgrade Geneious to at least version " + version + "to make use " +
                        "of the database.";
            }
        }
        else {
            // A schema without the minimum-version row cannot be judged, so it is reported as
            // incompatible rather than assumed to be fine.
            message = "The database has been tampered with and is missing a meta data entry that describes which versions of "+ApplicationInfo.getProductName()+" it is compatible with.  Please " +
                    "contact "+ApplicationInfo.getProductName()+" support or use the user forum to help you resolve this issue.";
        }
        return message;
    }

    /**
     * Returns true if no upgrade is needed or the upgrade committed, and false if the user
     * declines or any step fails. With silent set, no dialogs are shown and failures are printed
     * as stack traces instead.
     */
    static boolean upgradeDatabase(String previousVersion, DatabaseVendor vendor, final DatabaseConnection connection, boolean silent) {
        // If previousVersion is already at least 5.4.0 there is nothing to upgrade
        if(VersionUtilities.compareVersions(previousVersion, "5.4.0") >= 0) {
            // Nothing to change and no prompt is shown, so callers can call this on every connect.
            return true;
        }
        // If previousVersion is less than 5.4.0, then the minimum version will be updated, if not then the minimum version will remain the same
        boolean update5FourZeroSchema = VersionUtilities.compareVersions(previousVersion, "5.4.0") >= 0;

        // Asks for confirmation only when not silent and not under tests; answering no returns
        // false before any change is made to the database.
        if(!silent && !TestGeneious.isRunningTest() && !Dialogs.showYesNoDialog("The database is currently using the database schema from " + ApplicationInfo.getProductName() + " "+previousVersion+", "+ApplicationInfo.getProductName()+" will now upgrade your database to the latest schema compatible " +
                "with " + ApplicationInfo.getVersionDescription() + ".\n\n<b>This operation requires you to have CREATE and ALTER privileges on the database</b>.\n\n" +
                (update5FourZeroSchema ? "The database will still be compatible with previous versions"+
                "of Geneious from 5.4.0 onwards.\n\n" : "The database will no longer be compatible with versions of Geneious below 5.4.0.") + "  Is this OK?", "Upgrade database?", null, Dialogs.DialogIcon.QUESTION)) {
            return false;
        }
        else {
            // Stays null until the snapshot is taken, which tells the failure handler whether
            // there is anything to diff against.
            Map<String, Set<String>> oldTableColumns = null;
            try {
                // All steps share this one transaction and are committed together at the end.
                connection.begin();

                // Taken before any step runs, so that tables and columns added by the steps below
                // can be dropped again if a rollback leaves them in place.
                oldTableColumns = getTableColumns(connection);
                // A 3.5.0 schema is the one identified by lacking just the metadata and
                // hidden_folder_to_user tables, so only that exact version gets them created here.
                if(VersionUtilities.compareVersions(previousVersion, "3.5.0") == 0) {                                                                               //meta data and hidden folder to users tables should be the only tables added (outside of the xml format schema so add them)
                    createMetadataTables(vendor, connection);
                }
                // Each gate is a "less than" check, so older databases run every later step in
                // order. For example, 4.7.5 skips the 3.6.0 and 3.8.0 steps but runs the 4.7.20
                // and 4.8.0 table creation, the 5.4.0 script and the file-data migration below.
                if(VersionUtilities.compareVersions(previousVersion, "3.6.0") < 0) {
                    runForeignKeyUpgrade(connection, vendor);
                }
                // The conversion script runs only for MySQL; the method does nothing for other
                // vendors.
                if(VersionUtilities.compareVersions(previousVersion, "3.8.0") < 0) {                                                                                 //convert all mediumtext to longtext for MYSQL
                    runMediumTextToLongTextConversion(vendor, connection);
                }
                if(VersionUtilities.compareVersions(previousVersion, "4.7.20") < 0) {
                    runAdditionalXmlTableCreation(vendor, connection);
                }
                if(VersionUtilities.compareVersions(previousVersion, "4.8.0") < 0) {
                    runFourEightZeroTableCreation(vendor, connection);
                }
                // Versions below 5.3.99 get the full upgrade script. Exactly 5.3.99 already has
                // the rest of that layout and only needs the join table and the last_needed column
                // created by hand.
                if(VersionUtilities.compareVersions(previousVersion, "5.3.99") < 0) {
                    runFiveFourZeroUpgrade(vendor, connection);
                }
                else if(VersionUtilities.compareVersions(previousVersion, "5.3.99") == 0) {
                    connection.update("CREATE TABLE document_to_file_data (  document_urn VARCHAR(255) NOT NULL,  file_data_id INTEGER NOT NULL,  " +
                                "PRIMARY KEY(document_urn, file_data_id),  FOREIGN KEY (document_urn) REFERENCES annotated_document (urn) ON DELETE CASCADE,  " +
                                "FOREIGN KEY(file_data_id) REFERENCES document_file_data(id) ON DELETE CASCADE)");

                    connection.update("ALTER TABLE document_file_data ADD last_needed TIMESTAMP");
                }
                if(VersionUtilities.compareVersions(previousVersion, "5.4.0") < 0) {
                    //we are now allowing a file data to be associated with more than one doc
                    //remove the document_urn field from the document_file_data table and create the document_to_file_data table
                    PreparedQuery preparedQuery =  connection.prepareStatement("INSERT INTO document_to_file_data VALUES(?,?)");
                    ResultSet resultSet = connection.query("SELECT id,document_urn FROM document_file_data");
                    while(resultSet.next()) {
                        preparedQuery.setParameter(1, resultSet.getString("document_urn"));
                        preparedQuery.setParameter(2, resultSet.getInt("id"));
                        // Each insert must add exactly one row; any other count stops the upgrade
                        // with false.
                        if(preparedQuery.executeUpdate() != 1) {
                            return false;
                        }
                    }
                    // On MySQL the foreign key from document_file_data to annotated_document is
                    // dropped first. Its name is read from information_schema because it is not
                    // fixed in this code.
                    if(vendor == DatabaseVendor.MYSQL) {
                        ResultSet keyNameResultSet = connection.query("SELECT constraint_name FROM information_schema.KEY_COLUMN_USAGE WHERE table_name = 'document_file_data' AND referenced_table_name = 'annotated_document';");
                        // If no constraint row is found, getString on a result set without a
                        // current row raises SQLException, which sends control to the failure
                        // handler.
                        keyNameResultSet.next();
                        String keyName = keyNameResultSet.getString("constraint_name");
                        connection.update("ALTER TABLE document_file_data DROP FOREIGN KEY "+keyName);
                    }
                    connection.update("ALTER TABLE document_file_data DROP COLUMN document_urn");

                    // Stamping both metadata entries to 5.4.0 makes getCompatibilityError reject
                    // older clients and getIntroducedSchemaVersion report 5.4.0 afterwards.
                    connection.update("UPDATE metadata SET value = '5.4.0' WHERE identifier = 'minimum_version_of_geneious_required_to_read_this_schema'");
                    connection.update("UPDATE metadata SET value = '5.4.0' WHERE identifier = 'version_of_geneious_that_introduced_this_schema'");
                    // Commits the whole upgrade at once; nothing above is committed before this
                    // point.
                    connection.commit();
                }
                else {
                    connection.update("UPDATE metadata SET value = '5.4.0' WHERE identifier = 'minimum_version_of_geneious_required_to_read_this_schema'");
                    connection.update("UPDATE metadata SET value = '5.4.0' WHERE identifier = 'version_of_geneious_that_introduced_this_schema'");
                    connection.commit();
                }
                return true;
            } catch (SQLException e) {
                // Rolls back first; the snapshot diff below then removes any tables or columns
                // that are still present after the rollback.
                connection.rollback();
                String detailedMessage = "Upgrade of the database failed, this could be because you do not have enough privileges to create tables on the database.  Contact someone who has administrator privileges on the database to upgrade it.";

                //this was an upgrade, so we need to reverse whatever was done to the database
                try {
                    // Any table absent from the snapshot is dropped whole. For tables that already
                    // existed, only columns absent from the snapshot are dropped.
                    if(oldTableColumns != null) {
                        Map<String, Set<String>> tableColumns = getTableColumns(connection);
                        for(String tableName : tableColumns.keySet()) {
                            if(!oldTableColumns.containsKey(tableName)) {
                                connection.update("DROP TABLE " + tableName);
                            }
                            else {
                                Set<String> columns = tableColumns.get(tableName);
                                for(String column : columns) {
                                    if(!oldTableColumns.get(tableName).contains(column)) {
                                        connection.update("ALTER TABLE " + tableName + " DROP COLUMN " + column);
                                    }
                                }
                            }
                        }
                    }
                }
                catch(SQLException ex) {
                    // If the cleanup itself fails, that second exception is printed only in silent
                    // mode, and the user-facing message gains a note that the revert did not
                    // complete.
                    if(silent) {
                        ex.printStackTrace();
                    }
                    detailedMessage += "\n\n<b>The database could not be reverted to its previous state.  Please contact support@software.example</b>";
                }

                // The full stack trace is offered behind a Details toggle, so the main message
                // stays short.
                if(!silent) {
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrade Failed", null, Dialogs.DialogIcon.INFORMATION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(dialogOptions, detailedMessage, ExceptionUtilities.getStackTraceString(e));
                }
                else {
                    e.printStackTrace();
                }
                return false;
            } catch (IOException e) {
                // An unreadable script leads to a rollback and a message, but no snapshot diff;
                // execution then falls through to the final return false.
                connection.rollback();
                if(!silent) {
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrde Failed", null, Dialogs.DialogIcon.INFORMATION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(dialogOptions, "Upgrade of the database failed, could not read database upgrade script.  Please " +
                            "try again.  Contact "+ ApplicationInfo.getSupportContact()+" if the problem continues.", ExceptionUtilities.getStackTraceString(e));
                }
                else {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after the IOException handler above.
        return false;
    }

    /**
     * Oracle uses fiveFourZeroUpgradeScript_oracle.sql, and every other vendor shares
     * fiveFourZeroUpgradeScript.sql. Any SQL error propagates into upgradeDatabase's rollback
     * handler.
     */
    static void runFiveFourZeroUpgrade(DatabaseVendor vendor, DatabaseConnection connection) throws IOException, SQLException {
        String scriptName = "fiveFourZeroUpgradeScript";
        if(vendor == DatabaseVendor.ORACLE) {
            scriptName += "_oracle";
        }
        SqlScriptRunner.runScript(connection, new File(ServerDatabasePlugin.getScriptDirectory(), scriptName+".sql"), false);
    }

    /**
     * Builds fourEightZeroTableCreation_<vendor>.sql, e.g. fourEightZeroTableCreation_mysql.sql.
     * Any vendor not named here falls through to the oracle script.
     */
    static void runFourEightZeroTableCreation(DatabaseVendor vendor, DatabaseConnection connection) throws IOException, SQLException {
        String scriptName = "fourEightZeroTableCreation";
        scriptName += "_";
        if(vendor == DatabaseVendor.POSTGRESQL) {
            scriptName += "postgresql";
        }
        else if(vendor == DatabaseVendor.SQL_SERVER) {
            scriptName += "sqlserver";
        }
        else if(vendor == DatabaseVendor.MYSQL) {
            scriptName += "mysql";
        }
        else { //oracle
            scriptName += "oracle";
        }
        scriptName += ".sql";
        SqlScriptRunner.runScript(connection, new File(ServerDatabasePlugin.getScriptDirectory(), scriptName), false);
    }

    /**
     * Oracle and MySQL each have their own script, and every other vendor uses
     * additionalXmlTableCreation_postgresql_sqlserver.sql.
     */
    static void runAdditionalXmlTableCreation(DatabaseVendor vendor, DatabaseConnection connection) throws IOException, SQLException {
        //run the create script for the particular db vendor
        String scriptName = "additionalXmlTableCreation";
        scriptName += "_";
        if(vendor == DatabaseVendor.ORACLE) {
            scriptName += "oracle";
        }
        else if(vendor == DatabaseVendor.MYSQL) {
            scriptName += "mysql";
        }
        else {
            scriptName += "postgresql_sqlserver";
        }
        scriptName += ".sql";
        SqlScriptRunner.runScript(connection, new File(ServerDatabasePlugin.getScriptDirectory(), scriptName), false);
    }

    /**
     * For vendors other than MySQL nothing runs and the call returns without error.
     */
    static void runMediumTextToLongTextConversion(DatabaseVendor vendor, DatabaseConnection connection) throws SQLException, IOException {
        String scriptName = "convertMediumTextToLongTextScript";
        if(vendor == DatabaseVendor.MYSQL) {
            scriptName += ".sql";
            File file = new File(ServerDatabasePlugin.getScriptDirectory(), scriptName);
            SqlScriptRunner.runScript(connection, file, false);
        }
    }

    /**
     * Lists which required tables are absent, keeping their original spelling in the result.
     */
    private static List<String> getMissingTables(DatabaseConnection connection) throws SQLException {
        List<String> missingTables = new ArrayList<String>();
        Set<String> currentTableNames = getTableNames(connection);
        for(String existingTableName : XmlFormatHelper.requiredTableNames) {
            // getTableNames lowercases every name, so the required name is lowercased before
            // comparing, which makes the check case-insensitive across vendors.
            if(!currentTableNames.contains(existingTableName.toLowerCase())) {
                missingTables.add(existingTableName);
            }
        }
        return missingTables;
    }

    /*
    Returns the version that introduced the schema, or null if none of the required tables exist.
     */
    static String getIntroducedSchemaVersion(DatabaseConnection connection) throws SQLException {
        String introducedSchemaVersion;
        // The missing-table count decides the case: none missing means the metadata row is read,
        // all missing means there is no schema, and exactly metadata plus hidden_folder_to_user
        // missing means 3.5.0.
        List<String> missingTables = getMissingTables(connection);
        if(missingTables.isEmpty()) {
            PreparedQuery query = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            query.setParameter(1, "version_of_geneious_that_introduced_this_schema");
            ResultSet resultSet = query.executeQuery();
            if(resultSet.next()) {
                introducedSchemaVersion = resultSet.getString("value");
            }
            else {
                // All required tables exist but there is no version row, so the schema is taken to
                // be 3.5.1.
                introducedSchemaVersion = "3.5.1";
            }
            resultSet.close();
        }
        else if(missingTables.size() == XmlFormatHelper.requiredTableNames.size()) {
            return null;
        }
        else if(missingTables.size() == 2 && missingTables.contains("metadata") && missingTables.contains("hidden_folder_to_user")) {
            //probably came from version 3.5.0 where only the metadata and hidden_folder_to_user tables were created
            introducedSchemaVersion = "3.5.0";
        }
        else {
            // Any other partial set of tables cannot be matched to a known version, so the missing
            // names are passed to the exception.
            throw new UnknownSchemaVersionException(missingTables);
        }
        return introducedSchemaVersion;
    }

    /**
     * Must be called inside an open transaction, as the assertion checks. On MySQL both tables get
     * ENGINE=INNODB, the MySQL storage engine that supports foreign keys and transactions.
     */
    private static void createMetadataTables(DatabaseVendor vendor, DatabaseConnection connection) throws SQLException, IOException {
        assert connection.isTransactionOpen();
        connection.prepareStatement("CREATE TABLE metadata (identifier VARCHAR(80) PRIMARY KEY, value VARCHAR(255))" + (vendor.equals(DatabaseVendor.MYSQL) ? " ENGINE=INNODB" : "")).
                executeUpdate();
        connection.prepareStatement("CREATE TABLE hidden_folder_to_user (hidden_folder_id INTEGER PRIMARY KEY REFERENCES folder(id), user_id INTEGER REFERENCES g_user(id))" + (vendor.equals(DatabaseVendor.MYSQL) ? " ENGINE=INNODB" : ""))
                .executeUpdate();

        // Hidden folders are found by the marker in their names. Each is recorded in
        // hidden_folder_to_user and renamed to the text before the marker.
        ResultSet resultSet = connection.prepareStatement("SELECT id, name FROM folder WHERE name LIKE '%_ForUserId_%'").executeQuery();
        PreparedQuery preparedQuery = connection.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
        PreparedQuery updateFolderQuery = connection.prepareStatement("UPDATE folder SET name = ? WHERE id = ?");
        while(resultSet.next()) {
            // For example, "Drafts_ForUserId_42" gives a row (folderId, 42) and the folder is
            // renamed to "Drafts".
            String[] idAndNameSplit = resultSet.getString("name").split("_ForUserId_");
            int id = Integer.parseInt(idAndNameSplit[1]);
            int folderId = resultSet.getInt("id");
            preparedQuery.setParameter(1, folderId);
            preparedQuery.setParameter(2, id);
            preparedQuery.executeUpdate();
            updateFolderQuery.setParameter(1, idAndNameSplit[0]);
            updateFolderQuery.setParameter(2, folderId);
            updateFolderQuery.executeUpdate();
        }
    }

    /**
     * Existing foreign keys are dropped before the script recreates them. The index creation
     * script is skipped for MySQL.
     */
    static void runForeignKeyUpgrade(DatabaseConnection connection, DatabaseVendor vendor) throws SQLException, IOException {
        assert connection.isTransactionOpen();
        File scriptFolder = ServerDatabasePlugin.getScriptDirectory();
        dropForeignKeyConstraints(vendor, connection);
        SqlScriptRunner.runScript(connection, new File(scriptFolder.getAbsolutePath()+File.separator+"foreignKeyUpgradeScript"+".sql"), false);
        if(!vendor.equals(DatabaseVendor.MYSQL)) {
            SqlScriptRunner.runScript(connection, new File(scriptFolder.getAbsolutePath()+File.separator+"foreignKeyIndexCreationScript"+".sql"), false);
        }
    }

    /**
     * The table list covers the fixed tables plus every name in
     * ForeignKeyTables.foreignKeyTableNames; each vendor branch drops the foreign keys of these
     * tables.
     */
    private static void dropForeignKeyConstraints(DatabaseVendor vendor, DatabaseConnection connection) throws SQLException {
        List<String> tables = new ArrayList<String>();
        tables.add("g_user_group_role");
        tables.add("hidden_folder_to_user");
        tables.add("special_element");
        tables.add("annotated_document");
        tables.addAll(ForeignKeyTables.foreignKeyTableNames);
        tables.add("document_read");
        if(vendor.equals(DatabaseVendor.ORACLE)) {
            // In Oracle's user_constraints, type 'R' marks referential (foreign key) constraints.
            // Table names are uppercased because Oracle stores unquoted identifiers in upper case.
            PreparedQuery getConstraintNamesQuery = connection.prepareStatement("SELECT constraint_name FROM user_constraints WHERE table_name = ? AND constraint_type = 'R'");
            for(String table : tables) {
                getConstraintNamesQuery.setParameter(1, table.toUpperCase());
                ResultSet resultSet = getConstraintNamesQuery.executeQuery();
                while(resultSet.next()) {
                    connection.update("ALTER TABLE "+table.toUpperCase()+" DROP CONSTRAINT "+resultSet.getString("constraint_name"));
                }
                resultSet.close();
            }
        }
        else if(vendor.equals(DatabaseVendor.SQL_SERVER) || vendor.equals(DatabaseVendor.POSTGRESQL)) {
            String postgresVersion = null;
            if(vendor.equals(DatabaseVendor.POSTGRESQL)) {      //postgresql version 7.4 requires special handling because constraints start at $1
                // The server's version string is read here and compared below.
                ResultSet resultSet = connection.query("SELECT version()");
                resultSet.next();
                postgresVersion = resultSet.getString("version");
                resultSet.close();
            }
            if(postgresVersion != null && postgresVersion.equalsIgnoreCase("Postgresql 7.4")) {
                // When the version string equals "Postgresql 7.4" (ignoring case), constraints are
                // dropped by the positional names "$1", "$2", … instead of names looked up from
                // the catalog.
                connection.update("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$1\"");
                connection.update("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$2\"");
                connection.update("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$3\"");

                connection.update("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$1\"");
                connection.update("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$2\"");

                connection.update("ALTER TABLE annotated_document DROP CONSTRAINT \"$1\"");

                for(String table : ForeignKeyTables.foreignKeyTableNames) {
                    connection.update("ALTER TABLE "+table+" DROP CONSTRAINT \"$1\"");
                    connection.update("ALTER TABLE "+table+" DROP CONSTRAINT \"$2\"");
                }

                connection.update("ALTER TABLE document_read DROP CONSTRAINT \"$1\"");
                connection.update("ALTER TABLE document_read DROP CONSTRAINT \"$2\"");
            }
            else {
                // Otherwise the names come from INFORMATION_SCHEMA.TABLE_CONSTRAINTS. Each name is
                // quoted when dropped so that its case and any special characters are kept.
                PreparedQuery getConstraintNamesQuery = connection.prepareStatement("SELECT constraint_name FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE constraint_type = 'FOREIGN KEY' AND table_name = ?");
                for(String table : tables) {
                    getConstraintNamesQuery.setParameter(1, table);
                    ResultSet resultSet = getConstraintNamesQuery.executeQuery();
                    while(resultSet.next()) {
                        connection.update("ALTER TABLE "+table.toUpperCase()+" DROP CONSTRAINT \""+resultSet.getString("constraint_name")+"\"");
                    }
                    resultSet.close();
                }
            }

        }
        else if(vendor.equals(DatabaseVendor.MYSQL)) {

        }
    }

    /**
     * Lists every table type object visible through JDBC metadata. The null catalog and schema do
     * not narrow the search, and "%" matches any name. Names are lowercased, so callers compare in
     * lower case.
     */
    public static Set<String> getTableNames(DatabaseConnection connection) throws SQLException {
        Set<String> tableNames = new HashSet<String>();
        DatabaseMetaData dbMetaData = connection.getConnection().getMetaData();
        String[] types = {"TABLE"};
        ResultSet resultSet = dbMetaData.getTables(null, null,"%", types);
        while(resultSet.next()) {
            tableNames.add(resultSet.getString("TABLE_NAME").toLowerCase());
        }
        resultSet.close();
        return tableNames;
    }

    /**
     * tableName is passed as a JDBC name pattern, and every column name is returned in lower case.
     */
    public static Set<String> getColumnNames(DatabaseConnection connection,  String tableName) throws SQLException {
        Set<String> columnNames = new HashSet<String>();
        DatabaseMetaData dbMetaData = connection.getConnection().getMetaData();
        ResultSet resultSet = dbMetaData.getColumns(null, null, tableName, "%");
        while(resultSet.next()) {
            columnNames.add(resultSet.getString("COLUMN_NAME").toLowerCase());
        }
        resultSet.close();
        return columnNames;
    }

    /**
     * Maps each lowercased table name to its lowercased column names. upgradeDatabase uses this as
     * the before-and-after snapshot when undoing a failed upgrade.
     */
    public static Map<String, Set<String>> getTableColumns(DatabaseConnection connection) throws SQLException {
        Map<String, Set<String>> tableColumns = new HashMap<String, Set<String>>();
        Set<String> tableNames = getTableNames(connection);
        for(String tableName : tableNames) {
            Set<String> columnNames = getColumnNames(connection, tableName);
            tableColumns.put(tableName, columnNames);
        }
        return tableColumns;
    }
}
