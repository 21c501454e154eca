package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.VersionComparator;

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

public class SchemaUpgrader {
    private static final String schemaVersionKey = "version_of_geneious_that_introduced_this_schema";
    //this key says what is the minimum version of Geneious we require
    private static final String minVersionKey = "minimum_version_of_geneious_required_to_read_this_schema";

    private static final String mediumTextUpgradeScript = "convertMediumTextToLongTextScript.sql";
    private static final String fourEightZeroScriptPrefix = "fourEightZeroTableCreation_";
    private static final String additionalXmlScriptPrefix = "additionalXmlTableCreation_";
    //File name to create the foreign key constraints
    private static final String foreignKeyUpgradeScript = "foreignKeyUpgradeScript.sql";
    //File name to create the foreign key indexes
    private static final String foreignKeyIndexScript = "foreignKeyIndexCreationScript.sql";

    private SchemaUpgrader() {
    }

    /**
     *
     * @param wrapper Wrapper Object
     * @return null String if the version is compatible. If it is incompatible an error message is returned.
     * @throws SQLException
     */
    public static String getVersionMismatchMessage(ConnectionWrapper wrapper) throws SQLException {
        String toReturn = null;

        PreparedQuery prep = wrapper.prepareQuery("SELECT value FROM metadata WHERE identifier = ?");
        prep.setParameter(1, minVersionKey);
        ResultSet rs = prep.executeQuery();

        if(rs.next()) {
            String dbVersion = rs.getString("value");
            if(VersionComparator.compare(ApplicationInfo.getVersion(), dbVersion) < 0) {
                //so this version is NOT compatible with this version of Geneious.
                toReturn = "The database has been set up for a more recent version of Geneious, this means that this version of Geneious is not compatible with the database and it will be disconnected.  Upgrade Geneious to at least version "+dbVersion+" to make use of the database.";
            }
        }
        else {
            //in this case the minimum version entry is missing from the meta data
            toReturn = "The database has been tampered with and is missing a meta data entry that describes which versions of "+ApplicationInfo.getProductName()+" it is compatible with.  Please contact "+ApplicationInfo.getProductName()+" support or use the user forum to help you resolve this issue.";
        }

        return toReturn;
    }

