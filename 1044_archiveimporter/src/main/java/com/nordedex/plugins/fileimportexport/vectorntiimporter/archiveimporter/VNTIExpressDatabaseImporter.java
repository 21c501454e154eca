/*
 * Imports a Vector NTI Express database, an H2 file or a folder holding one. importFolder asks the
 * user to confirm, unless it was built by the operation wrapper. It then finds the database file,
 * checks its header, copies it to a temporary file and opens a DatabaseConnection on the copy. The
 * base importFolder then calls createSubDatabases, which reads four tables through that
 * connection. The connection is closed after the import whether it succeeds or fails.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class VNTIExpressDatabaseImporter extends VNTIDatabaseFolderImporter {
    /**
     * True only when the operation wrapper builds this importer; it skips the confirmation in
     * importFolder.
     */
    private final boolean runFromOperation;

    VNTIExpressDatabaseImporter(boolean runFromOperation) {
        this.runFromOperation = runFromOperation;
    }
    public VNTIExpressDatabaseImporter() {
        this(false);
    }
    /**
     * Set in importFolder just before the base import runs and read by createSubDatabases, so the
     * connection exists only for the length of one importFolder call.
     */
    private final AtomicReference <DatabaseConnection> tempDatabase = new AtomicReference <>(null);

    public String getUniqueId() {
        return "VNTI Express Database Importer";
    }

    public String getDatabaseTypeDescription() {
        return "Vector NTI Express database";
    }

    @Override
    protected boolean isExpressDatabase() {
        return true;
    }

    @Override
    public WritableDatabaseService importFolder(File folder, WritableDatabaseService destination, Options options, ProgressListener progress) throws DocumentImportException, IOException {
        // If the user declines, DocumentImportException.Canceled is thrown and nothing is copied.
        if (!runFromOperation && !LineageUtilities.confirmContinue()) {
            throw new DocumentImportException.Canceled();
        }

        // Progress is split as 5% for copying the file and 95% for importing it.
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, 0.05, 0.95);
        File databaseFile = folder;
        boolean isDirectory = databaseFile.isDirectory();
        if (isDirectory) {
            // A directory must contain a database file that findDatabaseFile can find; if it
            // returns null, the import fails with a hint that this may be an Advance database.
            databaseFile = LineageUtilities.findDatabaseFile(databaseFile);
            if (databaseFile == null)
                throw new DocumentImportException("Should not be a directory. Are you trying to import a VNTI Advance database?");
        }

        // The message is built up front but is used only when the header check fails.
        String invalidDatabaseErrorMessage =
                String.format("<html><b>Invalid database format.</b><br/><br/>The %s %s does not appear to be a " +
                        "valid Vector NTI Express database.</html>", isDirectory ? " folder " : " file ", folder.getName());
        String metadataTag = LineageUtilities.readFileStart(databaseFile);

        // The file has to start with the H2 database header.
        if (metadataTag.length() >= "-- H2 0.5/B --".length() && metadataTag.startsWith("-- H2 0.5/B --")) {
            // The database is read from a temporary copy.
            progressListener.beginSubtask("Copying database");
            final File tempFile;
            try {
                tempFile = FileUtilities.createTempFile("vnti", ".h2.db", true);
                FileUtilities.copyFile(databaseFile, tempFile, FileUtilities.TargetExistsAction.Overwrite, progressListener);
            } catch (IOException e) {
                throw new DocumentImportException("<html><b>Failed to create VNTI Express database copy.</b><br><br>" +
                        "This should only happen if your " + Geneious.getName() + " data directory is inaccessible. " +
                        "Please try restarting " + Geneious.getName() + ", or, if the problem persists, " +
                        PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".</html>", e);
            }
            progressListener.beginNextSubtask("Importing database");
            // The connection must be stored before super.importFolder runs, because
            // createSubDatabases takes it from tempDatabase.
            tempDatabase.set(new DatabaseConnection(tempFile));
            try {
                return super.importFolder(folder, destination, options, progressListener);
            } finally {
                // Closing in finally releases the copy's connection on failure as well as on
                // success.
                tempDatabase.get().close();
            }
        } else
            throw new DocumentImportException(invalidDatabaseErrorMessage);
    }

    /**
     * Only directories are accepted; a bare vnti.h2.db file is rejected here.
     */
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File folder) {
        if (folder.isDirectory() && isExpressDatabaseFolder(folder)) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    /**
     * The file vnti.h2.db is looked for inside the folder's same-named child if that exists,
     * otherwise inside the folder itself, for example X/X/vnti.h2.db or X/vnti.h2.db.
     */
    static boolean isExpressDatabaseFolder(File folder) {
        File expectedDbFile = resolveDatabaseFile(folder);
        return new File(expectedDbFile, "vnti.h2.db").exists();
    }

    /**
     * @return one importer for each table of the Express database that is imported.
     */
    @Override
    protected List <? extends DatabaseImporter> createSubDatabases(File file, WritableDatabaseService destination) throws DocumentImportException {
        // All four tables share the one temporary connection, and their list order sets the order
        // of progress slices and report sections in importAndReport.
        DatabaseConnection connection = tempDatabase.get();
        return Arrays.asList(
                new VEMoleculesTable(destination, connection, "VEMOLS", "Molecules"),
                new OligosTable(destination, connection, "OLIGOS", "Oligos"),
                new EnzymesTable(destination, connection, "ENZYMES", "Enzymes"),
                new GelMarkersTable(destination, connection, "GELMARKERS", "Gel Markers")
        );
    }

    public String getHelpText() {
        return "Import a Vector NTI Express database";
    }
}
