/*
 * Adapts the importer in com.nordedex.importers to the Geneious DocumentFileImporter API by
 * forwarding extension, description, auto-detection and import calls to one held instance; only
 * the unique id is answered here rather than forwarded.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * A wrapper class for the general ClustalDocumentImporter, exposing it
 * as a Geneious DocumentFileImporter.
 */
public class ClustalDocumentImporter extends DocumentFileImporter {

    /**
     * One delegate is created with each wrapper and reused for every forwarded call.
     */
    com.nordedex.importers.ClustalDocumentImporter importer 
        = new com.nordedex.importers.ClustalDocumentImporter();

    public String[] getPermissibleExtensions() {
        return importer.getPermissibleExtensions();
	}

	public String getFileTypeDescription() {
        return importer.getFileTypeDescription();
	}

	@Override
	public String getUniqueId() {
		// This fixed id string is returned directly, unlike the other members, which ask the
		// delegate.
		return "clustal";
	}

	@Override
	public AutoDetectStatus tentativeAutoDetect(File filename,
			String firstBitOfFile) {
        return importer.tentativeAutoDetect(filename, firstBitOfFile);
	}

    public void importDocuments(File file, ImportCallback callback, ProgressListener progress)
            throws IOException, DocumentImportException {
        // Exceptions thrown by the delegate reach the caller unchanged, with no wrapping.
        importer.importDocuments(file, callback, progress);
    }
	

}
