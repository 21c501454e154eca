package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.File;
import java.io.IOException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * An extension point for adding a new file export format.
 * Implementation classes must have a public no-argument constructor.
 * <p/>
 * Implement the getOptions method to display an options popup dialog to the user when this export format
 * is selected
 *
 */
public abstract class DocumentFileExporter {
    /**
     * A human readable description of the type of file this exporter exports to.
     * This need not match the name shown in the dialog box, but must be meaningful to
     * a technical user.
     * <p/>
     * Examples can include "Fasta", "Text(Tab delimited)".
     *
     * @return Human readable description of the format
     */
    public abstract String getFileTypeDescription();

    /**
     * A default extension that the Exporter files should end with.
     * IMPORTANT : This string should not include the .extension part.
     *
     * @return default extension for the exported file.
     */
    public abstract String getDefaultExtension();

    /**
     * An array of selection signatures that describe what documents this DocumentFileExport can handle
     *
     * @return the signatures
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Exports the given documents to file.
     * @param file    the file to export to
     * @param documents the documents that this exporter should export. This is guaranteed to be a subset of the documents matched by your {@link DocumentFileExporter#getSelectionSignatures()} method
     * @param progressListener the listener that should be updated for the progress of the export operation.
     * @throws IOException if an error condition occurs.
     */
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Throws unless a subclass overrides it. The AnnotatedPluginDocument overload loads every
        // document and then calls this one, so a subclass must override at least one of the two
        // export methods.
        throw new UnsupportedOperationException("A DocumentFileExporter must implement one of the export methods.");
    }

    /**
     * Exports the given documents to file.
     * By default loads each document and passes them to the PluginDocument version of this method.
     *
     * @param file    the file to export to
     * @param documents the documents that this exporter should export. This is guaranteed to be a subset of the documents matched by your {@link DocumentFileExporter#getSelectionSignatures()} method
     * @param progressListener the listener that should be updated for the progress of the export operation.
     * @throws IOException if an error condition occurs.
     */
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Progress is split evenly: the first half covers loading the documents and the second
        // half covers the export itself.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.5, 0.5);
        // One equal subtask per document. With 4 documents, each load gets 1/4 of the first half,
        // which is 1/8 of the total.
        CompositeProgressListener listenerForGetDocument = new CompositeProgressListener(compositeProgressListener, documents.length);
        PluginDocument[] pluginDocuments = new PluginDocument[documents.length];
        for (int i = 0; i < documents.length; i++) {
            listenerForGetDocument.beginSubtask("Loading document " + (i + 1) + " of " + documents.length);
            // Load failures are raised as IOException. All documents are loaded before any export
            // starts, so one failed load stops the export before anything is written.
            pluginDocuments[i] = documents[i].getDocumentOrThrow(true, listenerForGetDocument, IOException.class);
        }
        // Moves progress to the second half before the listener is handed to the export.
        compositeProgressListener.beginNextSubtask();
        export(file, pluginDocuments, compositeProgressListener, options);
    }

    /**
	 * A list of options for the export operation to file. By default, no extra options are expected
	 *
	 * @param documents the selected documents to export
	 * @return Options for the export operation. Null if not needed.
	 */
	public Options getOptions(AnnotatedPluginDocument[] documents) {
		return null;
	}

	/**
	 * A list of options for the export operation to file. By default, uses the implementation of getOptions(AnnotatedPluginDocument[] documents) on the first document only.
	 *
	 * @param documents the selected documents to export
	 * @return Options for the export operation. This should not vary depending on the document selection. Return Null if not needed.
	 */
	public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documents) {
		// Only the first document is used. An empty array throws ArrayIndexOutOfBoundsException
		// here.
		return getOptions(new AnnotatedPluginDocument[]{documents[0]});
	}

    /**
     * Overriding this method to return false indicates that export of the given documents can occur without loss of information.
     *
     * @return true if information may be discarded on export
     */
    public boolean mayDiscardInformation() {
        return true;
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
	 * @return true if this is a Pro Only export file type.
	 * @deprecated No longer used
	 */
	@Deprecated
    public boolean isProOnly() {
		return false;
	}
}
