package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Import a document into Geneious.
 */
public abstract class DocumentFileImporter {

    /**
     * Return the array of permissible file extensions as Strings,
     * for example "gb", "DNA", "fas".  Don't include the leading dot character.
     * <p>
     * Override {@link #getPrimaryFileForMultipleFileImporter(List)} to implement this importer as a multi-file import.
     */
    public abstract String[] getPermissibleExtensions();
    
    /**
     * Returns a description of what this plugin imports,
     * for example "Sequence Alignment".
     */
    public abstract String getFileTypeDescription();

    /**
     * Indicates whether {@link #getPermissibleExtensions()} are case sensitive.  The default is false
     *
     * @return True if the permissible extensions are case sensitive (true would mean that .gb and .GB and .Gb
     * are all considered different extensions)
     */
    public boolean arePermissibleExtensionsCaseSensitive() {
        // With the default, "gb", "GB" and "Gb" are all treated as one extension.
        return false;
    }

    /**
     * Three-way result of a quick format guess; MAYBE leaves the final decision to an actual
     * import attempt.
     */
    public enum AutoDetectStatus {

        /** indicates that the document is definitely not in the
         * correct format.
         */
        REJECT_FILE,
        /** indicates that the document is accepted by this importer.
         */
        ACCEPT_FILE,
        /** indicates that the document might be in the correct
         *  format but what is returned is not definitive
         */
        MAYBE
    }

    /**
     * The AutoDetect might be MAYBE, in which case the document
     * <b>might</b> be accepted by this document importer.
     *
     * @param file the <code>File</code> object representing the
     * document's location on disk.
     *
     * @param fileName the file name
     *
     * @return AutoDetectStatus indicating the probable result for this
     * document.
     */
    public abstract AutoDetectStatus tentativeAutoDetect(File file,
        String fileName);

    /**
     * Imports documents from the specified file.
     *
     * @param file the file to import.
     *
     * @param callback where the results of this method should be sent.
     *                 One of the <code>addDocument</code> methods of
     *                 {@link ImportCallback} will be called for each new
     *                 document that should be imported.
     * @throws java.io.IOException if reading the file fails.
     *
     * @throws DocumentImportException if an error occurred that should be
     * reported to the user.
     */
    public abstract void importDocuments(File file,
                                         ImportCallback callback,
                                         ProgressListener progress) throws IOException, DocumentImportException;

    /**
     * An ImportCallback is passed to the
     * {@link #importDocuments(java.io.File, com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback, jebl.util.ProgressListener)}
     * of a {@link DocumentFileImporter} to receive the imported documents.
     */
    public static abstract class ImportCallback {
        /**
         * Adds a document into Geneious.
         *
         * @param document
         *         - The document to be added.
         * @return The Annotated document added.
         */
        public abstract AnnotatedPluginDocument addDocument(PluginDocument document);

         /**
          * Adds a document into Geneious.
          *
          * @param annotatedDocument
          *          The document to be added
          * @return  The AnnotatedDocument added.
          */
        public abstract AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument);

        /**
         * Adds a document into Geneious. By default delegates to {@link #addDocument(AnnotatedPluginDocument)}.
         *
         * @param annotatedDocument
         *          The document to be added
         * @param progressListener the progress listener to which progress will be reported
         * @return  The AnnotatedDocument added.
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) {
            // The progress listener is ignored by default, so progress is reported only when a
            // subclass overrides this.
            return addDocument(annotatedDocument);
        }

        /**
         * Adds a document into Geneious. By default delegates to {@link #addDocument(AnnotatedPluginDocument)}.
         *
         * @param annotatedDocument
         *            The document to be added
         * @param progressListener
         *            the progress listener to which progress will be reported
         * @param description of the AnnotatedDocument size
         * @return The AnnotatedDocument added.
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, String description) {
            // Both the progress listener and the description are ignored by default.
            return addDocument(annotatedDocument);
        }

        /**
         * Reports a nucleotide sequence name on the first pass of an import.
         *
         * @param name the sequence name
         * @return false by default
         */
        public boolean addNucleotideSequenceNameOnFirstPass(String name) {
            // Returns false by default, so the name is not recorded unless a subclass overrides
            // this.
            return false;
        }
    }

    /**
     * @return true if this importer should only be supported in GeneiousPro. Returns false by default.
     */
    public boolean isProOnly() {
        return false;
    }

    /**
     * Override this method to return the file that should be treated as the primary file, and then open.
     *
     * @param matchedFiles A list of files from the import locations with an extension that matches
     * {@link #getPermissibleExtensions()} and which match this files type
     * @return The file that should be treated as the primary file, and then opened
     */
    public File getPrimaryFileForMultipleFileImporter(List<File> matchedFiles){
        // A null result means this importer does not take part in multi-file import.
        return null;
    }



    /**
     * Imports documents from multiple files. The default implementation throws an {@link UnsupportedOperationException}.
     *
     * @param matchedFiles The files that match this file type
     * @param callback callback used to add documents
     * @param progress progress listener to use
     * @throws java.io.IOException
     * @throws DocumentImportException
     */
    public void importDocumentsFromMultipleFiles(List<File> matchedFiles, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException{
        // Must be overridden whenever getPrimaryFileForMultipleFileImporter returns non-null;
        // otherwise multi-file import fails here.
        throw new UnsupportedOperationException();
    }

    /**
     * A unique ID for this importer.
     *
     * @return The name of the class by default.
     */
    public String getUniqueId() {
        // Defaults to the class name, so renaming or moving the class changes the ID.
        return getClass().getName();
    }
}
