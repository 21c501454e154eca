/*
 * Imports a folder or database file into a new child folder of the destination by running import
 * tasks that the subclass supplies through createSubDatabases. importFolder resolves the database
 * file, picks the next free folder name and creates the folder. importSubDatabases then runs each
 * task under a weighted composite progress listener and gathers failed document names, warnings
 * and errors into one message. A path that is neither a directory nor a name ending in .db is
 * instead imported as a single file by the importer that auto-detection or the file extension
 * selects. isExpressFormat decides the wording of the support footer shown with errors.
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporterPlugin;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFileUtils;
import com.nordedex.plugins.primerDesign.TmOptions;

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

    /** Messages that would be shown to the user in a dialog; collected here instead when running tests.
     */
    final List<String> testMessages = new ArrayList<>();

    public String[] getFolderLabels() {
        return new String[]{"VNTI Database..."};
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No selected documents are needed to start this import.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public Options getOptions(File folder, WritableDatabaseService destination, ProgressListener progress) {
        // Builds the options without a destination; createDatabaseOptions builds them with one
        // after checking it.
        return new DatabaseImportOptions();
    }

    /**
     * Fails with a user-facing message before any options exist if the destination is null or
     * cannot take new sub-folders.
     */
    static Options createDatabaseOptions(WritableDatabaseService destination) throws DocumentImportException {
        checkWritableDestination(destination);
        return new DatabaseImportOptions(destination);
    }

    protected abstract boolean isExpressFormat();

    private static void checkWritableDestination(GeneiousService destination) throws DocumentImportException {
        if (destination == null) {
            throw new DocumentImportException("Please select a folder for your Vector NTI database to be imported into");
        }
        // Accepts only a WritableDatabaseService that is not read-only and can modify sub-folders,
        // because importFolder creates a child folder in it.
        if (!(destination instanceof WritableDatabaseService)
                || ((WritableDatabaseService)destination).isReadOnly()
                || !((WritableDatabaseService)destination).canModifySubFolders()) {
            throw new DocumentImportException("Vector NTI database cannot be imported into this folder because it is " +
                    "not writable");
        }
    }

    @Override
    public WritableDatabaseService importFolder(File folder, WritableDatabaseService destination, Options options, ProgressListener progressListener) throws DocumentImportException, IOException {
        // The cast assumes the options came from getOptions or createDatabaseOptions, because both
        // build DatabaseImportOptions.
        DatabaseImportOptions importOptions = (DatabaseImportOptions) options;
        if(!importOptions.isPrimerCharacteristics()) {
            Logs.info("Not determining primer characteristics for oligos being imported from VNTI Database");
        }
        // A directory, or a file ending in .db, is treated as a whole database. Anything else is
        // imported as a single document file.
        if(folder.isDirectory() || folder.getName().endsWith(".db")) {
            folder = resolveDatabaseFile(folder);
            // The name is numbered one past the highest existing database folder, so repeated
            // imports into the same destination get distinct names.
            String defaultName = VntiImportUtilities.getNextFolderName(destination.getChildServices());
            WritableDatabaseService newFolder = VectorNtiFileUtils.createChildService(destination, defaultName);

            // The tasks are given the new folder rather than the original destination, together
            // with the primer settings from the options.
            List<? extends ImportTask> subDatabases = createSubDatabases(folder, newFolder, importOptions.isPrimerCharacteristics(), importOptions.getTmOptions());
            importSubDatabases(progressListener, subDatabases);

            return newFolder;
        }
        else {
            DocumentFileImporter importer = detectDocumentImporter(folder);
            ImportUtilities.importDocuments(folder, importer, ImportUtilities.ActionWhenInvalid.ImportWithInvalidBases, progressListener);
            // No folder is created on this path, so the destination itself is returned.
            return destination;
        }
    }

    private static List<DocumentFileImporter> getDocumentImporters() {
        return new ArrayList<>(Arrays.asList(VectorNtiImporterPlugin.createDocumentFileImporters()));
    }

    /**
     * Works in two passes. First, the first importer that accepts the file's leading characters
     * wins, and any importer that rejects them is dropped. Then the first remaining importer whose
     * permissible extensions include the file's extension is used. If neither pass selects one,
     * the import fails with advice to pick the file type by hand.
     */
    private static DocumentFileImporter detectDocumentImporter(File folder) throws DocumentImportException, IOException {
        List<DocumentFileImporter> validImporters = getDocumentImporters();
        // Iterates a separate fresh list, so removing from validImporters inside the loop does not
        // disturb the iteration.
        for (DocumentFileImporter importer : getDocumentImporters()) {
            DocumentFileImporter.AutoDetectStatus status = importer.tentativeAutoDetect(folder, VntiImportUtilities.readFileHeader(folder));
            if(status == DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE) {
                return importer;
            }
            else if(status == DocumentFileImporter.AutoDetectStatus.REJECT_FILE) {
                validImporters.remove(importer);
            }
        }
        for (DocumentFileImporter importer : new ArrayList<>(validImporters)) {
            if(Arrays.asList(importer.getPermissibleExtensions()).contains(FileUtilities.getFileNameExtension(folder))) {
                return importer;
            }
        }
        throw new DocumentImportException("Geneious could not identify the type of Vector NTI file you are trying to import. " +
                "Try importing this file via File -> Import -> From File, and specify the file type under " +
                "\"Files of Type\".");
    }

    private void importSubDatabases(ProgressListener listener, List<? extends ImportTask> importTasks) throws DocumentImportException {

        // Each task supplies its own weight. If every weight is zero, no task has anything to
        // import, and the whole import is refused before any task runs.
        double[] progressWeights = computeProgressWeights(importTasks);
        if (allProgressZero(progressWeights)) {
            throw new DocumentImportException("There are no Vector NTI documents in that folder which Geneious can import");
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(listener, progressWeights);
        Map<String, List<String>> failedDocuments = new LinkedHashMap<>();
        Map<String, List<String>> warnings = new LinkedHashMap<>();

        List<String> unassociatedWarnings = new ArrayList<>();

        // Tasks run in list order, matching the order of the weights. Failures and warnings are
        // keyed by each task's database name, while errors are merged into one list with no name
        // attached.
        for (ImportTask importTask : importTasks) {
            compositeProgressListener.beginSubtask();
            importTask.runImport(compositeProgressListener);
            List<String> failedNames = importTask.getFailedDocuments();
            if (!failedNames.isEmpty()) {
                failedDocuments.put(importTask.getDatabaseName(), failedNames);
            }
            List<String> taskWarnings = importTask.getWarnings();
            if (!taskWarnings.isEmpty()) {
                warnings.put(importTask.getDatabaseName(), taskWarnings);
            }
            unassociatedWarnings.addAll(importTask.getErrors());
        }
        List<String> messages = new ArrayList<>();
        if (!failedDocuments.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : failedDocuments.entrySet()) {

                // For example, two failed names a and b in a sub-database called Oligos give a
                // bold line saying 2 files from the Oligos sub-database did not import, followed
                // by "a; b".
                messages.add("<b>" + entry.getValue().size() + " files from the " + entry.getKey() + " sub-database did not import:</b><br/>" + StringUtilities.join("; ", entry.getValue()));
            }
        }
        if(!unassociatedWarnings.isEmpty()) {
            messages.addAll(unassociatedWarnings);
        }
        // If there are only warnings, they get their own information dialog here. If failures or
        // errors exist, the warnings are appended to the same message list instead.
        if(!warnings.isEmpty()) {
            if(messages.isEmpty()) {
                Dialogs.showMessageDialog("<html><b>All documents were imported, but with some warnings.</b><br/><br/>" +
                        VntiImportUtilities.formatWarningList(warnings) + "</html>", "Warnings", null, Dialogs.DialogIcon.INFORMATION);

            }
            else {
                messages.add("<br/>Additional warnings were generated:<br/>" + VntiImportUtilities.formatWarningList(warnings));
            }
        }


        if(!messages.isEmpty()) {
            // During tests the messages are stored in testMessages instead of being shown in a
            // dialog.
            if (TestGeneious.isRunningTest()) {
                testMessages.addAll(messages);
            }
            else {
                String html = "<html>";
                String footer = "<br/><br/>" + supportFooter + "</html>";

                // All messages are joined with line breaks into one HTML dialog, followed by the
                // support footer.
                Dialogs.showMessageDialog(html + String.join("<br/>", messages) + footer, "Error Importing Vector NTI Database", null, Dialogs.DialogIcon.INFORMATION);
            }
        }

    }

    /**
     * Built once for each instance from isExpressFormat: for the Express format it asks for the
     * file, otherwise for the database folder.
     */
    private final String supportFooter = "\n" +
            "<span style=\"font-size:90%; color:#444444\">If you believe this is not a problem with the Vector NTI " +
            (isExpressFormat() ? "Express" : "Advance") + " database, but rather, the problem is with the " +
            Geneious.getName() + " importer, please send the " +
            (isExpressFormat() ? "file" : "database folder") +
            "  and " + "the above error message to us using " +
            PrivateApiUtilities.SUPPORT_BUTTON + " </span>";
    /**
     * An empty task list also counts as all zero, so it triggers the no-documents error in
     * importSubDatabases.
     */
    private static boolean allProgressZero(double[] progressWeights) {
        for (double weight : progressWeights) {
            if(weight > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the entry inside the given path that has the same name as the path itself, if it exists.
     *
     * @param folderOrFile The path to search: either a directory containing database files, or the direct path to a file.
     * @return the located file, which may be identical to <code>folderOrFile</code>.
     */
    protected static File resolveDatabaseFile(File folderOrFile) {
        // For example, for a directory Lab it returns Lab/Lab when that exists, and otherwise Lab
        // itself. For a plain file the child path does not exist, so the file is returned
        // unchanged.
        String databaseFileName = folderOrFile.getName();
        File unzippedFile = new File(folderOrFile, databaseFileName);
        return unzippedFile.exists() ? unzippedFile : folderOrFile;
    }

    /**
     * Builds the import tasks for the resolved database. importSubDatabases reads each task's
     * progress weight, database name, failed documents, warnings and errors.
     */
    protected abstract List<? extends ImportTask> createSubDatabases(File folder, WritableDatabaseService destination, boolean addPrimerInformation, TmOptions tmOptions) throws DocumentImportException;

    private static double[] computeProgressWeights(List<? extends ImportTask> importTasks) {
        // Indexes line up with the task list, so weight i belongs to the task started by the i-th
        // beginSubtask call.
        double[] weights = new double[importTasks.size()];
        for (int i = 0; i < importTasks.size(); i++) {
            weights[i] = importTasks.get(i).getProgressWeight();
        }
        return weights;
    }
}