    /**
     * Updates the schema if required. If an error occurs during the upgrade process, the dialog will be shown with details unless quiet is true.
     * If quiet is true, a stack trace will be printed out
     * @param versionOfGeneiousThatIntroducedThisSchema
     * @param vendor
     * @param wrapper
     * @param quiet
     * @return  whether to continue to connect/initialise the database
     */
    static boolean verifyAndUpgrade(String versionOfGeneiousThatIntroducedThisSchema, DatabaseVendor vendor, ConnectionWrapper wrapper, boolean quiet) {
        SchemaCheckStep stepNeedingHandling;
        try {
            stepNeedingHandling = findMatchingCheck(versionOfGeneiousThatIntroducedThisSchema, vendor, wrapper);
        } catch (SQLException e) {
            if (!quiet) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Database Verification Failed", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, "Database verification failed: " + e.getMessage(), ErrorUtilities.getStackTraceAsString(e));
            } else {
                e.printStackTrace();
            }
            return false;
        }
        // A schema at 5.6.0 or later stays readable by 5.6.0+ clients after upgrading; this only
        // changes the wording of the confirmation dialog.
        boolean lesserSchemaInRange = VersionComparator.compare(versionOfGeneiousThatIntroducedThisSchema, "5.6.0") >= 0;
        // nothing to do when no check applies and the schema is already current
        if (stepNeedingHandling != null || (VersionComparator.compare(versionOfGeneiousThatIntroducedThisSchema, "7.1.0") < 0)) {
            String message = stepNeedingHandling != null ? "The database needs upgrading" : "The database is using the schema from " + ApplicationInfo.getProductName() + " " + versionOfGeneiousThatIntroducedThisSchema;
            message += " and needs upgrading for " + ApplicationInfo.getNameAndVersion();

            // Privileges are checked before asking the user, so a user who cannot upgrade is told
            // so and disconnected instead of being offered an upgrade that would fail.
            if(lacksUpgradePrivileges(vendor, wrapper)) {
                Dialogs.showMessageDialog(message+"\n\n<b>You do not possess privileges to perform the upgrade. Contact your database administrator to do this for you</b>", "Cannot Perform Database Upgrade");
                return false;
            }

            // Quiet mode and test runs skip the confirmation and upgrade straight away. Declining
            // the dialog returns false, so the database is not connected.
            if (quiet || TestGeneious.isRunningTest() || Dialogs.showYesNoDialog(message + ".\n\n<b>" + ApplicationInfo.getProductName() + " will now upgrade your database to the latest schema.\nThis operation requires you to have CREATE and ALTER privileges on the database</b>.\n\n" +
                            (lesserSchemaInRange ? "The database will still be compatible with previous versions of Geneious from 5.6.0 and later.\n\n" : "The database will no longer be compatible with versions of Geneious below 5.6.0.") +
                            "  Is this OK?",
                            "Upgrade database?", null, Dialogs.DialogIcon.QUESTION)) {

                String mostRecentVersion = versionOfGeneiousThatIntroducedThisSchema;
                // This stays null until the first upgrade step is about to run. A failure inside
                // the check step therefore skips the table/column revert below.
                Map<String, Set<String>> initialTableColumns = null;
                try {
                    if (stepNeedingHandling != null) {
                        stepNeedingHandling.apply(wrapper, vendor);
                    }
                    // Each pass applies exactly one UpgradeStep and returns its version, so the
                    // loop walks the steps array in order. Example: a 5.4.0 schema runs 5.6.0,
                    // 5.6.1, 7.0.0, 7.0.2 and then 7.1.0. The loop ends once the returned version
                    // reaches 7.1.0.
                    while (VersionComparator.compare(mostRecentVersion, "7.1.0") < 0) {
                        // The snapshot is taken before every step, so the revert below only undoes
                        // tables and columns added by the step that failed. Earlier steps have
                        // already been committed.
                        initialTableColumns = getTableColumns(wrapper, vendor);
                        mostRecentVersion = upgradeOneStep(wrapper, mostRecentVersion, vendor);
                    }
                } catch (SQLException e) {
                    // The transaction rollback comes first. The drops below then remove DDL that
                    // the rollback left in place.
                    wrapper.rollbackTransaction();
                    String finalErrorMessage = "Upgrade of the database failed, this could be because you do not have enough privileges to create tables on the database.  Contact someone who has administrator privileges on the database to upgrade it.";
                    try {
                        //Try to roll back what changes we have made.
                        if (initialTableColumns != null) {
                            Map<String, Set<String>> updatedTableColumns = SchemaUpgrader.getTableColumns(wrapper, vendor);
                            for (String tableName : updatedTableColumns.keySet()) {
                                if (!initialTableColumns.containsKey(tableName)) {
                                    wrapper.executeUpdate("DROP TABLE " + tableName);
                                } else {
                                    for (String columnName : updatedTableColumns.get(tableName)) {
                                        if (!initialTableColumns.get(tableName).contains(columnName)) {
                                            wrapper.executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + columnName);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (SQLException rollbackException) {
                        if (quiet) {
                            rollbackException.printStackTrace();
                        }
                        // A failed revert is added to the same dialog, so the user sees one
                        // message for both failures.
                        finalErrorMessage += "\n\n<b>The database could not be reverted to its previous state; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".</b>";
                    }

                    if (!quiet) {
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrade Failed", null, Dialogs.DialogIcon.INFORMATION);
                        options.setMoreOptionsButtonText("Details", "Hide Details");
                        Dialogs.showMoreOptionsDialog(options, finalErrorMessage, ErrorUtilities.getStackTraceAsString(e));
                    } else {
                        e.printStackTrace();
                    }
                    return false;
                } catch (IOException e) {
                    wrapper.rollbackTransaction();
                    if (!quiet) {
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrde Failed", null, Dialogs.DialogIcon.INFORMATION);
                        options.setMoreOptionsButtonText("Details", "Hide Details");
                        Dialogs.showMoreOptionsDialog(options, "Upgrade of the database failed, could not read database upgrade script.  Please try again. If the problem continues, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON, ErrorUtilities.getStackTraceAsString(e));
                    } else {
                        e.printStackTrace();
                    }
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the first SchemaCheckStep that needs to be run against the database based on its current version and contents
     * @param version of the schema (determined by querying the meta data table)
     * @param vendor DatabaseVendor
     * @param wrapper ConnectionWrapper
     * @return the first SchemaCheckStep that needs to be performed on the database or null if no check is required
     * @throws SQLException
     */
    static SchemaCheckStep findMatchingCheck(String version, DatabaseVendor vendor, ConnectionWrapper wrapper) throws SQLException {
        // The checks are tried in array order and only the first match is returned. If both checks
        // would match, only one of them is applied per connection.
        for (SchemaCheckStep step: SchemaCheckStep.checks) {
            if (step.needsUpgrade(version, wrapper, vendor)) {
                return step;
            }
        }
        return null;
    }


    /**
     * Look at one version up. With setting up the database the next version up will be the current version
     * @param wrapper
     * @param mostRecentVersion - this is the most recent version the database will take!
     * @return
     * @throws SQLException
     * @throws IOException
     */
    private static String upgradeOneStep(ConnectionWrapper wrapper, String mostRecentVersion, DatabaseVendor vendor) throws SQLException, IOException {
        // beginUpgrade and endUpgrade bracket the whole step. The finally block runs endUpgrade
        // even if the step or the metadata update throws.
        wrapper.beginUpgrade();
        // If no step is newer than mostRecentVersion, 7.1.0 is returned. This stops the caller's
        // loop instead of looping forever.
        String newVersion = "7.1.0";
        try {

            //because multiple versions could use the same schema, we also need to include a min default version
            //we will upgrade to whatever the corresponding upgrade.getMinCompatibleVersion() would be
            //in order to ensure that this schema works with any versions older than the version that introduced this schema
            //AND to ensure that all future versions know which is the minimum required version to use this schema

            PreparedQuery insertQuery = wrapper.prepareQuery("UPDATE metadata SET value = ? WHERE identifier = ?");

            // Steps must stay sorted by ascending version. The first step newer than the current
            // schema is the next one to apply.
            for (UpgradeStep step: UpgradeStep.steps) {
                if(VersionComparator.compare(mostRecentVersion, step.version) < 0) {

                    // The schema change and both metadata updates share one transaction, so the
                    // recorded version only advances when the step commits.
                    wrapper.beginTransaction();

                    //then do the upgrade step
                    step.apply(wrapper, vendor);

                    // These are UPDATEs, so the metadata rows must already exist. The 3.5.1 step
                    // creates the table with no rows, and createForeignKeys inserts only the
                    // schema-version row.
                    insertQuery.setParameter(1, step.version);
                    insertQuery.setParameter(2, schemaVersionKey);
                    insertQuery.executeUpdate();
                    insertQuery.setParameter(1, step.minCompatibleVersion);
                    insertQuery.setParameter(2, minVersionKey);
                    insertQuery.executeUpdate();

                    wrapper.commitTransaction();

                    newVersion = step.version;
                    break;
                }
            }
        }
        finally {
            wrapper.endUpgrade();
        }

        return newVersion;
    }


    static void convertDocumentToFileDataToInnodb(DatabaseVendor vendor, ConnectionWrapper wrapper) throws SQLException {
        if(vendor != DatabaseVendor.MYSQL && vendor != DatabaseVendor.MARIADB) {
            return;
        }
        String documentToFileDataTable = "document_to_file_data";
        // The ALTER is skipped when the table already uses InnoDB.
        if(!isInnodbTable(wrapper, vendor, documentToFileDataTable)) {
            wrapper.executeUpdate("ALTER TABLE " + documentToFileDataTable + " ENGINE=INNODB");
        }
    }

    /**
     * On SQL Server, drops the column and adds it again as a DATETIME column
     * @param vendor
     * @param wrapper
     * @param tableName
     * @param columnName
     * @throws SQLException
     */
    static void replaceDatetimeColumn(DatabaseVendor vendor, ConnectionWrapper wrapper, String tableName, String columnName) throws SQLException {
        // Only SQL Server is handled. The drop and re-add discards the column's existing values.
        if(DatabaseVendor.isMicrosoftSqlServer(vendor)) {
            wrapper.executeUpdate("ALTER TABLE "+tableName+" DROP COLUMN "+columnName);
            wrapper.executeUpdate("ALTER TABLE "+tableName+" ADD "+columnName+" DATETIME");
        }
    }

    static boolean isInnodbTable(ConnectionWrapper wrapper, DatabaseVendor vendor, String tableName) throws SQLException {
        if(vendor != DatabaseVendor.MYSQL && vendor != DatabaseVendor.MARIADB) {
            return false;
        }
        PreparedQuery showStatusQuery = wrapper.prepareQuery("SHOW TABLE STATUS WHERE name = ?");
        showStatusQuery.setParameter(1, tableName);
        ResultSet resultSet = showStatusQuery.executeQuery();
        boolean innodbTable = false;
        // If no row is returned for the table, it is reported as not InnoDB.
        if(resultSet.next()) {
            String tableEngine = resultSet.getString("Engine");
            innodbTable = "innodb".equalsIgnoreCase(tableEngine);
        }
        resultSet.close();
        return innodbTable;
    }

    private static boolean isAffectedMysqlVersion(String currentDbSchemaVersion, DatabaseVendor vendor) {
        if(vendor != DatabaseVendor.MYSQL && vendor != DatabaseVendor.MARIADB) {
            return false;
        }
        return isVersionInRange(currentDbSchemaVersion);
    }

    private static boolean isVersionInRange(String currentDbSchemaVersion) {
        // This is true only for recorded schema versions from 5.3.99 up to and including 5.4.0.
        return VersionComparator.compare(currentDbSchemaVersion, "5.3.99") >= 0 &&
                VersionComparator.compare(currentDbSchemaVersion, "5.4.0") <= 0;
    }

    private static boolean isBinaryColumn(DatabaseVendor vendor, ConnectionWrapper wrapper, String tableName, String columnName) throws SQLException {
        if(DatabaseVendor.isMicrosoftSqlServer(vendor)) {
            //on SQL Server, check whether the column has the binary type
            ResultSet rs = wrapper.executeQuery("SELECT "+columnName+" FROM "+tableName);
            boolean binaryColumn = rs.getMetaData().getColumnType(1) == Types.BINARY;
            rs.close();
            return binaryColumn;
        }
        return false;
    }


    /**
     * We need to alter the primary key constraint on the additional_document_xml to include the Geneious major version
     * (in two integer columns)
     * @param vendor
     * @param wrapper
     * @throws IOException
     * @throws SQLException
     */
    static void upgradeAdditionalXmlKeys(DatabaseVendor vendor, ConnectionWrapper wrapper) throws IOException, SQLException {
        // The new columns must exist before the primary key that includes them is created.
        // Existing rows receive the default 0 in both columns.
        wrapper.executeUpdate("ALTER TABLE additional_document_xml ADD geneious_major_version_1 INTEGER DEFAULT 0 NOT NULL");
        wrapper.executeUpdate("ALTER TABLE additional_document_xml ADD geneious_major_version_2 INTEGER DEFAULT 0 NOT NULL");
        String addNewPrimaryKey = " ADD PRIMARY KEY(document_urn, element_key, g_user_id, geneious_major_version_1, geneious_major_version_2)";
        // Oracle can drop a primary key without its name. PostgreSQL and SQL Server need the
        // constraint name, which is read from JDBC metadata.
        if(vendor != DatabaseVendor.MYSQL && vendor != DatabaseVendor.MARIADB) {
            // drop the existing primary key constraint.
            if (vendor == DatabaseVendor.ORACLE) {
                wrapper.executeUpdate("ALTER TABLE additional_document_xml DROP PRIMARY KEY");
            } else {
                String primaryKeyName = getPrimaryKeyName(wrapper, "additional_document_xml");
                wrapper.executeUpdate("ALTER TABLE additional_document_xml DROP CONSTRAINT " + primaryKeyName);
            }
            // and add the new primary key.
            wrapper.executeUpdate("ALTER TABLE additional_document_xml" + addNewPrimaryKey);
        }
        else {
            //mysql: drop and add the primary key in one statement
            wrapper.executeUpdate("ALTER TABLE additional_document_xml DROP PRIMARY KEY," + addNewPrimaryKey);
        }

        //regenerate the search index
        PreparedQuery query = wrapper.prepareQuery("DELETE FROM string_search_field_value WHERE search_field_code = ?");
        // Deleting the ALL-field rows clears that part of the search index so it is rebuilt.
        query.setParameter(1, DocumentField.ALL.getCode());
        query.executeUpdate();
        //add an index on the search field values
        if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) {
            // On MySQL a prefix length is required to index a text column, so the index covers the
            // first 255 characters.
            wrapper.executeUpdate("CREATE INDEX string_value_index ON string_search_field_value(value(255))");
        }
    }

    /**
     * Runs the 5.6.1 upgrade script
     * @param vendor
     * @param wrapper
     * @throws IOException
     * @throws SQLException
     */
    static void runFiveSixOneUpgrade(DatabaseVendor vendor, ConnectionWrapper wrapper) throws IOException, SQLException {
        SqlScriptRunner.runScript(wrapper, vendor, new File(ServerDatabasePlugin.getScriptDirectory(), "fiveSixOneUpgradeScript.sql"), false);
    }

    private static String getPrimaryKeyName(ConnectionWrapper wrapper, String tableFromWhichToGetPriamryKey) throws SQLException {
        // The lookup always uses additional_document_xml, whatever table name is passed in. The
        // passed name only appears in the exception message.
        ResultSet primaryKeys = wrapper.getConnection().getMetaData().getPrimaryKeys(null, null, "additional_document_xml");
        if(primaryKeys.next()) {
            String primaryKeyName = primaryKeys.getString("PK_NAME");
            primaryKeys.close();
            return primaryKeyName;
        }
        // Any table without a primary key makes the 5.6.0 step fail.
        throw new SQLException("Missing primary key for " + tableFromWhichToGetPriamryKey);
    }

    /**
     * Support documents with multiple urns
     * - need to transition away from the one to many relationship of document_urn -> id (of document_file_data)
     * TO
     * - a many to many relationship between document_urn and id
     * @param wrapper
     */
    static void migrateDocumentUrns(ConnectionWrapper wrapper) throws SQLException {
        // One link row is written per existing document_file_data row. The old column is only
        // dropped after every row has been copied.
        PreparedQuery insertQuery = wrapper.prepareQuery("INSERT INTO document_to_file_data VALUES(?,?)");
        ResultSet resultSet = wrapper.executeQuery("SELECT id,document_urn FROM document_file_data");
        while(resultSet.next()) {
            insertQuery.setParameter(1, resultSet.getString("document_urn"));
            insertQuery.setParameter(2, resultSet.getInt("id"));
            // Anything other than exactly one inserted row aborts the migration, and the column is
            // then not dropped.
            if(insertQuery.executeUpdate() != 1) {
                throw new SQLException("Failed to migrate data from table document_file_data to document_to_file_data");
            }
        }
        wrapper.executeUpdate("ALTER TABLE document_file_data DROP COLUMN document_urn");
    }

    /**
     * Run this before migrating document urns.
     *
     * Drops the foreign key from document_file_data to annotated_document and runs the 5.4.0 upgrade script
     * @param vendor
     * @param wrapper
     * @throws IOException
     * @throws SQLException
     */
    static void runFiveFourZeroUpgrade(DatabaseVendor vendor, ConnectionWrapper wrapper) throws IOException, SQLException {

        // The foreign key from document_file_data.document_urn must be dropped first, otherwise
        // the later column drop in migrateDocumentUrns is blocked. MySQL drops it with DROP
        // FOREIGN KEY; SQL Server uses DROP CONSTRAINT.
        if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB || DatabaseVendor.isMicrosoftSqlServer(vendor)) {
            //we need to remove the foreign key on document_file_data to annotated document
            DatabaseMetaData metaData = wrapper.getConnection().getMetaData();
            ResultSet indexInfo = metaData.getExportedKeys(null, null, "annotated_document");
            // Key names are collected first and dropped afterwards, so the metadata result set is
            // not read while the schema is being changed.
            List<String> foreignKeysToDrop = new ArrayList<>();
            while(indexInfo.next()) {
                String fkTable = indexInfo.getString("FKTABLE_NAME");
                String fkColumn = indexInfo.getString("FKCOLUMN_NAME");
                if("document_file_data".equals(fkTable) && "document_urn".equals(fkColumn)) {
                    foreignKeysToDrop.add(indexInfo.getString("FK_NAME"));
                }
            }
            for(String constraintName : foreignKeysToDrop) {
                String dropClause = DatabaseVendor.isMicrosoftSqlServer(vendor) ? "CONSTRAINT " : "FOREIGN KEY ";
                wrapper.executeUpdate("ALTER TABLE document_file_data DROP " + dropClause + constraintName);
            }
        }

        String scriptPrefix = "fiveFourZeroUpgradeScript";
        String fileName;
        // Oracle and SQL Server each get their own script. Every other vendor uses the plain
        // script.
        if(vendor == DatabaseVendor.ORACLE) {
            fileName = scriptPrefix + "_oracle.sql";
        }
        else if(DatabaseVendor.isMicrosoftSqlServer(vendor)) {
            fileName = scriptPrefix+"_sqlServer.sql";
        }
        else {
            fileName = scriptPrefix+".sql";
        }
        SqlScriptRunner.runScript(wrapper, vendor, new File(ServerDatabasePlugin.getScriptDirectory(), fileName), false);
    }

    /**
     * Run 480 table creation script
     * @param vendor
     * @param wrapper
     * @throws IOException
     * @throws SQLException
     */
    static void runFourEightZeroTableCreation(DatabaseVendor vendor, ConnectionWrapper wrapper) throws IOException, SQLException {
        String fileName;
        if(vendor == DatabaseVendor.POSTGRESQL) {
            fileName = fourEightZeroScriptPrefix + "postgresql";
        }
        else if(DatabaseVendor.isMicrosoftSqlServer(vendor)) {
            fileName = fourEightZeroScriptPrefix + "sqlserver";
        }
        else if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB){
            fileName = fourEightZeroScriptPrefix + "mysql";
        }
        else {
            // Any vendor not matched above gets the Oracle script.
            fileName = fourEightZeroScriptPrefix + "oracle";
        }
        fileName += ".sql";

        SqlScriptRunner.runScript(wrapper, vendor, new File(ServerDatabasePlugin.getScriptDirectory(), fileName), false);
    }

    /**
     * Run additional xml table creation script
     * @param vendor
     * @param wrapper
     * @throws IOException
     * @throws SQLException
     */
    static void runAdditionalXmlTableCreation(DatabaseVendor vendor, ConnectionWrapper wrapper) throws IOException, SQLException {
        String fileName;
        if(vendor == DatabaseVendor.ORACLE) {
            fileName = additionalXmlScriptPrefix + "oracle";
        }
        else if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB){
            fileName = additionalXmlScriptPrefix + "mysql";
        }
        else {
            // PostgreSQL, SQL Server and any other vendor not matched above share one script.
            fileName = additionalXmlScriptPrefix + "postgresql_sqlserver";
        }
        fileName += ".sql";

        SqlScriptRunner.runScript(wrapper, vendor, new File(ServerDatabasePlugin.getScriptDirectory(), fileName), false);
    }

    /**
     * Run the mediumtext to longtext script.
     * @param vendor
     * @param wrapper
     * @throws IOException
     * @throws SQLException
     */
    static void runConvertMediumTextUpgrade(DatabaseVendor vendor, ConnectionWrapper wrapper) throws SQLException, IOException {
        if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) {
            SqlScriptRunner.runScript(wrapper, vendor, new File(ServerDatabasePlugin.getScriptDirectory(), mediumTextUpgradeScript), false);
        }
    }

    /**
     * Returns list of missing tables if some are missing.
     */
    private static List<String> getMissingTables(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException {
        List<String> missingTables = new ArrayList<String>();

        Set<String> tableNames = getTableNames(wrapper, vendor);
        for (String tableName: ElementVersions.TABLE_NAMES) {
            // Names from getTableNames are lower-cased, so the expected names are lower-cased
            // before comparing.
            if (!tableNames.contains(tableName.toLowerCase())) {
                missingTables.add(tableName);
            }
        }
        return missingTables;
    }

    /**
     * Finds the schema version for the database schema.
     *
     * @param wrapper Wrapper Object
     * @param vendor vendor of database
     * @return null if none of the expected tables exist, else
     * if a few tables are missing it will return the version that introduced those tables.
     * @throws SQLException
     * @throws UnknownSchemaVersionException if somehow the result is not a known schema variant.
     */
    static String getSchemaVersion(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException {
        List<String> missingTables = getMissingTables(wrapper, vendor);
        if (missingTables.isEmpty()) {
            PreparedQuery prep = wrapper.prepareQuery("SELECT value FROM metadata WHERE identifier = ?");
            prep.setParameter(1, schemaVersionKey);
            ResultSet rs = prep.executeQuery();
            // If all tables exist but the version row is missing, the schema is treated as 3.5.1,
            // the version that added the metadata table.
            String toReturn = "3.5.1";  //this is the version where it introduced the metadata table.
            if(rs.next()) {
                toReturn = rs.getString("value");
            }
            rs.close();
            return toReturn;
        } else if (missingTables.size() == ElementVersions.TABLE_NAMES.size()) {
            return null;
        }

        // Check for Geneious 3.5.0 schema
        if (missingTables.size() == 2 && missingTables.contains("metadata")  && missingTables.contains("hidden_folder_to_user")) {
            return "3.5.0";
        } else {
            throw new UnknownSchemaVersionException(missingTables);
        }
    }

    /**
     * Represents a step in the upgrade process. It defines how to alter the database to bring it from a previous version
     * to the version defined by version
     *
     * The version indicates which version of Geneious introduced this schema (in the case that multiple versions
     * have the same schema, only the first version that introduces it is needed here)
     */
    private static abstract class UpgradeStep {

        private UpgradeStep(String version, String minCompatibleVersion) {
            this.version = version;
            this.minCompatibleVersion = minCompatibleVersion;
        }

        /**
         * @param wrapper    the connection to the database
         * @param vendor     the vendor to help build the sql
         * @throws SQLException if the server is not happy
         */
        abstract void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException;

        private String version;
        private String minCompatibleVersion;

        /**
         * The order must be ascending by version, because upgradeOneStep applies the first step
         * newer than the current schema. minCompatibleVersion becomes the recorded minimum client
         * version once the step commits.
         */
        static final UpgradeStep[] steps = {
                new UpgradeStep("3.5.1", "3.5.1") {
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        createInitialSchema(vendor, wrapper);
                    }
                },

                new UpgradeStep("3.6.0", "3.5.1") {
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        createForeignKeys(wrapper, vendor);
                    }
                },

                new UpgradeStep("3.8.0", "3.5.1") {
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        runConvertMediumTextUpgrade(vendor, wrapper);
                    }
                },

                new UpgradeStep("4.7.20", "3.5.1") {
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        runAdditionalXmlTableCreation(vendor, wrapper);
                    }
                },

                new UpgradeStep("4.8.0", "3.5.1") {
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        runFourEightZeroTableCreation(vendor, wrapper);
                    }
                },

                new UpgradeStep("5.4.0", "5.4.0") {
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        runFiveFourZeroUpgrade(vendor, wrapper);
                        migrateDocumentUrns(wrapper);
                    }
                },

                new UpgradeStep("5.6.0", "5.6.0") {
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        upgradeAdditionalXmlKeys(vendor, wrapper);
                    }
                },

                new UpgradeStep("5.6.1", "5.6.0"){
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        runFiveSixOneUpgrade(vendor, wrapper);
                    }
                },

