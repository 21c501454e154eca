/*
 * Registers FASTA handling with the host: the plugin reports its name, version and supported API
 * range, and each importer or exporter getter builds a fresh array of handler objects on every
 * call.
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
        return "2026.0.2";
    }

    /**
     * Both bounds name API major version 4; the maximum is given as a number, the minimum as a
     * dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The first three FastaImporter entries differ only in alphabet (none, nucleotide,
        // protein), and all use AskUser for the document type.
        return new DocumentFileImporter[]{
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                // EnzymeX importer for .exdna files; it never accepts a file through auto-detection
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}) {
                    @Override
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        // The file and its opening text are ignored, so the result is the same for
                        // every input.
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to FastaExporter.
        return new DocumentFileExporter[]{
                new FastaExporter(true),
                new FastaExporter(false),
        };
    }
}
