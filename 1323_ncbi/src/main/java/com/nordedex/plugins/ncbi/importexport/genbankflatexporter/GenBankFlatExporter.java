/*
 * Writes selected sequences, sequence lists and alignments to a GenBank flat file. export opens a
 * writer on the file and hands control to writeDocuments, which splits progress across the
 * documents by weight and sends each one to a sequence, alignment or sequence-list writer. Each of
 * those builds a GenBankFlatRecord from GenBankRecordDataFactory data and passes it to
 * writeRecordTo, which prints the record's sections in a fixed order and ends the record with
 * "//". Alignment rows are written without gaps, and a non-modal notice says so afterwards. A
 * GenBankDocumentException stops the export and is shown in a dialog instead of being rethrown.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.common.ListUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.importexport.AlignmentSequenceExtractor;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

import unnamed.GenBankRecordDataFactory;

/**
 * Exports Geneious documents to GenBank flat-format files.
 */
public class GenBankFlatExporter extends DocumentFileExporter {

    /**
     * Builds options from the chosen documents; the write methods later cast whatever Options they
     * receive to GenBankExportOptions, so the options passed to export must be of that type.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        return GenBankExportOptions.createOptions(documents);
    }


    @Override
    public Options getOptions() {
        return GenBankExportOptions.createOptions();
    }

    @Override
    public String getFileTypeDescription() {
        return "GenBank sequences (flat file)";
    }

    @Override
    public String getDefaultExtension() {
        return ".gb";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Offers two sequence signatures plus one that accepts exactly one
        // SequenceAlignmentDocument; writeDocuments treats any document that is neither a sequence
        // nor an alignment as a sequence list.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAndProteinSequences(
                        1,
                        Integer.MAX_VALUE,
                        0,
                        Integer.MAX_VALUE,
                        false
                ),
                DocumentSelectionSignature.forProteinSequences(
                        1,
                        Integer.MAX_VALUE
                ),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }


    @Override
    public void export(
            File file,
            AnnotatedPluginDocument[] documents,
            ProgressListener progressListener,
            Options exportOptions)
            throws IOException
    {
        // The writer is opened before the try block, so a file that cannot be opened fails with
        // the FileWriter's IOException and nothing needs closing.
        SafePrintWriter writer = new SafePrintWriter(new FileWriter(file));
        try {
            writeDocuments(
                    documents,
                    exportOptions,
                    writer,
                    progressListener
            );
            // Closing and then nulling the writer here means the finally block only closes it when
            // an exception skipped this step.
            writer.close();
            writer = null;
        } catch (final GenBankDocumentException gbdx) {
            // The failure is reported to the user and not rethrown, so the caller sees a normal
            // return and any records already flushed stay in the file.
            Dialogs.showMessageDialog("Failed to export document for the following reason: " + gbdx.getMessage(), "Failed to Export Document");
        } catch(OutOfMemoryError err) {
            // Turns running out of memory into an IOException so the caller handles it as a write
            // failure; the original error is not attached as the cause.
            throw new IOException("out of memory");
        }
        finally {
            GeneralUtilities.attemptClose(writer);
        }
    }

    private static void writeDocuments(
             AnnotatedPluginDocument[] documents,
             Options options,
             SafePrintWriter writer,
             ProgressListener progressListener)
            throws GenBankDocumentException, IOException
    {
        // One weight per document, in array order, so each beginSubtask call below moves on to the
        // matching weight.
        double[] progressPercentages = getProgressWeights(documents);
        CompositeProgressListener progress = new CompositeProgressListener(
                progressListener,
                progressPercentages
        );
        for (AnnotatedPluginDocument doc : documents) {
            progress.beginSubtask();
            // Documents that cannot be loaded abort the whole export with an IOException.
            PluginDocument pluginDoc = doc.getDocumentOrThrow(IOException.class);
            if (DocumentType.isSequence(pluginDoc)) {
                writeSequence(options, doc, writer, progress, (SequenceDocument)pluginDoc);
            } else if (DocumentType.isAlignment(pluginDoc)) {
                writeAlignment(
                        doc,
                        (SequenceAlignmentDocument)pluginDoc,
                        options,
                        writer,
                        progress
                );
            } else {
                // Anything else is assumed to be a sequence list; with assertions disabled, some
                // other document type fails at the cast in writeSequenceList instead.
                assert DocumentType.isSequenceList(pluginDoc);
                writeSequenceList(doc, options, writer, progress);
            }
        }
        // Marks the overall task finished once every document has been written.
        progressListener.setProgress(1.0);
    }

    /**
     * A single sequence weighs 1.0; any other document weighs its nucleotide count plus its
     * protein count, read from its fields. For example, a list of 3 nucleotide and 2 protein
     * sequences weighs 5 against a lone sequence's 1, and a document with neither field weighs 0.
     */
    public static double[] getProgressWeights(AnnotatedPluginDocument ...documents) {
        double[] progressWeights = new double[documents.length];
        for (int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument doc = documents[i];
            if (DocumentType.isSequence(doc)) {
                progressWeights[i] = 1.0;
            } else {
                // otherwise, progress is weighted by the nucleotide and protein sequence counts
                progressWeights[i] =
                        getIntFieldValue(
                                doc,
                                DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode())
                                + getIntFieldValue(
                                doc,
                                DocumentField.PROTEIN_SEQUENCE_COUNT.getCode()
                        );
            }
        }
        return progressWeights;
    }

