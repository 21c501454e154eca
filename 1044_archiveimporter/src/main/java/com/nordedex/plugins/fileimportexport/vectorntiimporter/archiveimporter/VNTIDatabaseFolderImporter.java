/*
 * Imports a Vector NTI database, or a single Vector NTI file, into a writable Geneious folder.
 * importFolder treats a directory or a name ending in ".db" as a database. It resolves the nested
 * database file, builds the destination folder through DocumentBuilder, asks the subclass's
 * createSubDatabases for one DatabaseImporter per sub-database and runs them through
 * importAndReport. Any other file goes to a single importer found by auto-detection or by
 * extension. importAndReport splits progress by each importer's object count and gathers failed,
 * ignored and warning messages into one dialog, or into the messages field while a test is
 * running.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.DocumentBuilder;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporterPlugin;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public abstract class VNTIDatabaseFolderImporter extends DatabaseFolderImporter {
    /**
     * A single action name is offered for this folder importer.
     */
    public String[] getActionNames() {
        return new String[] {
                "VNTI Database..."
        };
    }

    /**
     * Receives the report lines in place of a dialog while TestGeneious.isRunningTest() is true;
     * the shown code only adds to it, so lines build up across imports.
     */
    List <String> messages = new ArrayList <>();

    /**
     * An empty signature array means no documents need to be selected for this importer.
     */
    public DocumentSelectionSignature[] getDocumentSignatures() {
        return new DocumentSelectionSignature[0];
    }

    /**
     * No options are built here; the operation wrapper gets its options from createOptions.
     */
    public Options getOptions(File folder, WritableDatabaseService destination, ProgressListener progress) {
        return null;
    }

    /**
     * The destination is checked before any options exist, so a null, read-only or non-writable
     * service fails at once with a DocumentImportException.
     */
    static Options createOptions(WritableDatabaseService selectedService)
            throws DocumentImportException {
        checkWritable((GeneiousService) selectedService);
        return new DatabaseImportOptions(selectedService);
    }

    /**
     * Chooses the wording of supportFooter, which says "Express" and "file" when this is true and
     * "Advance" and "database folder" otherwise.
     */
    protected abstract boolean isExpressDatabase();

    /**
     * A null service gets a "select a folder" message; any other service must be a
     * WritableDatabaseService that is not read-only and can modify subfolders, because the import
     * adds subfolders, for subsets among others.
     */
    private static void checkWritable(GeneiousService service) throws DocumentImportException {
        if (service == null) {
            throw new DocumentImportException("Please select a folder for your Vector NTI database to be imported into");
        } else if (!(service instanceof WritableDatabaseService) || ((WritableDatabaseService) service).isReadOnly() ||
                !((WritableDatabaseService) service).canModifySubFolders()) {
            throw new DocumentImportException("Vector NTI database cannot be imported into this folder " +
            		"because it is not writable");
        }
    }


    /**
     * Holds the destination service and the database location that the user picks; the location
     * field starts filled only when the default path exists on disk.
     */
    public static class DatabaseImportOptions extends Options {

        protected final WritableDatabaseService service;
        protected final FileSelectionOption locationOption;

        public DatabaseImportOptions(WritableDatabaseService selectedService) {
            this.service = selectedService;
            addLabel("Vector NTI database location:");
            locationOption = addFileSelectionOption("location", "", getDefaultLocation());
            addLabel("<html><br><b>Vector NTI subsets</b> are added as subfolders containing aliases to " +
            		"documents in the main folders.<br> Subsets are also added to documents as a \"Subsets (VNTI)\" " +
            		"Meta-Data field.<br></html>");
        }
        
        public WritableDatabaseService getService() {
            return service;
        }
        
        /**
         * The checks run in order: the base check, then existence, then read permission, then an
         * Express confirmation. A readable Advance folder passes without a prompt. A missing path
         * or an unreadable one shows an information dialog and returns false.
         */
        @Override
        public boolean areValuesGoodEnoughToContinue() {
            if(!super.areValuesGoodEnoughToContinue()) {
                return false;
            }
            File specifiedFile = new File(locationOption.getValue());
            if(!specifiedFile.exists()) {
                Dialogs.showMessageDialog("<html><b>No Vector NTI database was found at the specified location." +
                		"</b><br><br>Please select a valid location for a Vector NTI Advance or Express database." +
                		"</html>", "Database Not Found", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            // A folder also needs execute permission to be read.
            if (!specifiedFile.canRead() || specifiedFile.isDirectory() && !specifiedFile.canExecute()) {
                Dialogs.showMessageDialog("<html><b>Could not read from the Vector NTI database.</b><br><br>" +
                        "Please verify that you have permission to read " +
                        (specifiedFile.isDirectory() ? "and execute the folder" :  "the file") +
                        " at the specified location." +
                        "</html>", "Could Not Read VNTI Database", null, Dialogs.DialogIcon.INFORMATION);
                return false;
            }else if(specifiedFile.isDirectory() && VNTIExpressDatabaseImporter.isExpressDatabaseFolder(specifiedFile)
                    || specifiedFile.getName().equalsIgnoreCase("vnti.h2.db")) {
                return LineageUtilities.confirmContinue();
            }
            return true;
        }

        FileSelectionOption getLocationOption() {
            return locationOption;
        }
        /**
         * Returns the default path only when it exists, so the field is never filled with a folder
         * that is not there.
         */
        private static String getDefaultLocation() {
            String path = getDefaultPath();
            return new File(path).exists() ? path : "";
        }

        /**
         * Only the Windows and MacOS cases have a fixed path; every other value falls through to
         * the empty string.
         */
        private static String getDefaultPath() {
            switch (Utils.c()) {
                case Windows:
                    return "C:\\VNTI Database";
                case MacOS:
                    return "/Library/Application Support/VNTI Database";
            }
            return "";
        }
    }

    /**
     * The returned service is the folder that DocumentBuilder.buildDatabase creates, with a
     * lineage taken from the destination's current child services. The single-document branch
     * returns the destination unchanged.
     */
    public WritableDatabaseService importFolder(File folder,
                                                WritableDatabaseService destination,
                                                Options options,
                                                ProgressListener progress) throws DocumentImportException, IOException {
        // endsWith is case sensitive, so a name such as "x.DB" that is not a directory takes the
        // single-document branch.
        if (folder.isDirectory() || folder.getName().endsWith(".db")) {
            // For example "/data/VNTI Database" becomes "/data/VNTI Database/VNTI Database" when
            // that inner entry exists.
            folder = resolveDatabaseFile(folder);
            destination = DocumentBuilder.buildDatabase(destination, LineageUtilities.getLineage(destination.getChildServices()));

            importAndReport(progress, createSubDatabases(folder, destination));

            return destination;
        } else {
            // Assume single document
            ImportUtilities.importDocuments(folder, detectImporter(folder),
                    ImportUtilities.ActionWhenInvalid.ImportWithInvalidBases, progress);
            return destination;
        }
    }

    /**
     * Each call returns a new mutable list, so callers can remove entries without changing the
     * plugin's array.
     */
    private static List<DocumentFileImporter> getImporters() {
        return new ArrayList<>(Arrays.asList(VectorNtiImporterPlugin.getImporters()));
    }

    /**
     * Works in two passes. First, each importer runs tentativeAutoDetect on the file's start: the
     * first ACCEPT_FILE wins and every REJECT_FILE drops that importer. Second, the importers
     * still left are matched on file extension, and an importer with any other status can still
     * win there. If both passes fail, an exception names File -> Import as the route to use.
     */
    private static DocumentFileImporter detectImporter(final File file) throws DocumentImportException, IOException {
        List <DocumentFileImporter> importers = getImporters();
        // The loop runs over a second fresh list, so removing entries from importers does not
        // disturb the iteration.
        for(DocumentFileImporter importer : getImporters()) {
            DocumentFileImporter.AutoDetectStatus result = importer.tentativeAutoDetect(file, LineageUtilities.readFileStart(file));
            if(result == DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE) {
                return importer;
            } else if(result == DocumentFileImporter.AutoDetectStatus.REJECT_FILE) {
                importers.remove(importer);
            }
        }
        for(DocumentFileImporter importer : new ArrayList <>(importers)) {
            if(Arrays.asList(importer.getPermissibleExtensions()).contains(FileUtilities.getFileNameExtension(file))) {
                return importer;
            }
        }
        throw new DocumentImportException("Geneious could not identify the type of Vector NTI file " +
                "you are trying to import. Try importing this file via File -> Import -> From File, " +
                "and specify the file type under \"Files of Type\".");
    }

    /**
     * Imports all documents that can be imported and reports failed imports to the user.
     *
     * @param progress the progress to update
     * @throws DocumentImportException if there is nothing to import
     */
    private void importAndReport(ProgressListener progress, List <? extends DatabaseImporter> importers) throws DocumentImportException {
        // The weights are the importers' object counts. If the list is empty or every count is
        // zero, nothing is imported and an exception is thrown. Counts of 100, 0 and 300 give the
        // first importer a quarter of the progress and the third three quarters.
        double[] weights = computeWeights(importers);
        if (allZero(weights)) {
            throw new DocumentImportException("There are no Vector NTI documents in that folder which Geneious " +
                    "can import");
        }
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, weights);
        Map <String, List <String>> nonImportedFiles = new LinkedHashMap <>();
        Map<String, List<String>> ignoredFiles = new LinkedHashMap <>();
        List<String> warnings = new ArrayList<>();
        for (DatabaseImporter importer : importers) {
            // One subtask is started per importer, in list order, which is the same order
            // computeWeights used, so each importer advances its own slice.
            progressListener.beginSubtask();
            importer.importAll(progressListener);

            // The names that getObjectNames returns after importAll are reported as files that did
            // not import, grouped under the sub-database name.
            List <String> failed = importer.getObjectNames();
            if (!failed.isEmpty()) {
                nonImportedFiles.put(importer.getSubDatabaseName(), failed);
            }
            List <String> ignored = importer.getIgnoredNames();
            if (!ignored.isEmpty()) {
                ignoredFiles.put(importer.getSubDatabaseName(), ignored);
            }

            warnings.addAll(importer.getWarnings());
        }

        // This local list hides the field. It is filled with failures per sub-database first, then
        // warnings, then notes on ignored files.
        List<String> messages = new ArrayList<>();
        if (!nonImportedFiles.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : nonImportedFiles.entrySet()) {
                // For example, two failures in a sub-database named Molecules produce "2 files
                // from the Molecules sub-database did not import:" followed by the names joined
                // with "; ".
                messages.add("<b>" + entry.getValue().size() + " files from the " + entry.getKey() +
                        " sub-database did not import:</b><br/>" +
                        StringUtilities.join("; ", entry.getValue()));
            }
        }

        if (!warnings.isEmpty()) {
            messages.addAll(warnings);
        }

        // When ignored files are the only thing to report, a separate "imported with warnings"
        // dialog appears and no error dialog follows; otherwise the notes are added to the error
        // message.
        if (!ignoredFiles.isEmpty()) {
            if(messages.isEmpty()) {
                Dialogs.showMessageDialog("<html><b>All documents were imported, but with some warnings.</b><br/><br/>" + LineageUtilities.formatWarnings(ignoredFiles) + "</html>", "Warnings", null, Dialogs.DialogIcon.INFORMATION);
            } else {
                messages.add("<br/>Additional warnings were generated:<br/>" + LineageUtilities.formatWarnings(ignoredFiles));
            }
        }

        if (!messages.isEmpty()) {
            // While a test runs, the lines are stored in the field and no dialog is shown.
            if(TestGeneious.isRunningTest()) {
                this.messages.addAll(messages);
            } else {
                String message = "<html>";
                String suffix = "<br/><br/>" + supportFooter + "</html>";
                Dialogs.showMessageDialog(message + String.join("<br/>", messages) + suffix,
                        "Error Importing Vector NTI Database", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    /**
     * This initializer runs while the superclass part of the object is being built, before
     * subclass fields are set, so a subclass's isExpressDatabase must not depend on its own
     * fields.
     */
    private final String supportFooter =
            "\n<span style=\"font-size:90%; color:#444444\">If you believe this is not a problem with the Vector NTI " +
            (isExpressDatabase() ? "Express" : "Advance") + " database, but rather, the problem is with the " + Geneious.getName() + " importer, " +
            "please send the " + (isExpressDatabase() ? "file" : "database folder") + "  and the above error message to us using " + PrivateApiUtilities.SUPPORT_BUTTON +" </span>";

    /**
     * Returns true for an empty array too; negative weights count as zero.
     */
    private static boolean allZero(double[] weights) {
        for (double weight : weights) {
            if (weight > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for a child entry with the same name as the given file and returns it if it exists;
     * otherwise returns the input as it is.
     */
    protected static File resolveDatabaseFile(File file) {
        String folderName = file.getName();
        File expected = new File(file, folderName);
        if (expected.exists()) {
            return expected;
        } else {
            return file;
        }
    }

    ///////////////// Stubs that get implemented int Advanced and Express subclasses /////////////////

    protected abstract List<? extends DatabaseImporter> createSubDatabases(File file, WritableDatabaseService destination) throws DocumentImportException;

    /**
     * Slot i holds the object count of importer i, so the weights line up with the order in which
     * importAndReport begins its subtasks.
     */
    private static double[] computeWeights(List<? extends DatabaseImporter> importers) {
        double[] weights = new double[importers.size()];
        for (int i = 0; i < importers.size(); i++) {
            weights[i] = importers.get(i).getObjectCount();
        }
        return weights;
    }

}
