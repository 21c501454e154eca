/*
 * Registers FASTA import and export support with the host by returning five importers and two
 * exporters, alongside fixed name, description, version and API-range strings. No state is kept,
 * and each call to the importer or exporter methods builds fresh instances.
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
 * Defines plugins for importing and exporting FASTA files.
 */
public class FastaImportExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "FASTA Importer/exporter";
    }

    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    /**
     * The maximum is a bare major number (4), while the minimum is a dotted string ("4.202101").
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // The first three importers differ only in the alphabet passed: none (null), nucleotide or
        // protein.
        return new DocumentFileImporter[]{
            new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(null, "EnzymeX", new String[]{".exdna"}) {
                @Override
                public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                    return AutoDetectStatus.REJECT_FILE;
                }
            },
            new FlatFileImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in their boolean constructor argument.
        return new DocumentFileExporter[]{
            new FastaExporter(true),
            new FastaExporter(false)
        };
    }
}
