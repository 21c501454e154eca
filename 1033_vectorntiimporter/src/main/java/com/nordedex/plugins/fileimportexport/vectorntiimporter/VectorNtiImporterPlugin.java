/*
 * Tells the host application which Vector NTI import features to offer. It supplies four file
 * importers, two database folder importers and two document operations, along with name,
 * description and API version bounds. Each getter builds new instances on every call and keeps no
 * state between calls.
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

    private static final String VECTOR_NTI = "Vector NTI";
    /**
     * Public constant passed as the second constructor argument of the point-ligation operation.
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
        // The order in which operations are added here is the order of the returned array.
        List<DocumentOperation> ret = new ArrayList<DocumentOperation>();
        ret.add(new VNTIDatabaseImportOperationWrapper());
        // The concatenation gives the first argument the value "Vector NTI Operation".
        ret.add(new PointLigationOperation(VectorNtiImporterPlugin.VECTOR_NTI + " Operation", POINT_LIGATION));
        // Passing a zero-length array lets toArray allocate a DocumentOperation array of the
        // list's exact size, here two.
        return ret.toArray(new DocumentOperation[0]);
    }

    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return createDocumentFileImporters();
    }

    /**
     * Creates the file importers provided by this plugin; shared with getDocumentFileImporters().
     */
    public static DocumentFileImporter[] createDocumentFileImporters() {
        // Being static, this can be called without a plugin instance, and each call creates a
        // fresh importer of every kind.
        return new DocumentFileImporter[]{
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }

    @Override
    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        // A new array with fresh instances is returned on each call.
        return new DatabaseFolderImporter[] {
                new VNTIExpressDatabaseImporter(),
                new VNTIAdvanceDatabaseImporter()
        };
    }
}
