/*
 * Defines the options form shown before a migration. It holds an editable user-mapping text plus
 * hidden and visible settings that the caller fills in or reads back. Change listeners keep the
 * mapping text and a MigrationMap in sync. Edits to the text are reparsed into the map. Setting
 * the hidden initial-users field rebuilds the map from names and writes the text back.
 * restorePreferences runs at the end of the constructor, once every option exists, so saved values
 * can override the defaults.
 */
package com.nordedex.plugins.cloud.migrationTool;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import de.schlichtherle.io.File;

import org.virion.jam.util.SimpleListener;

class MigrationToolOptions extends Options {
    /**
     * Reparsed from userMappingOption's text on each change and returned as-is by getUserMapper.
     */
    private final MigrationMap userMapper;
    private final Options.MultipleLineStringOption userMappingOption;
    private final Options.StringOption databaseNameOption;
    private final Options.StringOption initialUsersOption;
    private final String databaseNameKey = "databaseName";
    private final Options.BooleanOption cleanUpOption;
    private final Options.StringOption logFileOption;

    public MigrationToolOptions() {
        // Start Form
        addLabel("<html>" +
                "<b>Proceed with export to Geneious Cloud?</b><br>" +
                "This will perform a one-way copy of the contents of this folder to Geneious Cloud.<br>" +
                "</html>"
        );

        // User Mapping Section
        addDivider("User Mapping");
        userMapper = new MigrationMap();
        // The default mapping text is whatever a newly built MigrationMap renders as CSV.
        String defaultMappings = userMapper.toCsv();
        addLabel("<html>" + "User Mappings which define how to migrate each of your shared database users into to the Cloud.<br/>" +
                "Each line should be in the following format (we have filled in the usernames for you): <br/><br/>" +
                "shared_database_username<strong>,</strong> cloud_first_name<strong>,</strong> cloud_last_name<strong>,</strong> cloud_email</strong>" +
                "<br/><br/>If a line is not fully specified, that user and any of their folder permissions will not be migrated to Cloud." +
                "</html>"
        );

        // Registered under the key userCSVMap with an empty label. The label above explains the
        // format instead.
        userMappingOption = addMultipleLineStringOption("userCSVMap", "", defaultMappings, 10, false);
        // Every change to the text reparses the whole value into userMapper.
        userMappingOption.addChangeListener(() -> {
            userMapper.loadCsv(userMappingOption.getValue());
        });

        // Database Name Section
        databaseNameOption = addStringOption(databaseNameKey, databaseNameKey, "");
        // Hidden from the form and set from code through setDatabaseName.
        databaseNameOption.setHidden();

        initialUsersOption = addStringOption("initialDatabaseUsers", "initialDatabaseUsers", "");
        initialUsersOption.setHidden();
        // Loading names rebuilds the map, then writes its CSV back into the visible mapping text.
        initialUsersOption.addChangeListener(() -> {
            userMapper.loadNames(initialUsersOption.getValue());
            userMappingOption.setValue(userMapper.toCsv());
        });

        // Migration Options
        addDivider("Migration Options");
        cleanUpOption = addBooleanOption(
                "cleanUpPreviousMigration",
                "Remove previously migrated documents",
                true
        );
        // Hidden, so the default of true applies unless a saved preference holds another value.
        cleanUpOption.setHidden(true);
        cleanUpOption.setDescription("Scan the cloud workspace for documents that may have been previously migrated from this shared database by this tool and delete any " +
                "found. This option is recommended to ensure a document's correctly maintain their relationships and no duplicates are created");

        // The default log path is a file in the Downloads folder under the user's home directory.
        String logPath = System.getProperty("user.home") + File.separator + "Downloads" + File.separator + "geneious_migration_tool_log.txt";
        logFileOption = addStringOption("logFile", "Log file location:", logPath);
        logFileOption.setDescription("The file location where the full details of this migration run can be found");

        addDivider("Information");

        addLabelWithIcon("A summary of the migration will be created in your Cloud Workspace under the folder " + MigrationLogFolder.FOLDER_NAME + ".",
                StandardIcons.info.getIcons());

        Options.LabelOption deletionWarning = addLabelWithIcon("Any documents previously migrated to Geneious Cloud by this tool from this shared database will be deleted in Geneious Cloud.",
                StandardIcons.warning.getIcons());
        deletionWarning.setDescription("This is to avoid duplicate documents and broken document-relationships in Geneious Cloud.");

        // Calling the listener once sets the warning's visibility from the current flag before any
        // change occurs.
        SimpleListener listener = () -> deletionWarning.setVisible(cleanUpOption.getValue());
        cleanUpOption.addChangeListener(listener);
        listener.objectChanged();

        // Runs after all options are added, so saved values can be applied to each of them.
        restorePreferences();
    }

    public String getDatabaseName() {
        return databaseNameOption.getValue();
    }

    public void setDefaultUserMappings(String mapCsv) {
        // Changes only the default, leaving the current text as it is.
        userMappingOption.setDefaultValue(mapCsv);
    }

    public MigrationMap getUserMapper() {
        return userMapper;
    }

    public void setDatabaseName(String databaseName) {
        // Setting both the default and the value keeps the database name when options are reset to
        // defaults.
        databaseNameOption.setDefaultValue(databaseName);
        databaseNameOption.setValue(databaseName);
    }

    public boolean isUserMappingBlank() {
        // Whitespace-only text counts as blank, because String.isBlank is used.
        return userMappingOption.getValue().isBlank();
    }

    public void setUserMappings(String mappings) {
        userMappingOption.setValue(mappings);
    }

    public boolean isCleanUpPreviousMigration() {
        return cleanUpOption.getValue();
    }

    public String getLogFile() {
        return logFileOption.getValue();
    }
}
