/*
 * Records one migration run. It writes a timestamped line per event to a log file and counts
 * users, groups, folders and documents as they are logged. The constructor captures who started
 * the run and the cloud storage usage, recreates the log file and opens a MigrationLogFolder.
 * setOutcome and captureStorageAfter fill in the final figures. writeSummaryReport turns the
 * counters, the collected errors and the altered folders into an HTML text document saved in the
 * log folder. close() releases the file writer.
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
import com.nordedex.plugins.cloud.primitives.UserInfo;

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

class MigrationReport implements AutoCloseable {
    /**
     * Day, abbreviated month, year and 12-hour time with an AM/PM marker, used for the start and
     * end times and for the report document name.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy h:mm a");

    /**
     * Buffered, so lines reach the file only when the buffer fills or close() is called.
     */
    private final BufferedWriter writer;
    private final MigrationLogFolder logFolder;
    private final Date startDate;
    private final String performedBy;
    private final String storageBefore;
    /**
     * Every message passed to logError, including user failures, is listed in the summary.
     */
    private final List<String> errors;
    /**
     * Names of subfolders whose permissions were not applied. The summary lists at most 100 of
     * them.
     */
    private final List<String> folderChanges;
    private final String databaseName;
    private int usersCreated;
    private int usersExisting;
    private int usersFailed;
    private int groupsCreated;
    private int groupsExisting;
    private int foldersCreated;
    private int foldersExisting;
    private int documentsIdentified;
    private int documentsMigrated;
    /**
     * Sum of getSize() over documents passed to logDocumentFound, formatted with bytesToString in
     * the summary.
     */
    private long documentsSize;
    /**
     * Stays "partially" unless setOutcome(true) is called.
     */
    private String outcome = "partially";
    /**
     * This placeholder remains if captureStorageAfter is never called or fails.
     */
    private String storageAfter = "Migration not complete";

    public MigrationReport(String databaseName, String logFilePath) {
        // Fallback values kept when the user or storage lookup throws ClientException.
        String performedBy = "Unknown";
        String storageBefore = "Unknown";
        try {
            NucleusCloudConnection connection = CloudWorkspaces.getCloudConnection();
            UserInfo user = connection.getCurrentUser();
            performedBy = user.name + " (" + user.email + ")";

            Ratio ratio = connection.getStorageUsage();
            // A null denominator stands for no storage limit and is shown as Unlimited.
            String storageSize = ratio.denominator == null ? "Unlimited" : StringUtilities.bytesToString(ratio.denominator);
            // %.2g keeps two significant digits, so a value of 12.345 prints as 12 and 0.0456
            // prints as 0.046.
            storageBefore = String.format("%s of %s (%.2g%%)", StringUtilities.bytesToString(ratio.numerator), storageSize, ratio.getValue());
        } catch (ClientException e) {
            Logs.warning("Failed to obtain current user info because: ", e.getMessage());
        } catch (DocumentOperationException e) {
            // A missing cloud connection aborts construction instead of falling back to the
            // defaults.
            throw new IllegalStateException("Failed to obtain cloud connection because: ", e);
        }

        this.performedBy = performedBy;
        this.storageBefore = storageBefore;
        this.startDate = new Date();
        this.usersCreated = 0;
        this.usersExisting = 0;
        this.usersFailed = 0;
        this.groupsCreated = 0;
        this.foldersCreated = 0;
        this.documentsIdentified = 0;
        this.documentsSize = 0;
        this.errors = new ArrayList<>();
        this.folderChanges = new ArrayList<>();
        this.databaseName = databaseName;
        try {
            File file = new File(logFilePath);
            // mkdirs creates the whole path as directories, parents included. The existence check
            // then deletes that directory, or any earlier log, so createNewFile makes a fresh,
            // empty file.
            file.mkdirs();
            if (FileUtilities.exists(file)) {
                FileUtilities.deleteFileOrDirectory(file, FileUtilities.RetryPolicy.Now);
            }
            file.createNewFile();
            this.writer = new BufferedWriter(new FileWriter(file));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create log file for migration tool", e);
        }

        // Constructed last. Its constructor throws IllegalStateException if the cloud lookup
        // fails.
        this.logFolder = new MigrationLogFolder();
    }

    public void writeLine(String message, Object ... args) {
        // Each line starts with the local time in ISO form, truncated to milliseconds, then ": "
        // and the formatted message.
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
        message = now + ": " + String.format(message, args);
        message += "\n";


        try {
            writer.write(message);
        } catch (IOException e) {
            // Write failures become unchecked, so callers of the log methods need no IOException
            // handling.
            throw new RuntimeException(e);
        }
    }

    public void logUserMigrating(String email) {
        writeLine("Migrating user: %s", email);
        // Counted as created as soon as it is logged.
        this.usersCreated++;
    }

    public void logExistingUser(String email) {
        writeLine("Found existing user %s", email);
        this.usersExisting++;
    }

    public void logUserFailure(String email, String reason) {
        String logMessage = String.format("Failed to add user %s because: %s ", email, reason);
        this.writeLine(logMessage);
        // Also passed to logError, so the message goes to the severe log and to the summary's
        // error list.
        this.logError(logMessage);
        this.usersFailed++;
    }

    public void logGroupMigrating(String name) {
        writeLine("Migrating group: %s", name);
        this.groupsCreated++;
    }

    public void logGroupSkipped(String name) {
        writeLine("Group '%s' skipped as it already exists", name);
        this.groupsExisting++;
    }

    public void logFolderPermissionSkipped(String name) {
        writeLine("Folder Permissions not applied for: %s (as it wasn't a top level folder)", name);
        // Recorded by name rather than counted. The summary uses both the list's size and its
        // names.
        this.folderChanges.add(name);
    }

    public void logFolderMigrating(String name) {
        writeLine("Migrating folder: %s", name);
        this.foldersCreated++;
    }

    public void logExistingFolder(String name) {
        writeLine("Found existing folder: %s", name);
        this.foldersExisting++;
    }

    public void logDocumentFound(AnnotatedPluginDocument document) {
        writeLine("Found document to be migrated: %s/%s", document.getDatabase().getFullPath(), document.getName());
        this.documentsIdentified++;
        this.documentsSize += document.getSize();
    }

    public void logBulkMigrated(int numDocs) {
        writeLine("Migrated %s documents in bulk", numDocs);
        // Adds to the migrated total only; documentsIdentified is counted separately by
        // logDocumentFound.
        this.documentsMigrated += numDocs;
    }

    public void logError(String message) {
        Logs.severe(message);
        this.writeLine(message);
        this.errors.add(message);
    }

    public void setOutcome(boolean fully) {
        // Only the words "fully" or "partially" ever appear in the summary's outcome sentence.
        this.outcome = fully ? "fully" : "partially";
    }

    public void captureStorageAfter() {
        try {
            NucleusCloudConnection client = CloudWorkspaces.getCloudConnection();

            Ratio ratio = client.getStorageUsage();
            String storageSize = ratio.denominator == null ? "Unlimited" : StringUtilities.bytesToString(ratio.denominator);
            storageAfter = String.format("%s of %s (%.2g%%)", StringUtilities.bytesToString(ratio.numerator), storageSize, ratio.getValue());
        } catch (ClientException | DocumentOperationException e) {
            Logs.warning("Failed to obtain current user info because: ", e.getMessage());
        }
    }

    public void saveLogDocument() {
        logFolder.ensureFolder();
    }

    public void writeSummaryReport() {
        Date endDate = new Date();
        String start = DATE_FORMAT.format(startDate);
        String end = DATE_FORMAT.format(endDate);
        // Values such as the database name, user details and error messages are appended into the
        // HTML as they are.
        StringBuilder summary = new StringBuilder();
        summary.append("<html>");
        summary.append("<h1>Cloud Migration Summary Report</h1>");
        summary.append("<p><i>Migration of shared database '").append(databaseName).append("' to Geneious Cloud at ")
                .append(start).append(" was <strong>").append(this.outcome).append("</strong> successful.<i></p><br/>");
        summary.append("<hr/>");
        summary.append("<br/>");
        summary.append("<h2>Migration Stats:</h2><ul>");
        summary.append("<li>Migration performed by: ").append(performedBy).append("</li>");
        summary.append("<li>Migration started at: ").append(start).append("</li>");
        summary.append("<li>Migration finished at: ").append(end).append("</li>");
        // toMinutes truncates, so a 90-second run reports 1.
        summary.append("<li>Migration duration: ").append(Duration.between(startDate.toInstant(), endDate.toInstant()).toMinutes())
                .append("minutes</li>");
        summary.append("<li>Cloud Storage before migration: ").append(storageBefore).append("</li>");
        summary.append("<li>Cloud Storage after migration: ").append(storageAfter).append("</li>");
        summary.append("</ul><br/>");

        summary.append("<h2>Migration Summary:</h2><ul>");
        summary.append("<li>Users created: ").append(usersCreated).append("</li>");
        summary.append("<li>Users already present: ").append(usersExisting).append("</li>");
        summary.append("<li>Users that failed to be created (see full log for details): ").append(usersFailed).append("</li>");
        summary.append("<li>Groups created: ").append(groupsCreated).append("</li>");
        summary.append("<li>Groups already present: ").append(groupsExisting).append("</li>");
        summary.append("<li>Folders created: ").append(foldersCreated).append("</li>");
        summary.append("<li>Folders already present: ").append(foldersExisting).append("</li>");
        // The warning appears only when at least one subfolder was recorded.
        if (!folderChanges.isEmpty()) {
            summary.append("<li>Warning: Access permissions have been altered on ").append(folderChanges.size()).append(" subfolders (see below).</li>");
        }
        summary.append("<li>Documents identified for migration: ").append(documentsIdentified).append("</li>");
        summary.append("<li>Documents identified for migration size: ").append(StringUtilities.bytesToString(documentsSize)).append("</li>");
        summary.append("<li>Documents migrated: ").append(documentsMigrated).append("</li>");
        summary.append("</ul><br/>");

        summary.append("<h2>Folder Access Changes</h2>");
        summary.append("<small>Geneious Cloud only supports sharing permissions on top-level folders. Any sub-folders will inherit the same permissions as their parent folder.</small>");
        summary.append("<p>Access permissions on the following ").append(folderChanges.size()).append(" sub-folders have been altered to match their parent:</p><ul>");
        // With 130 recorded folders, the first 100 names are listed, followed by "...and 30 more
        // folders".
        int maxLines = 100;
        for (int i = 0; i < maxLines && i < folderChanges.size(); i++) {
            String folder = folderChanges.get(i);
            summary.append("<li>").append(folder).append("</li>");
        }
        summary.append("</ul><br/>");
        if (folderChanges.size() > maxLines) {
            summary.append("<p>...and ").append(folderChanges.size() - maxLines).append(" more folders</p>");
        }

        summary.append("<h2>Errors and Warnings:</h2><ul>");
        for (String error : errors) {
            summary.append("<li>").append(error).append("</li>");
        }
        summary.append("</ul><br/>");

        summary.append("<h2>Extra Information:</h2><ul>");
        summary.append("<li>Workflows are not supported by this tool and were not migrated.</li>");
        summary.append("<li>The 'Everybody' group in your Shared Database has been mapped to the 'Whole Organization' group with Read-Write permissions on Geneious Cloud.</li>");
        summary.append("</ul><br/>");

        summary.append("</html>");

        try {
            String documentName = String.format("%s for %s (%s)", "Migration Summary Report", databaseName, start);
            AnnotatedPluginDocument text = DocumentUtilities.createAnnotatedPluginDocument(new TextDocument(summary.toString(), documentName, TextDocument.Format.Html));
            // Save failures are only logged as warnings, so the caller never sees them.
            logFolder.saveDocument(text);
        } catch (DocumentOperationException e) {
            Logs.warning(e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the writer flushes the buffered lines to the log file.
        writer.close();
    }
}
