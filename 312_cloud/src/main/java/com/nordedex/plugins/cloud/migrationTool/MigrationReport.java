/*
 * Records one migration run in two ways: a timestamped text log written line by line to a file,
 * and counters, errors and altered folder names that feed a final HTML summary. The constructor
 * captures who is running the migration and the cloud storage use at the start. It also prepares
 * the log file and creates a MigrationLogWriter. Each log method writes one line and updates one
 * counter or list. updateStorageAfter and setFullyMigrated set the summary's closing figures, and
 * writeSummaryReport builds the HTML and saves it as a text document through the log writer. close
 * releases the file writer.
 */
package com.nordedex.plugins.cloud.migrationTool;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.primitives.Ratio;
import com.nordedex.plugins.cloud.primitives.UserDetails;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles recording the state and progress of migrations
 *
 */
class MigrationReport implements AutoCloseable {

    /**
     * Buffered, so log lines reach the file only when the buffer fills or the writer is closed.
     */
    private final BufferedWriter writer;
    private final MigrationLogWriter logWriter;


    /**
     * One formatter, used for the start and end times in the summary body and in the report
     * document's name.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy h:mm a");
    private final Date startTime;
    private final String performedBy;
    private final String storageBefore;

    /**
     * errors feeds the Errors and Warnings section of the summary. changedFolders holds the names
     * of sub-folders whose permissions were not applied, listed in the Folder Access Changes
     * section.
     */
    private final List<String> errors;
    private final List<String> changedFolders;
    private final String databaseName;

    private int usersCreated;
    private int usersExisting;
    private int usersFailed;
    private int groupsCreated;
    private int groupsExisting;
    private int foldersCreated;
    private int foldersExisting;
    private int documentsFound;
    private int documentsMigrated;
    private long documentsSize;
    /**
     * Inserted into the summary sentence "...was fully/partially successful". It stays "partially"
     * unless setFullyMigrated(true) is called.
     */
    private String completionStatus = "partially";
    /**
     * Shown as the after-migration storage until updateStorageAfter succeeds.
     */
    private String storageAfter = "Migration not complete";

    /**
     * fullDatabasePath is the name shown in the summary and in the report document's name;
     * absolutePath is where the text log file is written.
     */
    public MigrationReport(String fullDatabasePath, String absolutePath) {
        String user = "Unknown";
        String storage = "Unknown";
        try {
            NucleusCloudConnection cloudConnection = CloudServices.getConnection();
            UserDetails me = cloudConnection.getCurrentUser();
            user = me.displayName + " (" + me.username + ")";
            Ratio usedStorage = cloudConnection.getStorageUsage();
            // A null denominator means no storage limit and is shown as "Unlimited". The %.2g
            // pattern prints the ratio to two significant digits, so a ratio of 0.4567 shows as
            // 0.46 followed by a percent sign.
            String totalStorage = usedStorage.denominator == null ? "Unlimited" : StringUtilities.bytesToString(usedStorage.denominator.longValue());
            storage = String.format("%s of %s (%.2g%%)", StringUtilities.bytesToString(usedStorage.numerator), totalStorage, usedStorage.getRatio());
        } catch (ClientException e) {
            Logs.warning("Failed to obtain current user info because: ", e.getMessage());
        } catch (DocumentOperationException e) {
            throw new IllegalStateException("Failed to obtain cloud connection because: ", e);
        }
        performedBy = user;
        storageBefore = storage;
        this.startTime = new Date();
        this.usersCreated = 0;
        this.usersExisting = 0;
        this.usersFailed = 0;
        this.groupsCreated = 0;
        this.foldersCreated = 0;
        this.documentsFound = 0;
        this.documentsSize = 0;
        this.errors = new ArrayList<>();
        this.changedFolders = new ArrayList<>();
        this.databaseName = fullDatabasePath;
        try {
            // mkdirs creates every missing directory on the path, including a directory at the log
            // file's own name. That entry is then deleted so createNewFile can make an empty file
            // in its place. Any earlier file at this path is deleted too, so each report starts a
            // fresh log.
            File file = new File(absolutePath);
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
            if (FileUtilities.exists(file)) {
                FileUtilities.deleteFileOrDirectory(file, FileUtilities.RetryPolicy.Now);
            }
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
            // A failure anywhere in this block aborts construction with an IllegalStateException.
            writer = new BufferedWriter(new FileWriter(file));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create log file for migration tool", e);
        }
        logWriter = new MigrationLogWriter();
    }

