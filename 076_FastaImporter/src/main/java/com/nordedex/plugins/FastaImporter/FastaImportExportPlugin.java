/*
 * Supplies FASTA file importers and exporters by overriding the base plugin class, along with its
 * name, description, version and supported API range; each call to the importer or exporter getter
 * builds new instances.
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
        return "9.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The first three importers differ only in the alphabet they pass: null, nucleotide or
        // protein. All three use the AskUser document type.
        return new DocumentFileImporter[] {
            new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
            new FastaImporter(null, "EnzymeX", new String[] {".exdna"}) {
                // This override makes the EnzymeX importer for ".exdna" reject every file during
                // tentative auto-detection, whatever the file's contents or extension.
                @Override
                public AutoDetectStatus tentativeAutoDetect(File file, String extension) {
                    return AutoDetectStatus.REJECT_FILE;
                }
            },
            new FlatFileImporter(),
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Two FASTA exporters are offered, differing only in the boolean passed to the
        // constructor.
        return new DocumentFileExporter[] {
            new FastaExporter(true),
            new FastaExporter(false),
        };
    }
}
