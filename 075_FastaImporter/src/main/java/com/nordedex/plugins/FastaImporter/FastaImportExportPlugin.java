/*
 * Registers FASTA import and export support with the host application. Besides fixed name,
 * description and version strings, it declares the range of host API versions it supports and
 * builds new importer and exporter arrays on every call. The importers differ by the alphabet they
 * impose (none, nucleotide or protein) and include a variant bound to the ".exdna" extension, plus
 * a flat-file importer.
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
 * Provides import and export functionality for FASTA files
 */
public class FastaImportExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "FASTA Importer/exporter";
    }

    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * Gets all the DocumentFileImporters provided by this plugin
     * @return the DocumentFileImporters provided by this plugin
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The first three importers all let the user choose the document type and differ only in
        // alphabet, with null imposing no alphabet. The fourth is an anonymous subclass, so its
        // override applies to that single instance.
        return new DocumentFileImporter[]{
                new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}){
                    // never auto-detected; only used when chosen explicitly
                    @SuppressWarnings({"NullableProblems"})
                    @Override
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        // Both exporters are the same class, distinguished only by the boolean passed to the
        // constructor.
        return new DocumentFileExporter[] {
            new FastaExporter(true),
            new FastaExporter(false),
        };
    }
}
