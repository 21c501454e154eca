/*
 * Imports a Vector NTI Advance database folder by splitting it into import tasks for enzymes,
 * molecules, lineage, oligos, citations and gel markers, and recognises such folders during
 * auto-detection. A directory is accepted when, after resolveDatabaseFile, it contains any of six
 * known data subfolders. Plain files and directories without one of those subfolders are rejected.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class VNTIAdvanceDatabaseImporter extends VNTIDatabaseFolderImporter {
    @Override
    protected List<? extends ImportTask> createSubDatabases(File databaseDirectory, WritableDatabaseService importLocation, boolean visualiseAllFeatures, TmOptions tmOptions) throws DocumentImportException {
        //we have a save reference here as the lineage importer will need to look up the document URNs from the id when
        //it reads the lineage.  If it reused another molecule importer they would need to be the same instance.
        MoleculeFolderImporter moleculeImporter = new MoleculeFolderImporter(databaseDirectory, importLocation, new MoleculeArchiveImporter());
        
        // Tasks are returned in this order, with enzymes and molecules ahead of the lineage task
        // that depends on the molecule importer's recorded URNs. The three archive tasks each name
        // a data subfolder, a display name, an archive importer and a file extension.
        return Arrays.asList(
                new EnzymeImporter(databaseDirectory, importLocation),
                moleculeImporter,
                new LineageImporter(databaseDirectory, importLocation, new MoleculeArchiveImporter(), moleculeImporter),
                new ArchiveImport(databaseDirectory, importLocation, "OligData", "Oligos", new OligoArchiveImporter(visualiseAllFeatures, tmOptions), "OSList", ".olg"),
                new ArchiveImport(databaseDirectory, importLocation, "Citation", "Citations", new CitationArchiveImporter(), "CitationSubbases", ".mlo"),
                new ArchiveImport(databaseDirectory, importLocation, "GMData", "Gel Markers", new GelArchiveImporter(), "GSList", ".mrk")
        );
    }

    @Override
    protected boolean isExpressFormat() {
        return false;
    }

    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file) {
        if(file.isDirectory()) {
            if(detectDocumentImporter(file)) {
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            }
        }
        return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    /**
     * The existence of any one of the six subfolders is enough for a directory to be accepted.
     */
    private boolean detectDocumentImporter(File rootDir) {
        rootDir = resolveDatabaseFile(rootDir);

        return new File(rootDir,"MolData").exists()
                || new File(rootDir,"EnzData").exists()
                || new File(rootDir, "ProData").exists()
                || new File(rootDir, "OligData").exists()
                || new File(rootDir, "Citation").exists()
                || new File(rootDir, "GMData").exists();
    }

    @Override
    public String getUniqueId() {
        return "Vector NTI Database Importer";
    }

    @Override
    public String getDatabaseTypeDescription() {
        return "Vector NTI Advance database";
    }

    @Override
    public String getDocumentImporters() {
        return "Import a Vector NTI Advance database";
    }
}
