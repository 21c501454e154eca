/*
 * Keeps a server database's schema in step with the running application across MySQL, PostgreSQL,
 * SQL Server and Oracle. upgradeIfNeeded takes the stored schema version and first looks for a
 * conditional repair step that the version and the live table state call for. It then checks
 * privileges, asks for confirmation, applies that repair and walks the ordered UpgradeStep.STEPS
 * array one step at a time; each regular step runs in its own transaction, which also rewrites the
 * two metadata version entries. A schema snapshot taken before each step lets the tables and
 * columns added by a failed step be dropped after rollback. detectSchemaVersion works out where
 * upgrading starts from which tables exist, and checkSchemaCompatibility refuses clients older
 * than the stored minimum version.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ExceptionUtilities;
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
 * Upgrades the server database schema to the latest version.
 * 
 * When making a schema change you should:
 * <ul>
 * <li>add a script to upgrade from the previous schema to the new one</li>
 * <li>add an {@link com.nordedex.plugins.serverDatabase.DatabaseSchemaUpgrader.UpgradeStep} or
 * {@link com.nordedex.plugins.serverDatabase.DatabaseSchemaUpgrader.ConditionalUpgradeStep} to apply the script,
 * depending on the circumstances</li>
 * <li>add a test to check that the database works correctly after</li>
 * </ul>
 * 
 */
public class DatabaseSchemaUpgrader {

    /**
     * The class has only static members, so instances are never created.
     */
    private DatabaseSchemaUpgrader() {
    }

    /**
     * @return a user-friendly message if the database is incompatible with this version of geneious, or null if it is compatible.
     * @param connection the database connection.
     */
    public static String checkSchemaCompatibility(DatabaseConnection connection) throws SQLException {
        // Stays null when the stored minimum is at or below the running version, which signals
        // compatibility to the caller.
        String dialogMessage = null;

        // Reads the minimum-version row that applyNextUpgrade rewrites after every regular step.
        DbStatement s = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        s.setParameter(1, MIN_VERSION_KEY);
        ResultSet resultSet = s.executeQuery();
        if (resultSet.next()) {
            String minVersion = resultSet.getString("value");
            // Example: a running version of 5.5.0 against a stored minimum of 5.6.0 compares below
            // zero and produces the message, while equal versions compare as zero and pass.
            if (VersionUtilities.compare(ApplicationInfo.getVersion(), minVersion) < 0) {
                dialogMessage = "The database has been set up for a more recent version of Geneious, " +
                        "this means that this version of Geneious is not compatible with the database and it will be disconnected.  " +
                        "Upgrade Geneious to at least version " + minVersion + " to make use " +
                        "of the database.";
            }
        } else {
            // A missing row is treated as incompatible instead of being assumed compatible, so the
            // caller gets a non-null message.
            dialogMessage = "The database has been tampered with and is missing a meta data entry that describes which versions of " +
                    ApplicationInfo.getName() + " it is compatible with.  Please " +
                    "contact " + ApplicationInfo.getName() + " support or use the user forum to help you resolve this issue.";
        }

        return dialogMessage;
    }

