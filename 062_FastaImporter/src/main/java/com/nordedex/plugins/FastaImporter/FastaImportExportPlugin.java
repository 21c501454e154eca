/*
 * Registers the FASTA import and export handlers with the platform and supplies the plugin's name,
 * description, version and supported API range.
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

    @Override
    public String getVersion() {
        return "9.0.4";
    }

    /**
     * Together with getMinimumApiVersion, bounds the platform API versions the plugin declares
     * support for.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The first three importers differ only by alphabet (any, nucleotide, protein), and each
        // asks the user about the document type. The fourth handles files ending ".exdna" and
        // returns REJECT_FILE for every file during automatic format detection.
        return new DocumentFileImporter[] {
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(null, "EnzymeX", new String[] {".exdna"}) {
                    @Override
                    public AutoDetectStatus tentativeAutoDetect(File file, String suffix) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Compressed and uncompressed exporters, told apart by their unique ids "fastaCompressed"
        // and "fasta".
        return new DocumentFileExporter[] { new FastaExporter(true), new FastaExporter(false) };
    }
}
