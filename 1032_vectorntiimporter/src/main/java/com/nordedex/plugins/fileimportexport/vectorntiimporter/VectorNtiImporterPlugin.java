/*
 * Registers Vector NTI support with the host by handing it fresh instances of its components on
 * request: two document operations, four document file importers and two database folder
 * importers. The file importer set comes from a static factory, so code without a plugin instance
 * can build the same set.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter.VectorNtiAlignmentImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter.VectorNtiContigImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VNTIAdvanceDatabaseImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VNTIDatabaseImportOperationWrapper;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VNTIExpressDatabaseImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VectorNtiAggregateArchiveImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter.VectorNtiSequenceImporter;
import com.nordedex.plugins.pointligation.PointLigationOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin class for VectorNTI importer.
 */
public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin {
    private static final String VECTOR_NTI_NAME = "Vector NTI";
    /**
     * Public, and passed as the second constructor argument of the ligation operation, alongside
     * the label "Vector NTI Operation".
     */
    public static final String POINT_LIGATION = "PointLigation";

    public String getDescription() {
        return "Provides Vector NTI import";
    }

    public String getName() {
        return "Vector NTI importer";
    }

    public DocumentOperation[] getDocumentOperations() {
        // A new list and new operation objects are built on every call, so callers never share
        // operation instances.
        List<DocumentOperation> list = new ArrayList<DocumentOperation>();
        list.add(new VNTIDatabaseImportOperationWrapper());
        list.add(new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION));
        // The zero-length array only supplies the element type, and toArray returns a new array
        // sized to the list's two entries.
        return list.toArray(new DocumentOperation[0]);
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Delegates to the static factory so the instance path and the static path yield the same
        // four importers.
        return createDocumentFileImporters();

    }

    /**
     * Static and stateless, so each call returns a new array of new importer objects.
     */
    public static DocumentFileImporter[] createDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new VectorNtiSequenceImporter(), new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }

    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        // Like the other getters, builds new importers on each call.
        return new DatabaseFolderImporter[]{new VNTIExpressDatabaseImporter(), new VNTIAdvanceDatabaseImporter()};
    }
}
