/*
 * Plugin entry point that tells the host application what this module contributes: four file
 * importers, two database-folder importers and two document operations. Each getter builds fresh
 * instances on every call, so the plugin holds no state beyond its constant strings.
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
    /**
     * Public, and passed as the second constructor argument of the point-ligation operation built
     * below.
     */
    public static final String POINT_LIGATION = "PointLigation";

    public String getDescription() {
        return "Provides Vector NTI import";
    }

    public String getName() {
        return "Vector NTI importer";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<>();
        operations.add(new VNTIDatabaseImportOperationWrapper());
        // The display name is built from the private constant, giving "Vector NTI Operation".
        operations.add(new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION));
        // The zero-length array lets toArray allocate a correctly sized DocumentOperation array;
        // the returned order follows the list, with the database import wrapper first.
        return operations.toArray(new DocumentOperation[0]);
    }

    public String getVersion() {
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * Returned as an int major number, while the minimum above is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return createDocumentFileImporters();
    }

    /**
     * Static, so the same importer set can be obtained without a plugin instance; each call
     * returns a new array of new importers in this fixed order.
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
        // Express importer first, then Advance, both created anew on each call.
        return new DatabaseFolderImporter[]{new VNTIExpressDatabaseImporter(), new VNTIAdvanceDatabaseImporter()};
    }
}
