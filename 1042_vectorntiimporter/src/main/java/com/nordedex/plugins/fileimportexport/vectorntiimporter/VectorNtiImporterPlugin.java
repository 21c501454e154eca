/*
 * Registers Vector NTI import support with the host plugin framework by extending
 * NordedexGeneiousPlugin. It supplies four document file importers, two database-folder importers
 * and two document operations, and declares its version range. Every getter builds new instances
 * on each call, so callers never share importer or operation objects.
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
     * Prefix joined with " Operation" to form the point ligation operation's display name, "Vector
     * NTI Operation".
     */
    private static final String VECTOR_NTI_NAME = "Vector NTI";

    public String getDescription() {
        return "Provides Vector NTI import";
    }

    /**
     * Identifier handed to PointLigationOperation together with its display name; it is public, so
     * other classes can read it.
     */
    public static final String POINT_LIGATION_ID = "PointLigation";

    public String getName() {
        return "Vector NTI importer";
    }

    /**
     * Adds the database import wrapper first and the point ligation operation second, then copies
     * the list into an array whose order matches that list.
     */
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> additionalOperations = new ArrayList<DocumentOperation>();
        additionalOperations.add(new VNTIDatabaseImportOperationWrapper());
        additionalOperations.add(new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION_ID));
        return additionalOperations.toArray(new DocumentOperation[0]);
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * Given as a bare integer, unlike the dotted string that getMinimumApiVersion returns.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    /**
     * Delegates to the static getFileImporters, so the same importer set is also reachable without
     * a plugin instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return getFileImporters();
    }

    public static DocumentFileImporter[] getFileImporters() {
        return new DocumentFileImporter[]{
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }

    /**
     * Returns the Express and Advance database-folder importers, newly created on each call.
     */
    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        return new DatabaseFolderImporter[]{
                new VNTIExpressDatabaseImporter(),
                new VNTIAdvanceDatabaseImporter()
        };
    }
}