    /**
     *
     * @param schemaVersion the server schema version for this database.
     * @param batch true to print errors instead of showing dialogs and to skip the confirmation.
     * @return true if the database is up to date after this call.
     */
    static boolean upgradeIfNeeded(String schemaVersion, DatabaseVendor type, DatabaseConnection c, boolean batch) {
        // Finds the conditional repair step before anything is changed, so an inspection failure
        // leaves the database untouched.
        ConditionalUpgradeStep step;
        try  {
            // A SQLException here only means the database could not be inspected; nothing has been
            // written, so the method returns false without a rollback.
            step = findConditionalStep(schemaVersion, type, c);
        } catch (SQLException ex) {
            String message = "Database verification failed: " + ex.getMessage();
            if (!batch) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Database Verification Failed", null,
                        Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(options, message, ExceptionUtilities.getStackTrace(ex));
            } else {
                ex.printStackTrace();
            }
            return false;
        }
        // The database counts as up to date only when no repair matches and the version is at or
        // past the last STEPS entry; for example "7.1.0" compares as zero and returns true, while
        // "7.0.2" goes on to the upgrade.
        if (step == null && VersionUtilities.compare(schemaVersion, UpgradeStep.STEPS[UpgradeStep.STEPS.length - 1].version) >= 0) {
            return true;
        }
        // Compares the current schema with the minimum that the final step records. Schema 5.6.1
        // against minimum 5.6.0 is true, so the dialog says clients from 5.6.0 still work; schema
        // 5.4.0 is false, so it warns that older clients will be cut off.
        boolean backwardsCompatible = VersionUtilities.compare(schemaVersion, UpgradeStep.STEPS[UpgradeStep.STEPS.length - 1].minimumVersion) >= 0;
        // The wording depends on the cause: a repair-only upgrade mentions no version, while a
        // plain upgrade names the schema's current version.
        String message = step != null ? "The database needs upgrading" : "The database is using the schema from " + ApplicationInfo.getName() + " " + schemaVersion;
        message += " and needs upgrading for " + ApplicationInfo.getNameAndVersion();
        // This check runs before confirmation and whether or not batch is set; when privileges are
        // lacking, the method gives up with false and nothing is changed.
        if (lacksUpgradePrivileges(type, c)) {
            Dialogs.showMessageDialog(message + "\n\n<b><font size=\"4\">You do not possess privileges to perform the upgrade. " +
                    "Contact your database administrator to do this for you</font></b>", "Cannot Perform Database Upgrade");
            return false;
        }
        // Confirmation is skipped in batch mode and under tests. When the user declines, control
        // falls through to the final return false.
        if (batch || TestGeneious.isRunningTest() || Dialogs.showYesNoDialog(message + ".\n\n<b>" + ApplicationInfo.getName() +
                " will now upgrade your database to the latest schema.\n" +
                "This operation requires you to have CREATE and ALTER privileges on the database</b>.\n\n"
                + (backwardsCompatible ? "The database will still be compatible with previous versions of Geneious from " + UpgradeStep.STEPS[UpgradeStep.STEPS.length - 1].minimumVersion + " and later.\n\n" :
                "The database will no longer be compatible with versions of Geneious below " +
                        UpgradeStep.STEPS[UpgradeStep.STEPS.length - 1].minimumVersion + ".") + "  Is this OK?", "Upgrade database?", null, Dialogs.DialogIcon.QUESTION)) {
            // Reassigned before each regular step, so after a failure it describes the schema just
            // before the failing step. It stays null when the conditional step fails, and then no
            // tables or columns are dropped.
            Map<String, Set<String>> snapshot = null;
            try {
                if (step != null) {
                    // The conditional step runs without the beginTransaction and commit pair that
                    // applyNextUpgrade wraps around each regular step.
                    step.apply(c, type);
                }
                String version = schemaVersion;
                // Each pass applies only the first step newer than the current version and returns
                // that step's version. For example, 5.6.0 goes to 5.6.1, 7.0.0, 7.0.2 and 7.1.0 in
                // four passes.
                while (VersionUtilities.compare(version, UpgradeStep.STEPS[UpgradeStep.STEPS.length - 1].version) < 0) {
                    // Taken before each step so that a failure can be compared against the state
                    // the step started from.
                    snapshot = getSchemaSnapshot(c, type);
                    version = applyNextUpgrade(c, version, type);
                }
                return true;
            } catch (SQLException ex) {
                // Undoes only the current step's transaction; earlier steps are already committed,
                // and their metadata rows record the versions they reached.
                c.rollback();
                message = "Upgrade of the database failed, this could be because you do not have enough privileges to create tables on " +
                        "the database.  Contact someone who has administrator privileges on the database to upgrade it.";
                try {
                    if(snapshot != null) {
                        // Some vendors, such as MySQL and Oracle, commit DDL implicitly, so
                        // rollback alone can leave objects created by the failing step. Comparing
                        // against the pre-step snapshot finds and drops them.
                        Map<String, Set<String>> currentSchema = getSchemaSnapshot(c, type);
                        for (String name : currentSchema.keySet()) {
                            if(!snapshot.containsKey(name)) {
                                // A table absent from the snapshot is dropped whole; for a table
                                // that already existed, only columns absent from the snapshot are
                                // dropped. Anything the step removed is not brought back.
                                c.executeUpdate("DROP TABLE " + name);
                            } else {
                                Set<String> columns = currentSchema.get(name);
                                for (String column : columns) {
                                    if(!snapshot.get(name).contains(column)) {
                                        c.executeUpdate("ALTER TABLE " + name + " DROP COLUMN " + column);
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException ex1) {
                    // If reverting itself fails, the dialog text says so; the revert exception's
                    // stack trace is printed only in batch mode.
                    if (batch) {
                        ex1.printStackTrace();
                    }
                    message += "\n\n<b>The database could not be reverted to its previous state; please use the Support button" +
                            " in the Geneious toolbar to contact us.</b>";
                }
                // Interactive runs get a dialog with the stack trace under Details, while batch
                // runs print the trace instead.
                if (!batch) {
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrade Failed", null, Dialogs.DialogIcon.INFORMATION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(dialogOptions, message, ExceptionUtilities.getStackTrace(ex));
                } else {
                    ex.printStackTrace();
                }
                return false;
            } catch (IOException ex) {
                // An IOException comes from reading a script file; it is rolled back, but the
                // snapshot revert is not attempted.
                c.rollback();
                if (!batch) {
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrde Failed", null, Dialogs.DialogIcon.INFORMATION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(dialogOptions,
                            "Upgrade of the database failed, could not read database upgrade script.  Please try again. If the problem continues, please use the Support button" +
                                    " in the Geneious toolbar to contact us", ExceptionUtilities.getStackTrace(ex));
                } else {
                    ex.printStackTrace();
                }
                return false;
            }
        }

        // Reached only when the user answers no to the confirmation dialog.
        return false;
    }


    /**
     * Metadata row holding the version whose schema is in place. detectSchemaVersion reads it, and
     * applyNextUpgrade rewrites it after each step.
     */
    private static final String VERSION_KEY = "version_of_geneious_that_introduced_this_schema";
    /**
     * Metadata row holding the oldest client version able to read the schema;
     * checkSchemaCompatibility compares the running version against it.
     */
    private static final String MIN_VERSION_KEY = "minimum_version_of_geneious_required_to_read_this_schema";
    /**
     * Script file names are resolved against the plugin's setup scripts directory.
     */
    private static final String CONVERT_MEDIUM_TEXT_SCRIPT = "convertMediumTextToLongTextScript.sql";
    /**
     * Prefixes get a vendor suffix and ".sql" appended, as in createFourEightZeroTables and
     * createAdditionalXmlTables.
     */
    private static final String FOUR_EIGHT_ZERO_PREFIX = "fourEightZeroTableCreation_";
    private static final String ADDITIONAL_XML_PREFIX = "additionalXmlTableCreation_";
    
    private static final String FOREIGN_KEY_UPGRADE_SCRIPT = "foreignKeyUpgradeScript.sql";
    private static final String FOREIGN_KEY_INDEX_SCRIPT = "foreignKeyIndexCreationScript.sql";


    /**
     * Array order decides: the first step whose matches returns true is used, so at most one
     * repair is applied per upgradeIfNeeded call. Returns null when none match.
     */
    static ConditionalUpgradeStep findConditionalStep(String schemaVersion, DatabaseVendor type, DatabaseConnection c) throws SQLException {
        for (ConditionalUpgradeStep conditionalStep : ConditionalUpgradeStep.STEPS) {
            if (conditionalStep.matches(schemaVersion, c, type)) {
                return conditionalStep;
            }
        }
        return null;
    }

    /**
     * @return the version after the upgrade
     * @throws java.sql.SQLException if the upgrade failed.
     */
    private static String applyNextUpgrade(DatabaseConnection c, String schemaVersion, DatabaseVendor databaseType) throws SQLException, IOException {
        // Relies on STEPS being ordered by ascending version; the first entry newer than
        // schemaVersion is the one applied.
        for (UpgradeStep step : UpgradeStep.STEPS) {
            if (VersionUtilities.compare(schemaVersion, step.version) < 0) {
                // The step's changes and both metadata updates share this transaction, so a failed
                // step leaves the recorded versions unchanged.
                c.beginTransaction();
                step.apply(c, databaseType);
                // UPDATE only changes an existing row. After the 3.5.1 step there is no version
                // row yet, so this touches nothing, and detectSchemaVersion then falls back to
                // "3.5.1". applyForeignKeyUpgrade inserts the row during the 3.6.0 step.
                c.executeUpdate("UPDATE metadata SET value = '" + step.version + "' WHERE identifier = '" + VERSION_KEY + "'");
                c.executeUpdate("UPDATE metadata SET value = '" + step.minimumVersion + "' WHERE identifier = '" + MIN_VERSION_KEY + "'");
                c.commit();
                return step.version;
            }
        }
        // Returned when schemaVersion is not below any step, which makes the caller's loop
        // condition false and ends it.
        return UpgradeStep.STEPS[UpgradeStep.STEPS.length - 1].version;

    }
    /**
     * Converts the document_to_file_data table to the InnoDB engine on MySQL if it is not already using it.
     * The schema version does not show whether the engine is set incorrectly, so this is checked directly.
     * Running it again on the same database does no harm.
     */
    static void upgradeMySqlEngine(DatabaseVendor vendor, DatabaseConnection c) throws SQLException {
        // Applied only on MySQL and only when the table is not already InnoDB, so repeat calls do
        // nothing.
        if (vendor == DatabaseVendor.MYSQL && !isInnoDb(c, vendor, "document_to_file_data")) {
            c.executeUpdate("ALTER TABLE document_to_file_data ENGINE=INNODB");
        }
    }

    /**
     * Only SQL Server is changed. Because the column is dropped and added back as DATETIME, every
     * row's value in it is null afterwards.
     */
    static void convertDateColumn(DatabaseVendor vendor, DatabaseConnection c, String tableName, String columnName) throws SQLException {
        if(vendor == DatabaseVendor.SQL_SERVER) {
            c.executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + columnName);
            c.executeUpdate("ALTER TABLE " + tableName + " ADD " + columnName + " DATETIME");
        }
    }

    /**
     * Reads the Engine column of the SHOW TABLE STATUS row. Returns false for other vendors and
     * when no row exists for the table.
     */
    static boolean isInnoDb(DatabaseConnection c, DatabaseVendor vendor, String tableName) throws SQLException {
        if (vendor != DatabaseVendor.MYSQL) {
            return false;
        }

        DbStatement s = c.prepareStatement("SHOW TABLE STATUS WHERE name = ?");
        s.setParameter(1, tableName);

        boolean result = false;
        ResultSet resultSet = s.executeQuery();
        if (resultSet.next()) {
            // The case-insensitive compare accepts "InnoDB" as MySQL reports it.
            result = "innodb".equalsIgnoreCase(resultSet.getString("Engine"));
        }
        resultSet.close();

        return result;
    }

    /**
     * Whether the schema is a MySQL schema in the 5.4.0 range that needs the engine check.
     */
    private static boolean isAffectedMySqlVersion(String schemaVersion, DatabaseVendor vendor) {
        // Limits the first conditional step's engine check to MySQL schemas in the 5.4 range.
        return vendor == DatabaseVendor.MYSQL && isVersion5_4Range(schemaVersion);
    }

    /**
     * Example: "5.4.0" and "5.3.99" are inside the range, while "5.3.5" and "5.4.1" are outside
     * it.
     */
    private static boolean isVersion5_4Range(String schemaVersion) {
        //must be greater than 5.3.x but no more than 5.4.0
        return VersionUtilities.compare(schemaVersion, "5.3.99") >= 0 && VersionUtilities.compare(schemaVersion, "5.4.0") <= 0;
    }

    /**
     * Only SQL Server is inspected. The JDBC type of the selected column comes from the result set
     * metadata, so no rows need to exist; all other vendors get false.
     */
    private static boolean isBinaryColumn(DatabaseVendor vendor, DatabaseConnection c, String tableName, String columnName) throws SQLException {
        if (vendor == DatabaseVendor.SQL_SERVER) {
            ResultSet test = c.executeQuery("SELECT " + columnName + " FROM " + tableName);
            boolean isBinary = test.getMetaData().getColumnType(1) == Types.BINARY;
            test.close();
            return isBinary;
        }
        return false;
    }

    /**
     * Adds the Geneious major version columns to additional_document_xml and recreates its primary key to include them.
     */
    static void upgrade560Schema(DatabaseVendor vendor, DatabaseConnection c) throws IOException, SQLException {
        // Both columns default to 0, so existing rows get a value and satisfy NOT NULL before the
        // key is rebuilt.
        c.executeUpdate("ALTER TABLE additional_document_xml ADD geneious_major_version_1 INTEGER DEFAULT 0 NOT NULL");
        c.executeUpdate("ALTER TABLE additional_document_xml ADD geneious_major_version_2 INTEGER DEFAULT 0 NOT NULL");
        // The rebuilt key includes both new columns, so one document, element and user can have
        // separate rows per version pair.
        String addPrimaryKeyString = " ADD PRIMARY KEY(document_urn, element_key, g_user_id, geneious_major_version_1, geneious_major_version_2)";
        // MySQL can drop and add the key in one ALTER, and Oracle drops it without a name. The
        // remaining vendors need the constraint name looked up first, then the key is added in a
        // separate statement.
        if (vendor == DatabaseVendor.MYSQL) {
            c.executeUpdate("ALTER TABLE additional_document_xml DROP PRIMARY KEY," + addPrimaryKeyString);
        } else {
            if (vendor == DatabaseVendor.ORACLE) {
                c.executeUpdate("ALTER TABLE additional_document_xml DROP PRIMARY KEY");
            } else {
                String primaryKeyName = getPrimaryKeyName(c, "additional_document_xml");
                c.executeUpdate("ALTER TABLE additional_document_xml DROP CONSTRAINT " + primaryKeyName);
            }
            c.executeUpdate("ALTER TABLE additional_document_xml" + addPrimaryKeyString);
        }
        // Drop "ALL" field values from the string_search_field_value table.
        c.executeUpdate("DELETE FROM string_search_field_value WHERE search_field_code = '" + DocumentField.ALL.getCode() + "'");

        if(vendor == DatabaseVendor.MYSQL) { //value() syntax only works in MySQL
            // Indexes only the first 255 characters of value, which is what the value(255) prefix
            // syntax means on MySQL.
            c.executeUpdate("CREATE INDEX string_value_index ON string_search_field_value(value(255))");
        }
    }

    static void upgrade561Schema(DatabaseVendor vendor, DatabaseConnection c) throws IOException, SQLException {
        // The final false argument is passed the same way by every script run in this class.
        SqlScriptRunner.runScript(c, vendor, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), "fiveSixOneUpgradeScript.sql"), false);
    }

