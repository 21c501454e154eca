/*
 * Registers the Endnote import and export with the host plugin framework. One importer reads
 * Endnote XML files. One exporter, defined inline, writes any selection of publication documents
 * through Endnote8Exporter. The remaining methods report the plugin's name, description, version
 * and the API range it accepts.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class EndnotePlugin extends NordedexGeneiousPlugin {

    public DocumentFileImporter[] importers = new DocumentFileImporter[] {
            new Endnote8Importer(),
    };
	public DocumentFileExporter[] exporters = new DocumentFileExporter[] {
			new DocumentFileExporter() {

				// Enables export for a selection of one or more publication documents, with no
				// upper limit.
				public DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
						new DocumentSelectionSignature(
								PublicationDocument.class, 1, Integer.MAX_VALUE
						)
				};

				public String getFileTypeDescription() {
					return "Endnote 8.0";
				}

				public String getDefaultExtension() {
					return ".xml";
				}

				public DocumentSelectionSignature[] getSelectionSignatures() {
					return selectionSignatures;
				}

				// The export options are not passed on. Writing and progress are left to
				// Endnote8Exporter, and any IOException from it propagates to the caller.
				public void export(File saveTo, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
					Endnote8Exporter.export(saveTo, documents, progressListener);
				}
			}
	};

    public String getName() {
        return "Endnote";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
		return exporters;
	}

    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }

}
