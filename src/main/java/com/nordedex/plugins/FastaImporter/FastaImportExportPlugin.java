/*
 * Registers the FASTA file importers and the single FASTA exporter with the host application. Five
 * importers are offered: one with no fixed alphabet, one each for nucleotide and protein, one with
 * a custom name and extension list, and a flat-file importer. All FASTA importers use the ask-user
 * policy for illegal characters.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import jebl.evolution.io.IllegalCharacterPolicy;

public class FastaImportExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "FASTA Importer/exporter";
    }

    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    /**
     * Only the importers built with a null alphabet take part in automatic detection. The
     * nucleotide and protein importers reject every file in tentativeAutoDetect.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new FastaImporter(null, IllegalCharacterPolicy.askUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, IllegalCharacterPolicy.askUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, IllegalCharacterPolicy.askUser),
                new FastaImporter(null, IllegalCharacterPolicy.askUser, "EnzymeX", new String[]{".exdna"}),
                new FlatFileImporter()

        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new FastaExporter() };
    }
}