    public void logMessage(String message, Object... format) {
        // Each line holds the local time in ISO-8601 form truncated to milliseconds, then a colon
        // and space, the formatted message and a newline. An IOException becomes an unchecked
        // RuntimeException, so callers need no catch.
        String toLog = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS) + ": " + String.format(message, format) + "\n";
        try {
            writer.write(toLog);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void logUserMigration(String username) {
        logMessage("Migrating user: %s", username);
        this.usersCreated++;
    }

    public void logExistingUser(String username) {
        logMessage("Found existing user %s", username);
        this.usersExisting++;
    }

    public void logUserFailure(String username, String reason) {
        // The text is built once and passed to logMessage through "%s". A percent sign in the
        // username or reason is therefore written literally instead of being read as a format
        // specifier. The same text also goes to the errors list.
        final String message = String.format("Failed to add user %s because: %s ", username, reason);
        logMessage("%s", message);
        logError(message);
        this.usersFailed++;
    }

    public void logGroupMigration(String groupName) {
        logMessage("Migrating group: %s", groupName);
        this.groupsCreated++;
    }

    public void logGroupSkipped(String groupName) {
        logMessage("Group '%s' skipped as it already exists", groupName);
        this.groupsExisting++;
    }

    /**
     * Records the folder name for the summary instead of incrementing a counter. Each call adds a
     * name, so a folder logged twice appears twice.
     */
    public void logFolderPermissionsSkipped(String folderName) {
        logMessage("Folder Permissions not applied for: %s (as it wasn't a top level folder)", folderName);
        this.changedFolders.add(folderName);
    }

    public void logFolderMigration(String folderName) {
        logMessage("Migrating folder: %s", folderName);
        this.foldersCreated++;
    }

    public void logExistingFolder(String folderName) {
        logMessage("Found existing folder: %s", folderName);
        this.foldersExisting++;
    }

    /**
     * Adds the document's size to documentsSize, which the summary shows as the total size of
     * documents identified for migration.
     */
    public void logDocumentFound(AnnotatedPluginDocument document) {
        logMessage("Found document to be migrated: %s/%s", document.getDatabase().getFullPath(), document.getName());
        this.documentsFound++;
        this.documentsSize += document.getSize();
    }

    /**
     * documentsMigrated grows by the batch count rather than by one per call, and is kept apart
     * from documentsFound so the summary can show both.
     */
    public void logBulkMigrated(int numberOfDocuments) {
        logMessage("Migrated %s documents in bulk", numberOfDocuments);
        this.documentsMigrated += numberOfDocuments;
    }

    /**
     * Sends the message to the application log at severe level, to the text log file and to the
     * summary's error list.
     */
    public void logError(String s) {
        Logs.severe(s);
        logMessage("%s", s);
        errors.add(s);
    }

    public void setFullyMigrated(boolean fully) {
        this.completionStatus = fully ? "fully" : "partially";
    }

    /**
     * On failure storageAfter keeps its earlier value and only a warning is logged.
     */
    public void updateStorageAfter() {
        try {
            NucleusCloudConnection cloudConnection = CloudServices.getConnection();
            Ratio usedStorage = cloudConnection.getStorageUsage();
            String totalStorage = usedStorage.denominator == null ? "Unlimited" : StringUtilities.bytesToString(usedStorage.denominator.longValue());
            storageAfter = String.format("%s of %s (%.2g%%)", StringUtilities.bytesToString(usedStorage.numerator), totalStorage, usedStorage.getRatio());
        } catch (ClientException | DocumentOperationException e) {
            Logs.warning("Failed to obtain current user info because: ", e.getMessage());
        }
    }

    /**
     * Only makes sure the log folder exists; nothing is copied into it here.
     */
    public void saveLog() {
        logWriter.ensureLogFolder();
    }

    public void writeSummaryReport() {
        final Date endTime = new Date();
        final String start = DATE_FORMAT.format(startTime);
        final String end = DATE_FORMAT.format(endTime);
        final StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<h1>Cloud Migration Summary Report</h1>");
        html.append("<p><i>Migration of shared database '").append(databaseName).append("' to Geneious Cloud at ").append(start).append(" was <strong>").append(completionStatus).append("</strong> successful.<i></p><br/>");
        html.append("<hr/>");
        html.append("<br/>");
        html.append("<h2>Migration Stats:</h2><ul>");
        html.append("<li>Migration performed by: ").append(performedBy).append("</li>");
        html.append("<li>Migration started at: ").append(start).append("</li>");
        html.append("<li>Migration finished at: ").append(end).append("</li>");
        // toMinutes drops partial minutes, so a 90-second run shows as 1 and any run under a
        // minute shows as 0.
        html.append("<li>Migration duration: ").append(Duration.between(startTime.toInstant(), endTime.toInstant()).toMinutes()).append("minutes</li>");
        html.append("<li>Cloud Storage before migration: ").append(storageBefore).append("</li>");
        html.append("<li>Cloud Storage after migration: ").append(storageAfter).append("</li>");
        html.append("</ul><br/>");
        html.append("<h2>Migration Summary:</h2><ul>");
        html.append("<li>Users created: ").append(usersCreated).append("</li>");
        html.append("<li>Users already present: ").append(usersExisting).append("</li>");
        html.append("<li>Users that failed to be created (see full log for details): ").append(usersFailed).append("</li>");
        html.append("<li>Groups created: ").append(groupsCreated).append("</li>");
        html.append("<li>Groups already present: ").append(groupsExisting).append("</li>");
        html.append("<li>Folders created: ").append(foldersCreated).append("</li>");
        html.append("<li>Folders already present: ").append(foldersExisting).append("</li>");
        // This warning line, and the Folder Access Changes section below, appear only when at
        // least one folder was passed to logFolderPermissionsSkipped.
        if(!changedFolders.isEmpty()) {
            html.append("<li>Warning: Access permissions have been altered on ").append(changedFolders.size()).append(" subfolders (see below).</li>");
        }
        html.append("<li>Documents identified for migration: ").append(documentsFound).append("</li>");
        html.append("<li>Documents identified for migration size: ").append(StringUtilities.bytesToString(documentsSize)).append("</li>");
        html.append("<li>Documents migrated: ").append(documentsMigrated).append("</li>");
        html.append("</ul><br/>");

        if(!changedFolders.isEmpty()) {
            html.append("<h2>Folder Access Changes</h2>");
            html.append("<small>Geneious Cloud only supports sharing permissions on top-level folders. Any sub-folders will inherit the same permissions as their parent folder.</small>");
            html.append("<p>Access permissions on the following ").append(changedFolders.size()).append(" sub-folders have been altered to match their parent:</p><ul>");
            // At most 100 names are listed. With 130 changed folders, the first 100 appear,
            // followed by a line reading "...and 30 more folders".
            final int maxFolders = 100;
            for(int i = 0; i < maxFolders && i < changedFolders.size(); i++) {
                String folder = changedFolders.get(i);
                html.append("<li>").append(folder).append("</li>");
            }
            html.append("</ul><br/>");
            if(changedFolders.size() > maxFolders) {
                html.append("<p>...and ").append(changedFolders.size() - maxFolders).append(" more folders</p>");
            }
        }
        if(!errors.isEmpty()) {
            html.append("<h2>Errors and Warnings:</h2><ul>");
            for(String error : errors) {
                html.append("<li>").append(error).append("</li>");
            }
            html.append("</ul><br/>");
        }
        html.append("<h2>Extra Information:</h2><ul>");
        html.append("<li>Workflows are not supported by this tool and were not migrated.</li>");
        html.append("<li>The 'Everybody' group in your Shared Database has been mapped to the 'Whole Organization' group with Read-Write permissions on Geneious Cloud.</li>");
        html.append("</ul><br/>");
        html.append("</html>");
        try {
            final String name = String.format("%s for %s (%s)", "Migration Summary Report", databaseName, start);
            AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(
                    new TextDocument(html.toString(), name, TextDocument.Format.Html));
            // MigrationLogWriter decides whether the report goes to the cloud or the local log
            // folder. A failure to save is only logged as a warning, so the caller carries on
            // without the summary.
            logWriter.saveDocument(doc);
        } catch (DocumentOperationException e) {
            Logs.warning(e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

}
