/*
 * Imports a VNTI Express database file. It checks the file's header, copies the file to a
 * temporary file and opens a DatabaseConnection on the copy. The base importer then runs four
 * table tasks against that connection. The connection is held in databaseCopy while importFolder
 * runs, createSubDatabases reads it from there, and a finally block closes it however the import
 * ends. Auto-detection and file lookup accept a folder that contains either the Express or the
 * designer database file name.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class VNTIExpressDatabaseImporter extends VNTIDatabaseFolderImporter {

    /**
     * Decides whether importFolder asks the user to confirm the beta warning before doing any
     * work.
     */
    private final boolean runFromOperation;

    /** When runFromOperation is true, no beta warning is shown before importing */
    VNTIExpressDatabaseImporter(boolean runFromOperation) {
        this.runFromOperation = runFromOperation;
    }

    @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
    public VNTIExpressDatabaseImporter() {
        // The no-argument form leaves runFromOperation false, so the beta warning applies.
        this.runFromOperation = false;
    }

    /** Only valid during importing */
    private final AtomicReference<DatabaseConnection> databaseCopy = new AtomicReference<>(null);

    /**
     * Searched for inside a chosen folder. findDatabaseFile checks this name before
     * DESIGNER_FILE_NAME, and isDatabaseFileName matches both without regard to case.
     */
    static final String EXPRESS_FILE_NAME = "vnti.h2.db";
    static final String DESIGNER_FILE_NAME = "vntidesigner.h2.db";

    @Override
    public String getUniqueId() {
        return "VNTI Express Database Importer";
    }

    @Override
    public String getDatabaseTypeDescription() {
        return "Vector NTI Express database";
    }

    @Override
    protected boolean isExpressFormat() {
        return true;
    }

    @Override
    public WritableDatabaseService importFolder(File folder, WritableDatabaseService destination, Options options, ProgressListener progressListener) throws DocumentImportException, IOException {
        // Cancels the import if the user declines the beta warning. showBetaWarning returns true
        // without a dialog during tests or in headless mode.
        if (!runFromOperation && !VntiImportUtilities.showBetaWarning()) {
            throw new DocumentImportException.Canceled();
        }
        // Copying the file takes 5% of the progress bar and the import takes the remaining 95%.
        CompositeProgressListener progressListener2 = new CompositeProgressListener(progressListener, new double[]{0.05, 0.95});

        File file = folder;
        boolean isFolder = file.isDirectory();

        // A folder must hold the Express file or, failing that, the designer file. Otherwise it is
        // rejected with a hint that it may be the other database kind.
        if(isFolder) {
            file = VntiImportUtilities.findDatabaseFile(file);
            if (file == null) {
                throw new DocumentImportException("Should not be a directory." +
                        " Are you trying to import a VNTI Advance database?");
            }
        }

        // Built from the path the user chose, not from the resolved file, so the message names
        // what the user selected.
        String message = String.format("<html><b>Invalid database format.</b><br/><br/>The %s %s does not appear to be a valid Vector NTI Express database.</html>", isFolder ? " folder " : " file ", folder.getName());

        String signature = VntiImportUtilities.readFileHeader(file);
        String expected = "-- H2 0.5/B --";

        // Rejects a file whose first characters do not begin with the expected prefix.
        if (signature.length() < expected.length() || !signature.startsWith(expected)) {
            throw new DocumentImportException(message);
        }

        progressListener2.beginSubtask("Copying database");

        File tempFile;
        try {
            // The connection is opened on this copy rather than on the chosen file. Any copy
            // failure is reported as a data-directory problem.
            tempFile = FileUtilities.createTempFile("vnti", ".h2.db", true);
            FileUtilities.copyFile(file, tempFile, FileUtilities.TargetExistsAction.Overwrite, progressListener2);
        } catch (IOException e) {
            throw new DocumentImportException("<html><b>Failed to create VNTI Express database copy.</b><br><br>" +
                    "This should only happen if your " + Geneious.getName() + " data directory is inaccessible. " +
                    "Please try restarting " + Geneious.getName() + ", or, if the problem persists, " +
                    PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".</html>", e);
        }
        progressListener2.beginNextSubtask("Importing database");
        // Must be set before super.importFolder, because createSubDatabases, which that call
        // reaches, reads it.
        databaseCopy.set(new DatabaseConnection(tempFile));
        try {
            // The original path is passed on, so the base class's directory or .db check applies
            // to it and not to the temporary copy.
            return super.importFolder(folder, destination, options, progressListener2);
        } finally {
            databaseCopy.get().close();
        }
    }


    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File expressDatabaseFile) {
        // Only a directory holding either database file is accepted. Plain files are always
        // rejected here.
        if(expressDatabaseFile.isDirectory() && isExpressDatabaseFolder(expressDatabaseFile)){
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        else {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    static boolean isExpressDatabaseFolder(File fileOrFolder) {
        return hasDatabaseFile(fileOrFolder, false) || hasDatabaseFile(fileOrFolder, true);
    }

    private static boolean hasDatabaseFile(File folder, boolean checkForDesignerFile) {
        // resolveDatabaseFile first steps into a same-named inner folder when one exists, so
        // Foo/Foo/vnti.h2.db is found as well as Foo/vnti.h2.db.
        File dbFile = resolveDatabaseFile(folder);
        return new File(dbFile, checkForDesignerFile ? DESIGNER_FILE_NAME : EXPRESS_FILE_NAME).exists();
    }

    /**
     * Returns true if the provided file name corresponds to the name of a database file in an VNTI Express archive.
     *
     * @param fileName The name of the file to test. Do not include any path to the file, only the name itself.
     * @return <code>true</code> if the provided fileName matches a database file which may be in a VNTI Express archive.
     */
    static boolean isDatabaseFileName(String fileName) {
        // Compares the bare name against both database file names, ignoring case.
        return EXPRESS_FILE_NAME.equalsIgnoreCase(fileName) || DESIGNER_FILE_NAME.equalsIgnoreCase(fileName);
    }

    @Override
    protected List<? extends ImportTask> createSubDatabases(File folder, WritableDatabaseService destination, boolean addPrimerInformation, TmOptions tmOptions) throws DocumentImportException {
        DatabaseConnection databaseConnection = databaseCopy.get();
        // Four tasks in a fixed order share the one connection. Each gets a table name and a
        // display name, and only the oligo task gets the primer settings.
        return Arrays.asList(
                    new VEMoleculesTable(destination, databaseConnection, "VEMOLS", "Molecules"),
                    new OligoImportCallbackParser(destination, databaseConnection, "OLIGOS", "Oligos", addPrimerInformation, tmOptions),
                    new EnzymeTable(destination, databaseConnection, "ENZYMES", "Enzymes"),
                    new GelMarkerTable(destination, databaseConnection, "GELMARKERS", "Gel Markers")
        );
    }

    public String getImporterDescription() {
        return "Import a Vector NTI Express database";
    }
}
