/*
 * Registers a plugin that gives the host four file importers (sequences, alignments, contigs and
 * aggregate archives), two database-folder importers and two document operations. Each getter
 * builds new instances on every call, and the class keeps no mutable state. File importers come
 * from a static factory that the instance getter delegates to.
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

public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin {

    private static final String VECTOR_NTI_NAME = "Vector NTI";
    public static final String POINT_LIGATION_ID = "PointLigation";


    public String getDescription() {
        return "Provides Vector NTI import";
    }

    public String getName() {
        return "Vector NTI importer";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        operations.add(new VNTIDatabaseImportOperationWrapper());
        // The display name is built from VECTOR_NTI_NAME, giving "Vector NTI Operation". The
        // operation is registered under the public POINT_LIGATION_ID constant, so other code can
        // refer to the same id.
        operations.add(new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION_ID));
        // Passing a presized array lets toArray fill and return that array. The list order, with
        // the database import wrapper first, is the order the host receives.
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    public String getVersion() {
        return "2026.1.1";
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return createDocumentFileImporters();
    }

    /**
     * Being static, this lets other code get the same importer set without a plugin instance. Each
     * call returns four new importers in a fixed order.
     */
    public static DocumentFileImporter[] createDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }

    @Override
    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        // Returns fresh instances on each call, like the other getters, so no importer object is
        // shared between calls.
        return new DatabaseFolderImporter[] {
                new VNTIExpressDatabaseImporter(),
                new VNTIAdvanceDatabaseImporter()
        };
    }

}
