/*
 * Registers FASTA import and export with the host plugin framework. The importers cover sequences
 * of either alphabet with autodetection, nucleotide only, protein only, a custom file type with
 * its own description and extension, and unformatted text. The single exporter writes each
 * selected sequence, or every sequence of one selected alignment, as a header line followed by the
 * residues on one line.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.evolution.io.IllegalCharacterPolicy;
import jebl.util.ProgressListener;

/**
 * Provides FASTA file importing/exporting facilities
 */
public class FastaImportExportPlugin extends NordedexGeneiousPlugin {

    /**
     * @return The name of the plugin
     */
    public String getName() {
        return "FASTA Importer/exporter";
    }

    /**
     * @return A brief description of the plugin
     */
    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    @Override
    public String getVersion() {
        return "3.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    /**
     * @return The instances of the plugin's importers
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A null alphabet means the importer guesses nucleotide or protein per file; importers
        // built with a fixed alphabet reject tentative autodetection, so only the null-alphabet
        // entries and the flat-file importer can claim a file by sniffing its contents.
        return new DocumentFileImporter[] {
                new FastaImporter(null, IllegalCharacterPolicy.askUser),
                new FastaImporter(Alphabet.NUCLEOTIDE, IllegalCharacterPolicy.askUser),
                new FastaImporter(Alphabet.PROTEIN, IllegalCharacterPolicy.askUser),
                new FastaImporter(null, IllegalCharacterPolicy.askUser, "EnzymeX", new String[]{".exdna"}),
                new FlatFileImporter()
        };
    }

    /**
     * Handles both alignments and sequences
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new DocumentFileExporter(){
                    // The exporter is offered for one or more sequence documents, or for exactly
                    // one alignment document.
                    public DocumentSelectionSignature[] selectionSignatures =  new DocumentSelectionSignature[] {
                            new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE),
            			    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
                    };

                    public String getFileTypeDescription() {
                        return "FASTA";
                    }


                    public String getDefaultExtension() {
                        return ".fasta";
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return selectionSignatures;
                    }

                    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
                        Utils.assertIsNotDispatchThread();
                        progressListener.setMessage("Exporting to FASTA");
                        // FileWriter truncates an existing file and uses the platform default
                        // character encoding.
                        PrintWriter writer = new PrintWriter(new FileWriter(file));
                        for (int i = 0; i < annotatedDocuments.length; i++)
                        {
                            PluginDocument doc = annotatedDocuments[i].getDocument();
                            // The alignment check comes first, so an alignment's member sequences
                            // are written individually. A document of neither type writes nothing
                            // but still advances the progress count.
                            if (doc instanceof SequenceAlignmentDocument)
                            {
                                List<SequenceDocument> list = ((SequenceAlignmentDocument)doc).getSequences();
                                for (SequenceDocument sequenceDoc : list)
                                {
                                    // Spaces in the name become underscores, so a reader that
                                    // takes the first whitespace-delimited token as the identifier
                                    // gets the whole name. For example, name "my seq" with
                                    // description "gene x" gives the header ">my_seq gene x".
                                    writer.println(">"+sequenceDoc.getName().replace(' ', '_')+' '+sequenceDoc.getDescription());
                                    // The whole sequence is printed on a single line with no
                                    // fixed-width wrapping.
                                    writer.println(sequenceDoc.getSequenceString());
                                }
                            }
                            else if (doc instanceof SequenceDocument)
                            {
                                writer.println(">"+doc.getName().replace(' ', '_')+' '+((SequenceDocument)doc).getDescription());
                                writer.println(((SequenceDocument)doc).getSequenceString());
                            }
                            // Flushing after each document puts its text in the file before the
                            // progress value is updated.
                            writer.flush();
                            // Progress reflects documents finished before this one; for four
                            // documents it reads 0, 0.25, 0.5 and 0.75, and the final 1.0 is set
                            // only after the writer closes.
                            progressListener.setProgress( (double)i / (double)annotatedDocuments.length );
                        }
                        writer.close();
                        progressListener.setProgress(1.0);
                }

            }
        };
    }
}
