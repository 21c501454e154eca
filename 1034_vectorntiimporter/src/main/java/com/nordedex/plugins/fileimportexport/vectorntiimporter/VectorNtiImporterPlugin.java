/*
 * Advertises Vector NTI import support to the host plugin framework through its getter overrides.
 * It supplies four file importers and two document operations. getDocumentFileImporters and the
 * static createFileImporters hand out the same importer set, and each call builds new instances
 * with no state shared between calls.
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

public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin {
    private static final String VECTOR_NTI = "Vector NTI";
    /**
     * This value is passed as the second constructor argument of the point-ligation operation, and
     * it is public so other classes can read the same value.
     */
    public static final String POINT_LIGATION = "PointLigation";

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
        return new DocumentOperation[] {
                new DatabaseImportOperation(),
                new PointLigationOperation(VECTOR_NTI + " Operation", POINT_LIGATION)
        };
    }

    public String getVersion()  {
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Delegating keeps this list identical to the one the static factory returns.
        return createFileImporters();
    }

    /**
     * Being static, this can build the importers without a plugin instance.
     */
    public static DocumentFileImporter[] createFileImporters() {
        return new DocumentFileImporter[]{
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }
}
