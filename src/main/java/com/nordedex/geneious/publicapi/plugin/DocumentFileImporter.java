package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * An extension point for adding a new file import format.
 * Implementation classes must have a public no-argument constructor.
 * <p/>
 * Override getOptions to display a popup dialog to the user when this format representing this importer is selected
 * in the open dialog.
 *
 */
public abstract class DocumentFileImporter {
    /**
     * The possible results for tentativeAutoDetect(File file, String extension)
     */
    public enum AutoDetectStatus {
        /**
         * Indicates that the file is definitely not compatible with the current format
         */
        REJECT_FILE,
        /**
         * Indicates that if no other DocumentFileImporter wants the file then the current format is the best guess
         */
        ACCEPT_FILE,
        /**
         * Indicates that more investigation is required
         */
        MAYBE
    }

    /**
     * Specifies the permissible file extensions.
     * Prepend each extension with a '.' example: { ".fasta", ".fas", ".fa"}
     *
     * @return a list of permissible extensions
     */
    public abstract String[] getPermissibleExtensions();

    /**
     * A human readable description of the type of file the current parser reads.
     * This need not match the name shown in the dialog box, but must be meaningful to
     * a technical user.
     * <p/>
     * Examples can include "Fasta", "Sequence (Single gene bank format)".
     *
     * @return Human readable description of the format
     */
    public abstract String getFileTypeDescription();

    /**
     * Start with the file extension and decide what to do.  See <code>arePermissibleExtensionsCaseSensitive()</code>
     * <p/>
     *
     * @param file      the file to detect if the file is in the parsers format or not
     * @param extension the tentative extension.
     * @return determines if the file is compatible.
     */
    public abstract AutoDetectStatus tentativeAutoDetect(File file, String extension);

    /**
	 * Returns a Options object with all the options required for this importer.
	 * If {@code files} is null, the Options returned shouldn't depend on them.
     *
     * @param files    The set of files input by the user. Can be null.
     * @param progressListener Show this to the user if you need to query remote databases etc.
     * @return An Options object if you need to collect options from the user, null otherwise.
     * @throws DocumentImportException if the import operation should be aborted or cannot proceed
     */
    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {
        // Null means no options are collected from the user.
        return null;
    }

    /**
	 * Imports the documents in the given file, adding each one through the callback.
	 *
     * @param file             The file to be imported.
     * @param importCallback   a callback to actually add the annotated documents to the database
     * @param progressListener a progressListener that should be updated for the progress of the import operation.
     * @throws IOException the operation can cause an exception if there is an IO problem.
     * @throws DocumentImportException if the import fails in some specific way you wish to communicate to the user
     */
    public abstract void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException;

    /**
     * Import with the options that were specified by the user. By default ignores the options and calls
     * importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener).
     *
     * @param options Options that were specified by the user on launch the import wizard.
     * @param file The file to be imported.
     * @param importCallback             a callback to actually add the annotated documents to the database
     * @param progressListener a progressListener that should be updated for the progress of the import operation.
     * @throws IOException the operation can cause an exception if there is an IO problem.
     * @throws DocumentImportException is the import has failed and may want to communicate a message back to the user.
     * @see #getOptions(java.util.List, ProgressListener)
     */
    public void importDocuments(Options options, File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The options are ignored by default. An importer that needs them must override this
        // overload.
        importDocuments(file, importCallback, progressListener);
    }

    /**
     * Implement this if your importer can take multiple files.  If you do then it is up to you to decide what
     * file to return as the primary one.  This should be the file that best corresponds to what the user
     * considers "One file".
     *
     * @param potentials the files that could be the primary file
     * @return the file from potentials that should be considered the primary file
     */
    public File getPrimaryFileForMultipleFileImporter(List<File> potentials) {
        // Null by default. Override it together with importDocumentsFromMultipleFiles.
        return null;
    }

