/*
 * Declares a plugin that hands the host application a fixed set of FASTA-related file importers
 * and exporters, along with its name, description, version and supported API range. The host gets
 * the importers and exporters from the two array methods, and no state is shared between calls.
 * Each call builds new instances.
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
        return "2026.1.3";
    }

    /**
     * The maximum is an int while the minimum is a string; both begin at 4, so only that one API
     * version series is accepted.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The first three importers differ only in alphabet, with null giving no fixed alphabet. All
     * three use AskUser for the document type.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                // EnzymeX files are never auto-detected; they must be imported explicitly
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}) {
                    // The file and its opening contents are ignored, so the result is the same for
                    // every file.
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter(),
        };
    }

    /**
     * The two exporters differ only by the constructor flag, whose meaning lives in FastaExporter.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new FastaExporter(true),
                new FastaExporter(false),
        };
    }
}
