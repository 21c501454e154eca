/*
 * Registers a plugin that gives its host a fixed set of file importers and two document
 * operations, along with display strings built from one shared name constant. Each getter builds
 * new arrays and objects on every call, so no two calls share an importer or operation instance.
 * The static factory lets callers obtain the importers without a plugin instance.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter.VectorNtiAlignmentImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter.VectorNtiContigImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.DatabaseImportOperation;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VectorNtiAggregateArchiveImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter.VectorNtiSequenceImporter;
import com.nordedex.plugins.pointligation.PointLigationOperation;

public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin{

    /**
     * The description, the name and the operation title all use this value, so changing it renames
     * all three together.
     */
    private static final String VECTOR_NTI_NAME = "Vector NTI";

    public static final String POINT_LIGATION = "PointLigation";

    public String getDescription() {
        return "Provides " + VECTOR_NTI_NAME + " import";
    }

    public String getName() {
        return VECTOR_NTI_NAME + " importer";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The operation title becomes "Vector NTI Operation", and POINT_LIGATION is passed as the
        // second argument.
        return new DocumentOperation[] { new DatabaseImportOperation(), new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION) };
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Delegates to the static factory, so static callers get the same four importers in the
        // same order.
        return createFileImporters();
    }

    /**
     * @return A standard list of {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter}s for {@link VectorNtiImporterPlugin}
     */
    public static DocumentFileImporter[] createFileImporters() {
        // The array keeps this order: the sequence, alignment, contig and archive importers.
        return new DocumentFileImporter[] {
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }
}
