package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter.VectorNtiAlignmentImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.DatabaseImportOperation;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VectorNtiAggregateArchiveImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter.VectorNtiContigImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter.VectorNtiSequenceImporter;

public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getDescription() {
        return "Provides Vector NTI import";
    }

    @Override
    public String getName() {
        return "Vector NTI importer";
    }

    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    /**
     * The maximum is a single major version number, while the minimum is a full version string, so
     * "4.8" through any 4.x release are accepted.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Archive import is also offered as a document operation, separate from the file importers
        // below.
        return new DocumentOperation[]{new DatabaseImportOperation()};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return createFileImporters();
    }

    /**
     * Shared so that other code can get the same importers without a plugin instance; each call
     * builds new importer objects.
     */
    public static DocumentFileImporter[] createFileImporters() {
        return new DocumentFileImporter[]{new VectorNtiSequenceImporter(), new VectorNtiAlignmentImporter(), new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()};
    }

    /** The same as {@link #createFileImporters()}. */
    public static DocumentFileImporter[] createDocumentFileImporters() {
        return createFileImporters();
    }
}
