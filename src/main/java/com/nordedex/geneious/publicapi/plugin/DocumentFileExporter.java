package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.File;
import java.io.IOException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Base class of all document exporters. Override this class to create a custom exporter.
 */
public abstract class DocumentFileExporter {

    /**
     * The human readable file type description, e.g.: "Sequence Alignment".
     *
     * @return The human readable file type description, e.g.: "Sequence Alignment".
     */
    public abstract String getFileTypeDescription();

    /**
     * The default file extension for the document.
     *
     * @return The default extension for the file with the dot already included, e.g.: ".fas".
     */
    public abstract String getDefaultExtension();

    /**
     * A list of signatures that this exporter can export.
     *
     * @return A list of signatures that this exporter can export.
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Exports the specified documents to the specified file. You must override this method or
     * {@link #export(java.io.File, com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], jebl.util.ProgressListener, Options)}.
     * The default implementation throws an {@link UnsupportedOperationException}.
     *
     * @param file The File to export to.
     * @param annotatedDocuments The PluginDocuments to export.
     * @param progressListener A progress listener for the operation.
     * @param options An instance of {@link #getOptions} passed in as the {@link com.nordedex.geneious.publicapi.plugin.Options} parameter to this method.
     * @throws java.io.IOException If the operation fails with an IO error.
     */
    public void export(File file, PluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
        // Reached only when a subclass overrides neither export method, so failing loudly here
        // marks the subclass as incomplete.
        throw new UnsupportedOperationException("A DocumentFileExporter must implement one of the export methods.");
    }

    /**
     * Exports the specified documents to the specified file.  This is a more convenient alternative to
     * {@link #export(java.io.File, com.nordedex.geneious.publicapi.documents.PluginDocument[], jebl.util.ProgressListener, Options)}
     * as it does the work of allocating subtasks for document loading.
     * <p/>
     * You must override either this method or {@link #export(java.io.File, com.nordedex.geneious.publicapi.documents.PluginDocument[], jebl.util.ProgressListener, Options)}.
     * Do not override both.
     *
     * @param file              The File to export to.
     * @param annotatedDocuments The AnnotatedPluginDocuments to export.
     * @param progressListener  A progress listener for the operation.
     * @param options           An instance of {@link #getOptions} passed in as the {@link com.nordedex.geneious.publicapi.plugin.Options} parameter to this method.
     * @throws java.io.IOException If the operation fails with an IO error.
     */
    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener,
                       Options options) throws IOException {
        // Splits progress evenly: the first half covers loading the documents and the second half
        // covers the subclass export.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.5, 0.5);
        // Gives each document an equal share of the loading half, e.g. 4 documents get 12.5% of
        // the total each.
        CompositeProgressListener listenerForDocs = new CompositeProgressListener(compositeProgressListener, annotatedDocuments.length);
        PluginDocument[] pluginDocuments = new PluginDocument[annotatedDocuments.length];
        for (int i = 0; i < annotatedDocuments.length; i++) {
            // The label counts from 1, so the first of 3 documents shows "Loading document 1 of
            // 3".
            listenerForDocs.beginSubtask("Loading document " + (i + 1) + " of " + annotatedDocuments.length);
            AnnotatedPluginDocument document = annotatedDocuments[i];
            // Load failures surface as IOException, which matches this method's throws clause and
            // needs no wrapping.
            pluginDocuments[i] = document.getDocumentOrThrow(true, listenerForDocs, IOException.class);
        }
        // Moves to the export half only after every document has loaded, so the loading half is
        // fully reported first.
        compositeProgressListener.beginNextSubtask();
        // Hands the loaded documents to the PluginDocument overload; if that overload is not
        // overridden, the call throws UnsupportedOperationException after all documents have been
        // loaded.
        export(file, pluginDocuments, compositeProgressListener, options);
    }

    /**
     * Get the options for an export to a file or directory. Implementing this method is optional.
     *
     * @param documents AnnotatedDocuments that are being exported.
     * @return An instance of a subclass of {@link com.nordedex.geneious.publicapi.plugin.Options} that will
     *         be passed to {@link #export(java.io.File, com.nordedex.geneious.publicapi.documents.PluginDocument[], jebl.util.ProgressListener, Options)} as the options parameter. May be null.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        // By default the options do not depend on the documents.
        return getOptions();
    }

    /**
     * Get the options for an export when no documents are given (e.g. from the command line).
     * Implementing this method is optional.
     *
     * @return the export options, or null (the default) if there are none.
     */
    public Options getOptions() {
        // A null result means the export runs without an options object.
        return null;
    }

    /**
     * Get the options for an export of multiple files. Returns getOptions(documents[0]) by default.
     *
     * @param documents AnnotatedDocuments that are being exported.
     * @return An instance of a subclass of {@link com.nordedex.geneious.publicapi.plugin.Options} that will
     *         be passed to {@link #export(java.io.File, com.nordedex.geneious.publicapi.documents.PluginDocument[], jebl.util.ProgressListener, Options)} as the options parameter. May be null.
     */
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documents) {
        // Only the first document is passed to getOptions, so batch options come from that
        // document alone; an empty array throws ArrayIndexOutOfBoundsException.
        return getOptions(new AnnotatedPluginDocument[] {documents[0]});
    }

    /**
     * @return True if files exported by this exporter may not contain all of the information contained in the selected
     *         documents, false otherwise. Default implementation returns true.
     */
    public boolean mayDiscardInformation() {
        // Defaults to true, so exporters claim to preserve everything only when they override
        // this.
        return true;
    }


    /**
     * A unique ID for this exporter.
     *
     * @return The name of the class is returned by default.
     */
    public String getUniqueId() {
        // The class name is unique per class, so two instances of the same exporter share one ID.
        return getClass().getName();
    }

    /**
     * @return true if this exporter should only be supported in GeneiousPro. Returns false by default.
     */
    public boolean isProOnly() {
        return false;
    }
}