    /**
     * Takes PK_NAME from the first row of the JDBC primary-key metadata and closes the result.
     * When there is no row, it throws SQLException, which fails the 5.6.0 step and triggers
     * rollback.
     */
    private static String getPrimaryKeyName(DatabaseConnection c, String tableName) throws SQLException {
        ResultSet mysqlPrimaryKeys = c.getConnection().getMetaData().getPrimaryKeys(null, null, "additional_document_xml");
        if (mysqlPrimaryKeys.next()) {
            String primaryKeyName = mysqlPrimaryKeys.getString("PK_NAME");
            mysqlPrimaryKeys.close();
            return primaryKeyName;
        } else {
            throw new SQLException("Missing primary key for " + tableName);
        }
    }

    /**
     * Migrates data from document_file_data.document_urn to document_to_file_data.  This creates a many-to-many
     * relationship between documents and files.
     */
    static void migrateDocumentFileData(DatabaseConnection c) throws SQLException {
        // VALUES has no column list, so the two parameters must match the table's column order:
        // the document URN first, then the file id.
        DbStatement insert = c.prepareStatement("INSERT INTO document_to_file_data VALUES(?,?)");
        ResultSet resultSet = c.executeQuery("SELECT id,document_urn FROM document_file_data");
        while (resultSet.next()) {
            insert.setParameter(1, resultSet.getString("document_urn"));
            insert.setParameter(2, resultSet.getInt("id"));

            // Every copied row must insert exactly one row, or the step fails before the source
            // column is dropped.
            if(insert.executeUpdate() != 1) {
                throw new SQLException("Failed to migrate data from table document_file_data to document_to_file_data");
            }
        }

        // Runs only after every row has been copied, because any failure in the loop throws first.
        c.executeUpdate("ALTER TABLE document_file_data DROP COLUMN document_urn");
    }

