package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * This class allows you to interact with the Geneious system.
 */
public final class PluginUtilities {

    private PluginUtilities(){}//no constructor for you.

    /**
     * Convenience method to find the instances of SequenceAnnotationGenerators registered with Geneious.
     *
     * @return the instances of them.
     */
    public static List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        // Requires setImplementation to have been called. There is no check here, as in the other
        // plain delegates below, so an unset implementation surfaces as a NullPointerException.
        return implementation.getSequenceAnnotationGenerators();
    }

    /**
     * Convenience method to find the instances of DocumentOperations registered with Geneious.
     *
     * @return the instances of them.
     */
    public static List<DocumentOperation> getDocumentOperations() {
        return implementation.getDocumentOperations();
    }

    public static DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        return implementation.getCategoryOperation(category);
    }

    /**
     * Convenience method to find the instances of SequenceGraphFactories registered with Geneious.
     *
     * @return The instances of them
     */
    public static List<SequenceGraphFactory> getSequenceGraphFactories() {
        return implementation.getSequenceGraphFactories();
    }

    public static List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return implementation.getTreeViewerExtensionFactories();
    }

    /**
     * Convenience method to find the instances of DocumentViewerFactory registered with Geneious.
     *
     * @return the instances of them.
     */
    public static List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents) {
        return implementation.getDocumentViewerFactories(documents);
    }

    /**
     * Convenience method to get the GeneiousService associated with this unique id.
     *
     * @param uniqueID the id of the GeneiousService desired.
     * @return the GeneiousService, if registered, null if it is not.
     */
    public static GeneiousService getGeneiousService(String uniqueID) {
        return implementation.getGeneiousService(uniqueID);
    }

    /**
     * Convenience method to get the DocumentOperation associated with this unique id.
     *
     * @param uniqueID the id of the DocumentOperation desired.
     * @return the DocumentOperation, if registered, null if it is not.
     */
    public static DocumentOperation getDocumentOperation(String uniqueID) {
        return implementation.getDocumentOperation(uniqueID);
    }

    /**
     * Convenience method to get the SequenceAnnotationGenerator associated with this unique id.
     *
     * @param uniqueID the id of the SequenceAnnotationGenerator desired.
     * @return the SequenceAnnotationGenerator, if registered, null if it is not.
     */
    public static SequenceAnnotationGenerator getSequenceAnnotationGenerator(String uniqueID) {
        return implementation.getSequenceAnnotationGenerator(uniqueID);
    }

    /**
     * Convenience method to get the DocumentFileImporter associated with this unique id.
     *
     * @param uniqueID the id of the DocumentFileImporter desired.
     * @return the DocumentFileImporter, if registered, null if it is not.
     */
    public static DocumentFileImporter getDocumentFileImporter(String uniqueID) {
        return implementation.getDocumentFileImporter(uniqueID);
    }

    /**
     * Convenience method to get the DocumentFileExporter associated with this unique id.
     *
     * @param uniqueID the id of the DocumentFileExporter desired.
     * @return the DocumentFileExporter, if registered, null if it is not.
     */
    public static DocumentFileExporter getDocumentFileExporter(String uniqueID) {
        return implementation.getDocumentFileExporter(uniqueID);
    }

    /**
     *
     * @return The GeneiousServices registered by Geneious and other plugins.
     */
    public static List<GeneiousService> getGeneiousServices() {
        return implementation.getGeneiousServices();
    }
    
    /**
     * Returns the WritableDatabaseServices as they appear in top level of Service Tree in root node.
     * This does not return ALL WritableDatabaseServices and will not include child services.
     * See also {@link AnnotatedPluginDocument#getDatabaseReferenceName()}
     * @return list of the root WritableDatabaseServices as they appear in the service tree
     */
    public static List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return implementation.getWritableDatabaseServiceRoots();
    }

    /**
     * The host supplies this through setImplementation. Every static method in this class forwards
     * to it.
     */
    static interface Implementation {

        List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators();
        SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequenceList, ProgressListener progressListener) throws DocumentOperationException;

        void exportDocumentsInGeneiousFormat(File exportFile, boolean exportAsZip, AnnotatedPluginDocument[] annotatedPluginDocuments) throws IOException;

        List<AnnotatedPluginDocument> importDocuments(File importFile, ProgressListener progressListener) throws IOException, DocumentImportException;

        GeneiousService getGeneiousService(String uniqueID);
        List<GeneiousService> getGeneiousServices();

        List<DocumentFileExporter> getDocumentFileExporters();

        List<DocumentFileImporter> getDocumentFileImporters();

        List<SequenceGraphFactory> getSequenceGraphFactories();

        List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories();

        List<DocumentOperation> getDocumentOperations();
        DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category);
        DocumentOperation getDocumentOperation(String uniqueID);
        SequenceAnnotationGenerator getSequenceAnnotationGenerator(String uniqueID);

        DocumentFileImporter getDocumentFileImporter(String uniqueID);
        DocumentFileExporter getDocumentFileExporter(String uniqueID);

        List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents);

        void waitForGeneiousServiceInitializationToComplete();

        List<WritableDatabaseService> getWritableDatabaseServiceRoots();

        void addWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener);
        void removeWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener);
    }
    
    /**
     * Notify when Geneious's root {@link WritableDatabaseService}s are added or removed.
     */
    public static abstract class WritableDatabaseServicesListener {
        
        /**
         * @param writableDatabaseService service that was added to the Nav Tree
         * see also {@link #getWritableDatabaseServiceRoots()}
         */
        public void serviceAdded(WritableDatabaseService writableDatabaseService){};
        
        /**
         * @param writableDatabaseService service that was removed from the Nav Tree
         * see also {@link #getWritableDatabaseServiceRoots()}
         */
        public void serviceRemoved(WritableDatabaseService writableDatabaseService){}
        
    }
    
    /**
     * @param listener to be notified of changes to {@link WritableDatabaseService}s that 
     * appear in top level of Service Tree in root node
     */
    public static void addWritableDatabaseServiceRootListener(
            WritableDatabaseServicesListener listener) {
        implementation.addWritableDatabaseServiceRootListener(listener);
    }
    
    /**
     * @param listener to be removed from the notifications for changes to 
     * {@link WritableDatabaseService}s that appear in top level of Service Tree in root node
     */
    public static void removeWritableDatabaseServiceRootListener(
            WritableDatabaseServicesListener listener) {
        implementation.removeWritableDatabaseServiceRootListener(listener);
    }

    /**
     * Aligns the supplied list of sequences.
     *
     * @param sequenceList the sequence documents to align.
     * @param progressListener a listener for progress.
     * @return An alignment document containing their sequences.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if the alignment fails.
     */
    public static SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequenceList, ProgressListener progressListener) throws DocumentOperationException {
        return implementation.doAlignment(sequenceList, progressListener);
    }

    /**
     * @param importFile the file to import
     * @param progress allows the calling program to get an idea of the progress of the import.
     * @return the imported list of AnnotatedPluginDocuments that were in the file.
     * @throws java.io.IOException If something went wrong.
     * @throws DocumentImportException if the document could not be imported
     */
    public static List<AnnotatedPluginDocument> importDocuments(File importFile, ProgressListener progress) throws IOException, DocumentImportException {
        // The check turns a missing implementation into an IllegalStateException that says how to
        // provide one.
        assertImplementationValid();
        return implementation.importDocuments(importFile, progress);
    }

    /**
     * Export a list of documents into a Geneious file
     *
     * @param exportFile The file to export to
     * @param exportAsZip if true the exported file is compressed
     * @param annotatedPluginDocuments Documents to be exported. The annotations will be included in the exported document file
     * @throws IOException if something went wrong.
     */
    public static void exportDocumentsInGeneiousFormat(File exportFile, boolean exportAsZip, AnnotatedPluginDocument... annotatedPluginDocuments) throws IOException {
        assertImplementationValid();
        implementation.exportDocumentsInGeneiousFormat(exportFile, exportAsZip, annotatedPluginDocuments);
    }

    /**
     * Waits until all the registered GeneiousServices have been instantiated and initialized.
     */
    static void waitForGeneiousServiceInitializationToComplete() {
        // This is package-private and blocks until every registered service has been instantiated
        // and initialized.
        assertImplementationValid();
        implementation.waitForGeneiousServiceInitializationToComplete();
    }

    private static Implementation implementation = null;

    /**
     * Null is rejected. Any non-null value replaces the previous implementation without a check.
     */
    static void setImplementation(Implementation implementation) {
        if(implementation == null) {
            throw new IllegalArgumentException("implementation already set");
        }
        PluginUtilities.implementation = implementation;
    }

    private static void assertImplementationValid() {
        if(implementation == null) {
            throw new IllegalStateException("PluginUtilities can only be called when Geneious is running(or you may be able to use ApplicationInitializer.initialize(), or call setImplementation() yourself).");
        }
    }

    /**
     * Classes are resolved through XMLSerializer.forName and not through Class.forName.
     */
    public static Class getClass(String className) throws ClassNotFoundException {
        return XMLSerializer.forName(className);
    }

    /**
     * @return All registered Importers
     */
    public static List<DocumentFileImporter> getDocumentFileImporters() {
        return implementation.getDocumentFileImporters();
    }

    /**
     * @return All registered Exporters
     */
    public static List<DocumentFileExporter> getDocumentFileExporters() {
        return implementation.getDocumentFileExporters();
    }

	/**
	 * A helper method to export documents.
	 * If there are multiple exporters with the same extension that match the given documents, it will pick the first one found.
	 *
	 * @param file The file to export to
	 * @param documentsToExport Documents to be exported
	 * @throws IOException if something went wrong.
     * @throws UnsupportedOperationException in the case there is no suitable exporter for these documents
     */
    public static void exportDocuments(File file, AnnotatedPluginDocument... documentsToExport) throws IOException, UnsupportedOperationException {
        // The list view is used only for matching selection signatures. The exporter itself
        // receives the original array.
        List<AnnotatedPluginDocument> documentsToExportList = Arrays.asList(documentsToExport);
        // The file's extension is lowercased and matched against each exporter's extension both as
        // given and with a leading dot. For example, "fasta" matches an exporter extension of
        // "fasta" or ".fasta".
        String extension = FileUtilities.getFileNameExtension(file).toLowerCase();
        List<DocumentFileExporter> exporters = getDocumentFileExporters();
        for (DocumentFileExporter exporter : exporters) {
            String e = exporter.getDefaultExtension();
            if(e.toLowerCase().equals(extension) || e.toLowerCase().equals("."+extension)) {
                // Exporters are tried in the order they are returned, and the first one whose
                // extension and selection signatures both match is used.
                if(DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), documentsToExportList)) {
                    // The exporter's own options are used with no user interaction, and progress
                    // is discarded through ProgressListener.EMPTY.
                    Options options = exporter.getOptions(documentsToExport);
                    exporter.export(file, documentsToExport, ProgressListener.EMPTY, options);
                    return;
                }
            }
        }
        // This is reached both when no exporter has the extension and when none of those exporters
        // accept the documents.
        throw new UnsupportedOperationException("No exporters found to export these documents to a format with extension " + extension);
    }
}
