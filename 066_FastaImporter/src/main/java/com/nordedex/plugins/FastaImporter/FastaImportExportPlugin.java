/*
 * Registers FASTA importers and exporters with the host application through a plugin whose methods
 * return fixed values, building fresh instances on each call. The importer list holds three FASTA
 * readers that differ by alphabet, one FASTA reader bound to the .exdna extension, and a flat-file
 * importer. The exporter list holds two FASTA exporters that differ only in a boolean argument.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;

public class FastaImportExportPlugin extends NordedexGeneiousPlugin {


    @Override
    public String getName() {
        return "FASTA Importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    /**
     * The maximum API version is an int, while the minimum is returned as a String.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The first three importers differ only in alphabet, null in the first, and all pass AskUser
     * as the import document type.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(null, "EnzymeX",new String[]{".exdna"}) {
                    // never picked by auto-detection, only when chosen explicitly
                    @Override
                    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters are built with opposite boolean flags, so each appears as a separate
        // export option.
        return new DocumentFileExporter[] {
                new FastaExporter(true),
                new FastaExporter(false)
        };
    }
}
