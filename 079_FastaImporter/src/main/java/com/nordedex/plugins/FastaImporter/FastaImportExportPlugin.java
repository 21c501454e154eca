/*
 * Registers a plugin that supplies FASTA import and export to the host application. The metadata
 * methods report the plugin's name, description, version and the API range it accepts.
 * getDocumentFileImporters builds five importers: three FastaImporter variants, an
 * EnzymeX-labelled FastaImporter for ".exdna" files, and a FlatFileImporter.
 * getDocumentFileExporters builds two FastaExporter instances.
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
        return "2027.0.1";
    }

    /**
     * The maximum is returned as an int, while the minimum below is returned as a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * The first three importers all use AskUserIfAmbiguous and differ only in the alphabet
     * argument: null, NUCLEOTIDE and PROTEIN.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUserIfAmbiguous),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUserIfAmbiguous),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUserIfAmbiguous),
                // EnzymeX importer is never chosen by auto-detection
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}) {
                    // The result is REJECT_FILE whatever file or content start is passed, so
                    // neither argument is read.
                    @Override
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter(),
        };
    }

    /**
     * The two exporters differ only in the boolean passed to the FastaExporter constructor.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new FastaExporter(true),
                new FastaExporter(false),
        };
    }
}
