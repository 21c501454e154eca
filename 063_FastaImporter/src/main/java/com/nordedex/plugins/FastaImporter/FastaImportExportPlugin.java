/*
 * Registers this plugin's file handlers with the host. It provides three FASTA importers (any
 * alphabet, nucleotide only, protein only), a further FastaImporter for ".exdna" files that
 * auto-detection never picks, and the unformatted-sequence importer. FastaExporter is its only
 * exporter.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.io.File;

public class FastaImportExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "FASTA Importer/exporter";
    }

    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "5.6.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new FastaImporter(null, FastaImporter.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, FastaImporter.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, FastaImporter.ImportDocumentType.AskUser),
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}) {
                    // Rejecting every file during auto-detection means this importer is never
                    // chosen automatically.
                    @Override
                    public AutoDetectStatus tentativeAutoDetect(File file, String firstLineLowerCase) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] { new FastaExporter() };
    }
}
