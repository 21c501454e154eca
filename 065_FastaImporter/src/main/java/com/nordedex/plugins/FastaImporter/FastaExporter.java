/*
 * Writes sequence, sequence-list and alignment documents to a FASTA file, gzip-compressed or plain
 * according to the constructor flag, with the output shaped by a FastaExporterOptions instance.
 * export walks the documents in order, sends each sequence to writeSequence, and reports progress
 * through a composite listener weighted by sequence counts. writeSequence builds the header, then
 * passes the residues through applyEndGaps and applyCase before printing them in chunks of 80.
 * Editing-history intervals are looked up by position in a per-document list, so writeSequences
 * carries an index from the nucleotide sequences on to the protein sequences.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class FastaExporter extends DocumentFileExporter {
    /**
     * Chooses the file type text, extension, unique id and output stream for the whole instance;
     * it is fixed at construction.
     */
    private final boolean compressed;

    /**
     * Three accepted selections: nucleotide and/or protein sequence documents, protein sequence
     * documents, or a single alignment document (count bounds 1 to 1).
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
            DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
    };

    public FastaExporter(boolean compressed) {
        this.compressed = compressed;
    }

    public String getFileTypeDescription() {
        return compressed ? "FASTA Compressed sequences/alignment" : "FASTA sequences/alignment";
    }

    public String getDefaultExtension() {
        return compressed ? ".fasta.gz" : ".fasta";
    }

    public String getUniqueId() {
        return compressed ? "fastaCompressed" : "fasta";
    }

    /**
     * Building options reads the documents and can fail; the IOException is wrapped in
     * ExceptionOptions so the failure surfaces when export runs rather than here.
     */
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        try {
            return new FastaExporterOptions(documentsToExport);
        } catch (IOException e) {
            return new ExceptionOptions(e); // Exceptions are thrown when export() is called
        }
    }

    /**
     * Options with no documents to inspect: the editing-case checkbox is shown, both end-gap and
     * all-gaps choices are offered, and the end-gap labels use the nucleotide form (Ns).
     */
    public Options getOptions() {
        return new FastaExporterOptions(
                true,
                FastaExporterOptions.GapOptions.AllGaps,
                false);
    }

    /**
     * Carries a deferred IOException from getOptions(documents) to export, which rethrows it
     * before doing any work.
     */
    private static class ExceptionOptions extends Options {
        private final IOException exception;

        ExceptionOptions(IOException e) {
            this.exception = e;
        }
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Must come before the cast below, because ExceptionOptions is not a FastaExporterOptions.
        if(options instanceof ExceptionOptions) {
            throw ((ExceptionOptions) options).exception;
        }
        Utils.b();
        FastaExporterOptions myOptions = (FastaExporterOptions) options;
        boolean useEditingCase = myOptions.isUseEditingCase();
        progressListener.setMessage("Exporting to FASTA");

        // One weight per document, equal to its nucleotide plus protein sequence count, so a
        // document with 30 sequences takes three times the progress share of one with 10.
        double[] progresses = new double[documents.length];

        for (int i = 0; i < documents.length; i++) {
            progresses[i] = SequenceUtilities.getNumberOfSequences(documents[i], SequenceDocument.Alphabet.NUCLEOTIDE) +
                    SequenceUtilities.getNumberOfSequences(documents[i], SequenceDocument.Alphabet.PROTEIN);
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, progresses);

        SafePrintWriter os = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // With compression the FileOutputStream is wrapped in a GZIPOutputStream, so closing
            // the writer also finishes the gzip stream.
            os = compressed ? new SafePrintWriter(new GZIPOutputStream(fos)) : new SafePrintWriter(fos);

            for (int documentIndex = 0; documentIndex < documents.length; documentIndex++) {
                AnnotatedPluginDocument annotatedDoc = documents[documentIndex];
                PluginDocument document = annotatedDoc.getDocumentOrThrow(IOException.class);
                compositeProgressListener.beginSubtask("Document " + document.getName());

                // Intervals are fetched for this one document only, so index 0 of the result
                // matches its first sequence; with the editing-case option off the list stays null
                // and no case flipping is applied.
                List<List<SequenceAnnotationInterval>> intervalsPerDocument =
                        useEditingCase ? FastaExporterOptions.getIntervalsPerDocument(new AnnotatedPluginDocument[]{documents[documentIndex]}) : null;
                if (DocumentType.isSequence(document)) {
                    SequenceDocument seq = (SequenceDocument) document;
                    writeSequence(os, seq, useEditingCase ? intervalsPerDocument.get(0) : null, myOptions);
                } else if (DocumentType.isAlignment(document)) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
                    writeSequences(os, alignment.getSequences(), intervalsPerDocument, 0, myOptions, compositeProgressListener);
                } else {//SequenceListDocument
                    SequenceListDocument seqList = (SequenceListDocument) document;
                    List<? extends SequenceDocument> nucleotideSequences = seqList.getNucleotideSequences();
                    List<? extends SequenceDocument> proteinSequences = seqList.getAminoAcidSequences();
                    // A nested progress split, weighted by the nucleotide and protein counts, so
                    // each of the two writeSequences calls gets its own subtask.
                    CompositeProgressListener nucAndAminoProgreess =
                            new CompositeProgressListener(compositeProgressListener,
                                    new double[]{nucleotideSequences.size(), proteinSequences.size()});
                    nucAndAminoProgreess.beginSubtask();
                    // The returned index is where the protein sequences' intervals begin, because
                    // the nucleotide sequences used the entries before it.
                    int nextInterval = writeSequences(os, nucleotideSequences, intervalsPerDocument, 0, myOptions, nucAndAminoProgreess);
                    nucAndAminoProgreess.beginSubtask();
                    writeSequences(os, proteinSequences, intervalsPerDocument, nextInterval, myOptions, nucAndAminoProgreess);

                }
                // Flushing after each document pushes finished output through the writer before
                // the next document is read.
                os.flush();
            }
            // Closing here and then nulling the reference means the finally block only closes the
            // writer when an exception skipped these two lines.
            os.close();
            os = null;
        } finally {
            GeneralUtilities.attemptClose(os);
        }
    }

    /**
     * Writes each sequence in order and returns the next unused index into intervalsPerDocument;
     * for example, starting at 0 with 3 sequences it returns 3. With a null interval list the
     * index is left unchanged.
     */
    private static int writeSequences(SafePrintWriter os, List<? extends SequenceDocument> sequences, List<List<SequenceAnnotationInterval>> intervalsPerDocument, int nextInterval, FastaExporterOptions exportOptions, ProgressListener compositeProgressListener) throws IOException {
        int count = sequences.size();
        for (int i = 0, sequencesCount = count; i < sequencesCount; i++) {
            SequenceDocument nucleotideSequence = sequences.get(i);
            writeSequence(os, nucleotideSequence,
                    intervalsPerDocument == null ? null : intervalsPerDocument.get(nextInterval++),
                    exportOptions);
            // Progress is the fraction of sequences already finished before this one (0/3, 1/3,
            // 2/3); a true return from setProgress means the user cancelled, and this is reported
            // as an IOException.
            if (compositeProgressListener.setProgress((double) i / count)) {
                throw new IOException("Canceled");
            }
        }
        return nextInterval;
    }

    static void writeSequence(SafePrintWriter out, SequenceDocument sequence, List<SequenceAnnotationInterval> intervals, FastaExporterOptions myOptions) throws IOException {
        // A null result means the sequence is all gaps and the options say to drop such sequences,
        // so nothing is written for it, not even a header.
        CharSequence seqChars = getExportSequence(sequence.getCharSequence(), myOptions);
        if(seqChars == null) {
            return;
        }

        // The description is left out when it is null or merely repeats the name, or when the user
        // turned descriptions off.
        String description = headerDescription(sequence);
        if (!myOptions.isIncludeDescription()) {
            description = "";
        }
        String name = sequence.getName();
        if (myOptions.isReplaceSpaces()) {
            name = name.replace(' ', '_');
        }
        // Header form is ">name description", or just ">name" when the description is empty, so no
        // trailing space is written.
        String header = ">" + name + ("".equals(description) ? "" : " " + description);
        out.println(header);

        // applyCase keeps the length of its input, so the chunk bounds below, taken from seqChars,
        // also fit editedCase.
        CharSequence editedCase = applyCase(intervals, seqChars, myOptions.isExportInUpperCase(), sequence.isCircular());
        // Output goes in slices of 80: a 200-character sequence gives 0–80, 80–160 and 160–200.
        // When wrapping, each slice is its own line; otherwise the slices are printed back to back
        // and the single newline below ends the line. An empty sequence gives no slices, so
        // without wrapping it leaves an empty line after the header.
        for (int i = 0; i < editedCase.length(); i += 80) {
            if (myOptions.isWrapLines()) {
                out.println(editedCase.subSequence(i, Math.min(i + 80, seqChars.length())));
            } else {
                out.print(editedCase.subSequence(i, Math.min(i + 80, seqChars.length())));
            }
        }
        if (!myOptions.isWrapLines()) {
            out.println();
        }
    }

    private static String headerDescription(SequenceDocument sequenceDocument) {
        String s = sequenceDocument.getDescription();
        return s == null || s.equals(sequenceDocument.getName()) ? "" : s;
    }

    /**
     * Decides whether a sequence is written at all and returns its residues with end gaps
     * converted.
     */
    private static CharSequence getExportSequence(SequenceCharSequence seq, FastaExporterOptions myOptions) {
        if (myOptions.isRemoveAllGapSequences()) {
            if(FastaExporterOptions.isEmptySequence(seq)) {
                return null;
            }
        }
        return applyEndGaps(seq, myOptions.getGapCharacter());
    }

    /**
     * A null or "-" gap character returns the sequence unchanged. Otherwise the leading and
     * trailing gap runs are rebuilt with gapChar around the internal residues: 2 leading and 1
     * trailing gaps with "N" give "NN" + internal + "N".
     */
    static CharSequence applyEndGaps(SequenceCharSequence seq, String gapChar) {
        if(gapChar == null || "-".equals(gapChar)) {
            return seq;
        }
        StringBuilder builder = new StringBuilder();
        builder.append((CharSequence) CharSequenceUtilities.repeatedCharSequence(gapChar, seq.getLeadingGapsLength()));
        builder.append((CharSequence) seq.getInternalCharSequence());
        builder.append((CharSequence) CharSequenceUtilities.repeatedCharSequence(gapChar, seq.getTrailingGapsLength()));
        return builder;
    }

    /**
     * The whole sequence is first put in the chosen case, then the span of each interval is turned
     * to the opposite case. Intervals are read as 1-based and inclusive: on a length-10 sequence,
     * interval 3..5 flips indices 2 to 4.
     */
    static CharSequence applyCase(final List<SequenceAnnotationInterval> intervals, CharSequence seq, boolean exportInUpperCase, boolean isCircular) {
        final CharSequence caseApplied = exportInUpperCase ? CharSequenceUtilities.asUpperCase(seq) : CharSequenceUtilities.asLowerCase(seq);
        if(intervals == null || intervals.isEmpty()) {
            return caseApplied;
        }
        StringBuilder result = new StringBuilder();

        SequenceAnnotationInterval[] sequenceAnnotationIntervals = intervals.toArray(new SequenceAnnotationInterval[intervals.size()]);
        // Sorting by minimum index lets a single left-to-right pass build the result; the asserts
        // expect intervals with no direction.
        Arrays.sort(sequenceAnnotationIntervals, new Comparator<SequenceAnnotationInterval>() {
            public int compareIntervals(SequenceAnnotationInterval interval1, SequenceAnnotationInterval interval2) {
                assert interval1.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                assert interval2.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                return interval1.getMinimumIndex() - interval2.getMinimumIndex();
            }

            public int compare(SequenceAnnotationInterval sequenceAnnotationInterval, SequenceAnnotationInterval sequenceAnnotationInterval1) {
                return compareIntervals(sequenceAnnotationInterval, sequenceAnnotationInterval1);
            }
        });
        int nextFrom = 0;
        int docLength = caseApplied.length();
        // nextFrom marks how far the result has been built. Clamping each interval's start up to
        // nextFrom keeps overlaps from copying characters twice: after 3..5 (nextFrom 5), an
        // interval 4..7 only flips indices 5 and 6.
        for (SequenceAnnotationInterval i : sequenceAnnotationIntervals) {
            SequenceAnnotationInterval interval = adjustInterval(isCircular, docLength, i);
            // A null interval lies outside a linear sequence and is skipped, leaving that stretch
            // in the base case.
            if (interval != null) {
                int min = clamp(interval.getMinimumIndex() - 1, nextFrom, caseApplied.length());
                int max = clamp(interval.getMaximumIndex(), nextFrom, caseApplied.length());
                result.append(caseApplied.subSequence(nextFrom, min));
                CharSequence subSequence = caseApplied.subSequence(min, max);
                result.append(exportInUpperCase
                        ? (CharSequence) CharSequenceUtilities.asLowerCase(subSequence)
                        : (CharSequence) CharSequenceUtilities.asUpperCase(subSequence));
                nextFrom = max;
            }
        }
        // Copies whatever follows the last interval, so the result has the same length as the
        // input.
        if (nextFrom < docLength) {
            result.append(caseApplied.subSequence(nextFrom, caseApplied.length()));
        }
        return result.toString();
    }

    /**
     * Pins i into the range nextFrom to i2, checking the lower bound first.
     */
    private static int clamp(int i, int nextFrom, int i2) {
        if(i < nextFrom) return nextFrom;
        if(i > i2) return i2;
        return i;
    }

    /**
     * For circular sequences the interval is shifted by whole sequence lengths until its minimum
     * index lies between 0 and docLength: on a length-100 circle a minimum of -5 becomes 95. For
     * linear sequences an interval starting outside that range gives null.
     */
    private static SequenceAnnotationInterval adjustInterval(boolean isCircular, int docLength, SequenceAnnotationInterval interval) {
        while(interval.getMinimumIndex() < 0) {
            if(!isCircular) {
                return null;
            }
            interval = interval.offsetBy(docLength);
        }
        while(interval.getMinimumIndex() > docLength) {
            if(!isCircular) {
                return null;
            }
            interval = interval.offsetBy(-docLength);
        }
        return interval;
    }
}
