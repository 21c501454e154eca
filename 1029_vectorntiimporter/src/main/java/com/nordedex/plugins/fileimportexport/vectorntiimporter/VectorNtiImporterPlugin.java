/*
 * Registers the Vector NTI import components with the host plugin framework: four file importers
 * covering sequences, alignments, contigs and aggregate archives, plus a database import operation
 * and a point ligation operation. The importer list comes from a static factory, so it can be
 * obtained without a plugin instance, and each call returns new importer objects.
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


    public String getDescription() {
        return "Provides Vector NTI import";
    }

    public String getName() {
        return "Vector NTI importer";
    }

    public DocumentOperation[] getDocumentOperations() {
        // The point ligation operation receives a display label and, as its second argument, the
        // shared PointLigationName constant.
        return new DocumentOperation[] {
                new DatabaseImportOperation(),
                new PointLigationOperation("Vector NTI Operation", PointLigationName)
        };
        
    }

    public String getVersion() {
        return "11.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return createDocumentFileImporters();
    }

    /**
     * Static and stateless: every call constructs fresh importer instances, so callers never share
     * importer objects with the array the plugin itself returns.
     */
    public static DocumentFileImporter[] createDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new VectorNtiSequenceImporter(), 
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()   
        };
    }

    public static final String PointLigationName = "PointLigation";
    private static final String operationName = "Vector NTI";
}
