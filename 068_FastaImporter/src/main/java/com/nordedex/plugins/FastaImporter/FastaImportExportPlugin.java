/*
 * Supplies the host application with a plugin that reads and writes FASTA-style files. The
 * importer method builds five importers per call: three FastaImporter objects that differ only in
 * their alphabet argument and all ask the user for the document type, an anonymous FastaImporter
 * subclass bound to the .exdna extension, and a FlatFileImporter.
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
        return "9.1.8";
    }

    /**
     * This integer and the string from getMinimumApiVersion together declare the host API range
     * the plugin reports.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new array is built on every call, so callers never share importer instances between
        // calls.
        return new DocumentFileImporter[] {
                // all the fasta files that we know about...
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),

                // All the nuc sequences
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                
                // All the protein sequences
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),

                // EnzymeX files are never auto-detected; they are only imported when chosen explicitly.
                new FastaImporter(null, "EnzymeX", new String[] {".exdna"}) {
                    // Both arguments are ignored, so every file gets the same answer.
                    public AutoDetectStatus tentativeAutoDetect(File f, String id) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // The two exporters differ only in the boolean constructor argument.
        return new DocumentFileExporter[] {
                new FastaExporter(true),
                new FastaExporter(false)
        };
    }
}
