package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;

/**
 * The FastaImportExportPlugin class registers modules for use with Geneious.
 */
public class FastaImportExportPlugin extends NordedexGeneiousPlugin {
    /**
     * @return the name for this plugin
     */
    public String getName() {
        return "FASTA Importer/exporter";
    }

    /**
     * @return a description of this plugin
     */
    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    /**
     * @return the maximum API version this plugin is compatible with.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Paired with getMaximumApiVersion; the host checks both before loading, so raising one
     * without the other can make the plugin fail to load.
     */
    public String getMinimumApiVersion() {
        return "4.202614";
    }


    /**
     * @return importer instances
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The three AskUser importers differ only in alphabet: null leaves it undetermined, the
        // other two fix nucleotide or protein. Order of this array is the order importers are
        // offered.
        return new DocumentFileImporter[] {
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                // EnzymeX files are only imported when chosen explicitly, never by auto-detection
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}){
                    // Rejecting here keeps the EnzymeX importer out of auto-detection regardless
                    // of file content, so ".exdna" files are read only when the user picks this
                    // importer.
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart){
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter(),
        };
    }

    /**
     * @return exporter instances
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The boolean selects between two exporter variants; both are registered so each appears
        // as its own export choice.
        return new DocumentFileExporter[]{
                new FastaExporter(true),
                new FastaExporter(false),
        };
    }

}