    private static int getIntFieldValue(AnnotatedPluginDocument doc, String code) {
        Object val = doc.getFieldValue(code);
        // A missing field or a non-Integer value counts as 0.
        return val instanceof Integer ? (Integer)val : 0;
    }

    private static void writeAlignment(
            AnnotatedPluginDocument doc,
            SequenceAlignmentDocument pluginDoc,
            Options options,
            SafePrintWriter writer,
            ProgressListener progressListener)
            throws GenBankDocumentException, IOException
    {
        // One progress subtask per alignment row.
        int numSequences = pluginDoc.getSequences().size();
        CompositeProgressListener progress = new CompositeProgressListener(
                progressListener,
                numSequences
        );
        // The alphabet of row 0 is used for every row, so all rows are ungapped with the same
        // alphabet.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(pluginDoc.getSequence(0));
        for (int i = 0; i < numSequences; i++) {
            progress.beginSubtask();
            // Row i is written with its gaps stripped, together with the document that row refers
            // to and its row index.
            SequenceDocument sequence = AlignmentSequenceExtractor.getUngappedSequence(pluginDoc, alphabet, i);
            AnnotatedPluginDocument origDocument = AlignmentSequenceExtractor.getReferencedDocument(pluginDoc, i);
            GenBankFlatRecord gbFlat = new GenBankFlatRecord(
                    GenBankRecordDataFactory.create(
                            (GenBankExportOptions)options,
                            sequence,
                            doc,
                            i,
                            origDocument
                    )
            );
            writeRecord(progress, writer, gbFlat);
        }
        // The gap notice is shown once, after all rows have been written without an exception.
        showGapsWarning();
    }

    private static void showGapsWarning() {
        Dialogs.DialogOptions infoOptions = new Dialogs.DialogOptions(
                Dialogs.OK_ONLY, "Exporting Alignment as Sequences"
        );
        // Non-modal, so the export does not wait for the user to close the notice.
        infoOptions.setModal(false);
        Dialogs.showDialog(infoOptions, "Gaps will be stripped from sequences");
    }