    /**
     * Implement this method if you wish to make an importer that can import multiple files at the same time.
     * <p/>
     * By default this method throws an UnsupportedOperationException.  If you wish to use this method then
     * override getPrimaryFileForMultipleFileImporter
     *
     * @param files           the collection of files that were selected as part of this import
     * @param importCallback  a callback to actually add the annotated documents to the database
     * @param progressListener a listener that should be updated for the progress of the import operation.
     * @throws IOException             the operation may cause an IOException
     * @throws DocumentImportException if the user should be notified that the import failed in some way.
     */
    public void importDocumentsFromMultipleFiles(List<File> files, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Throws unless overridden. Because importDocumentsFromMultipleFilesReturningUnimported
        // calls this by default, that method also throws unless one of the two is overridden.
        throw new UnsupportedOperationException();
    }

    /**
     * Imports the given files and returns those that were not imported.
     * By default calls importDocumentsFromMultipleFiles and returns an empty list.
     *
     * @param options          the options from the import wizard if required
     * @param files            the list of files to import
     * @param callback         a callback for each document that is to be imported.
     * @param progressListener a listener that should be updated for the progress of the import operation.
     * @return a list of files that can not be imported by this document importer
     */
    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> files, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The options are not passed on. An importer that needs them here must override this
        // method.
        importDocumentsFromMultipleFiles(files, callback, progressListener);
        // The empty list reports every file as imported. An importer that can skip files must
        // override this method to return them. The list is immutable, so callers cannot add to it.
        return Collections.emptyList();
    }

    /**
     * A callback through which an importer adds the documents it creates.
     * You should call one of the addDocument methods for each document you would like to appear as a result of this import.
     */
    public static abstract class ImportCallback {
        /**
         * Adds the given document.
         *
         * @param document the document to add.
         * @return the AnnotatedPluginDocument corresponding to the added document.
         */
        public abstract AnnotatedPluginDocument addDocument(PluginDocument document);

        /**
         * Adds the given annotated document.
         *
         * @param annotatedPluginDocument the document to add.
         * @return the annotated document that was added.
         */
        public abstract AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument);

        /**
         * By default delegates to addDocument(AnnotatedPluginDocument).
         *
         * @param document        the annotated plugin document to add.
         * @param progressListener a ProgressListener that you should update to indicate the progress of the add.
         * @return the annotated plugin document that was added.
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) {
            // The progress listener is ignored by default, so progress is not reported unless a
            // subclass overrides this.
            return addDocument(document);
        }

        /**
         * By default ignores the progress listener and the string and delegates to addDocument(AnnotatedPluginDocument).
         *
         * @param document        the annotated plugin document to add.
         * @param progressListener a ProgressListener that you should update to indicate the progress of the add.
         * @param name             an additional string for the add.
         * @return the annotated plugin document that was added.
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, ProgressListener progressListener, String name) {
            // The listener and the name are both dropped by default. Only the document reaches the
            // single-argument add.
            return addDocument(document);
        }

        /**
         * Returns false by default.
         *
         * @param reasonForFailure the string passed by the importer
         * @return false by default.
         */
        public boolean addNucleotideSequenceNameOnFirstPass(String reasonForFailure){
            // Returns false by default, whatever reason string is passed.
            return false;
        }

    }


    /**
	 * A unique identifier for this plugin. Will never be exposed to users. Defaults to the class name.
	 *
	 * @return A globally unique ID.
	 */
	public String getUniqueId() {
		// The ID is the class name, so renaming or moving the class changes it.
		return getClass().getName();
	}

    /**
	 * Indicates that the importer is Pro only.
	 *
	 * @return false by default.
	 * @deprecated  this method is unsupported.
	 */
    @Deprecated
    public boolean isProOnly() {
        return false;
    }

    /**
     * @return true if the extension is case sensitive, false otherwise.  Case sensitivity is not checked by default.
     */
    public boolean arePermissibleExtensionsCaseSensitive(){
        // Returns false by default. Override it to make the permissible extensions case sensitive.
        return false;
    }

    /**
     * Whether this importer reads files compressed with the given method itself. If not, such files
     * are decompressed before they are passed to it.
     *
     * @return false by default.
     */
    public boolean supportsCompression(com.nordedex.geneious.publicapi.utilities.CompressionUtilities.CompressionMethod method) {
        return false;
    }
    
    /**
     * Whether the documents this importer passes to its callback may be added to the database from a
     * background thread.
     *
     * @return false by default.
     */
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return false;
    }
}
