package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.util.Set;
import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

/**
 * Static convenience methods that are commonly needed by plugins, although that may not have fit into other more organised
 * classes.
 */
public final class PluginUtilities {
    /**
     * Holds only static members, so the private constructor keeps instances from being created.
     */
    private PluginUtilities(){}

    /**
     * @return A list of all the SequenceAnnotationGenerators that have been defined by all the GeneiousPlugins
     */
    public static List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators(){
        // Like most of the delegating methods here, this does not call checkImplementationSet, so
        // before setImplementation has run it fails with a NullPointerException rather than the
        // IllegalStateException that the checked methods give.
        return implementation.getSequenceAnnotationGenerators();
    }

    /**
     * @return  A list of document importers that can import files in a given format. These importers do not necessarily need to be
     *           part of a Geneious plugin.
     */
    public static List<DocumentFileImporter> getDocumentFileImporters(){
         // Returns whatever list the installed implementation supplies; any filtering by file
         // format happens in the implementation.
         return implementation.getDocumentFileImporters();
    }
    
    /**
     * Internal method for getting exporters.
     * Generally {@link #exportDocuments(java.io.File, com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[])}
     * should be used instead.
     *
     * @return  A list of document exporters
     */
    public static List<DocumentFileExporter> getDocumentFileExporters(){
         // exportDocuments walks this list in the order returned, so that order decides which
         // exporter wins when several accept the same extension and documents.
         return implementation.getDocumentFileExporters();
    }

