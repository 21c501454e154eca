package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Branding;
import com.nordedex.geneious.common.privateapi.PrivateApi;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * This class serves as a link between the configuration screen and the database upgrader, for the purpose of validating configuration, doing immediate upgrades, and
 * displaying necessary prompts to the user.
 */
public class DatabaseSetupValidator
{

    /**
     * Fully validates the connection provided in the options, prompting the user where needed.
     * This includes ensuring that the schema is upgraded to the correct version and that the server version is compatible with the plugin version.
     *
     * @param options The options.
     * @return A string describing the problem encountered, if any.  Returns <code>null</code> if no problems were encountered.
     */
    public static String validateConnection(ConnectionProvider options) {
        return validateConnectionOptionally(options, false);
    }

    /**
     * Checks to see if the database definitely cannot support this plugin.
     * The only things that will stop this running are
     * <ul>
     *     <li>Incompatible SQL driver</li>
     *     <li>Missing/Misaligned Schema</li>
     * </ul>
     *
     * @param options The database connection options
     * @param headless If <code>true</code> will attempt to automatically do any necessary operations.  If <code>false</code> will prompt user.
     * @return A string describing the problem encountered, if any.  Returns <code>null</code> if no problems were encountered.
     */
    public static String validateConnectionOptionally(final ConnectionProvider options, boolean headless)
    {
        String versionsStatus = null;
        DatabaseConnection conn = null;
        try
        {
            conn = options.getConnection();
            boolean schemaExists = ensureSchema(options.getVendor(), conn, headless);
            if(!schemaExists)
            {
                return "Your database is not set up correctly for use with " + Branding.getApplicationFullName() + ".";
            }
            versionsStatus = SchemaManager.checkVersionCompatibility(conn);
            if(versionsStatus == null)
            {
                // Make sure the next ids are not behind ids already used in the tables
                correctNextTableIds(options);
                versionsStatus = checkCompatibility(conn, headless);
            }
        }
        catch(SQLException e)
        {
            return "An error occurred while connecting this account: " + e.getMessage();
        }
        catch(UnsupportedOperationException e) {
            // Only driver-unsupported errors become a message; other
            // UnsupportedOperationExceptions are rethrown.
            if(e.getMessage() != null && e.getMessage().contains("is not supported by this driver"))
                return "Driver is incompatible: " + e.getMessage();
            throw e;
        }
        finally
        {
            options.releaseConnection(conn);
        }

        return versionsStatus;
    }

    private static String checkCompatibility(DatabaseConnection conn, boolean headless) throws SQLException {
        PreparedQuery query = conn.prepareStatement("SELECT value FROM metadata WHERE identifier = ?");
        query.setParameter(1, "store_document_file_data_on_server_file_system_rather_than_database");
        ResultSet r = query.executeQuery();
        if(r.next())
        {
            // Headless callers skip this check and always pass.
            if(!headless && Boolean.TRUE.toString().equals(r.getString("value")))
            {
                return "The database you are connecting to is not compatible with the direct connection method.  Use the server connection method.\n\n" +
                       "<b>Reason</b>: <i>store_document_file_data_on_server_file_system_rather_than_database</i> is set to true.\n\n" +
                       "Contact your administrator for help.";
            }
        }
        return null;
    }

    private static void correctNextTableIds(ConnectionProvider options) throws SQLException
    {
        DatabaseConnection conn = null;
        try
        {
            conn = options.getConnection();
            ResultSet rs = conn.prepareStatement("SELECT * FROM next_table_id").executeQuery();
            while(rs.next())
            {
                final String tableName = rs.getString("table_name");
                // Only g_user and g_group are corrected; all other rows are left unchanged.
                if(!Arrays.asList("g_user", "g_group").contains(tableName))
                {
                    continue;
                }
                int maxId = maxIdOfTable(options, tableName);
                int nextId = rs.getInt("next_id");
                // next_id is raised to the current max id, not max+1, so whether that id is reused
                // depends on how next_id is consumed.
                if(maxId > nextId)
                {
                    PreparedQuery update = conn.prepareStatement("UPDATE next_table_id SET next_id = ? WHERE table_name = ?");
                    update.setParameter(1, maxId);
                    update.setParameter(2, tableName);
                    int rows = update.executeUpdate();
                    if(rows != 1)
                        throw new IllegalStateException("Updated " + rows + " rows when correcting " + "next_table_id" + ", only expected to update 1");
                }
            }
        }
        finally
        {
            options.releaseConnection(conn);
        }
    }

