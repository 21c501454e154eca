/*
 * Registers the Vector NTI import features with the host application. It supplies a
 * database-import operation and a point-ligation operation, four file importers and two
 * database-folder importers. It also reports the plugin's version and the API version range it
 * accepts.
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
    /**
     * Used only as the prefix of the point-ligation operation's label, so that label reads "Vector
     * NTI Operation".
     */
    private static final String vectorNtiName = "Vector NTI";
    /**
     * Public so other code can refer to the same identifier that is passed to the point-ligation
     * operation.
     */
    public static final String pointLigationName = "PointLigation";

    public String getDescription() {
        return "Provides Vector NTI import";
    }

    public String getName() {
        return "Vector NTI importer";
    }

    public DocumentOperation[] getDocumentOperations() {
        // A list is built and then converted, so the returned array holds exactly the operations
        // added here, in this order: database import first, then point ligation.
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
        ops.add(new VNTIDatabaseImportOperationWrapper());
        ops.add(new PointLigationOperation(vectorNtiName + " Operation", pointLigationName));
        return ops.toArray(new DocumentOperation[0]);
    }

    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return createDocumentFileImporters();
    }

    /**
     * Static so the same importer set can be built without a plugin instance. Each call returns
     * new importer objects, in the order sequence, alignment, contig, aggregate archive.
     */
    public static DocumentFileImporter[] createDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }

    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        // One importer is given for each database flavour, Express and Advance. Each call makes
        // new instances.
        return new DatabaseFolderImporter[] {new VNTIExpressDatabaseImporter(), new VNTIAdvanceDatabaseImporter()};
    }
}
