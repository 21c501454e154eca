/*
 * Exports the selected nucleotide sequences as BED annotation records, and can also write each
 * sequence to its own FASTA file beside the BED file. Export makes two passes over the same
 * documents through a shared walker. The first pass counts annotations to size the progress
 * tracker, and the second writes every sequence's records into one output file. Both passes expand
 * sequence lists into their nucleotide sequences, so sequences are visited in the same order each
 * time. The output writer is opened when the export writer is built and closed in a finally block
 * after the writing pass.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.plugins.ProgressTracker;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Allows exporting a document to a BED file.
 */
public class BedExporter extends DocumentFileExporter {

    /** {@inheritDoc} */
    @Override
    public String getFileTypeDescription() {
        return "BED annotation files";
    }

    /** {@inheritDoc} */
    @Override
    public String getDefaultExtension() {
        return ".bed";
    }

    /** {@inheritDoc} */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of one or more nucleotide sequences, with Integer.MAX_VALUE as the
        // upper bound.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        // A fresh options object is returned whatever documents are selected; export later casts
        // the options it receives back to this type.
        return new BedExportOptions();
    }

    /** {@inheritDoc} */
    @Override
    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options)
            throws IOException {
        BedExportOptions exportOptions = (BedExportOptions) options;
        // Counting walks every sequence once before anything is written, so the tracker knows the
        // full total up front.
        long totalNumAnnotations = new AnnotationCounter().countAnnotations(documents);
        // The tracker total is twice the annotation count. For example, sequences holding 4, 0 and
        // 6 annotations give 10 annotations and a total of 20 units; how those units are spent is
        // left to the record writer.
        ProgressTracker
                numberOfAnnotations = new ProgressTracker(progress, totalNumAnnotations * 2);

        // Building the writer already creates or truncates the output file, so the try block
        // starts right after it to make sure close runs.
        ExportWriter exportWriter = new ExportWriter(file, numberOfAnnotations, exportOptions);
        try {
            exportWriter.visitDocuments(documents);
        } finally {
            // Closing in finally releases the file even when writing a record throws.
            exportWriter.close();
        }
    }

    /** Counts the number of annotations in a group of documents. */
    private static class AnnotationCounter extends DocumentWalker {
        /**
         * The count is never reset, so each counter instance serves a single countAnnotations
         * call; export creates a new one each time.
         */
        long count = 0L;

        @Override
        protected void visitSequence(SequenceDocument sequenceDocument) {
            count += sequenceDocument.getSequenceAnnotations().size();
        }

        long countAnnotations(PluginDocument[] documents) throws IOException {
            visitDocuments(documents);
            return count;
        }
    }

    /** Walks through a set of documents, and calls {@link #visitSequence(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument)} on each SequenceDocument. */
    private abstract static class DocumentWalker {
        /** Called on each sequence in the set of {@link PluginDocument}s passed to {@link #visitDocuments(com.nordedex.geneious.publicapi.documents.PluginDocument[])}
         *
         * @param sequenceDocument The SequenceDocument to visit
         * @throws IOException If there is an error
         */
        protected abstract void visitSequence(SequenceDocument sequenceDocument) throws IOException;

        /** Calls {@link #visitSequence(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument)} on each sequence contained in the passed in documents
         *
         * @param documents The documents to visit
         * @throws IOException If there is an error
         */
        void visitDocuments(PluginDocument[] documents) throws IOException {
            // Documents are visited in array order. Any document that is not itself a sequence is
            // cast to a sequence list, and only its nucleotide sequences are visited, in list
            // order.
            for (PluginDocument doc : documents) {
                if (doc instanceof SequenceDocument) {
                    visitSequence((SequenceDocument) doc);
                } else {
                    for (NucleotideSequenceDocument sequence : ((SequenceListDocument) doc).getNucleotideSequences()) {
                        visitSequence(sequence);
                    }
                }
            }
        }
    }

    /** Writes a list of documents to file. */
    private static class ExportWriter extends DocumentWalker {
        private final PrintWriter writer;
        private final ProgressTracker progress;
        private final BedExportOptions exportOptions;
        private final File outputFile;

        /**
         * The file writer is opened here and belongs to this object until close is called.
         */
        ExportWriter(File outputFile, ProgressTracker progress, BedExportOptions options) throws IOException {
            this.outputFile = outputFile;
            this.writer = new PrintWriter(new FileWriter(outputFile));
            this.progress = progress;
            this.exportOptions = options;
        }

        @Override
        protected void visitSequence(SequenceDocument sequenceDocument) throws IOException {
            writeDocument(sequenceDocument);
        }

        void close() {
            // Closing the PrintWriter also closes the FileWriter it wraps.
            GeneralUtilities.attemptClose(writer);
        }

        private void writeDocument(SequenceDocument document) throws IOException {
            // When FASTA output is on, the sequence's FASTA file is finished before its BED
            // records are added to the shared writer.
            if(exportOptions.shouldExportFasta()) {
                exportFasta(outputFile, document);
            }

            // The document name becomes the chrom column of every record written for this
            // sequence.
            String chrom = document.getName();
            // A new record writer is built for each sequence, but they all share one progress
            // tracker and the single PrintWriter, so the records of all sequences end up in one
            // file.
            BedRecordWriter recordWriter = new BedRecordWriter(document.getSequenceAnnotations(), progress, exportOptions.getFirstRecordSetting(), exportOptions.getSecondRecordSetting());
            recordWriter.writeRecords(chrom, writer);
        }

        private static void exportFasta(File file, SequenceDocument document) throws IOException {
            // The FASTA file sits in the BED file's directory and is named from the document name
            // with illegal characters replaced by "_", plus ".fasta". Two sequences whose names
            // map to the same name write to the same path, and the later one replaces the earlier
            // file because FileWriter truncates.
            FileWriter fastaWriter = new FileWriter(new File(file.getParentFile(),  FileUtilities.getLegalFileName(document.getName(),"_") + ".fasta"));
            try {
                // The sequence is named after the document, matching the file name.
                BasicSequence sequence = new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(document.getName()), document.getCharSequence());
                new FastaExporter(fastaWriter).exportSequences(Collections.singletonList(sequence));
            }
            finally {
                // The FASTA file is closed whether or not the export throws.
                GeneralUtilities.attemptClose(fastaWriter);
            }
        }
    }
}
