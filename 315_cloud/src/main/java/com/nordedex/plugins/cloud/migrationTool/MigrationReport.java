/*
 * Collects the statistics and log of one shared-database migration to Geneious Cloud and turns
 * them into an HTML summary document. Construction records the current cloud user and storage
 * usage, stamps the start time and opens a fresh log file. The log methods then append timestamped
 * lines to that file while bumping counters or collecting folder names and errors. After the run,
 * setComplete and fetchStorageAfter fill in the final status, generateSummaryReport builds the
 * HTML from all collected state and hands it to a ReportUploader, and saveReport asks that
 * uploader to save. close releases the log writer, which also makes the class usable in
 * try-with-resources.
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
import com.nordedex.plugins.cloud.primitives.StorageQuota;
import com.nordedex.plugins.cloud.primitives.UserDisplayName;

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

    private final BufferedWriter writer;
    /**
     * The pattern gives day, abbreviated month, year and 12-hour time with an AM/PM marker. It
     * formats the start and end times in the summary and in the document name.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy h:mm a");
    private final ReportUploader reportUploader;

    private final Date startDate;
    private final String userName;
    private final String storageBefore;
    /**
     * Every message passed to logError, listed in full near the end of the summary.
     */
    private final List<String> errors;
    /**
     * Names of non-top-level folders whose permissions were not applied; the summary lists at most
     * the first 100 and counts the rest.
     */
    private final List<String> permissionChangedFolders;
    private final String databaseName;

    /**
     * These counters are only incremented by the matching log methods and are read only when the
     * summary is built.
     */
    private int usersCreated;
    private int usersPresent;
    private int usersFailed;
    private int groupsCreated;
    private int groupsPresent;
    private int foldersCreated;
    private int foldersPresent;
    private int documentsIdentified;
    private int documentsMigrated;
    /**
     * Sum of getSize() over every document passed to logDocument, kept as a long so large totals
     * do not overflow an int.
     */
    private long totalDocumentSize;

    /**
     * Stays "partially" unless setComplete(true) is called, and is inserted verbatim into the
     * headline as "was fully" or "was partially" successful.
     */
    private String completion = "partially";
    /**
     * Placeholder shown in the summary unless fetchStorageAfter succeeds.
     */
    private String storageAfter = "Migration not complete";


    public MigrationReport(String databaseName, String filePath) {
        String userName = "Unknown";
        String storageBefore = "Unknown";
        // A ClientException while reading the user or quota is only logged. It leaves "Unknown" in
        // whichever value was not yet filled, and construction continues. Failing to get a
        // connection at all aborts construction.
        try {
            final NucleusCloudConnection cloudConnection = CloudConnections.getConnection();
            final UserDisplayName currentUser = cloudConnection.getCurrentUser();
            userName = currentUser.displayName + " (" + currentUser.login.getUser().getEmail() + ")";
            final StorageQuota quota = cloudConnection.getStorageQuota();
            final String maxSizeStr = quota.maxBytes == null ? "Unlimited" : StringUtilities.bytesToString(quota.maxBytes);
            // %.2g keeps two significant digits, so a percentage of 12.345 prints as 12% and 0.5
            // prints as 0.50%.
            storageBefore = String.format(
                    "%s of %s (%.2g%%)",
                    StringUtilities.bytesToString(quota.usedBytes),
                    maxSizeStr,
                    quota.getPercentUsed()
            );
        } catch (ClientException e) {
            Logs.warning("Failed to obtain current user info because: ", e.getMessage());
        } catch (DocumentOperationException e) {
            throw new IllegalStateException("Failed to obtain cloud connection because: ", e);
        }
        this.userName = userName;
        this.storageBefore = storageBefore;

        startDate = new Date();
        // groupsPresent, foldersPresent and documentsMigrated are not assigned here and start at
        // Java's default of 0.
        usersCreated = 0;
        usersPresent = 0;
        usersFailed = 0;
        groupsCreated = 0;
        foldersCreated = 0;
        documentsIdentified = 0;
        totalDocumentSize = 0L;
        errors = new ArrayList<>();
        permissionChangedFolders = new ArrayList<>();
        this.databaseName = databaseName;

        try {
            File logFile = new File(filePath);
            // Creates any missing parent directories; the path itself is then replaced by a fresh empty file
            logFile.mkdirs();
            if (FileUtilities.exists(logFile)) {
                FileUtilities.deleteFileOrDirectory(logFile, FileUtilities.RetryPolicy.Now);
            }
            logFile.createNewFile();
            // The writer stays open for the report's whole lifetime and is released only by close.
            writer = new BufferedWriter(new FileWriter(logFile));
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to create log file for migration tool", ex);
        }

        reportUploader = new ReportUploader();
    }

    public void log(String format, Object... args) {
        // Each line starts with the local time truncated to milliseconds and a colon, followed by
        // the formatted message and a newline.
        String message = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS) + ": " + String.format(format, args) + "\n";
        try {
            writer.write(message);
        } catch (IOException e) {
            // Write failures are rethrown unchecked, so a broken log file stops the calling
            // migration step instead of being ignored.
            throw new RuntimeException(e);
        }
    }

    public void logMigratingUser(String username) {
        log("Migrating user: %s", username);
        usersCreated++;
    }

    public void logExistingUser(String username) {
        log("Found existing user %s", username);
        usersPresent++;
    }

    public void logUserFailure(String username, String cause) {
        String message = String.format("Failed to add user %s because: %s ", username, cause);
        // The same message is written through log and again through logError, which also adds it
        // to the errors list.
        log(message);
        logError(message);
        usersFailed++;
    }

    public void logGroupMigration(String groupName) {
        log("Migrating group: %s", groupName);
        groupsCreated++;
    }

    public void logGroupSkipped(String groupName) {
        log("Group '%s' skipped as it already exists", groupName);
        groupsPresent++;
    }

    public void logFolderPermissionSkipped(String folderName) {
        log("Folder Permissions not applied for: %s (as it wasn't a top level folder)", folderName);
        permissionChangedFolders.add(folderName);
    }

    public void logFolderMigration(String folderName) {
        log("Migrating folder: %s", folderName);
        foldersCreated++;
    }

    public void logExistingFolder(String folderName) {
        log("Found existing folder: %s", folderName);
        foldersPresent++;
    }

    public void logDocument(AnnotatedPluginDocument document){
        log("Found document to be migrated: %s/%s", document.getDatabase().getFullPath(), document.getName());
        // Counts the document as identified and adds its size; documentsMigrated is separate and
        // only logBulkMigrated raises it.
        documentsIdentified ++;
        totalDocumentSize += document.getSize();
    }

    public void logBulkMigrated(int number) {
        log("Migrated %s documents in bulk", number);
        // Adds the batch size, so the summary total is the sum of all bulk counts.
        documentsMigrated += number;
    }

    public void logError(String errorMessage) {
        // Sent to the application log at severe level as well as to the report's file, and kept
        // for the Errors and Warnings section.
        Logs.severe(errorMessage);
        log(errorMessage);
        errors.add(errorMessage);
    }

    public void setComplete(boolean isCompleted) {
        this.completion = isCompleted ? "fully" : "partially";
    }

    public void fetchStorageAfter() {
        try {
            // On failure storageAfter keeps its previous value, so the summary still shows
            // "Migration not complete" if this never succeeded.
            final StorageQuota quota = CloudConnections.getConnection().getStorageQuota();
            final String maxSizeStr = quota.maxBytes == null ? "Unlimited" : StringUtilities.bytesToString(quota.maxBytes);
            storageAfter = String.format(
                    "%s of %s (%.2g%%)",
                    StringUtilities.bytesToString(quota.usedBytes),
                    maxSizeStr,
                    quota.getPercentUsed()
            );
        } catch (ClientException | DocumentOperationException e) {
            Logs.warning("Failed to obtain current user info because: ", e.getMessage());
        }
    }

    public void saveReport() {
        // Delegates to the same uploader that generateSummaryReport passes the summary document
        // to.
        reportUploader.save();
    }

    public void generateSummaryReport() {
        // The end time is taken when the summary is built, so the reported duration runs from
        // construction to this call.
        Date endDate = new Date();
        String startDateStr = DATE_FORMAT.format(startDate);
        String endDateStr = DATE_FORMAT.format(endDate);

        StringBuilder builder = new StringBuilder();
        builder.append("<html>");
        builder.append("<h1>Cloud Migration Summary Report</h1>");
        builder.append("<p><i>Migration of shared database '").append(databaseName).append("' to Geneious Cloud at ").append(startDateStr).append(" was <strong>").append(completion).append("</strong> successful.<i></p><br/>");
        builder.append("<hr/>");
        builder.append("<br/>");
        builder.append("<h2>Migration Stats:</h2>").append("<ul>");
        builder.append("<li>Migration performed by: ").append(userName).append("</li>");
        builder.append("<li>Migration started at: ").append(startDateStr).append("</li>");
        builder.append("<li>Migration finished at: ").append(endDateStr).append("</li>");
        // toMinutes truncates, so a run of 90 seconds is reported as 1.
        builder.append("<li>Migration duration: ").append(Duration.between(startDate.toInstant(), endDate.toInstant()).toMinutes()).append("minutes</li>");
        builder.append("<li>Cloud Storage before migration: ").append(storageBefore).append("</li>");
        builder.append("<li>Cloud Storage after migration: ").append(storageAfter).append("</li>");
        builder.append("</ul><br/>");
        builder.append("<h2>Migration Summary:</h2>").append("<ul>");
        builder.append("<li>Users created: ").append(usersCreated).append("</li>");
        builder.append("<li>Users already present: ").append(usersPresent).append("</li>");
        builder.append("<li>Users that failed to be created (see full log for details): ").append(usersFailed).append("</li>");
        builder.append("<li>Groups created: ").append(groupsCreated).append("</li>");
        builder.append("<li>Groups already present: ").append(groupsPresent).append("</li>");
        builder.append("<li>Folders created: ").append(foldersCreated).append("</li>");
        builder.append("<li>Folders already present: ").append(foldersPresent).append("</li>");
        if(!permissionChangedFolders.isEmpty()) {
            builder.append("<li>Warning: Access permissions have been altered on ").append(permissionChangedFolders.size()).append(" subfolders (see below).</li>");
        }
        builder.append("<li>Documents identified for migration: ").append(documentsIdentified).append("</li>");
        builder.append("<li>Documents identified for migration size: ").append(StringUtilities.bytesToString(totalDocumentSize)).append("</li>");
        builder.append("<li>Documents migrated: ").append(documentsMigrated).append("</li>");
        builder.append("</ul><br/>");

        if(!permissionChangedFolders.isEmpty()) {
            //this list can be large, so it is truncated and the total count is given above.
            builder.append("<h2>Folder Access Changes</h2>");
            builder.append("<small>Geneious Cloud only supports sharing permissions on top-level folders. Any sub-folders will inherit the same permissions as their parent folder.</small>");
            builder.append("<p>Access permissions on the following ").append(permissionChangedFolders.size()).append(" sub-folders have been altered to match their parent:</p><ul>");
            // With 130 folders, the loop lists the first 100 and the check below adds "...and 30
            // more folders". With 100 or fewer, all are listed and no extra line appears.
            int truncatedThreshold = 100;
            for(int i = 0; i < truncatedThreshold && i < permissionChangedFolders.size(); i++) {
                String folder = permissionChangedFolders.get(i);
                builder.append("<li>").append(folder).append("</li>");
            }
            builder.append("</ul><br/>");
            if(permissionChangedFolders.size() > truncatedThreshold) {
                builder.append("<p>...and ").append(permissionChangedFolders.size() - truncatedThreshold).append(" more folders</p>");
            }
        }
        // Unlike the folder list, errors are never truncated.
        if(!errors.isEmpty()) {
            builder.append("<h2>Errors and Warnings:</h2>").append("<ul>");
            for(String error : errors) {
                builder.append("<li>").append(error).append("</li>");
            }
            builder.append("</ul><br/>");
        }
        builder.append("<h2>Extra Information:</h2>").append("<ul>");
        builder.append("<li>Workflows are not supported by this tool and were not migrated.</li>");
        builder.append("<li>The 'Everybody' group in your Shared Database has been mapped to the 'Whole Organization' group with Read-Write permissions on Geneious Cloud.</li>");
        builder.append("</ul><br/>");
        builder.append("</html>");

        try {
            // The name combines the fixed title, the database name and the formatted start time.
            String documentName = String.format("%s for %s (%s)", "Migration Summary Report", databaseName, startDateStr);
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new TextDocument(builder.toString(), documentName, TextDocument.Format.Html));
            reportUploader.addDocument(document);
        } catch (DocumentOperationException e) {
            // If the document cannot be created, the failure is only logged, so nothing reaches
            // the uploader and the caller is not interrupted.
            Logs.warning(e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the BufferedWriter flushes the buffered log lines to the file; without it the
        // tail of the log may never be written.
        writer.close();
    }

}
