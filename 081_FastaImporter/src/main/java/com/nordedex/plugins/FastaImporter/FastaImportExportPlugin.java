/*
 * Supplies the host application with FASTA importers and exporters, plus the plugin's name,
 * description, version and supported API range. Each call to the importer or exporter getter
 * builds new handler objects. The importers are three FASTA readers that differ only in their
 * alphabet argument, a FASTA reader bound to the ".exdna" extension, and a flat-file importer.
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
 * Provides FASTA file import/export facilities to Nordedex software
 */
public class FastaImportExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "FASTA Importer/exporter";
    }

    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The lower bound is a dotted version string, whereas the upper bound is a bare integer major
     * version.
     */
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(null, "EnzymeX", new String[] {".exdna"}) {
                    // EnzymeX files are never picked by auto-detection
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        // Both arguments are ignored, so file contents never change the result.
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };

    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in their boolean constructor flag.
        return new DocumentFileExporter[]{new FastaExporter(true), new FastaExporter(false)};
    }
}
