/*
 * Supplies a plugin that registers FASTA import and export with the host application. It reports a
 * fixed name, description, version and API range. Each call to the importer or exporter getter
 * builds a new array of fresh instances.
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

    public String getName() {
        return "FASTA Importer/exporter";
    }

    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Three importers differ only in alphabet (none, nucleotide, protein). A fourth is tied to the
     * ".exdna" extension, and a flat-file importer comes last.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(null, "EnzymeX", new String[] { ".exdna" }) {
                    // Returns REJECT_FILE for every file regardless of its contents, so
                    // content-based auto-detection never selects this importer.
                    @Override
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }

    /**
     * The two exporters differ only in the boolean passed to FastaExporter.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new FastaExporter(true),
                new FastaExporter(false)
        };
    }

}
