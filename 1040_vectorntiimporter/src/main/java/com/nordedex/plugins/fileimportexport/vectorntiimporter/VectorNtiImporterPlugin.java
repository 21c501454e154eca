/*
 * Declares a plugin that registers Vector NTI import support with the host framework. It hands the
 * framework four file importers, two database folder importers and two document operations, and
 * reports its name, description, version and supported API range. Every getter builds fresh
 * objects on each call, and the class keeps no state between calls.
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
     * Public so other code can use the same id that is given to the ligation operation below.
     */
    public static final String POINT_LIGATION_ID = "PointLigation";

    @Override
    public String getDescription() {
        return "Provides Vector NTI import";
    }

    public String getName() {
        return "Vector NTI importer";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<>();
        // Operations are collected in a list and then copied to an array, so the framework
        // receives them in insertion order: database import wrapper first, ligation second.
        operations.add(new VNTIDatabaseImportOperationWrapper());
        // The concatenation yields the display name "Vector NTI Operation".
        operations.add(new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION_ID));
        return operations.toArray(new DocumentOperation[0]);
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public int getMaximumApiVersion(){
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return createDocumentFileImporters();
    }

    /**
     * Static so the same importer set can be built without a plugin instance;
     * getDocumentFileImporters delegates here, and each call creates new importer objects.
     */
    public static DocumentFileImporter[] createDocumentFileImporters(){
        return new DocumentFileImporter[] {new VectorNtiSequenceImporter(), new VectorNtiAlignmentImporter(), new VectorNtiContigImporter(), new VectorNtiAggregateArchiveImporter()};
    }

    @Override
    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        // A new array with new importer instances is returned on every call.
        return new DatabaseFolderImporter[] {new VNTIExpressDatabaseImporter(), new VNTIAdvanceDatabaseImporter()};
    }
}