    private static int maxIdOfTable(ConnectionProvider options, String tableName) throws SQLException
    {
        DatabaseConnection conn = null;
        try
        {
            conn = options.getConnection();
            // The table name goes into the SQL as text, which is acceptable only because it comes
            // from the fixed list above. Max(id) of an empty table reads as 0.
            ResultSet rs = conn.executeQuery("SELECT Max(id) FROM " + tableName);
            rs.next();
            int maxId = rs.getInt(1);
            rs.close();
            return maxId;
        }
        finally
        {
            options.releaseConnection(conn);
        }
    }

    /**
     * @param headless If <code>true</code> it will create a new database... if false, it will prompt the user.
     * @return <code>true</code> if a schema is in place in the database.  False if it's not and the user opted not to create one.
     */
    private static boolean ensureSchema(DatabaseVendor vendor, DatabaseConnection conn, boolean headless) throws SQLException
    {
        try
        {
            String currentVersion = SchemaManager.getSchemaVersion(conn);
            if (currentVersion == null)
            {
                if (!headless)
                {
                    Dialogs.DialogIcon icon = Dialogs.DialogIcon.QUESTION;
                    String message = Branding.getApplicationName() + " has detected that the database you are connecting to " +
                            "is empty.  The database will now be set up for use with " + Branding.getApplicationName() + ".\n\nIs this OK?";

                    // Oracle skips the non-empty check, so it always gets the plain empty-database
                    // prompt.
                    if(vendor != DatabaseVendor.ORACLE && !SchemaManager.getTableNames(conn).isEmpty())
                    {
                        icon = Dialogs.DialogIcon.WARNING;
                        message = Branding.getApplicationName() + " has detected that the database you are connecting to is not " +
                                "empty but does not contain the correct tables for a Geneious Server Database.  " + Branding.getApplicationName() + " will " +
                                "now set up the tables necessary.\n\n" + (PrivateApi.isBiocodeAvailable() ? "<b>Note:</b> This is not the Biocode LIMS database\n\n" : "") +
                                "This may create conflicts if another system or program relies on this database.\n\n" +
                                "Are you sure you wish to continue?";
                    }
                    if (!Dialogs.showYesNoDialog(message, Branding.getApplicationName() + " Server Database Setup", null, icon))
                    {
                        return false;
                    }
                }
                // The setup script runs with includeDrops false, so DROP statements in it are
                // skipped.
                return runSetupScript(vendor, conn);
            }
            else
            {
                return SchemaManager.upgradeSchema(currentVersion, vendor, conn, headless);
            }
        }
        catch(UnknownSchemaVersionException e)
        {
            String message = "Unknown Schema: The following required tables are missing " +
                    "from your database: " + StringUtilities.humanJoin(e.namesOfMissingTables) +
                    ". This should never happen. If it is acceptable to you to " +
                    "lose your data, you can let the administrator reset the database. " +
                    "Otherwise, contact " + Branding.getSupportName() + " for help, specifying this error " +
                    "message and the versions of " + Branding.getApplicationName() + " from which you have recently upgraded.";
            if(headless)
            {
                System.out.println(message);
            }
            else
            {
                Dialogs.showMessageDialog(message, "Tables Missing from Database", null,
                        Dialogs.DialogIcon.WARNING);
            }
            return false;
        }
    }

    private static boolean runSetupScript(DatabaseVendor vendor, DatabaseConnection conn) throws SQLException {
        try
        {
            SqlScriptRunner.runScript(conn, new File(ServerDatabasePlugin.getPluginDirectory(), getSetupScriptName(vendor)), false);
            return true;
        }
        catch(IOException e)
        {
            String message;
            if(e instanceof FileNotFoundException) {
                message = e.getMessage();
            } else {
                message = "There was a problem while reading the database setup scripts.  Please try again.";
            }

            Dialogs.showMessageDialog(message + "  Contact " + Branding.getSupportTeamName() + " for help resolving this issue.", "Database setup failed", null, Dialogs.DialogIcon.INFORMATION);
        }
        // Reached only after an IOException; the dialog is shown even in headless mode.
        return false;
    }

    static String getSetupScriptName(DatabaseVendor vendor)
    {
        if(vendor.equals(DatabaseVendor.MYSQL))
        {
            return "db_mysql.sql";
        }
        else if(vendor.equals(DatabaseVendor.POSTGRESQL))
        {
            return "db_postgresql.sql";
        }
        else if(vendor.equals(DatabaseVendor.SQL_SERVER))
        {
            return "db_sqlServer.sql";
        }
        else if(vendor.equals(DatabaseVendor.ORACLE))
        {
            return "db_oracle.sql";
        }
        else
        {
            throw new RuntimeException("Unsupported vendor selected");  
        }
    }
}
