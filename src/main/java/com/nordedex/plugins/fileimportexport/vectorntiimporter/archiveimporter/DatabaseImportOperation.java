/*
 * Menu operation that imports either a whole database folder or a single archive file into the
 * service selected when options were built. getOptions rejects any service that is not writable
 * and stores the accepted one with a location chooser. For a directory, performOperation runs a
 * fixed list of sub-database importers under one progress listener weighted by their sizes, then
 * raises all collected errors and warnings as one exception. For a file, it picks one of the
 * plugin's file importers, first by header auto-detection and then by extension, and returns the
 * documents that importer produced.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.links.HelpLinks;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporterPlugin;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.Utils;

import javax.swing.JFileChooser;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DatabaseImportOperation extends DocumentOperation {
    private static String MENU_LABEL = "VNTI Database...";

    public String[] getActionNames() {
        return new String[]{MENU_LABEL};
    }

    public String getUniqueId() {
        return "Vector NTI Database Importer";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Vector NTI Database...")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import)
                .setToolbarName("Import Vector NTI Advance Database");
    }

    public String getHelp() {
        return "Import a Vector NTI Advance database";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    /**
     * The writability check runs before any options are built, so the options never appear for an
     * unusable service. The service is kept in the options for the cast in performOperation.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        GeneiousService selectedService = ServiceUtilities.getSelectedService();
        checkWritable(selectedService);
        return new DatabaseImportOptions(selectedService);
    }

    /**
     * Rejects a null service, a service that is not a WritableDatabaseService, a read-only one,
     * and one whose subfolders cannot be modified. Each case throws DocumentOperationException
     * with the message shown to the user.
     */
    private static void checkWritable(GeneiousService selectedService) throws DocumentOperationException {
        if (selectedService == null) {
            throw new DocumentOperationException("Please select a folder for your Vector NTI " +
                                                 "database to be imported into");
        }
        if(!(selectedService instanceof WritableDatabaseService) ||
                ((WritableDatabaseService)selectedService).isReadOnly() ||
                !((WritableDatabaseService)selectedService).canModifySubFolders())
            throw new DocumentOperationException("Vector NTI database cannot be imported into this folder because it is not writable");
    }

    /**
     * Holds the service that passed checkWritable, so performOperation imports into that folder
     * even if the selection changes afterwards.
     */
    static class DatabaseImportOptions extends Options {
        private final GeneiousService service;
        private final FileSelectionOption locationOption;

        DatabaseImportOptions(GeneiousService service) {
            this.service = service;
            this.locationOption = addFileSelectionOption("location", "Vector NTI database location:", defaultLocation());
            // performOperation still handles a location value that names a file rather than a
            // directory.
            locationOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
            addLabel("<html>" + "<br>" +
                               "<b>Vector NTI subsets</b> are added to documents as a \"Subsets (VNTI)\" Meta-Data field.<br>" +
                               "Right-click on the header of the Document Table to make the column for this field visible.<br>"  +
                               " You can then filter and search on the contents of this column using the filter located at the top right.<br>" +
                               "For more information, refer <a href=\"" + HelpLinks.getInstance().getUrl("MANUAL") + "\">Geneious Manual</a>.<br>" + "<br>" +
                               "<b>Note</b>: Only Vector NTI Advance databases are supported." +
                               "</html>", true, true);
        }

        Options.FileSelectionOption getLocationOption() {
            return locationOption;
        }

        /**
         * Returns the platform's default folder when it exists on disk; otherwise the location
         * field starts empty.
         */
        private static String defaultLocation() {
            String result = defaultDatabaseFolder();
            if (!new File(result).exists()) {
                return "";
            }
            return result;
        }

        /**
         * Windows and macOS get fixed paths, and every other system gets an empty default.
         */
        private static String defaultDatabaseFolder() {
            switch (Utils.getOperatingSystem()) {
                case Windows:
                    return "C:\\VNTI Database";
                case MacOS:
                    return "/Library/Application Support/VNTI Database";
                default:
                    return "";
            }
        }


    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options)
            throws DocumentOperationException
    {
        // The cast requires options created by getOptions of this class; any other Options type
        // throws ClassCastException.
        DatabaseImportOptions options = (DatabaseImportOptions)_options;
        String location = options.locationOption.getValue();
        File locationFile = new File(location);
        // The cast of the stored service is valid because checkWritable accepted only
        // WritableDatabaseService instances. Documents are written into one new subfolder created
        // inside that service.
        if(locationFile.isDirectory()) {
            //this is the top level VNTI database folder
            List<? extends ArchiveFolderImporter> importers = createSubDatabases(location, VectorNtiUtilities.createSubfolder((WritableDatabaseService)options.service, "Vector NTI Database"));
            importSubDatabases(progressListener, importers);
            // Folder imports store their documents in the database subfolders, so nothing is
            // returned to the caller.
            return Collections.emptyList();
        }
        // Single-file branch: IOException and DocumentImportException are rewrapped with their
        // original message so the operation reports one exception type.
        try {
            DocumentFileImporter importer = findImporter(locationFile);
            DocumentStoringCallback callback = new DocumentStoringCallback();
            importer.importDocuments(locationFile, callback, progressListener);
            return callback.getDocuments();
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }
    
    /**
     * Collects every added document in memory, in the order received, wrapping plain
     * PluginDocuments with createAnnotatedPluginDocument. Both overloads return null rather than
     * the stored document.
     */
    private static class DocumentStoringCallback extends DocumentFileImporter.ImportCallback {
        private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            documents.add(DocumentUtilities.createAnnotatedPluginDocument(document));
            return null;
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            documents.add(document);
            return null;
        }

        List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }
    }


    /**
     * Returns a new mutable list on each call, so findImporter can remove entries without touching
     * the array the plugin created.
     */
    private static List<DocumentFileImporter> getImporters() {
        List<DocumentFileImporter> importers = new ArrayList<DocumentFileImporter>();
        DocumentFileImporter[] documentFileImporters = VectorNtiImporterPlugin.createDocumentFileImporters();
        importers.addAll(Arrays.asList(documentFileImporters));
        return importers;
    }

    /**
     * The first pass gives each importer the first 512 characters of the file. The first importer
     * answering ACCEPT_FILE wins, and any answering REJECT_FILE is dropped from the candidates.
     * The loop iterates a separate list from getImporters, so these removals do not disturb it.
     * For example, if A rejects and B is undecided and lists ".oa4", then "x.oa4" goes to B in the
     * second pass.
     */
    private static DocumentFileImporter findImporter(File importer) 
            throws DocumentOperationException, IOException
    {
        List<DocumentFileImporter> mightImporters = getImporters();
        for (DocumentFileImporter importer1 : getImporters()) {
            DocumentFileImporter.AutoDetectStatus status = importer1.tentativeAutoDetect(importer, readFileHeader(importer));
            if(status == DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE) {
                return importer1;
            }
            if(status == DocumentFileImporter.AutoDetectStatus.REJECT_FILE) {
                mightImporters.remove(importer1);
            }
        }

        // The second pass takes the first remaining candidate whose permissible extensions contain
        // the file's extension.
        List<DocumentFileImporter> secondChance= new ArrayList<DocumentFileImporter>(mightImporters);
        for (DocumentFileImporter importer1 : secondChance) {
            if(Arrays.asList(importer1.getPermissibleExtensions()).contains(FileUtilities.getFileNameExtension(importer))) {
                return importer1;
            }
        }

        // This is reached when no importer accepted the header and no remaining candidate matched
        // the extension.
        throw new DocumentOperationException("Geneious could not identify the type of Vector NTI file you are trying to import. " +
                "Try importing this file via File -> Import -> From File, and specify the file type under \"Files of Type\".");
    }

    /**
     * A single read call returns up to 512 characters, possibly fewer. A result of -1 means the
     * file is empty and raises an exception. The reader is closed in finally even when reading
     * fails.
     */
    private static String readFileHeader(File importer) throws DocumentOperationException, IOException {
        FileReader reader = null;
        try {
            reader = new FileReader(importer);
            char[] firstBytes = new char[512];
            int charsRead = reader.read(firstBytes, 0, firstBytes.length);
            if(charsRead == -1) {
                throw new DocumentOperationException("The file " + importer.getName() + " could not be imported because it is empty.");
            }
            return new String(firstBytes, 0, charsRead);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Fails before any work if every sub-database weighs zero. Otherwise each importer runs in
     * turn as its own progress subtask, and one sub-database's errors do not stop the next. Errors
     * are grouped by importer name and warnings are collected into one list, and both are reported
     * together after all imports finish. Documents already imported are kept.
     */
    private static void importSubDatabases(ProgressListener progressListener, List<? extends ArchiveFolderImporter> importers) throws DocumentOperationException {
        double[] weights = getWeights(importers);
        if(allWeightsZero(weights)) {
            throw new DocumentOperationException("There are no Vector NTI documents in that folder which Geneious can import");
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, weights);
        Map<String, List<String>> failures = new HashMap<String, List<String>>();
        List<String> allWarnings = new ArrayList<String>();
        for (ArchiveFolderImporter importer : importers) {
            progress.beginSubtask();
            importer.importAll(progress);
            List<String> importErrors = importer.getImportErrors();
            if(!importErrors.isEmpty()) {
                failures.put(importer.getName(), importErrors);
            }
            allWarnings.addAll(importer.getImportWarnings());
        }
        List<String> descriptions = new ArrayList<String>();
        if(!failures.isEmpty()) {
            for (Map.Entry<String, List<String>> failure : failures.entrySet()) {
                // For example, three failures in the Oligos importer give "3 files from the Oligos
                // sub-database did not import:" followed by the three names joined with "; ".
                descriptions.add("" + failure.getValue().size() + " files from the " + failure.getKey() + " sub-database did not import:\n" + 
                        StringUtilities.join("; ", failure.getValue()));
            }
        }

        if (!allWarnings.isEmpty()) {
            descriptions.addAll(allWarnings);
        }

        // Under tests, errors and warnings are dropped and the method returns normally.
        if(!TestGeneious.isRunningTest() && !descriptions.isEmpty()) {
            throw new DocumentOperationException(StringUtilities.join("\n\n", descriptions) +
                    "\n\nPlease use " +
                    "the Support button in the Geneious toolbar" +
                    " to report this failure");
        }
    }

    /**
     * Returns true for an empty array and whenever no weight is above zero; negative weights count
     * the same as zero.
     */
    private static boolean allWeightsZero(double[] weights) {
        for (double weight : weights) {
            if(weight > 0) return false;
        }
        return true;
    }

    /**
     * The list order is the order in which importers run and take progress subtasks. Each gets its
     * own new archive importer instance, so the name and URN state of MoleculeArchiveImporter is
     * not shared between the two molecule sub-databases.
     */
    private static List<? extends ArchiveFolderImporter> createSubDatabases(String rootFolderLocation, WritableDatabaseService folderForImports) throws DocumentOperationException {
        return Arrays.asList(
                new EnzymeSetImporter(rootFolderLocation, folderForImports),
                new MoleculeSetImporter(rootFolderLocation, folderForImports, new MoleculeArchiveImporter()),
                new ArchiveFolderImporter(rootFolderLocation, folderForImports, "ProData", "Protein Molecules", new MoleculeArchiveImporter(), "PSList", ".pro"),
                new ArchiveFolderImporter(rootFolderLocation, folderForImports, "OligData", "Oligos", new OligoArchiveImporter(), "OSList", ".olg"),
                new ArchiveFolderImporter(rootFolderLocation, folderForImports, "Citation", "Citations", new CitationArchiveImporter(), "CitationSubbases", ".mlo"),
                new ArchiveFolderImporter(rootFolderLocation, folderForImports, "GMData", "Gel Markers", new GelArchiveImporter(), "GSList", ".mrk")
        );
    }
    
    /**
     * Each importer's getTotalSize becomes its weight, so progress is shared in proportion to
     * size. For example, sizes 300 and 100 give the first importer three quarters of the bar.
     */
    private static double[] getWeights(List<? extends ArchiveFolderImporter> importers) {
        double[] weights = new double[importers.size()];
        for(int i=0; i< importers.size(); i++) {
                weights[i] = importers.get(i).getTotalSize();
        }
        return weights;
    }

}
