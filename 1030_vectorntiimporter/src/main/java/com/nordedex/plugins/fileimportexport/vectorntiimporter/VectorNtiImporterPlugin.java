/*
 * Registers the importer plugin with the host application: it reports name, description, version
 * and supported API range, and gives the host the sequence, alignment, contig and archive file
 * importers, two database-folder importers and two document operations. Each getter builds new
 * instances on every call, so no importer or operation object is shared between calls.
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

public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin{

    private static final String vectorNtiName = "Vector NTI";
    /**
     * Public constant, passed as the second constructor argument of the point-ligation operation
     * built in getDocumentOperations.
     */
    public static final String pointLigationName = "PointLigation";

    public String getDescription() {
        return "Provides Vector NTI import";
    }

    public String getName() {
        return "Vector NTI importer";
    }

    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<>();
        operations.add(new VNTIDatabaseImportOperationWrapper());
        operations.add(new PointLigationOperation("Vector NTI Operation", pointLigationName));
        // A zero-length array argument makes toArray allocate a correctly typed array sized to the
        // list, here two operations.
        return operations.toArray(new DocumentOperation[0]);
    }

    public String getVersion() {
        return "2025.0.3";
    }

    /**
     * The minimum is a full major.minor string, while the maximum below bounds only the major
     * version, so any API from 4.202503 up to the end of major version 4 is accepted.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return createFileImporters();
    }

    /**
     * Static, so the importer set can be built without a plugin instance; getDocumentFileImporters
     * delegates here, so both paths yield the same four importers in the same order.
     */
    public static DocumentFileImporter[] createFileImporters() {
        return new DocumentFileImporter[] {
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }
    
    /**
     * Folder importers are kept separate from the file importers above and are returned in their
     * own array.
     */
    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        return new DatabaseFolderImporter[] { new VNTIExpressDatabaseImporter(), new VNTIAdvanceDatabaseImporter()};
    }
}