                new UpgradeStep("7.0.0", "5.6.0"){
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        SqlScriptRunner.runScript(wrapper, vendor, new File(ServerDatabasePlugin.getScriptDirectory(), "SevenZeroZeroUpgradeScript.sql"), false);
                    }
                },

                new UpgradeStep("7.0.2", "5.6.0"){
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        // skipped on MySQL
                        if(vendor != DatabaseVendor.MYSQL && vendor != DatabaseVendor.MARIADB) {
                            SqlScriptRunner.runScript(wrapper, vendor, new File(ServerDatabasePlugin.getScriptDirectory(), "SevenZeroTwoUpgradeScript.sql"), false);
                        }
                    }
                },

                new UpgradeStep("7.1.0", "5.6.0"){
                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        SqlScriptRunner.runScript(wrapper, vendor, new File(ServerDatabasePlugin.getScriptDirectory(), "SevenOneZeroUpgradeScript.sql"), false);
                    }
                }
        };
    }

    /**
     * Represents a check on the database that needs to run before the upgrade steps are applied
     */
    static abstract class SchemaCheckStep extends UpgradeStep {

        private SchemaCheckStep(String version) {
            // Checks repair a schema in place and never go through upgradeOneStep, so they have no
            // minimum version and the recorded version is left unchanged.
            super(version, null);
        }

        /**
         * Returns true if the schema is not quite compatible with schema checked for by this step
         */
        abstract boolean needsUpgrade(String version, ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException;

        static final SchemaCheckStep[] checks = {
                new SchemaCheckStep("5.4.0") {
                    @Override
                    boolean needsUpgrade(String schemaVersion, ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException {
                        // Two independent cases are tested. The first is a MySQL schema at
                        // 5.3.99–5.4.0 whose link table is not InnoDB. The second is a schema in
                        // the same range whose last_needed column is binary; that can only be true
                        // on SQL Server.
                        return isAffectedMysqlVersion(schemaVersion, vendor) && !isInnodbTable(wrapper, vendor, "document_to_file_data") ||
                                isVersionInRange(schemaVersion) && isBinaryColumn(vendor, wrapper, "document_file_data", "last_needed");
                    }

                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        if (vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) {
                            convertDocumentToFileDataToInnodb(vendor, wrapper);
                        } else if (DatabaseVendor.isMicrosoftSqlServer(vendor)) {
                            replaceDatetimeColumn(vendor, wrapper, "document_file_data", "last_needed");
                        }
                    }
                },
                //adding a check here for the mssql 5.6.1 upgrade
                new SchemaCheckStep("5.6.1"){
                    @Override
                    boolean needsUpgrade(String schemaVersion, ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException {
                        // This matches only when the recorded version is exactly 5.6.1 on SQL
                        // Server and the modified column is still binary.
                        return schemaVersion.equals("5.6.1") && DatabaseVendor.isMicrosoftSqlServer(vendor) &&
                                isBinaryColumn(vendor, wrapper, "additional_xml_timestamp", "modified");
                    }

                    @Override
                    void apply(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
                        replaceDatetimeColumn(vendor, wrapper, "additional_xml_timestamp", "modified");
                    }
                }
        };
    }


    public static Set<String> getTableNames(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException {
        Set<String> tableNames = new HashSet<String>();
        DatabaseMetaData meta = wrapper.getConnection().getMetaData();

        boolean haveTableType = false;
        // The "TABLE" type filter is used only when the driver reports that type; otherwise every
        // object type is listed.
        ResultSet tableTypes = meta.getTableTypes();
        while (tableTypes.next()) {
            if ("TABLE".equals(tableTypes.getString(1))) {
                haveTableType = true;
                break;
            }
        }
        tableTypes.close();

        // On Oracle the search is limited to the current schema, so tables owned by other users
        // are not counted.
        ResultSet tables = meta.getTables(null, vendor == DatabaseVendor.ORACLE ? getOracleSchema(wrapper) : null, "%", haveTableType ? new String[] {"TABLE"} : null);
        while(tables.next()) {
            String tableName = tables.getString("TABLE_NAME");
            // Oracle keeps dropped tables in its recycle bin under BIN$ names. Listing them would
            // make missing tables look present.
            if(!tableName.startsWith("BIN$")) {
                //this is protection against Oracle woes, where dropped tables don't get deleted straight away
                tableNames.add(tableName.toLowerCase());
            }
        }
        tables.close();
        return tableNames;
    }


    public static String getOracleSchema(ConnectionWrapper wrapper) throws SQLException {
        ResultSet resultSet = wrapper.executeQuery("select sys_context( 'userenv', 'current_schema' ) from dual");
        if(resultSet.next()) {
            String oracleUsername = resultSet.getString(1);
            resultSet.close();
            return oracleUsername;
        }
        return null;
    }

    public static Set<String> getColumnNames(ConnectionWrapper wrapper, String tableName) throws SQLException {
        Set<String> columnNames = new HashSet<String>();
        DatabaseMetaData meta = wrapper.getConnection().getMetaData();

        // No schema filter is applied, so tables with the same name in other schemas add their
        // columns to this set.
        ResultSet columns = meta.getColumns(null, null, tableName, "%");
        while(columns.next()) {
            String columnName = columns.getString("COLUMN_NAME");
            columnNames.add(columnName.toLowerCase());
        }
        columns.close();
        return columnNames;
    }


    public static Map<String, Set<String>> getTableColumns(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException {
        Map<String, Set<String>> tableColumns = new HashMap<String, Set<String>>();

        for(String tableName : getTableNames(wrapper, vendor)) {
            tableColumns.put(tableName, getColumnNames(wrapper, tableName));
        }
        return tableColumns;
    }


    private static void createInitialSchema(DatabaseVendor vendor, ConnectionWrapper wrapper) throws SQLException, IOException {

        // On MySQL the tables use the InnoDB engine.
        assert wrapper.isInTransaction();
        // setup meta data table
        String metadata_creation = "CREATE TABLE metadata (identifier VARCHAR(80) PRIMARY KEY, value VARCHAR(255))";
        // The new tables use InnoDB on MySQL.
        if(vendor.equals(DatabaseVendor.MYSQL) || vendor.equals(DatabaseVendor.MARIADB)) {
            metadata_creation += " ENGINE=INNODB";
        }
        wrapper.prepareQuery(metadata_creation).executeUpdate();

        // setup hidden folder table
        String folder_user_creation = "CREATE TABLE hidden_folder_to_user (hidden_folder_id INTEGER PRIMARY KEY REFERENCES folder(id), user_id INTEGER REFERENCES g_user(id))";
        if(vendor.equals(DatabaseVendor.MYSQL) || vendor.equals(DatabaseVendor.MARIADB)) {
            folder_user_creation += " ENGINE=INNODB";
        }
        wrapper.prepareQuery(folder_user_creation).executeUpdate();

        // The hidden folders have to be moved from the folder table into the hidden_folder_to_user pairs.
        ResultSet rs = wrapper.prepareQuery("SELECT id, name FROM folder WHERE name LIKE '%_ForUserId_%'").executeQuery();

        PreparedQuery insertHiddenFolderToUserQuery = wrapper.prepareQuery("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
        PreparedQuery clearHiddenQuery = wrapper.prepareQuery("UPDATE folder SET name = ? WHERE id = ?");


        while (rs.next()) {
            // Hidden folders were stored as "<name>_ForUserId_<userId>". The folder is linked to
            // the user and then renamed back to the part before the marker. A name with text after
            // the number makes parseInt throw.
            String[] folderNameAndUserNamePair = rs.getString("name").split("_ForUserId_");
            int userId = Integer.parseInt(folderNameAndUserNamePair[1]);
            int folderId = rs.getInt("id");
            insertHiddenFolderToUserQuery.setParameter(1, folderId);
            insertHiddenFolderToUserQuery.setParameter(2, userId);
            insertHiddenFolderToUserQuery.executeUpdate();

            clearHiddenQuery.setParameter(1, folderNameAndUserNamePair[0]);
            clearHiddenQuery.setParameter(2, folderId);
            clearHiddenQuery.executeUpdate();
        }
    }

    static void createForeignKeys(ConnectionWrapper wrapper, DatabaseVendor vendor) throws SQLException, IOException {
        assert wrapper.isInTransaction();

        File schemaDir = ServerDatabasePlugin.getScriptDirectory();

        // Drop the existing foreign keys before the script creates them again.
        dropForeignKeys(vendor, wrapper);

        SqlScriptRunner.runScript(wrapper, vendor, new File(schemaDir.getAbsolutePath()+File.separator+ foreignKeyUpgradeScript), false);

        if(!vendor.equals(DatabaseVendor.MYSQL) && !vendor.equals(DatabaseVendor.MARIADB)) {
            SqlScriptRunner.runScript(wrapper, vendor, new File(schemaDir.getAbsolutePath()+File.separator+foreignKeyIndexScript), false);
        }
        //this is the version that introduced the foreign keys
        wrapper.executeUpdate("INSERT INTO metadata VALUES('version_of_geneious_that_introduced_this_schema', '3.6.0')");
    }

    /**
     * Drops the foreign keys of the known tables. Nothing is dropped on MySQL.
     * @param vendor
     * @param wrapper
     * @throws SQLException
     */
    private static void dropForeignKeys(DatabaseVendor vendor, ConnectionWrapper wrapper) throws SQLException {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("g_user_group_role");
        tableNames.add("hidden_folder_to_user");
        tableNames.add("special_element");
        tableNames.add("annotated_document");
        tableNames.addAll(ForeignKeyTables.names);
        tableNames.add("document_read");
        if(vendor.equals(DatabaseVendor.ORACLE)) {
            //Note that this will not work for lower case table names, as the names are looked up in upper case
            PreparedQuery query = wrapper.prepareQuery("SELECT constraint_name FROM user_constraints WHERE table_name = ? AND constraint_type = 'R'");
            for(String tableName : tableNames) {
                query.setParameter(1, tableName.toUpperCase());
                ResultSet resultSet = query.executeQuery();
                while(resultSet.next()){
                    wrapper.executeUpdate("ALTER TABLE " + tableName.toUpperCase() + " DROP CONSTRAINT " + resultSet.getString("constraint_name"));
                }
                resultSet.close();
            }
        }
        else if(DatabaseVendor.isMicrosoftSqlServer(vendor) || vendor.equals(DatabaseVendor.POSTGRESQL)) {
            String postgreVersion = null;
            if(vendor.equals(DatabaseVendor.POSTGRESQL)) {
                // We try to determine if the foreign keys were initially created using the create tables.sql script.
                ResultSet resultSet = wrapper.executeQuery("SELECT version()");
                resultSet.next();
                postgreVersion = resultSet.getString("version");
                resultSet.close();
            }

            // This compares the whole version() string against "Postgresql 7.4", so it only
            // matches a result that is exactly that text.
            if(postgreVersion != null && postgreVersion.equalsIgnoreCase("Postgresql 7.4")) {
                //Foreign keys were most likely created using the create tables.sql script.  Use hardcoded names
                wrapper.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$1\"");
                wrapper.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$2\"");
                wrapper.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$3\"");

                wrapper.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$1\"");
                wrapper.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$2\"");

                wrapper.executeUpdate("ALTER TABLE annotated_document DROP CONSTRAINT \"$1\"");

                for (String tableName: ForeignKeyTables.names) {
                    wrapper.executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT \"$1\"");
                    wrapper.executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT \"$2\"");
                }

                wrapper.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$1\"");
                wrapper.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$2\"");
            }
            else {
                // Table names are passed in lower case here but upper-cased in the ALTER. The
                // constraint name is quoted to keep its case.
                PreparedQuery query = wrapper.prepareQuery("SELECT constraint_name FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE constraint_type = 'FOREIGN KEY' AND table_name = ?");
                for(String tableName : tableNames) {
                    query.setParameter(1, tableName);
                    ResultSet resultSet = query.executeQuery();
                    while(resultSet.next()){
                        wrapper.executeUpdate("ALTER TABLE " + tableName.toUpperCase() + " DROP CONSTRAINT " + "\"" + resultSet.getString("constraint_name") + "\"");
                    }
                    resultSet.close();
                }
            }

        }
        else if(vendor.equals(DatabaseVendor.MYSQL) || vendor.equals(DatabaseVendor.MARIADB)) {
            // foreign keys are not dropped on MySQL
        }

    }

    static boolean lacksUpgradePrivileges(DatabaseVendor vendor, ConnectionWrapper wrapper){
        try {
            if(vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB) {
                ResultSet resultSet = wrapper.executeQuery("SELECT DATABASE()");
                resultSet.next();
                String databaseName = resultSet.getString(1);
                resultSet = wrapper.executeQuery("SHOW GRANTS FOR CURRENT_USER");
                Map<String, Boolean> privilegesRequired = new HashMap<String, Boolean>();
                privilegesRequired.put("CREATE", false);
                privilegesRequired.put("ALTER", false);
                privilegesRequired.put("SELECT", false);
                privilegesRequired.put("INSERT", false);
                privilegesRequired.put("DELETE", false);
                privilegesRequired.put("UPDATE", false);

                while(resultSet.next()) {
                    String grant = resultSet.getString(1);
                    // Only grants on every database or on the current database count. Grants on
                    // single tables are ignored.
                    if(isGrantFor(grant, databaseName)) {  // global (*.*) or per database (`databaseName`.*) privileges might be here
                        // Any matching grant containing "ALL" is treated as sufficient, and the
                        // method returns at once.
                        if(grant.contains("ALL")) {
                            return false;
                        }
                        for(String privilege : new ArrayList<String>(privilegesRequired.keySet())) {
                            // A privilege counts when its name is followed by a comma or by " ON".
                            // Example: "GRANT SELECT, INSERT ON `db`.* TO ..." marks both SELECT
                            // and INSERT.
                            if(grant.matches(".*" + privilege + "(,|\\s+ON).*")) {
                                privilegesRequired.put(privilege, true);
                            }
                        }
                    }
                }
                // The result is true if any one of the six privileges was not granted.
                for(Boolean privilegeVal : privilegesRequired.values()) {
                    if(!privilegeVal) {
                        return true;
                    }
                }
                return false;
            }
            else if(vendor == DatabaseVendor.POSTGRESQL) {
                //privileges are not checked for PostgreSQL
                return false;
            }
            else if(DatabaseVendor.isMicrosoftSqlServer(vendor)) {
                ResultSet resultSet = wrapper.executeQuery("SELECT DB_NAME()");
                resultSet.next();
                String databaseName = resultSet.getString(1);
                List<String> permissions = new ArrayList<String>();
                PreparedQuery query = wrapper.prepareQuery("select permission_name FROM fn_my_permissions(?, 'DATABASE')");
                query.setParameter(1, databaseName);
                ResultSet permissionsRS = query.executeQuery();
                while(permissionsRS.next()) {
                    permissions.add(permissionsRS.getString(1));
                }
                return !permissions.contains("CREATE TABLE") || !permissions.contains("SELECT") || !permissions.contains("INSERT") || !permissions.contains("DELETE") || !permissions.contains("UPDATE");
            }
            else if(vendor == DatabaseVendor.ORACLE) {
                ResultSet resultSet = wrapper.executeQuery("select * from SESSION_PRIVS");
                List<String> permissions = new ArrayList<String>();
                while(resultSet.next()) {
                    permissions.add(resultSet.getString(1));
                }
                // On Oracle only table creation is checked; either CREATE ANY TABLE or CREATE
                // TABLE is enough.
                return !permissions.contains("CREATE ANY TABLE") && !permissions.contains("CREATE TABLE");
            }
        }
        catch (SQLException e) {
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.FINE, "Failed to retrieve privileges from connection.", e);
            // If the privileges cannot be read, the upgrade is not blocked; it is attempted and
            // may fail later.
            return false;
        }
        return false;
    }

    static boolean isGrantFor(String grant, String databaseName){
        // This matches the privilege level "*.*", "%.*", "`db`.*" or a bare "*", with optional
        // backquotes. The database name is inserted into the pattern unescaped, so regex
        // characters in it act as pattern syntax.
        return grant.matches("GRANT.*ON\\s+(`?((" + databaseName + ")|%|\\*)`?\\.)?`?\\*`?\\s+TO.*");
    }
}
