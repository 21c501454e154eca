/*
 * Imports a Vector NTI Advance database folder by handing it to six sub-importers, covering
 * enzymes, nucleotide molecules, protein molecules, oligos, citations and gel markers, which the
 * base folder importer runs. Auto-detection accepts a directory only when the database directory
 * resolved from it contains at least one of the six data folders those importers read.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class VNTIAdvanceDatabaseImporter extends VNTIDatabaseFolderImporter {

    @Override
    protected List<? extends DatabaseImporter> createSubDatabases(File directory,
                                                                  WritableDatabaseService curationDatabaseService) throws DocumentImportException {
        // Each ArchiveDocumentImporter is given its data folder, a display name, the parser for
        // its records, a list name and the file extension of its entries.
        return Arrays.asList(new EnzymeImporter(directory, curationDatabaseService),
                new MoleculeArchiveDocumentImporter(directory, curationDatabaseService, new MoleculeArchiveImporter()),
                new ArchiveDocumentImporter(directory, curationDatabaseService, "ProData", "Protein Molecules", new MoleculeArchiveImporter(), "PSList", ".pro"),
                new ArchiveDocumentImporter(directory, curationDatabaseService, "OligData", "Oligos", new OligoArchiveImporter(), "OSList", ".olg"),
                new ArchiveDocumentImporter(directory, curationDatabaseService, "Citation", "Citations", new CitationArchiveImporter(), "CitationSubbases", ".mlo"),
                new ArchiveDocumentImporter(directory, curationDatabaseService, "GMData", "Gel Markers", new GelArchiveImporter(), "GSList", ".mrk")
        );
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File folder) {
        // A non-directory is rejected without looking inside it.
        return folder.isDirectory() && detectImporter(folder) ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    /**
     * @param file A File or Directory to be imported
     * @return True if file is a valid Vector NTI database directory, False otherwise
     */
    private boolean detectImporter(File file) {
        // resolveDatabaseFile picks the database directory for the chosen folder, and one existing
        // data folder is enough for detection.
        File dbDir = resolveDatabaseFile(file);
        return new File(dbDir, "MolData").exists() || new File(dbDir, "EnzData").exists() ||
                new File(dbDir, "ProData").exists() || new File(dbDir, "OligData").exists() ||
                new File(dbDir, "Citation").exists() || new File(dbDir, "GMData").exists();
    }

    public String getUniqueId() {
        return "Vector NTI Database Importer";
    }

    public String getDatabaseTypeDescription() {
        return "Vector NTI Advance database";
    }

    @Override
    protected boolean isExpressDatabase() {
        // Reports this as a non-Express database to the base importer.
        return false;
    }

    public String getImporters() {
        return "Import a Vector NTI Advance database";
    }
}
