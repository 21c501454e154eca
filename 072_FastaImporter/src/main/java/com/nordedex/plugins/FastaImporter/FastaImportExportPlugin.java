/*
 * Registers FASTA import and export support with the host plugin framework by returning new
 * importer and exporter instances, along with fixed name, description, version and API-range
 * strings.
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
        return "2025.0.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The supported API range is given as an int maximum of 4 and a string minimum of "4.202503".
     */
    public String getMinimumApiVersion() {
        return "4.202503";
    }


    /**
     * A new array is built on each call: three FASTA importers that differ only in alphabet (null,
     * nucleotide, protein), an EnzymeX importer bound to the ".exdna" extension, and a flat-file
     * importer.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}){
                    // Returns the rejection whatever the file or its opening contents are.
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        return AutoDetectStatus.REJECT_FILE; // Don't auto-import EnzymeX files
                    }
                },
                new FlatFileImporter()
        };
    }

    /**
     * The two exporters differ only by the boolean passed to the constructor.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new FastaExporter(true),
                new FastaExporter(false)
        };
    }

}
