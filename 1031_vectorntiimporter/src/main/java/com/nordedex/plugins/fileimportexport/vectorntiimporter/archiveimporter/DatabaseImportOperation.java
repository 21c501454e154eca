/*
 * Offers an Import-menu action that brings a Vector NTI database into the folder selected when
 * options are requested. getOptions checks that this folder is writable and stores it in
 * DatabaseImportOptions. performOperation then branches on the chosen path. For a directory, it
 * creates a "Vector NTI Database" subfolder and runs five per-type sub-imports under one composite
 * progress bar, collecting failures into a single error. For a single file, it picks an importer
 * by header detection or extension and returns the documents that importer produced. getOptions
 * must run before performOperation, because the target folder exists only inside the options
 * object.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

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
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiImporterPlugin;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DatabaseImportOperation extends DocumentOperation {
    private static String menuLabel = "VNTI Database...";

    public String getUniqueId() {
        return "Vector NTI Database Importer";
    }


    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Vector NTI Database").setMainMenuLocation(GeneiousActionOptions.MainMenu.Import).setProOnly(true).setToolbarName("Import Vector NTI Database");
    }

    public String getHelp() {
        return "Import a Vector NTI database";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The service is captured here, at options time, not when the operation runs. A later
        // change of selection therefore does not change the target folder.
        final GeneiousService selectedService = ServiceUtilities.getSelectedService();
        checkWritable(selectedService);
        return new DatabaseImportOptions(selectedService);
    }

    /**
     * A null selection and a service that is not a WritableDatabaseService, or is read-only, are
     * rejected with different messages. Passing this check is what allows performOperation to cast
     * the stored service without testing it again.
     */
    private static void checkWritable(GeneiousService selectedService) throws DocumentOperationException {
        if(selectedService == null) {
            throw new DocumentOperationException("Please select a folder for your Vector NTI database to be imported into");
        }
        if(!(selectedService instanceof WritableDatabaseService) || ((WritableDatabaseService)selectedService).isReadOnly()) {
            throw new DocumentOperationException("Vector NTI database cannot be imported into this folder because it is not writable");
        }
    }

    private static class DatabaseImportOptions extends Options {
        private final GeneiousService selectedService;
        private final Options.FileSelectionOption database;

        DatabaseImportOptions(GeneiousService selectedService) {
            this.selectedService = selectedService;
            this.database = addFileSelectionOption("location", "Vector NTI database location", getDefaultLocationIfExists());
            this.database.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        }

        /**
         * The platform default is offered only if it exists on disk; otherwise the option starts
         * empty. Platforms other than Windows and Mac always get "".
         */
        private static String getDefaultLocationIfExists() {
            String location = getDefaultLocation();
            return new File(location).exists() ? location : "";
        }

        private static String getDefaultLocation() {
            switch (Utils.getPlatform()) {
                case WINDOWS:
                    return "C:\\VNTI Database";
                case MAC:
                    return "/Library/Application Support/VNTI Database";
                default:
                    return "";
            }
        }
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        final DatabaseImportOptions importOptions = (DatabaseImportOptions) options;
        final String databaseLocation = (String) importOptions.database.getValue();
        final File database = new File(databaseLocation);
        // A directory is treated as a whole database; any other path, including one that does not
        // exist, goes to single-file detection.
        if(database.isDirectory()) {

            // This cast holds because getOptions only builds options for a service that passed
            // checkWritable.
            WritableDatabaseService root = (WritableDatabaseService) importOptions.selectedService;

            final String name = "Vector NTI Database";
            final WritableDatabaseService myFolder = VectorNtiUtils.createFolder(root, name);

            List<? extends ArchiveFolderImporter> subImports = createSubImports(databaseLocation, myFolder);
            importSubDatabases(progressListener, subImports);
            // Nothing is returned to the caller here; the imported data goes through the
            // sub-imports, each of which was given myFolder.
            return Collections.emptyList();
        } else {
            try {
                final DocumentFileImporter importer = findImporter(database);
                DocumentStoringCallback callback = new DocumentStoringCallback();
                importer.importDocuments(database, callback, progressListener);
                return callback.getDocuments();
            } catch (IOException e1) {
                throw new DocumentOperationException(e1.getMessage(), e1);
            } catch (DocumentImportException e1) {
                throw new DocumentOperationException(e1.getMessage(), e1);
            }
        }
    }

    /**
     * Collects every document the importer reports, wrapping plain PluginDocuments first. Both
     * addDocument methods return null instead of the stored document.
     */
    private static class DocumentStoringCallback extends DocumentFileImporter.ImportCallback {
        private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            documents.add(DocumentUtilities.createAnnotatedPluginDocument(document));
            return null;
        }
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            documents.add(document);
            return null;
        }
        List<AnnotatedPluginDocument> getDocuments() { return documents; }
    }

    private static List<DocumentFileImporter> getFileImporters() {
        List<DocumentFileImporter> importers = new ArrayList<DocumentFileImporter>();
        importers.addAll(Arrays.asList(VectorNtiImporterPlugin.getImporters()));
        return importers;
    }

    /**
     * Runs two passes over the plugin's importers. In the first, the first importer to return
     * ACCEPT_FILE for the header wins, and importers returning REJECT_FILE drop out. In the
     * second, any remaining importer whose permissible extensions contain the file's extension is
     * chosen. For example, if all but one importer rejects a file and that one is undecided, it is
     * still chosen when the extension matches.
     */
    private static DocumentFileImporter findImporter(File file) throws DocumentOperationException, IOException {
        List<DocumentFileImporter> importers = getFileImporters();
        // This loop walks a second, freshly built list, so removing entries from importers does
        // not disturb the iteration.
        for (DocumentFileImporter importer : getFileImporters()) {
            // The header is read from disk again for each importer tried.
            DocumentFileImporter.AutoDetectStatus status = importer.tentativeAutoDetect(file, readFileHeader(file));
            if(status == DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE) {
                return importer;
            }
            if(status == DocumentFileImporter.AutoDetectStatus.REJECT_FILE) {
                importers.remove(importer);
            }
        }
        for (DocumentFileImporter importer : new ArrayList<DocumentFileImporter>(importers)) {
            if(Arrays.asList(importer.getPermissibleExtensions()).contains(FileUtilities.getFileNameExtension(file))) {
                return importer;
            }
        }
        throw new DocumentOperationException("Geneious could not identify the type of Vector NTI file you are trying to " +
                "import. Try importing this file via File -> Import -> From File, and specify the file type under \"Files of Type\".");
    }

    /**
     * Returns up to 512 characters from a single read, which may return fewer. An empty file
     * raises an error naming the file. The reader is closed in the finally block even when that
     * error is thrown.
     */
    private static String readFileHeader(File file) throws DocumentOperationException, IOException {
        FileReader in = null;
        try {
            in = new FileReader(file);
            char[] buffer = new char[512];
            int read = in.read(buffer, 0, buffer.length);
            if(read == -1) {
                throw new DocumentOperationException("The file " + file.getName() + " could not be imported because it is empty.");
            }
            return new String(buffer, 0, read);
        } finally {
            GeneralUtilities.attemptClose(in);
        }
    }

    /**
     * Refuses to start when no sub-import reports a positive size. Otherwise the sizes become the
     * weights of a composite progress listener, so each sub-database advances the bar in
     * proportion to its estimate.
     */
    private static void importSubDatabases(ProgressListener listener, List<? extends ArchiveFolderImporter> subImports) throws DocumentOperationException {
        double[] sizes = getSizes(subImports);
        if(allEmpty(sizes)) {
            throw new DocumentOperationException("There are no Vector NTI documents in that folder which Geneious can " +
                    "import");
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(listener, sizes);
        Map<String,List<String>> failedImports = new HashMap<String, List<String>>();
        // Sub-imports run in list order, and beginSubtask must be called before each one so that
        // progress is reported against the matching weight. One sub-import's failed files do not
        // stop the rest.
        for (ArchiveFolderImporter subImport : subImports) {
            compositeProgressListener.beginSubtask();
            subImport.importAll(compositeProgressListener);
            List<String> failedFiles = subImport.getFailedFiles();
            if(!failedFiles.isEmpty()) {
                failedImports.put(subImport.getName(), failedFiles);
            }
        }

        // Produces one paragraph per failing sub-import, keyed by its getName(). For example,
        // three failed files give "3 files from the <name> sub-database did not import:" followed
        // by the names joined with "; ". The paragraphs are joined with blank lines, and the
        // message ends with a request to report the failure.
        if(!failedImports.isEmpty()) {
            List<String> errors = new ArrayList<String>();
            for (Map.Entry<String, List<String>> failure : failedImports.entrySet()) {
                errors.add(""+failure.getValue().size()+" files from the "+ failure.getKey()+
                        " sub-database did not import:\n" + StringUtilities.join("; ", (Iterable<String>)failure.getValue()));
            }

            throw new DocumentOperationException(StringUtilities.join("\n\n", errors) +
                    "\n\nPlease report this failure to bugs@plugin-vendor.example");
        }
    }

    /**
     * Only a size greater than zero counts, so zero or negative estimates are treated as empty. An
     * empty array also returns true.
     */
    private static boolean allEmpty(double[] sizes) {
        for (double size : sizes) {
            if(size > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The order of this list fixes both the import order and the order of progress weights. Each
     * ArchiveFolderImporter gets the database root, the target folder, per-type strings and an
     * archive importer, while EnzymeSetImporter takes only the root and the folder.
     */
    private static List<? extends ArchiveFolderImporter> createSubImports(final String databaseLocation, final WritableDatabaseService myFolder) throws DocumentOperationException {
        return Arrays.asList(
            new ArchiveFolderImporter(databaseLocation, myFolder, "MolData", "DNA and RNA Molecules", new MoleculeArchiveImporter(), "MSList", ".mol"),
            new ArchiveFolderImporter(databaseLocation, myFolder, "ProData", "Protein Molecules", new MoleculeArchiveImporter(), "PSList", ".pro"),
            new EnzymeSetImporter(databaseLocation, myFolder),
            new ArchiveFolderImporter(databaseLocation, myFolder, "OligData", "Oligos", new OligoArchiveImporter(), "OSList", ".olg"),
            new ArchiveFolderImporter(databaseLocation, myFolder, "Citation", "Citations", new CitationArchiveImporter(), "CitationSubbases", ".mlo")
        );
    }

    /**
     * Index i of the result always corresponds to sub-import i, which is the alignment
     * CompositeProgressListener depends on.
     */
    private static double[] getSizes(List<? extends ArchiveFolderImporter> subImports) {
        double[] steps = new double[subImports.size()];
        for (int i = 0; i < subImports.size(); i++) {
            steps[i] = subImports.get(i).estimateSize();
        }
        return steps;
    }

}
