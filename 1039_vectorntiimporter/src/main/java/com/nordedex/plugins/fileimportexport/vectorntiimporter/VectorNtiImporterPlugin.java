/*
 * Registers Vector NTI support with the host plugin framework by answering its discovery calls: a
 * name, a description and version bounds, plus the document operations, file importers and
 * database-folder importers to install. Each getter builds fresh instances on every call, so the
 * plugin itself holds no shared state between them.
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
     * Public so other code can refer to the same identifier that is handed to the point-ligation
     * operation below.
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
        // The list order is the order of the returned array, with the database import wrapper
        // first and the point-ligation operation second.
        List<DocumentOperation> list = new ArrayList<DocumentOperation>();

        list.add(new VNTIDatabaseImportOperationWrapper());
        list.add(new PointLigationOperation("Vector NTI Operation", POINT_LIGATION_ID));

        // Passing a zero-length array lets toArray allocate a correctly typed array of the list's
        // exact size.
        return list.toArray(new DocumentOperation[0]);
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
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
     * Static so callers can get the four file importers without a plugin instance;
     * getDocumentFileImporters simply delegates here, so both paths return the same set.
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
        // Folder importers are kept apart from file importers, one for each database variant.
        return new DatabaseFolderImporter[] {
                new VNTIExpressDatabaseImporter(),
                new VNTIAdvanceDatabaseImporter()

        };
    }

}
