/*
 * Registers the Vector NTI import features with the host plugin framework. It supplies four file
 * importers for sequences, alignments, contigs and aggregate archives, two database folder
 * importers, and two document operations. Each getter builds fresh instances on every call, so no
 * state is shared between calls or with the plugin object.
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

@SuppressWarnings("UnusedDeclaration")
public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin {

    private static final String VECTOR_NTI_NAME = "Vector NTI";
    /**
     * Public so other code can pass the same identifier; here it is the second argument of the
     * point ligation operation.
     */
    public static final String POINT_LIGATION = "PointLigation";


    public String getDescription() {
        return "Provides Vector NTI import";
    }

    public String getName() {
        return "Vector NTI importer";
    }

    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        operations.add(new VNTIDatabaseImportOperationWrapper());
        // The display name is assembled by concatenation, giving "Vector NTI Operation".
        operations.add(new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION));
        // A zero-length array argument lets toArray allocate a result of the correct size, here
        // two elements.
        return operations.toArray(new DocumentOperation[0]);
    }

    public String getVersion() {
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return createDocumentFileImporters();
    }

    /**
     * Static so the same importer set can be obtained without a plugin instance; every call
     * returns new importer objects in a fixed order.
     */
    public static DocumentFileImporter[] createDocumentFileImporters() {
        return new DocumentFileImporter[] {new VectorNtiSequenceImporter(), new VectorNtiAlignmentImporter(), new VectorNtiContigImporter(), new VectorNtiAggregateArchiveImporter()};
    }

    @Override
    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        // New instances are created on each call.
        return new DatabaseFolderImporter[]{new VNTIExpressDatabaseImporter(), new VNTIAdvanceDatabaseImporter()};
    }
}