    private static void writeSequenceList(
            AnnotatedPluginDocument doc,
            Options options,
            SafePrintWriter writer,
            ProgressListener progressListener)
            throws GenBankDocumentException, IOException
    {
        SequenceListDocument pluginDoc =
                (SequenceListDocument)doc.getDocumentOrThrow(IOException.class);
        List nucs = pluginDoc.getNucleotideSequences();
        List aminos = pluginDoc.getAminoAcidSequences();
        int numSequences = nucs.size() + aminos.size();
        CompositeProgressListener progress = new CompositeProgressListener(
                progressListener,
                numSequences
        );
        // Nucleotide sequences come first, then amino-acid ones; the index passed to the factory
        // counts across both, so with 3 nucleotide sequences the first protein gets index 3.
        List sequences =
                ListUtilities.concatenate(new Collection[] {nucs, aminos});
        for (int i = 0; i < sequences.size(); i++) {
            progress.beginSubtask();
            GenBankFlatRecord gbFlat = new GenBankFlatRecord(
                    GenBankRecordDataFactory.create(
                            (GenBankExportOptions)options,
                            (SequenceDocument)sequences.get(i),
                            doc,
                            i,
                            null
                    )
            );
            writeRecord(progress, writer, gbFlat);
        }
    }

    private static void writeSequence(
            Options options,
            AnnotatedPluginDocument doc,
            SafePrintWriter writer,
            CompositeProgressListener progress,
            SequenceDocument sequence)
            throws IOException, GenBankDocumentException
    {
        // A standalone sequence passes -1 as its index and no referenced document, unlike
        // alignment and list rows.
        GenBankFlatRecord gbFlat = new GenBankFlatRecord(
                GenBankRecordDataFactory.create(
                        (GenBankExportOptions)options,
                        sequence,
                        doc,
                        -1,
                        null
                )
        );
        writeRecord(progress, writer, gbFlat);
    }

    private static void writeRecord(
            ProgressListener progressListener,
            SafePrintWriter writer,
            GenBankFlatRecord gbFlat)
            throws GenBankDocumentException, IOException
    {
        // Ordinary exports always include FEATURES, ORIGIN and the sequence itself.
        writeRecordTo(progressListener, writer, gbFlat, true);
    }

    public static void writeRecordTo(
            ProgressListener progressListener,
            SafePrintWriter writer,
            GenBankFlatRecord gbFlat,
            boolean includeSequence)
            throws GenBankDocumentException, IOException
    {
        // Progress climbs by tenths as each section is written, reaching 1.0 only after the flush.
        progressListener.setProgress(0.0);
        writer.println(gbFlat.locusLine());
        progressListener.setProgress(0.1);
        writer.println(gbFlat.definitionLine());
        progressListener.setProgress(0.2);
        writer.println(gbFlat.accessionLine());
        progressListener.setProgress(0.3);
        // VERSION, DBSOURCE and DBLINK are optional: their methods return an empty string when
        // there is no value, and the line is then left out.
        String versionLine = gbFlat.versionLine();
        if(!versionLine.isEmpty()) {
            writer.println(versionLine);
        }
        String dbSourceLine = gbFlat.dbSourceLine();
        if(!dbSourceLine.isEmpty()) {
            writer.println(dbSourceLine);
        }
        String dbLinkLine = gbFlat.dbLinkLine();
        if(!dbLinkLine.isEmpty()) {
            writer.println(dbLinkLine);
        }
        progressListener.setProgress(0.4);
        writer.println(gbFlat.keywordsLines());
        // Uses print because segmentLine either is empty or already ends with a line separator;
        // the same holds for the reference, comment, origin, sequence and contig text below.
        writer.print(gbFlat.segmentLine());
        progressListener.setProgress(0.5);
        writer.println(gbFlat.sourceLines());
        progressListener.setProgress(0.6);
        writer.print(gbFlat.referenceLines());
        writer.print(gbFlat.commentLines());
        progressListener.setProgress(0.7);
        // With includeSequence false, FEATURES, ORIGIN and the bases are left out, but the CONTIG
        // line and master-record footer are still written.
        if (includeSequence) {
            writer.println(gbFlat.featureLines());
            progressListener.setProgress(0.8);
            writer.print(gbFlat.originLine());
            progressListener.setProgress(0.9);
            writer.print(gbFlat.sequenceLines());
        }
        writer.print(gbFlat.contigLine());
        writer.print(gbFlat.sequenceFooter());
        // "//" ends each record, so several records can follow one another in the same file.
        writer.println("//");
        // Flushing after each record keeps finished records on disk if a later record fails.
        writer.flush();
        progressListener.setProgress(1.0);
    }
}
