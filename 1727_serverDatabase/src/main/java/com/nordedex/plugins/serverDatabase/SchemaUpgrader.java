/*
 * Detects which schema version a server database uses and upgrades older schemas in place.
 * getSchemaVersion compares the existing tables with DatabaseFolder's reserved table names and
 * reads the metadata table to name a version, or returns null for an empty database.
 * upgradeDatabase asks the user first. Inside one transaction it applies each step whose version
 * threshold the schema is below, then stamps the schema as 3.8.0. getVersionMessage separately
 * reads the minimum program version the schema demands and returns warning text when the running
 * program is older. Table names are compared in lower case.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SchemaUpgrader {
    /**
     * Called to get a message to alert the user that they have tried to connect to a newer schema version than
     * is supported by this version of Geneious.
     * @param connection the connection
     * @return the message, or null if no warning is required.
     */
    static String getVersionMessage(ManagedConnection connection, String databaseName) throws SQLException {
        // Stays null, meaning no warning, only when the metadata row exists and the running
        // version is not below it.
        String message = null;

        StatementWrapper getMinimumVersionReuiredStatement = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        getMinimumVersionReuiredStatement.setParameter(1, "minimum_version_of_geneious_required_to_read_this_schema");
        ResultSet results = getMinimumVersionReuiredStatement.executeQuery();
        if(results.next()) {
            String requiredVersion = results.getString("value");

            // For example, a running version 3.7.1 against a required 3.8.0 compares below zero,
            // so the disconnect warning is built.
            if(VersionNumberUtilities.compare(Program.version(), requiredVersion) < 0) { //Program version less than required version, warn them
                message = "The server database: " + databaseName + " is for a more recent version of Geneious, " +
                    "this means that this version of Geneious is not compatible with the database and it will " +
                    "be disconnected.  Upgrade Geneious to at least version " +
                    requiredVersion + "to make use " +
                    "of the database.";
            }
        }
        else {
            // A missing minimum-version row is not treated as compatible; it yields its own
            // message rather than null.
            message = "The database: " +databaseName+ " has been tampered with and is missing a meta data " +
                    "entry that describes which versions of " + Program.name() + " it is compatible with.  Please " +
                    "contact " + Program.name() + " support or use the user forum to help you resolve this issue.";
        }

        return message;
    }

    /**
     * Returns at once for schemas at 3.8.0 or later. Otherwise nothing changes unless the user
     * answers yes. SQL and file-reading failures are shown in a dialog with the exception message
     * under Details and are not rethrown.
     */
    static void upgradeDatabase(String databaseName, String schemaVersion, DatabaseVendor vendor, ManagedConnection connection) {
        //To find out what needs to be upgraded follow the version checking through the code.
        if(VersionNumberUtilities.compare(schemaVersion, "3.8.0") >= 0) {
            return;
        }
        // For example, a 3.5.1 schema adds the sentence saying older program versions can still
        // use the database, while a 3.5.0 schema omits it.
        boolean compatibleWithOlderVersion = VersionNumberUtilities.compare(schemaVersion, "3.5.1") >= 0;

        if(Dialogs.showYesNoDialog("The database " + databaseName + " is currently using the database schema from " +
                Program.name() + " " + schemaVersion + ", " + Program.name() +
                " will now upgrade your database to the latest schema compatible " +
                "with " + Program.nameAndVersion() + ". This operation requires you to have CREATE and ALTER privileges " +
                "on the database.  " +
                (compatibleWithOlderVersion ? "The database will still be compatible with previous versions" +
                        "of Geneious.  " : "") +
                "Is this OK?",
            "Upgrade database?", null, Dialogs.DialogIcon.QUESTION)) {
            try {
                // commitTransaction below is reached only when every step and the version update
                // succeed.
                connection.beginTransaction();

                // Only an exact 3.5.0 schema lacks the metadata and hidden_folder_to_user tables.
                // They are created first because later steps drop constraints on
                // hidden_folder_to_user and update metadata.
                if(VersionNumberUtilities.compare(schemaVersion, "3.5.0") == 0) { //Upgrading from 3.5.0
                    createMetadataTables(vendor, connection);
                }

                // Trace: a 3.5.1 schema is below both 3.6.0 and 3.8.0, so it gets the foreign key
                // step and the column conversion. A 3.7.0 schema gets only the conversion.
                if(VersionNumberUtilities.compare(schemaVersion, "3.6.0") < 0) {
                    upgradeForeignKeys(connection, vendor);
                }
                if (VersionNumberUtilities.compare(schemaVersion, "3.8.0") < 0) {
                    convertMediumTextColumns(vendor, connection);
                }
                // Run after all steps, inside the same transaction, so the 3.8.0 stamp commits
                // together with the changes it describes.
                connection.executeUpdate("UPDATE metadata SET value = '3.8.0' WHERE identifier = 'version_of_geneious_that_introduced_this_schema'");
                connection.commitTransaction();


            } catch (SQLException e1) {
                Dialogs.DialogOptions diagOpts = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrade Failed", null, Dialogs.DialogIcon.INFORMATION);
                diagOpts.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(diagOpts, "Upgrade of the database failed, this could be because you do not have enough " +
                        "privileges to create tables on the database.  Contact someone " +
                        "who has administrator privileges on the database to upgrade it.", e1.getMessage());
            } catch (IOException e1) {
                Dialogs.DialogOptions diagOpts = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Upgrde Failed", null, Dialogs.DialogIcon.INFORMATION);
                diagOpts.setMoreOptionsButtonText("Details", "Hide Details");
                Dialogs.showMoreOptionsDialog(diagOpts, "Upgrade of the database failed, could not read database " +
                        "upgrade script.  Please try again.  Contact " + Program.supportEmail() + " if the problem continues.",
                        e1.getMessage());
            }
        }
    }

    @SuppressWarnings({"SqlNoDataSourceInspection"})
    static void convertMediumTextColumns(DatabaseVendor vendor, ManagedConnection connection) throws SQLException, IOException {
        // Only MySQL runs the conversion script from the setup scripts folder; other vendors
        // return unchanged.
        if (vendor == DatabaseVendor.MYSQL) {
            SqlScriptRunner.runScript(connection, new File(ServerDatabasePlugin.getSetupScriptsFolder(), "convertMediumTextToLongTextScript.sql"), false);
        }
    }

    /**
     * Collects the reserved names absent from the database, keeping their original case. Each name
     * is lower-cased for the lookup to match getTableNames.
     */
    private static List<String> getMissingTables(ManagedConnection connection) throws SQLException {
        List<String> missingTables = new ArrayList<String>();
        Set<String> allTableNames = getTableNames(connection);

        for(String tableName : DatabaseFolder.reservedTableNames) {
            if(!allTableNames.contains(tableName.toLowerCase())) {
                missingTables.add(tableName);
            }
        }
        return missingTables;
    }

    /**
     *
     * @param connection the connection to get the schema version from
     * @return the Geneious version where the schema in the database was introduced, or null if there are no tables in
     * the database.
     * @throws SQLException if there is a connection problem
     * @throws UnknownSchemaVersionException if the schema is not supported by this version of the Geneious Server DB plugin
     */
    static String getSchemaVersion(ManagedConnection connection) throws SQLException {
        // Three layouts are recognised. All reserved tables present reads the version from
        // metadata. None present is a new database and returns null. Exactly metadata and
        // hidden_folder_to_user missing means 3.5.0. Any other set of missing tables throws
        // UnknownSchemaVersionException listing them.
        List<String> missingTables = getMissingTables(connection);

        if(missingTables.isEmpty()) {
            StatementWrapper getSchemaStatement = connection.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
            getSchemaStatement.setParameter(1, "version_of_geneious_that_introduced_this_schema");
            ResultSet versionSet = getSchemaStatement.executeQuery();
            // A complete set of tables without the version row is taken to be 3.5.1.
            String version = "3.5.1";
            if(versionSet.next()) {
                version = versionSet.getString("value");
            }
            versionSet.close();

            return version;
        }
        else if(missingTables.size() == DatabaseFolder.reservedTableNames.size()) { //New database
            return null;
        }
        else if(missingTables.size() == 2 && missingTables.contains("metadata") &&
                missingTables.contains("hidden_folder_to_user")) { //Upgrading from 3.5.0
            return "3.5.0";
        }
        else {
            throw new UnknownSchemaVersionException(missingTables);
        }
    }


    /**
     * Called when upgrading the database.
     */
    private static void createMetadataTables(DatabaseVendor vendor, ManagedConnection connection) throws SQLException, IOException {
        // Must run inside the caller's transaction. The assert checks this only when assertions
        // are enabled.
        assert connection.isInTransaction();
        
        // MySQL tables get TYPE=INNODB, the engine that enforces the REFERENCES clauses used
        // below. Other vendors get no suffix.
        connection.prepareStatement("CREATE TABLE metadata (identifier VARCHAR(80) PRIMARY KEY, value VARCHAR(255))" +
                                      (vendor.equals(DatabaseVendor.MYSQL) ? " TYPE=INNODB" : "")).executeUpdate();

        // hidden_folder_id is the primary key, so each hidden folder maps to at most one user.
        connection.prepareStatement("CREATE TABLE hidden_folder_to_user (" +
                "hidden_folder_id INTEGER PRIMARY KEY REFERENCES folder(id), " +
                "user_id INTEGER REFERENCES g_user(id)" +
                                      ")" + (vendor.equals(DatabaseVendor.MYSQL) ? " TYPE=INNODB" : "")).executeUpdate();

        //find all of the hidden folders that still use the old naming style and update them accordingly.
        ResultSet hiddenFoldersToUpdate = connection.prepareStatement("SELECT id, name FROM folder WHERE name LIKE '%" +
                "_ForUserId_" + "%'").executeQuery();
        // Both statements are prepared once and reused for every matching folder row.
        StatementWrapper insertHiddenFolderStatement = connection.prepareStatement("INSERT INTO hidden_folder_to_user" +
                " VALUES(?, ?)");
        StatementWrapper updateFolderNameStatement = connection.prepareStatement("UPDATE " +
                    "folder SET name = ? WHERE id = ?");
        while(hiddenFoldersToUpdate.next()) {
            //e.g. Taxonomy_ForUserId_34
            String folderName = hiddenFoldersToUpdate.getString("name");
            // For example, Taxonomy_ForUserId_34 splits into Taxonomy and 34. User 34 is recorded
            // for the folder, and the folder is renamed Taxonomy.
            String[] folderNameParts = folderName.split("_ForUserId_");
            int userId = Integer.parseInt(folderNameParts[1]);
            int hiddenFolderId = hiddenFoldersToUpdate.getInt("id");
            //save info about the user for which this folder is hidden.
            insertHiddenFolderStatement.setParameter(1, hiddenFolderId);
            insertHiddenFolderStatement.setParameter(2, userId);
            insertHiddenFolderStatement.executeUpdate();

            //change the name of the folder.
            updateFolderNameStatement.setParameter(1, folderNameParts[0]);
            updateFolderNameStatement.setParameter(2, hiddenFolderId);
            updateFolderNameStatement.executeUpdate();
        }
    }

    /**
     * Called to add foreign keys to the database.
     */
    @SuppressWarnings({"SqlNoDataSourceInspection"})
    static void upgradeForeignKeys(ManagedConnection connection, DatabaseVendor vendor) throws SQLException, IOException {
        // Runs inside the caller's transaction in a fixed order. Existing foreign keys on the
        // affected tables are dropped, then the upgrade script runs, then every vendor except
        // MySQL runs the index creation script.
        assert connection.isInTransaction();

        File scriptsFolder = ServerDatabasePlugin.getSetupScriptsFolder();

        dropForeignKeyConstraints(vendor, connection);

        SqlScriptRunner.runScript(connection, new File(scriptsFolder.getAbsolutePath() + File.separator + "foreignKeyUpgradeScript.sql"), false);

        if(!(vendor.equals(DatabaseVendor.MYSQL))) {
            SqlScriptRunner.runScript(connection, new File(scriptsFolder.getAbsolutePath() + File.separator + "foreignKeyIndexCreationScript.sql"), false);
        }

    }

    /**
     * Removes foreign keys from a fixed table list, finding constraint names in each vendor's own
     * way. Oracle reads user_constraints for type R. SQL Server and PostgreSQL read
     * INFORMATION_SCHEMA, unless version() equals Postgresql 7.4 ignoring case; then the default
     * names $1 to $3 are dropped directly. MySQL drops nothing here.
     */
    private static void dropForeignKeyConstraints(DatabaseVendor vendor, ManagedConnection connection) throws SQLException {
        List<String> tablesToCheck = new ArrayList<String>();
        tablesToCheck.add("g_user_group_role");
        tablesToCheck.add("hidden_folder_to_user");
        tablesToCheck.add("special_element");
        tablesToCheck.add("annotated_document");
        // Every table SearchIndexer indexes is checked too, between annotated_document and
        // document_read.
        tablesToCheck.addAll(SearchIndexer.INDEXED_TABLES);
        tablesToCheck.add("document_read");

        if(vendor.equals(DatabaseVendor.ORACLE)) {
            StatementWrapper getConstraintsStatement = connection.prepareStatement("SELECT constraint_name FROM user_constraints WHERE table_name = ? AND constraint_type = 'R'");
            for(String table : tablesToCheck) {
                // Oracle stores unquoted identifiers in upper case, so the lookup and the ALTER
                // both use the upper-cased name.
                getConstraintsStatement.setParameter(1, table.toUpperCase());
                ResultSet constraintNames = getConstraintsStatement.executeQuery();
                while(constraintNames.next()) {
                    connection.executeUpdate("ALTER TABLE " + table.toUpperCase() + " DROP CONSTRAINT " + constraintNames.getString("constraint_name"));
                }
                constraintNames.close();
            }
        }
        else if(vendor.equals(DatabaseVendor.SQL_SERVER) || vendor.equals(DatabaseVendor.POSTGRESQL)) {
            String psqlVersion = null;
            if(vendor.equals(DatabaseVendor.POSTGRESQL)) {
                ResultSet version = connection.executeQuery("SELECT version()");
                version.next();
                psqlVersion = version.getString("version");
                version.close();
            }

            // psqlVersion stays null for SQL Server, so SQL Server always takes the
            // INFORMATION_SCHEMA branch.
            if(psqlVersion != null && psqlVersion.equalsIgnoreCase("Postgresql 7.4")) {
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$2\"");
                connection.executeUpdate("ALTER TABLE g_user_group_role DROP CONSTRAINT \"$3\"");

                connection.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE hidden_folder_to_user DROP CONSTRAINT \"$2\"");

                connection.executeUpdate("ALTER TABLE annotated_document DROP CONSTRAINT \"$1\"");

                for(String indexedTable : SearchIndexer.INDEXED_TABLES) {
                    connection.executeUpdate("ALTER TABLE " + indexedTable + " DROP CONSTRAINT \"$1\"");
                    connection.executeUpdate("ALTER TABLE " + indexedTable + " DROP CONSTRAINT \"$2\"");
                }

                connection.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$1\"");
                connection.executeUpdate("ALTER TABLE document_read DROP CONSTRAINT \"$2\"");
            }
            else {
                StatementWrapper getConstraintsStatement = connection.prepareStatement("SELECT constraint_name FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE constraint_type = 'FOREIGN KEY' AND table_name = ?");
                for(String table : tablesToCheck) {
                    getConstraintsStatement.setParameter(1, table);
                    ResultSet constraintNames = getConstraintsStatement.executeQuery();
                    while(constraintNames.next()) {
                        // The constraint name is quoted so its exact case is kept, while the table
                        // name is upper-cased and left unquoted.
                        connection.executeUpdate("ALTER TABLE " + table.toUpperCase() + " DROP CONSTRAINT \"" + constraintNames.getString("constraint_name") + "\"");
                    }
                    constraintNames.close();
                }
            }
        }
        else if(vendor.equals(DatabaseVendor.MYSQL)) {
        }
    }

    /**
     *
     * @param connection for getting meta data
     * @return a set of all table names in the database.
     * @throws SQLException if there was a connection problem getting the tables
     */
    static Set<String> getTableNames(ManagedConnection connection) throws SQLException {
        Set<String> tables = new HashSet<String>();
        // Null catalog and schema with the pattern % ask the driver for every table it reports.
        // Names are lower-cased so vendors that store upper case still match.
        ResultSet tablesResultSet = connection.getConnection().getMetaData().getTables(null, null, "%", null);
        while(tablesResultSet.next()) {
            tables.add(tablesResultSet.getString("TABLE_NAME").toLowerCase());
        }
        tablesResultSet.close();
        return tables;
    }
}
