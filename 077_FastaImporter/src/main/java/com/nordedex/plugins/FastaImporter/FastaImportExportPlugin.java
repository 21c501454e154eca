/*
 * Registers this plugin's FASTA file handling with the host by returning its display name,
 * description, version and API bounds, plus fixed arrays of importers and exporters. A new array
 * is built on each call, so no importer or exporter state is shared between callers. Importers
 * cover an unspecified alphabet, nucleotide, protein, a named format tied to one file extension,
 * and a flat-file importer.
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
        return "2027.0.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The first three importers all use AskUserIfAmbiguous and differ only in the alphabet
        // they are given, which is null for the first. The fourth is built with a format name and
        // an extension list instead.
        return new DocumentFileImporter[] {
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUserIfAmbiguous),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUserIfAmbiguous),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUserIfAmbiguous),
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}) {
                    // Never picked by auto-detection; only used when chosen explicitly
                    @Override
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean passed to the FastaExporter constructor.
        return new DocumentFileExporter[] {
                new FastaExporter(true),
                new FastaExporter(false)
        };
    }

}
