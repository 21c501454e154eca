/*
 * Registers FASTA import and export support as a plugin, reporting a fixed name, description,
 * version and API range. Each call to getDocumentFileImporters or getDocumentFileExporters builds
 * a new array of fresh instances, and the class keeps no fields.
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
        return "2026.1.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The first three importers differ only in alphabet (none, nucleotide, protein), and each
        // leaves the document type to the user.
        return new DocumentFileImporter[] {new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(null, "EnzymeX", new String[] {".exdna"}) {
                @Override
                public AutoDetectStatus tentativeAutoDetect(File f, String start) {
                    // Every file is rejected whatever its start text, so this variant's tentative
                    // auto-detection never accepts a file.
                    return AutoDetectStatus.REJECT_FILE;
                }
            },

            new FlatFileImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Two exporters that differ only in their boolean constructor flag.
        return new DocumentFileExporter[] {new FastaExporter(true), new FastaExporter(false)};
    }
}
