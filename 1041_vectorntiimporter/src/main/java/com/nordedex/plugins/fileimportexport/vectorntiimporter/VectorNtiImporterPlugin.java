/*
 * Registers the Vector NTI import support with the host plugin framework: four document file
 * importers, two database folder importers and two document operations. The host queries the
 * overridden getters, and each getter builds new instances on every call. File importer creation
 * sits in the static createFileImporters, so the same set can be obtained without a plugin
 * instance.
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
 * Plugin class for importing Vector FileData.
 * <p/>
 * This plugin class will load support importing of multiple Vector formats
 * - Binary vector FileData
 * - Alignnment files
 * - Contig files
 */
public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin {

    private static final String VECTOR_NTI_NAME = "Vector NTI";
    /**
     * Public so other code can use it; passed as the identifier of the point ligation operation.
     */
    public static final String POINT_LIGATION_ID = "PointLigation";

    @Override
    public String getDescription() {
        return "Provides Vector NTI import";
    }

    @Override
    public String getName() {
        return "Vector NTI importer";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        operations.add(new VNTIDatabaseImportOperationWrapper());
        // The operation's name comes out as "Vector NTI Operation".
        operations.add(new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION_ID));
        // A zero-length array argument makes toArray return a new array of the right type, sized
        // to the list, here two.
        return operations.toArray(new DocumentOperation[0]);
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        // Returned as an int, unlike the string minimum version above.
        return 4;
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Delegates to the static factory so the plugin and static callers share one list of file
        // importers.
        return createFileImporters();
    }

    /**
     * Creates an instance of each file importer available in this plugin.
     *
     * @return a complete array of file importers.
     */
    public static DocumentFileImporter[] createFileImporters() {
        // Holds one sequence, one alignment, one contig and one aggregate archive importer, in
        // that order.
        return new DocumentFileImporter[]{
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }

    @Override
    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        // Both the express and the advance database variants are offered as separate folder
        // importers.
        return new DatabaseFolderImporter[] {
                new VNTIExpressDatabaseImporter(),
                new VNTIAdvanceDatabaseImporter()
        };
    }
}
