/*
 * Registers the FASTA importers and exporters with the host application. It offers five importers
 * (any-alphabet, nucleotide-only and protein-only FASTA, an EnzymeX .exdna variant, and a
 * flat-file importer) and two exporters, compressed and plain.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;

/**
 * Simple FASTA File importer/exporter plugin.
 */
public class FastaImportExportPlugin extends NordedexGeneiousPlugin {
    /**
     * @return the descriptive name of this plugin.
     */
    public String getName() {
        return "FASTA Importer/exporter";
    }

    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "11.0.5";
    }

    /**
     * The supported API range is bounded by a maximum major version of 4 and a minimum given as
     * the string "4.1105".
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The first three importers differ only in the alphabet passed in, with null leaving it
        // undecided; all three use the AskUser document type.
        return new DocumentFileImporter[]{
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                // EnzymeX .exdna files are never auto-detected as FASTA
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}){
                    // Returns REJECT_FILE whatever the file holds, so this importer runs only when
                    // the user picks it by hand.
                    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstNKB){
                        return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
                    }

                },
                new FlatFileImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Both exporters share the FastaExporter code; the flag picks a gzip-wrapped stream and
        // the ".fasta.gz" extension, or a plain ".fasta" file.
        return new DocumentFileExporter[] {
                new FastaExporter(true),
                new FastaExporter(false)
        };
    }

}