    /**
     * On MySQL and SQL Server, foreign keys from document_file_data.document_urn to
     * annotated_document are removed first. The same step's migrateDocumentFileData later drops
     * that column.
     */
    static void upgrade540Schema(DatabaseVendor vendor, DatabaseConnection c) throws IOException, SQLException {
        if (vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.SQL_SERVER) {
            ResultSet tables = c.getConnection().getMetaData().getExportedKeys(null, null, "annotated_document");
            // Names are collected completely before any ALTER runs, so the metadata result is not
            // read while constraints change.
            List<String> foreignKeys = new ArrayList<String>();
            while (tables.next()) {
                if ("document_file_data".equals(tables.getString("FKTABLE_NAME")) &&
                        "document_urn".equals(tables.getString("FKCOLUMN_NAME"))) {
                    foreignKeys.add(tables.getString("FK_NAME"));
                }
            }
            for (String foreignKey : foreignKeys) {
                // SQL Server drops a foreign key with DROP CONSTRAINT, while MySQL needs DROP
                // FOREIGN KEY.
                c.executeUpdate("ALTER TABLE document_file_data DROP " + (vendor == DatabaseVendor.SQL_SERVER ? "CONSTRAINT " : "FOREIGN KEY ") + foreignKey);
            }
        }
        // Oracle and SQL Server get their own script; MySQL and PostgreSQL share the unsuffixed
        // one.
        String scriptName = "fiveFourZeroUpgradeScript";
        if (vendor == DatabaseVendor.ORACLE) {
            scriptName = scriptName + "_oracle";
        } else if (vendor == DatabaseVendor.SQL_SERVER) {
            scriptName = scriptName + "_sqlServer";
        }
        SqlScriptRunner.runScript(c, vendor, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), scriptName + ".sql"), false);
    }

    /**
     * Creates the tables as of 4.8.0.
     */
    static void createFourEightZeroTables(DatabaseVendor vendor, DatabaseConnection c) throws IOException, SQLException {
        // Any vendor not matched by the first three branches, in practice Oracle, gets the oracle
        // script.
        String scriptName = FOUR_EIGHT_ZERO_PREFIX;
        if (vendor == DatabaseVendor.POSTGRESQL) {
            scriptName = scriptName + "postgresql";
        } else if (vendor == DatabaseVendor.SQL_SERVER) {
            scriptName = scriptName + "sqlserver";
        } else if(vendor == DatabaseVendor.MYSQL) {
            scriptName = scriptName + "mysql";
        } else {
        	scriptName = scriptName + "oracle";
        }
        String fileName = scriptName + ".sql";
        SqlScriptRunner.runScript(c, vendor, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), fileName), false);
    }


    /**
     * Creates the additional document xml tables.
     *
     * @param vendor the database vendor
     * @param c the db connection.
     */
    static void createAdditionalXmlTables(DatabaseVendor vendor, DatabaseConnection c) throws IOException, SQLException {
        // PostgreSQL and SQL Server share one script, chosen by the final else branch.
        String scriptName = ADDITIONAL_XML_PREFIX;
        if (vendor == DatabaseVendor.ORACLE) {
            scriptName = scriptName + "oracle";
        } else if(vendor == DatabaseVendor.MYSQL) {
            scriptName = scriptName + "mysql";
        } else {
        	scriptName = scriptName + "postgresql_sqlserver";
        }
        String fileName = scriptName + ".sql";
        SqlScriptRunner.runScript(c, vendor, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), fileName), false);
    }

    /**
     * Converts medium text string data types to long text data types on MySQL.
     * @param vendor the database vendor
     * @param c the db connection.
     */
    static void convertMediumText(DatabaseVendor vendor, DatabaseConnection c) throws SQLException, IOException {
        // Other vendors skip the conversion, but the 3.8.0 step still advances their version.
        if(vendor == DatabaseVendor.MYSQL) {
            SqlScriptRunner.runScript(c, vendor, new File(ServerDatabasePlugin.getSetupScriptsDirectory(), CONVERT_MEDIUM_TEXT_SCRIPT), false);
        }
    }


    /**
     * Returns any tables from {@link XmlOutputs#TABLE_NAMES} that do not exist in the database.
     * @param c the db connection.
     */
    private static List<String> getMissingTables(DatabaseConnection c, DatabaseVendor babbleType) throws SQLException {
        // Matching is case-insensitive because getTableNames returns lower-case names; the missing
        // names keep their case from XmlOutputs.TABLE_NAMES.
        List<String> missingTables = new ArrayList<String>();
        Set<String> tableNames = getTableNames(c, babbleType);
        for (String tableName : XmlOutputs.TABLE_NAMES) {
            if (!tableNames.contains(tableName.toLowerCase())) {
                missingTables.add(tableName);
            }
        }

        return missingTables;
    }

    /**
     * Detects the schema version in the given db using a heuristic test.
     *
     * @param c a db connection.
     * @return The version of Geneious that introduced the current schema, or null if the database is empty.
     * @throws SQLException if the schema cannot be accessed.
     */
    static String detectSchemaVersion(DatabaseConnection c, DatabaseVendor babbleType) throws SQLException {
        // Four outcomes: all tables present reads the metadata version; all missing is an empty
        // database; exactly metadata and hidden_folder_to_user missing is 3.5.0; any other gap
        // throws.
        List<String> missingTables = getMissingTables(c, babbleType);
        if (missingTables.isEmpty()) {
            // Only reached when every expected table, metadata included, exists, so the query
            // cannot fail on a missing table.
            DbStatement statement = c.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            statement.setParameter(1, VERSION_KEY);

            ResultSet resultSet = statement.executeQuery();
            String result = "3.5.1"; //used when the metadata table has no version entry
            if(resultSet.next()) {
                result = resultSet.getString("value");
            }
            resultSet.close();
            return result;

        } else if (missingTables.size() == XmlOutputs.TABLE_NAMES.size()) {
            return null; //empty database
        } else if(missingTables.size() == 2
                && missingTables.contains("metadata") && missingTables.contains("hidden_folder_to_user")) {
            // These are the two tables that the 3.5.1 step's createInitialSchema creates, so their
            // absence alone marks the schema before that step.
            return "3.5.0";
        } else {
            // Carries the list of missing tables for any pattern that matches no known version.
            throw new UnknownSchemaVersionException(missingTables);
        }
    }

    /**
     * Creates the metadata and hidden_folder_to_user tables and moves the user ids out of hidden folder names.
     * @param vendor the database vendor.
     * @param c the db connection, which must be in a transaction.
     */
    private static void createInitialSchema(DatabaseVendor vendor, DatabaseConnection c) throws SQLException, IOException {
        // The assertion is only checked when the JVM runs with assertions enabled.
        assert c.isInTransaction();
        // MySQL tables get ENGINE=INNODB so that they take part in the step's transaction; other
        // vendors get the plain statement.
        c.prepareStatement("CREATE TABLE metadata (identifier VARCHAR(80) PRIMARY KEY, value VARCHAR(255))" +
                (vendor.equals(DatabaseVendor.MYSQL) ? " ENGINE=INNODB" : "")).executeUpdate();
        c.prepareStatement("CREATE TABLE hidden_folder_to_user (hidden_folder_id INTEGER PRIMARY KEY REFERENCES folder(id), " +
                "user_id INTEGER REFERENCES g_user(id))" + (vendor.equals(DatabaseVendor.MYSQL) ? " ENGINE=INNODB" : "")).executeUpdate();


        // Moves user ids out of folder names. For example, a folder named "Notes_ForUserId_42"
        // gets a row linking it to user 42, and its name becomes "Notes".
        ResultSet arg = c.prepareStatement("SELECT id, name FROM folder WHERE name LIKE '%_ForUserId_%'").executeQuery();
        // Both statements are prepared once and reused for every matching folder.
        DbStatement hiddenFolderSt = c.prepareStatement("INSERT INTO hidden_folder_to_user VALUES(?, ?)");
        DbStatement folderUpdate = c.prepareStatement("UPDATE folder SET name = ? WHERE id = ?");
        while(arg.next()) {
            String[] parts = arg.getString("name").split("_ForUserId_");
            int userId = Integer.parseInt(parts[1]);
            int folderId = arg.getInt("id");

            hiddenFolderSt.setParameter(1, folderId);
            hiddenFolderSt.setParameter(2, userId);
            hiddenFolderSt.executeUpdate();

            folderUpdate.setParameter(1, parts[0]);
            folderUpdate.setParameter(2, folderId);
            folderUpdate.executeUpdate();
        }
    }

    /**
     * Drops the existing foreign key constraints so that the foreign key upgrade script can recreate them, runs that
     * script (and, except on MySQL, the index creation script) and records the 3.6.0 schema version.
     */
    static void applyForeignKeyUpgrade(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
        // Must run inside the transaction begun by applyNextUpgrade, which also holds the metadata
        // updates.
        assert c.isInTransaction();

        File scriptsDirectory = ServerDatabasePlugin.getSetupScriptsDirectory();
        
        // Constraints are dropped before the script runs, so the script's definitions replace
        // them.
        dropForeignKeyConstraints(vendor, c);
        
        SqlScriptRunner.runScript(c, vendor, new File(scriptsDirectory.getAbsolutePath() + File.separator + FOREIGN_KEY_UPGRADE_SCRIPT), false);

        // The index script is skipped on MySQL.
        if (!vendor.equals(DatabaseVendor.MYSQL)) {
            SqlScriptRunner.runScript(c, vendor, new File(scriptsDirectory.getAbsolutePath() + File.separator + FOREIGN_KEY_INDEX_SCRIPT), false);
        }

        // Uses INSERT because the version row does not exist before this step. applyNextUpgrade
        // then UPDATEs the same row to 3.6.0 in the same transaction.
        c.executeUpdate("INSERT INTO metadata VALUES('" + DatabaseSchemaUpgrader.VERSION_KEY + "', '3.6.0')");
    }

    private static void dropForeignKeyConstraints(DatabaseVendor vendor, DatabaseConnection c) throws SQLException {
        
        // Tables whose foreign keys are removed, including every table in
        // DocumentIndexer.INDEX_TABLES.
        List<String> foreignKeyTables = new ArrayList<String>();
        foreignKeyTables.add("g_user_group_role");
        foreignKeyTables.add("hidden_folder_to_user");
        foreignKeyTables.add("special_element");
        foreignKeyTables.add("annotated_document");
        foreignKeyTables.addAll(DocumentIndexer.INDEX_TABLES);
        foreignKeyTables.add("document_read");

        // Oracle stores unquoted names in upper case, hence toUpperCase; constraint type R selects
        // referential, that is foreign key, constraints.
        if (vendor.equals(DatabaseVendor.ORACLE)) {
            DbStatement st = c.prepareStatement("SELECT constraint_name FROM user_constraints WHERE table_name = ? AND constraint_type = 'R'");
            for (String table : foreignKeyTables) {
                st.setParameter(1, table.toUpperCase());
                ResultSet rs = st.executeQuery();
                while(rs.next()) {
                    c.executeUpdate("ALTER TABLE " + table.toUpperCase() + " DROP CONSTRAINT " + rs.getString("constraint_name"));
                }
                rs.close();
            }
        } else if (vendor.equals(DatabaseVendor.SQL_SERVER) || vendor.equals(DatabaseVendor.POSTGRESQL)) {
            // Stays null on SQL Server, which always takes the INFORMATION_SCHEMA branch.
            String version = null;
            if(vendor.equals(DatabaseVendor.POSTGRESQL)) {
                ResultSet rs = c.executeQuery("SELECT version()");
                rs.next();
                version = rs.getString("version");
                rs.close();
            }

            // Matched only when version() returns exactly that text, ignoring case; all other
            // PostgreSQL versions use the INFORMATION_SCHEMA lookup.
            if(version != null && version.equalsIgnoreCase("Postgresql 7.4")) { //default constraint names used by this version of PostgreSQL
                c.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$1\"");
                c.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$2\"");
                c.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$3\"");

                c.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$1\"");
                c.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$2\"");

                c.executeUpdate("ALTER TABLE annotated_document DROP CONSTRAINT \"$1\"");

                for (String indexTableName : DocumentIndexer.INDEX_TABLES) {
                    c.executeUpdate("ALTER TABLE " + indexTableName + " DROP CONSTRAINT \"$1\"");
                    c.executeUpdate("ALTER TABLE " + indexTableName + " DROP CONSTRAINT \"$2\"");
                }

                c.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$1\"");
                c.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$2\"");

            } else {
            	// Looks up foreign key names per table; each name is quoted in the DROP so its
            	// case is kept exactly.
            	DbStatement st = c.prepareStatement("SELECT constraint_name FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE constraint_type = 'FOREIGN KEY' AND table_name = ?");
                for (String table : foreignKeyTables) {
                    st.setParameter(1, table);
                    ResultSet rs = st.executeQuery();
                    while (rs.next()) {
                        c.executeUpdate("ALTER TABLE " + table.toUpperCase() + " DROP CONSTRAINT \"" + rs.getString("constraint_name") + "\"");
                    }
                    rs.close();
                }
            }
        } else if (vendor.equals(DatabaseVendor.MYSQL)) {  //nothing is dropped for MySQL
            
        }
    }


    /**
     * @param babbleType the database vendor.
     * @param c the db connection.
     * @return the names of all the tables present in the database, in lower case.
     * @throws SQLException if a result set cannot be accessed.
     */
    public static Set<String> getTableNames(DatabaseConnection c, DatabaseVendor babbleType) throws SQLException {
        // The driver is first asked whether it reports a TABLE type. If it does, only tables are
        // listed; otherwise null types are passed, which lists objects of every type.
        Set<String> tableNames = new HashSet<String>();
        DatabaseMetaData metaData = c.getConnection().getMetaData();

        boolean foundTableType = false;
        ResultSet tableTypes = metaData.getTableTypes();
        while(tableTypes.next()) {
            if("TABLE".equals(tableTypes.getString(1))) {
                foundTableType = true;
                break;
            }
        }
        tableTypes.close();
        // On Oracle the search is limited to the current schema, so tables owned by other users
        // are not listed; other vendors pass a null schema.
        ResultSet tableNameResults = metaData.getTables(null, babbleType == DatabaseVendor.ORACLE ? getCurrentSchema(c) : null, "%",
                foundTableType ? new String[]{"TABLE"} : null);
        while (tableNameResults.next()) {

            String tableName = tableNameResults.getString("TABLE_NAME");
            //skip Oracle recycle bin tables, whose names start with BIN$
            if (!tableName.startsWith("BIN$")) {
                // Lower-casing makes later comparisons independent of how each vendor stores
                // identifier case.
                tableNames.add(tableName.toLowerCase());
            }
        }
        tableNameResults.close();

        return tableNames;
    }

    /**
     * Uses Oracle's dual table and sys_context, so it is only meaningful on Oracle; it returns
     * null when the query yields no row.
     */
    public static String getCurrentSchema(DatabaseConnection c) throws SQLException {
        ResultSet resultSet = c.executeQuery("select sys_context( 'userenv', 'current_schema' ) from dual");
        if (resultSet.next()) {
            String schemaName = resultSet.getString(1);
            resultSet.close();
            return schemaName;
        }
        return null;
    }

    /**
     *
     * @param c connection to the database.
     * @param tableName the name of a table in the database
     * @return the names of all columns in the given table.
     * @throws SQLException if the schema details cannot be accessed.
     */
    public static Set<String> getColumnNames(DatabaseConnection c, String tableName) throws SQLException {
        // Column names are lower-cased so they line up with the lower-case table names used in
        // schema snapshots.
        Set<String> colNames = new HashSet<String>();
        DatabaseMetaData metaData = c.getConnection().getMetaData();
        ResultSet columns = metaData.getColumns(null, null, tableName, "%");
        while (columns.next()) {
            colNames.add(columns.getString("COLUMN_NAME").toLowerCase());
        }
        columns.close();

        return colNames;
    }

    /**
     * Maps each lower-case table name to its lower-case column names. upgradeIfNeeded compares two
     * of these maps to find what a failed step added.
     */
    public static Map<String, Set<String>> getSchemaSnapshot(DatabaseConnection c, DatabaseVendor vendor) throws SQLException {
        Map<String, Set<String>> tableNameToFields = new HashMap<String, Set<String>>();
        for (String tableName : getTableNames(c, vendor)) {
            tableNameToFields.put(tableName, getColumnNames(c, tableName));
        }

        return tableNameToFields;
    }

    /**
     * Returns true only when the upgrade should be blocked. A SQLException or an unlisted vendor
     * yields false, so the upgrade is tried and any failure is handled later.
     */
    static boolean lacksUpgradePrivileges(DatabaseVendor vendor, DatabaseConnection c) {
        try {
            if (vendor == DatabaseVendor.MYSQL) {
                // The current database's name is needed to decide which MySQL grants apply.
                ResultSet results = c.executeQuery("SELECT DATABASE()");
                results.next();
                String databaseName = results.getString(1);

                //we will return false if the user has all privileges on the *.* database as well as if their CREATE
                //and basic data manipulation privileges are on the given database.
                results = c.executeQuery("SHOW GRANTS FOR CURRENT_USER");
                // All six entries must become true across the grants that apply to this database.
                Map<String, Boolean> mustHavePrivilegesToCreatePrivileges = new HashMap<String, Boolean>();
                mustHavePrivilegesToCreatePrivileges.put("CREATE", false);
                mustHavePrivilegesToCreatePrivileges.put("ALTER", false);
                mustHavePrivilegesToCreatePrivileges.put("SELECT", false);
                mustHavePrivilegesToCreatePrivileges.put("INSERT", false);
                mustHavePrivilegesToCreatePrivileges.put("DELETE", false);
                mustHavePrivilegesToCreatePrivileges.put("UPDATE", false);
                while (results.next()) {
                    String grant = results.getString(1);
                    if (matchesGrantOnDatabase(grant, databaseName)) {
                        // Any applying grant that contains ALL ends the check at once with no
                        // shortage.
                        if(grant.contains("ALL")) {
                            return false;
                        }
                        for (String privilegeName : new ArrayList<String>(mustHavePrivilegesToCreatePrivileges.keySet())) {
                            // Example: in "GRANT SELECT, INSERT ON `db`.* TO ...", SELECT is
                            // followed by a comma and INSERT by " ON", so both are marked.
                            if(grant.matches(".*" + privilegeName + "(,|\\s+ON).*")) {
                                mustHavePrivilegesToCreatePrivileges.put(privilegeName, true);
                            }
                        }
                    }
                }
                // A single privilege that no applying grant names blocks the upgrade.
                for (Boolean privilege : mustHavePrivilegesToCreatePrivileges.values()) {
                    if(!privilege) {
                        return true;
                    }
                }
                return false;
            } else if (vendor == DatabaseVendor.POSTGRESQL) {
                // PostgreSQL privileges are not inspected.
                return false; 
            } else if (vendor == DatabaseVendor.SQL_SERVER) {
                // short of trying to create a table and catching the SQLException
                // we have no surefire way to tell if the user has enough permissions for the entire database
                // only specific permissions can be queried
                ResultSet results = c.executeQuery("SELECT DB_NAME()");
                results.next();
                String databaseName = results.getString(1);
                List<String> permissions =  new ArrayList<String>();
                // Doubling single quotes keeps the database name inside the SQL string literal.
                results = c.executeQuery("select permission_name FROM fn_my_permissions('" + databaseName.replace("'", "''") + "', 'DATABASE')");
                while(results.next()) {
                    permissions.add(results.getString(1));
                }

                // All five permissions must be present; ALTER is not checked.
                return !(permissions.contains("CREATE TABLE") && permissions.contains("SELECT") && permissions.contains("INSERT") && permissions.contains("DELETE") && permissions.contains("UPDATE"));
            } else if (vendor == DatabaseVendor.ORACLE) {
                ResultSet results = c.executeQuery("select * from SESSION_PRIVS");
                List<String> privilegesList = new ArrayList<String>();
                while (results.next()) {
                    privilegesList.add(results.getString(1));
                }
                // Either table-creation privilege is enough on Oracle.
                return !privilegesList.contains("CREATE ANY TABLE") && !privilegesList.contains("CREATE TABLE");
            }
        } catch (SQLException e) {
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.FINE, "Failed to retrieve privileges from connection.", e);
        }
        return false;
    }

    /**
     *
     * @param grant a MySQL grant expression in the form "GRANT .. ON ... TO ..".  This is the form returned when
     * calling "SHOW GRANTS" on a MySQL database ignoring any trailing "WITH GRANT OPTION"
     * @param databaseName the name of a database
     * @return true if the given grant expression applies to the given database.  This could because the grants
     * are explicitly set for the database, for all databases or using a wildcard on the given database.
     */
    static boolean matchesGrantOnDatabase(String grant, String databaseName) {
        // Example: with databaseName mydb, "GRANT ALL PRIVILEGES ON `mydb`.* TO ..." and "GRANT
        // SELECT ON *.* TO ..." match, while a grant on `mydb`.`tbl` does not, because the table
        // part must be *.
        return grant.matches("GRANT.*ON\\s+(`?((" + databaseName + ")|%|\\*)`?\\.)?`?\\*`?\\s+TO.*");
    }


    
    /** A step to run during upgrade. */
    private static abstract class UpgradeStep {
        /**
         * The schema version reached once apply finishes; applyNextUpgrade stores it under
         * VERSION_KEY.
         */
        private String version;
        /**
         * The oldest client version able to read the schema after this step; applyNextUpgrade
         * stores it under MIN_VERSION_KEY.
         */
        private String minimumVersion;

        private UpgradeStep(String version, String minimumVersion) {
            this.version = version;
            this.minimumVersion = minimumVersion;
        }

        abstract void apply(DatabaseConnection isValidationConnection, DatabaseVendor databaseType) throws SQLException, IOException;

        /**
         * Entries must be in ascending version order. The last entry sets the target version and
         * the minimum version quoted in the confirmation dialog.
         */
        static final UpgradeStep[] STEPS = {
            new UpgradeStep("3.5.1", "3.5.1") {
                // Creates the first two metadata-era tables; the version row does not exist yet
                // after this step.
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    createInitialSchema(vendor, c);
                }
            }, new UpgradeStep("3.6.0", "3.5.1") {
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    DatabaseSchemaUpgrader.applyForeignKeyUpgrade(c, vendor);
                }
            }, new UpgradeStep("3.8.0", "3.5.1") {
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    DatabaseSchemaUpgrader.convertMediumText(vendor, c);
                }
            }, new UpgradeStep("4.7.20", "3.5.1") {
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    DatabaseSchemaUpgrader.createAdditionalXmlTables(vendor, c);
                }
            }, new UpgradeStep("4.8.0", "3.5.1") {
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    DatabaseSchemaUpgrader.createFourEightZeroTables(vendor, c);
                }
            }, new UpgradeStep("5.4.0", "5.4.0") {
                // The script runs first, then migrateDocumentFileData copies the document links
                // and drops document_file_data.document_urn. The minimum version rises to 5.4.0
                // here.
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    DatabaseSchemaUpgrader.upgrade540Schema(vendor, c);
                    DatabaseSchemaUpgrader.migrateDocumentFileData(c);
                }
            }, new UpgradeStep("5.6.0", "5.6.0") {
                // Raises the minimum readable version to 5.6.0, which every later step keeps.
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    DatabaseSchemaUpgrader.upgrade560Schema(vendor, c);
                }
            }, new UpgradeStep("5.6.1", "5.6.0") {
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    DatabaseSchemaUpgrader.upgrade561Schema(vendor, c);
                }
            }, new UpgradeStep("7.0.0", "5.6.0") {
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    File scriptsDirectory = ServerDatabasePlugin.getSetupScriptsDirectory();
                    SqlScriptRunner.runScript(c, vendor, new File(scriptsDirectory, "SevenZeroZeroUpgradeScript.sql"), false);
                }
            }, new UpgradeStep("7.0.2", "5.6.0") {
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    // MySQL skips the script, but the metadata version still advances to 7.0.2.
                    if (vendor != DatabaseVendor.MYSQL) {
                        File scriptsDirectory = ServerDatabasePlugin.getSetupScriptsDirectory();
                        SqlScriptRunner.runScript(c, vendor, new File(scriptsDirectory, "SevenZeroTwoUpgradeScript.sql"), false);

                    }
                }
            }, new UpgradeStep("7.1.0", "5.6.0") {
                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    File scriptsDirectory = ServerDatabasePlugin.getSetupScriptsDirectory();
                    SqlScriptRunner.runScript(c, vendor, new File(scriptsDirectory, "SevenOneZeroUpgradeScript.sql"), false);
                    
                }
            }
        };
    }

    /** An upgrade step that may need to be run or not, depending on the schema version and the state of the database.*/
    static abstract class ConditionalUpgradeStep extends UpgradeStep {
        /**
         * The minimum version is null because conditional steps are applied directly by
         * upgradeIfNeeded and never pass through applyNextUpgrade's metadata writes.
         */
        private ConditionalUpgradeStep(String upgradesUpTo) {
            super(upgradesUpTo, null);
        }

        /**
         *
         * @param schemaVersion the schema version of the database.
         * @param isValidationConnection the db connection.
         * @param vendor the database vendor.
         * @return true if this step needs to be applied.
         */
        abstract boolean matches(String schemaVersion, DatabaseConnection isValidationConnection, DatabaseVendor vendor) throws SQLException;

        /**
         * Checked in array order by findConditionalStep, so when several match, the earlier entry
         * wins.
         */
        static final ConditionalUpgradeStep[] STEPS = {
            new ConditionalUpgradeStep("5.4.0") {
                @Override
                boolean matches(String schemaVersion, DatabaseConnection isValidationConnection, DatabaseVendor vendor) throws SQLException {
                    // Matches a MySQL 5.4-range schema whose document_to_file_data is not InnoDB,
                    // or a 5.4-range schema whose last_needed column is BINARY. Example: SQL
                    // Server at 5.4.0 with a BINARY column fails the first clause and matches the
                    // second.
                    return (isAffectedMySqlVersion(schemaVersion, vendor) && !isInnoDb(isValidationConnection, vendor, "document_to_file_data")) ||
                            (isVersion5_4Range(schemaVersion) && isBinaryColumn(vendor, isValidationConnection, "document_file_data", "last_needed"));
                }

                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    // Each vendor gets only its own repair; PostgreSQL and Oracle do nothing here.
                    if (vendor == DatabaseVendor.MYSQL) {
                        DatabaseSchemaUpgrader.upgradeMySqlEngine(vendor, c);
                    } else if (vendor == DatabaseVendor.SQL_SERVER) {
                        DatabaseSchemaUpgrader.convertDateColumn(vendor, c, "document_file_data", "last_needed");
                    }
                }
            },
            new ConditionalUpgradeStep("5.6.1") {
                @Override
                boolean matches(String schemaVersion, DatabaseConnection isValidationConnection, DatabaseVendor vendor) throws SQLException {
                    // Matches only the exact string "5.6.1" on SQL Server, and only while the
                    // modified column is still BINARY.
                    return (schemaVersion.equals("5.6.1") && vendor == DatabaseVendor.SQL_SERVER && isBinaryColumn(vendor, isValidationConnection, "additional_xml_timestamp", "modified"));
                }

                @Override
                void apply(DatabaseConnection c, DatabaseVendor vendor) throws SQLException, IOException {
                    // convertDateColumn drops and re-adds the column, so every row's modified
                    // value is null afterwards.
                    DatabaseSchemaUpgrader.convertDateColumn(vendor, c, "additional_xml_timestamp", "modified");
                }
            }

        };
    }
}