    /**
     * This exports the documents in the default format for the given extension. If there is more than one possible exporter for this type
     * this method does not define precedence between them.
     *
     * @param file the file to export to. If the extension does not match any following the convention of a '.' followed by letters, numbers or underscores
     *             then this method will throw an UnsupportedOperationException
     * @param documents The documents to export
     * @throws IOException If there is a problem writing to the given file
     * @throws UnsupportedOperationException If there is not exporter that can export the given list of documents in the provided file format.
     */
    public static void exportDocuments(File file, AnnotatedPluginDocument... documents) throws IOException, UnsupportedOperationException {
        // The documents are wrapped in a List only because DocumentSelectionSignature.matches
        // takes a List. An empty varargs call gives an empty list, and whether that matches is
        // left to the signatures.
        java.util.List<AnnotatedPluginDocument> exportDocuments = Arrays.asList(documents);
        // The file's extension is lower-cased so that matching ignores case, for example
        // "out.FASTA" gives "fasta".
        String extension = FileUtilities.getFileNameExtension(file).toLowerCase();
        // Fetched once per call, so exporters that plugins register during the loop are not seen.
        java.util.List<DocumentFileExporter> exporters = getDocumentFileExporters();
        for(DocumentFileExporter exporter : exporters){
            // An exporter may report its default extension with or without a leading dot.
            String exportExtension = exporter.getDefaultExtension();
            // Both forms are compared after lower-casing, so ".fasta", "fasta" and ".FASTA" all
            // match a file named "out.fasta". Both the extension and the selection signatures must
            // match before the exporter is used.
            if((exportExtension.toLowerCase().equals(extension) || (exportExtension.toLowerCase().equals("."+extension))) && //the extension must match
                    DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), exportDocuments)){ //and the documents must match
                // The exporter's default options for these documents are used as they are, with no
                // user prompt.
                Options options = exporter.getOptions(documents);
                // No progress is reported, because ProgressListener.EMPTY is passed.
                exporter.export(file, documents, ProgressListener.EMPTY, options);
                // Only the first matching exporter runs. Returning here keeps the file from being
                // written again by a later match.
                return;
            }
        }
        // Reached when the exporter list is empty, when no extension matches, or when a matching
        // exporter rejects these documents. The message holds the lower-cased extension without a
        // dot.
        throw new UnsupportedOperationException("No exporters found to export these documents to a format with extension "+extension);
    }

    /**
     * @return A list of all the DocumentOperations that have been defined by all the GeneiousPlugins
     */
    public static List<DocumentOperation> getDocumentOperations(){
        // Unchecked delegation, so the implementation must be set first.
        return implementation.getDocumentOperations();
    }
    
    /**
     * @return A list of all the Assemblers that have been defined by all the GeneiousPlugins
     */
    public static List<Assembler> getAssemblers() {
        // Unchecked delegation, so the implementation must be set first.
        return implementation.getAssemblers();
    }

    /**
     * Returns the DocumentOperation that GeneiousActionOptions.Category refers to
     * @param category The Category to get the GeneiousAction for
     * @return The GeneiousAction or null in no matching GeneiousAction can be found
     */
    public static DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        // Per the documentation above, null means that no operation matches the category.
        return implementation.getCategoryOperation(category);
    }

    /**
     * @return A list of all the SequenceGraphFactory instances that have been defined by all the GeneiousPlugins
     */
    public static List<SequenceGraphFactory> getSequenceGraphFactories(){
        // Unchecked delegation, so the implementation must be set first.
        return implementation.getSequenceGraphFactories();
    }


    /**
     * The details of the interface implemented by Geneious to implement some of the methods defined in this class.
     */
    interface Implementation {
        /**
         * Supplied by the running application and installed through setImplementation. Every
         * static method on the enclosing class forwards to one of these methods.
         */
        public List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators();

        /**
         * This will take the documents given and do an alignment on them and return the top SequenceAlignmentDocument.
         * The progress of the alignment will be shown as a progress dialog.
         * @param progress A progress listener for the alignment, which to the Geneious progress dialog. This can be null.
         * @return the top document
         * @throws DocumentOperationException if there is a problem doing the alignment
         */
        public SequenceAlignmentDocument doAlignment(List<SequenceDocument> documents, ProgressListener progress) throws DocumentOperationException;

        /**
         * This will take a list of documents and exports them in an internal Geneious format.  If you need to import the file later the easy way to
         * do this is to use {@link #importDocuments}.  This could be used to export things to a Geneious compatible format on the clipboard.
         * @param file the File to export to.
         * @param p a progress listener or null
         * @param documents the List of documents to export
         * @throws IOException f there is a problem writing to the file
         */
        public void exportDocumentsInGeneiousFormat(File file, ProgressListener p, AnnotatedPluginDocument[] documents) throws IOException;

        /**
         * This will import a file that has been exported from Geneious, normally this will be the results of {@link #exportDocumentsInGeneiousFormat}.   This can be
         * used to import files off the clipboard.
         * @param file a File to import.
         * @param progressListener provides progress feedback.  may be null
         * @return A list of the imported documents
         * @throws IOException If there is a problem import the file
         */
        public List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException;


        /**
         * Backs the static importDocumentsToDatabase, which checks that an implementation is set
         * before calling this.
         */
        public List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService database, ProgressListener progressListener) throws DocumentImportException, IOException;

        /** Returns the GeneiousService with the specified ID
         * @param serviceId The ID of the service to get
         * @return The GeneiousService with the specified ID or null if no such service exists
         */
        public GeneiousService getGeneiousService(String serviceId);

        /**
         * @return A list of all the GeneiousService instances that have been defined by all the GeneiousPlugins
         */
        public List<GeneiousService> getGeneiousServices();

        /**
         * @return A list of all the DocumentFileExporter instances that have been defined by all the GeneiousPlugins
         */
        public List<DocumentFileExporter> getDocumentFileExporters();

        /**
         * @return A list of all the DocumentFileImporter instances that have been defined by all the GeneiousPlugins
         */
        public List<DocumentFileImporter> getDocumentFileImporters();

        /**
         * @return A list of all the SequenceGraphFactory instances that have been defined by all the GeneiousPlugins
         */
        public List<SequenceGraphFactory> getSequenceGraphFactories();

        /**
         * @return A list of all {@link com.nordedex.geneious.publicapi.plugin.TreeViewerExtension.Factory} instances that
         * have been defined by all the GeneiousPlugins
         */
        public List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories();

        /**
         * @return A list of all the DocumentOperation instances that have been defined by all the GeneiousPlugins
         */
        public List<DocumentOperation> getDocumentOperations();

        /**
         * @return A list of all the Assembler instances that have been defined by all the GeneiousPlugins
         */
        public List<Assembler> getAssemblers();

        /**
         * May return null when no operation matches, as the enclosing class's documentation says.
         */
        public DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category);

        /**
         * Looks up an operation by its identifier. getAlignmentOperation builds that identifier
         * from a prefix and an alphabet.
         */
        public DocumentOperation getDocumentOperation(String id);

        /**
         * Looks up a sequence annotation generator by its identifier.
         */
        public SequenceAnnotationGenerator getSequenceAnnotationGenerator(String id);

        /**
         * Looks up a single importer for an extension. Whether the dot is included is left to the
         * implementation.
         */
        public DocumentFileImporter getDocumentFileImporter(String extension);

        /**
         * Looks up a single exporter for an extension. Unlike exportDocuments, it does not match
         * the exporter against the documents.
         */
        public DocumentFileExporter getDocumentFileExporter(String extension);

        /**
         * Takes a varargs array of the documents that the viewers are to show.
         */
        public List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents);

        /**
         * Blocks until service initialization finishes. The static wrapper checks that an
         * implementation is set before calling this.
         */
        public void waitForGeneiousServiceInitializationToComplete();

        /**
         * Returns the current roots. Callers that need to track changes should register a
         * WritableDatabaseServicesListener.
         */
        public List<WritableDatabaseService> getWritableDatabaseServiceRoots();

        /**
         * Adds a listener that will be informed of changes to the list of active database service roots.
         * @param listener the listener to attach
         */
        public void addWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener);

        /**
         * Removes a listener that will be informed of changes to the list of active database service roots.
         * @param listener the listener to remove
         */
        public void removeWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener);

        /**
         * Shows up a dialog that allows the user to select searchable documents and then return them or's the currently selected documents.
         *
         * @param searchCache the DocumentSearchCache that the result will be cached to in the event that {@link DocumentSelectionOption.SearchResult} is returned.
         *                    Use null if caching is not required
         * @param currentDocuments a list of the currently selected documents.  It is okay if this is a list of length 0, however the currently selected documents may not
         *                         be null.
         * @param optionSelected The currently selected option in the dialog, this must not be null
         * @param searchFields The list of fields that are to be searched by the 'Search' option
         * @param enableSequenceSearch Whether the search should be allowed to search sequence
         * @param enableAnnotationSearch Whether the search should be allowed to search annotations
         * @return the documents selected
         */
        public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(
                DocumentSearchCache searchCache,
                List<AnnotatedPluginDocument> currentDocuments,
                DocumentSelectionOption.FolderOrDocuments optionSelected,
                List<DocumentField> searchFields,
                boolean enableSequenceSearch, boolean enableAnnotationSearch, JComponent parentComponent);

        /**
         * @return The GeneiousPlugins that are active in the current Geneious session
         */
        public List<GeneiousPlugin> getActiveGeneiousPlugins();

        /**
         * @param operation The operation to get the plugin for
         * @return The plugin where the operation came from
          * @throws NullPointerException if operation is null
         * @throws IllegalArgumentException if the operation does not belong to an active plugin
         */
        public GeneiousPlugin getPluginForOperation(DocumentOperation operation);

        /**
         * @param assembler The assembler to get the plugin for
         * @return The plugin where the assembler came from
          * @throws NullPointerException if assembler is null
         * @throws IllegalArgumentException if the assembler does not belong to an active plugin
         */
        public GeneiousPlugin getPluginForAssembler(Assembler assembler);

        /**
         * @param generator The sequence annotation generator to get the plugin for
         * @return The plugin where the sequence annotation generator came from
         * @throws NullPointerException if generator is null
         * @throws IllegalArgumentException if the assembler does not belong to an active plugin
         */
        public GeneiousPlugin getPluginForSequenceAnnotationGenerator(SequenceAnnotationGenerator generator);

        /**
         * Maps each remote service that can run the operation to the options it would use.
         */
        public Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] elements);
        /**
         * Backs the package-private static runJobForGeneiousGridOperation. Results are delivered
         * through operationCallback.
         */
        public void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, final AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, final Options options, final SequenceSelection selection, final DocumentOperation.OperationCallback operationCallback) throws DocumentOperationException;

        /**
         * @return all the sequence viewer extension factories defined by the plugins
         */
        public List<SequenceViewerExtension.Factory> getSequenceViewerExtensionFactories();

        /**
         * Like the other displayDocumentSearchDialog, restricted to documents of the given types
         * accepted by the filter, remembering the user's choices under the preference key.
         */
        public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(String preferenceKey, DocumentSearchCache searchCache, Set<DocumentType> documentTypes, DocumentFilter documentFilter, String documentTypeDescription, List<AnnotatedPluginDocument> extraDocuments, DocumentSelectionOption.FolderOrDocuments folderOrDocuments, List<DocumentField> fieldsToDisplay, boolean allowMultipleSelection, boolean showUseAllButton, JComponent owner);

        /**
         * @return the database folder importer with the given unique id, or null if there is none
         */
        public DatabaseFolderImporter getDatabaseFolderImporter(String uniqueID);

        /** @return whether an operation is currently being configured for a script (workflow) */
        public boolean isConfiguringScript();

        /** @return whether an operation is currently being run from a script (workflow) */
        public boolean isRunningFromScript();

        public void setRunningFromScript(boolean runningFromScript);

        public void setConfiguringScript(boolean configuringScript);

        /**
         * Asks the user for the name of a new subfolder of the given folder.
         *
         * @return the name, or null if the user canceled
         */
        public String askUserForNewFolderName(WritableDatabaseService parentService, Dialog parentDialog);
    


        
    }

    /**
     * implement the methods in this class to receive updates on the list of active database service roots
     */
    public static abstract class WritableDatabaseServicesListener {

        /**
         * called when a database service is added
         * @param service the service added
         */
        public void serviceAdded(WritableDatabaseService service) {
        }

        /**
         * called when a database service is removed
         * @param service the service removed
         */
        public void serviceRemoved(WritableDatabaseService service) {
        }
    }

    /**
     * Adds a listener that will be informed of changes to the list of active database service roots.
     * @param listener the listener to attach
     */
    public static void addWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener) {
        // Unchecked delegation, so registering before the implementation is set throws a
        // NullPointerException.
        implementation.addWritableDatabaseServiceRootListener(listener);
    }

    /**
     * Removes a listener that will be informed of changes to the list of active database service roots.
     * @param listener the listener to remove
     */
    public static void removeWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener) {
        // Unchecked delegation, so removing before the implementation is set throws a
        // NullPointerException.
        implementation.removeWritableDatabaseServiceRootListener(listener);
    }

    /**
     * This will take the documents given and do an alignment on them and return the top SequenceAlignmentDocument.
     * The progress of the alignment will be shown as a progress dialog.
     * @param progress A progress listener for the alignment, which to the Geneious progress dialog. This can be null.
     * @return the top document
     * @throws DocumentOperationException if there is a problem doing the alignment
     */
    public static SequenceAlignmentDocument doAlignment(List<SequenceDocument> documents, final ProgressListener progress) throws DocumentOperationException{
        // Not preceded by checkImplementationSet, unlike the import and export methods below.
        return implementation.doAlignment(documents, progress);
    }

    /**
     * This will import a file that has been exported from Geneious, normally this will be the results of {@link #exportDocumentsInGeneiousFormat}.   This can be
     * used to import files off the clipboard.
     * @param file a File to import.
     * @param progressListener provides progress feedback.  may be null
     * @return A list of the imported documents
     * @throws IOException If there is a problem import the file
     */
    public static List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Fails with a descriptive IllegalStateException before any use of the file when the
        // implementation is not set.
        checkImplementationSet();
        return implementation.importDocuments(file, progressListener);
    }

    /**
     * This will import a file from a location in a file system into a particular target for managed importing of documents.  
     *
     * For example, this could be used to import documents from a BioSQL database into geneious. Currently only importers that have
     * a single FileType are supported.
     *
     * @param file a File to import
     * @param targetDatabase the target location for the import
     * @param progressListener provides progress feedback.  may be null
     * @return A list of the imported documents
     * @throws IOException If there is a problem import the file
     * @throws DocumentImportException If there was a problem parsing the file.
     */
    public static List<AnnotatedPluginDocument> importDocumentsToDatabase(final File file, WritableDatabaseService targetDatabase, ProgressListener progressListener) throws DocumentImportException, IOException {
        // Fails with a descriptive IllegalStateException when the implementation is not set.
        checkImplementationSet();
        return implementation.importDocumentsToDatabase(file, targetDatabase , progressListener);
    }


    /**
     * This will take a list of documents and exports them in an internal Geneious format.  If you need to import the file later the easy way to
     * do this is to use {@link #importDocuments}.  This could be used to export things to a Geneious compatible format on the clipboard.
     * @param file the File to export to.
     * @param wrapDocumentsInSequenceList not used
     * @param documents the List of documents to export
     * @throws IOException f there is a problem writing to the file
     */
    public static void exportDocumentsInGeneiousFormat(File file, boolean wrapDocumentsInSequenceList, AnnotatedPluginDocument... documents) throws IOException{
        // The implementation must be set before the export is attempted.
        checkImplementationSet();
        // The boolean parameter is ignored, and an empty progress listener is passed, so this
        // overload reports no progress.
        ProgressListener p = ProgressListener.EMPTY;
        implementation.exportDocumentsInGeneiousFormat(file, p, documents);
    }

    /**
     * This will take a list of documents and exports them in an internal Geneious format.  If you need to import the file later the easy way to
     * do this is to use {@link #importDocuments}.  This could be used to export things to a Geneious compatible format on the clipboard.
     * @param file the File to export to.
     * @param progressListener provides progress feedback.  may be null
     * @param documents the List of documents to export
     * @throws IOException f there is a problem writing to the file
     */
    public static void exportDocumentsInGeneiousFormat(File file, ProgressListener progressListener, AnnotatedPluginDocument... documents) throws IOException{
        // Unlike the other overload, this passes the caller's listener through, which may be null.
        checkImplementationSet();
        implementation.exportDocumentsInGeneiousFormat(file, progressListener, documents);
    }

    /**
     * Package-private and checked first, so a call without an implementation fails with the
     * IllegalStateException message.
     */
    static void waitForGeneiousServiceInitializationToComplete() {
        checkImplementationSet();
        implementation.waitForGeneiousServiceInitializationToComplete();
    }


    /**
     * Stays null until setImplementation runs. The unchecked methods rely on it being set by then.
     */
    private static Implementation implementation = null;

    /**
     * Rejects a null argument with an IllegalArgumentException. A non-null argument replaces any
     * implementation set earlier, and no synchronization is applied.
     */
    static void setImplementation(Implementation implementation) {
        if(implementation == null) {
            throw new IllegalArgumentException("implementation already set");
        }
        PluginUtilities.implementation = implementation;
    }

    /**
     * Called only by the import, export and wait methods. The other methods dereference the field
     * directly.
     */
    private static void checkImplementationSet() {
        if(implementation == null) {
            // The two string literals are joined with no space between "running" and "(or".
            throw new IllegalStateException("PluginUtilities can only be called when Geneious is running" +
                    "(or you may be able to use ApplicationInitializer.initialize(), or call setImplementation() yourself).");
        }
    }

    /**
     * This will return the class object for the string given.  This will try to load the class by name in the same way
     * as the XMLSerializer would.  This is the preferred way in Geneious to convert strings to classes.
     * @param className
     * @return The class
     * @throws ClassNotFoundException if the class cannot be found.
     * @see com.nordedex.geneious.publicapi.documents.XMLSerializer
     */
    public static Class getClass(String className) throws ClassNotFoundException{
        // Resolves the name through XMLSerializer.forName, so names resolve the same way they do
        // during deserialization.
        return com.nordedex.geneious.publicapi.documents.XMLSerializer.forName(className);
    }

    /**
     * @return A list of all the GeneiousServices that have been defined by all the GeneiousPlugins
     */

    public static List<GeneiousService> getGeneiousServices(){
        // Unchecked delegation, so the implementation must be set first.
        return implementation.getGeneiousServices();
    }

    /**
     * Varargs wrapper around the array-taking implementation method.
     */
    static Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument... elements) {
        return implementation.getGeneiousRemoteServicesThatCanRunOperation(operation,elements);
    }
    
    /**
     * Returns null when no service has this identifier, per the interface documentation.
     */
    public static GeneiousService getGeneiousService(String serviceId) {
       return implementation.getGeneiousService(serviceId);
    }
    
    public static DocumentOperation getDocumentOperation(String id) {
        return implementation.getDocumentOperation(id);
    }

    /**
     * Builds the identifier as prefix, "_", the alphabet's toString value, then
     * "_with_sequence_type_in_name". For prefix "X" and an alphabet whose toString gives
     * "NUCLEOTIDE", the identifier is "X_NUCLEOTIDE_with_sequence_type_in_name".
     */
    public static DocumentOperation getAlignmentOperation(String namePrefix, SequenceDocument.Alphabet alphabet) {
        return getDocumentOperation(namePrefix + "_" + alphabet + "_with_sequence_type_in_name");
    }

    /**
     * Straight delegation, with no null or state check.
     */
    public static SequenceAnnotationGenerator getSequenceAnnotationGenerator(String id) {
        return implementation.getSequenceAnnotationGenerator(id);
    }
    
    /**
     * Straight delegation. The meaning of the extension format is left to the implementation.
     */
    public static DocumentFileImporter getDocumentFileImporter(String extension) {
        return implementation.getDocumentFileImporter(extension);
    }
    
    /**
     * Returns one exporter without checking it against any documents. Use exportDocuments when the
     * documents must match.
     */
    public static DocumentFileExporter getDocumentFileExporter(String extension) {
        return implementation.getDocumentFileExporter(extension);
    }

    /**
     * Unchecked delegation, so the implementation must be set first.
     */
    public static List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return implementation.getTreeViewerExtensionFactories();
    }

    /**
     * The varargs documents go to the implementation unchanged.
     */
    public static List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents) {
        return implementation.getDocumentViewerFactories(documents);
    }

    /**
     * Unchecked delegation, so the implementation must be set first.
     */
    public static List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return implementation.getWritableDatabaseServiceRoots();
    }

    /**
     * Shows up a dialog that allows the user to select searchable documents and then return them or's the currently selected documents.
     *
     * @param searchCache the DocumentSearchCache that the result will be cached to in the event that {@link DocumentSelectionOption.SearchResult} is returned.
     *                    Use null if caching is not required
     * @param currentDocuments a list of the currently selected documents.  It is okay if this is a list of length 0, however the currently selected documents may not
     *                         be null.
     * @param optionSelected The currently selected option in the dialog, this must not be null
     * @param searchFields The list of fields that are to be searched by the 'Search' option
     * @param enableSequenceSearch Whether the search should be allowed to search sequence
     * @param enableAnnotationSearch Whether the search should be allowed to search annotations
     * @return the documents selected
     */
    static DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(
            DocumentSearchCache searchCache,
            List<AnnotatedPluginDocument> currentDocuments,
            DocumentSelectionOption.FolderOrDocuments optionSelected,
            List<DocumentField> searchFields,
            boolean enableSequenceSearch, boolean enableAnnotationSearch, JComponent parentComponent) {
        // All arguments are forwarded unchanged. As documented above, currentDocuments and
        // optionSelected must not be null.
        return implementation.displayDocumentSearchDialog(searchCache, currentDocuments, optionSelected, searchFields, enableSequenceSearch, enableAnnotationSearch, parentComponent);
    }

    /**
     * Unchecked delegation, so the implementation must be set first.
     */
    public static List<GeneiousPlugin> getActiveGeneiousPlugins() {
        return implementation.getActiveGeneiousPlugins();
    }

    /**
     * @param operation The operation to get the plugin for
     * @return The plugin where the operation came from
     * @throws NullPointerException if operation is null
     * @throws IllegalArgumentException if the operation does not belong to an active plugin
     */
    public static GeneiousPlugin getPluginForDocumentOperation(DocumentOperation operation) {
        // Forwards to getPluginForOperation, whose name differs from this public method's.
        return implementation.getPluginForOperation(operation);
    }

    /**
     * @param assembler The assembler to get the plugin for
     * @return The plugin where the assembler came from
     * @throws NullPointerException if assembler is null
     * @throws IllegalArgumentException if the assembler does not belong to an active plugin
     */
    public static GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        // Throws IllegalArgumentException for an assembler that no active plugin owns, per the
        // documentation.
        return implementation.getPluginForAssembler(assembler);
    }

    /**
     * @param generator The sequence annotation generator to get the plugin for
     * @return The plugin where the sequence annotation generator came from
     * @throws NullPointerException if generator is null
     * @throws IllegalArgumentException if the assembler does not belong to an active plugin
     */
    public static GeneiousPlugin getPluginForSequenceAnnotationGenerator(SequenceAnnotationGenerator generator) {
        // Throws NullPointerException for a null generator and IllegalArgumentException when no
        // active plugin owns it, per the documentation.
        return implementation.getPluginForSequenceAnnotationGenerator(generator);
    }

    /**
     * Package-private. Grid operations in this package reach the implementation through this
     * method.
     */
    static void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, final AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, final Options options, final SequenceSelection selection, final DocumentOperation.OperationCallback operationCallback) throws DocumentOperationException {
        // All arguments, including the callback, are forwarded as given.
        implementation.runJobForGeneiousGridOperation(operation, annotatedDocuments, progress, options, selection, operationCallback);
    }

    /**
     * @return all the sequence viewer extension factories defined by the plugins
     */
    public static List<SequenceViewerExtension.Factory> getSequenceViewerExtensionFactories() {
        return implementation.getSequenceViewerExtensionFactories();
    }

    /**
     * @return the database folder importer with the given unique id, or null if there is none
     */
    public static DatabaseFolderImporter getDatabaseFolderImporter(String uniqueID) {
        return implementation.getDatabaseFolderImporter(uniqueID);
    }

    /** @return whether an operation is currently being configured for a script (workflow) */
    public static boolean isConfiguringScript() {
        return implementation.isConfiguringScript();
    }

    /** @return whether an operation is currently being run from a script (workflow) */
    public static boolean isRunningFromScript() {
        return implementation.isRunningFromScript();
    }

    /**
     * Asks the user for the name of a new subfolder of the given folder.
     *
     * @return the name, or null if the user canceled
     */
    public static String askUserForNewFolderName(WritableDatabaseService parentService, Dialog parentDialog) {
        return implementation.askUserForNewFolderName(parentService, parentDialog);
    }
}
