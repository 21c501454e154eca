/*
 * Writes sequence, sequence-list and single-alignment documents to a FASTA file, optionally
 * gzip-compressed, using the settings held in FastaExporterOptions. export opens the stream and,
 * for each document, hands its sequences through writeSequences to writeSequence, which builds one
 * record per sequence. Building a record means: getSequenceForExport drops all-gap sequences or
 * rewrites end gaps, the header is built from name and description, applyCase sets the letter case
 * and flips it inside editing-history intervals, and the residues are written in 80-character
 * pieces. Interval lists are picked per sequence by a running index that writeSequences returns,
 * so the nucleotide and protein sequences of one list share a single index sequence. Progress is
 * weighted by each document's sequence count, and a cancellation seen in writeSequences aborts
 * with an IOException.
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
import com.nordedex.utilities.ae;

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
     * Chooses gzip wrapping of the output stream and also selects the file type description,
     * extension and unique id, so two instances can be registered side by side.
     */
    private final boolean compressed;

    /**
     * Accepted selections: nucleotide and/or protein sequences, protein sequences, or a single
     * alignment (minimum and maximum count both 1).
     */
    DocumentSelectionSignature[] selectionSignatures = {
        DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
        DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
        new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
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
     * Building options reads the documents' annotations and can fail; the IOException is not
     * thrown here but wrapped in ExceptionOptions and rethrown when export runs.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        try {
            return new FastaExporterOptions(documents);
        } catch (IOException e) {
            return new ExceptionOptions(e);
        }
    }

    /**
     * Options built without documents: the opposite-case checkbox and both gap settings are all
     * created, and the alphabet is taken as nucleotide, so the end-gap choice offers Ns.
     */
    public Options getOptions() {
        return new FastaExporterOptions(true, FastaExporterOptions.GapOptions.AllGaps, false);
    }

    /**
     * Carries only the IOException and no option fields, so export must detect it before casting
     * to FastaExporterOptions.
     */
    private static class ExceptionOptions extends Options {
        private final IOException exception;

        ExceptionOptions(IOException exception) {
            this.exception = exception;
        }
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                       Options options) throws IOException {

        // Must come before the cast below, which would otherwise throw ClassCastException.
        if(options instanceof ExceptionOptions) {
            throw ((ExceptionOptions)options).exception;
        }

        ae.b();
        final FastaExporterOptions fastaExporterOptions = (FastaExporterOptions)options;

        boolean oppositeCaseEdits = fastaExporterOptions.isOppositeCaseForEdits();

        progressListener.setMessage("Exporting to FASTA");

        // Each document's weight is its nucleotide plus protein sequence count, so a list of 10
        // sequences gets ten times the progress share of a document holding one sequence.
        double[] workPerDocument = new double[documents.length];
        for(int i=0; i<documents.length; i++) {
            workPerDocument[i] = SequenceUtilities.getNumberOfSequences(documents[i], SequenceDocument.Alphabet.NUCLEOTIDE) +
                    SequenceUtilities.getNumberOfSequences(documents[i], SequenceDocument.Alphabet.PROTEIN);
        }

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, workPerDocument);

        // Stays null until opened, so the finally block can tell whether anything is left to
        // close.
        SafePrintWriter out = null;
        try {

            FileOutputStream output = new FileOutputStream(file);
            // In compressed mode every line passes through a GZIPOutputStream before reaching the
            // file.
            out = compressed ? new SafePrintWriter(new GZIPOutputStream(output)) : new SafePrintWriter(output);

            for(int i=0; i<documents.length; i++) {
                // A document that fails to load surfaces as an IOException, matching the exception
                // export declares.
                PluginDocument d = documents[i].getDocumentOrThrow(IOException.class);
                progress.beginSubtask("Document " + d.getName());
                
                // Intervals are computed for this document alone so indices line up with its own
                // sequences; with the option off the list stays null and writeSequence receives
                // null, leaving the case uniform.
                List<List<SequenceAnnotationInterval>> annotationIntervals = oppositeCaseEdits ? FastaExporterOptions.getAnnotationIntervals(new AnnotatedPluginDocument[] { documents[i] }) : null;
                if(DocumentType.isSequence(d)) {
                    // A single sequence uses the first per-sequence entry.
                    writeSequence(out, (SequenceDocument) d, oppositeCaseEdits ? annotationIntervals.get(0) : null, fastaExporterOptions);
                } else if(DocumentType.isAlignment(d)) {
                    // Alignment rows start at interval index 0 and report progress straight onto
                    // this document's subtask.
                    writeSequences(out, ((SequenceAlignmentDocument)d).getSequences(), annotationIntervals, 0, fastaExporterOptions, progress);
                } else {
                    SequenceListDocument seqList = (SequenceListDocument)d;
                    List<? extends SequenceDocument> nucs = seqList.getNucleotideSequences();
                    List<? extends SequenceDocument> proteins = seqList.getAminoAcidSequences();

                    // Splits this document's share between nucleotides and proteins by their
                    // counts, e.g. 3 nucleotides and 1 protein get 75% and 25%.
                    CompositeProgressListener listSequenceProgress = new CompositeProgressListener(progress, new double[] {
                        nucs.size(), proteins.size()
                    });

                    listSequenceProgress.beginSubtask();
                    int annotationIndex = 0;
                    // The returned index is where the protein sequences continue, because
                    // getAnnotationIntervals builds its result from the nucleotide lists before
                    // the protein lists.
                    annotationIndex = writeSequences(out, nucs, annotationIntervals, annotationIndex, fastaExporterOptions, listSequenceProgress);

                    listSequenceProgress.beginSubtask();
                    writeSequences(out, proteins, annotationIntervals, annotationIndex, fastaExporterOptions, listSequenceProgress);
                }

                // Flushing after each document pushes its records out before the next document is
                // loaded.
                out.flush();
            }

            out.close(); //so we can catch IO errors that occur at the end
            // Nulling the writer after a successful close stops the finally block from closing it
            // again; if anything failed earlier, attemptClose closes it there.
            out = null;

        } finally {
            GeneralUtilities.attemptClose(out);
        }
    }

    /**
     * Writes the sequences in list order, taking one interval list per sequence from
     * annotationIntervalIndex onward, and returns the next unused index. Progress is set to i/n
     * after the i-th sequence, so 4 sequences report 0, 0.25, 0.5 and 0.75; a true return from
     * setProgress means the user cancelled.
     */
    private static int writeSequences(SafePrintWriter out, List<? extends SequenceDocument> sequences,
                                      List<List<SequenceAnnotationInterval>> annotationIntervals,
                                      int annotationIntervalIndex, FastaExporterOptions fastaExporterOptions,
                                      ProgressListener progress) throws IOException {
        int noOfSeqs = sequences.size();
        for(int i=0; i<noOfSeqs; i++) {
            writeSequence(out, sequences.get(i), annotationIntervals == null ? null : annotationIntervals.get(annotationIntervalIndex++), fastaExporterOptions);
            if(progress.setProgress(i / (double)noOfSeqs)) {
                throw new IOException("Canceled");
            }
        }
        return annotationIntervalIndex;
    }

    /**
     * Writes one FASTA record, a '>' header line followed by the residues; a sequence removed by
     * getSequenceForExport produces no output at all, not even a header.
     */
    static void writeSequence(SafePrintWriter out, SequenceDocument s,
                              List<SequenceAnnotationInterval> annotationIntervals,
                              FastaExporterOptions fastaExporterOptions) throws IOException {
        CharSequence sequence = getSequenceForExport(s.getCharSequence(), fastaExporterOptions);
        if(sequence == null) {
            return;
        }

        String description = getDescriptionOrEmpty(s);
        // Blanking the description also drops the separating space from the header below.
        if(!fastaExporterOptions.isIncludeDescription()) {
            description = "";
        }

        String name = s.getName();
        if(fastaExporterOptions.isReplaceSpaces()) {
            name = name.replace(' ', '_');
        }

        // e.g. name "my seq" with description "partial cds" and space replacement on gives
        // ">my_seq partial cds".
        out.println(">" + name + ("".equals(description) ? "" : " " + description));

        // Case is applied after end gaps are substituted, so replacement Ns or Xs take the chosen
        // case too.
        sequence = applyCase(annotationIntervals, sequence, fastaExporterOptions.isUpperCase(), s.isCircular());

        // Pieces are always 80 characters; with wrapping off they are printed back to back and
        // form a single line. An empty sequence writes no residue line when wrapping is on.
        for(int i = 0; i < sequence.length(); i += 80) {
            if(fastaExporterOptions.isWrapLines()) {
                out.println(sequence.subSequence(i, Math.min(i+80, sequence.length())));
            } else {
                out.print(sequence.subSequence(i, Math.min(i+80, sequence.length())));
            }
        }

        // Ends the single unwrapped line; with wrapping on, each piece has already ended its own
        // line.
        if(!fastaExporterOptions.isWrapLines()) {
            out.println();
        }
    }

    /**
     * A missing description, or one identical to the name, becomes empty so the header does not
     * repeat the name.
     */
    private static String getDescriptionOrEmpty(SequenceDocument s) {
        String description = s.getDescription();
        if(description == null || description.equals(s.getName())) {
            description = "";
        }
        return description;
    }

    /**
     * Returns null, meaning skip this sequence, when all-gap removal is chosen and the sequence is
     * empty; otherwise returns the sequence with its end gaps handled.
     */
    private static CharSequence getSequenceForExport(SequenceCharSequence sequenceCharSequence,
                                                     FastaExporterOptions fastaExporterOptions) {
        if(fastaExporterOptions.isRemoveAllGapSequences() && FastaExporterOptions.isEmpty(sequenceCharSequence)) {
            return null;
        }
        return addEndGaps(sequenceCharSequence, fastaExporterOptions.getEndGapCharacter());
    }

    /**
     * A null character (no end-gap option) or "-" keeps the original gaps. Otherwise the leading
     * and trailing gaps are rebuilt from the character: 2 leading gaps, 1 trailing gap and "N"
     * give "NN", then the internal part, then "N".
     */
    static CharSequence addEndGaps(SequenceCharSequence sequence, String endGapChar) {
        if(endGapChar == null || "-".equals(endGapChar)) {
            return sequence;
        }
        StringBuilder full = new StringBuilder();
        full.append(CharSequenceUtilities.repeatedCharSequence(endGapChar, sequence.getLeadingGapsLength()));
        full.append(sequence.getInternalCharSequence());
        full.append(CharSequenceUtilities.repeatedCharSequence(endGapChar, sequence.getTrailingGapsLength()));
        return full;
    }

    /**
     * Cases the whole sequence one way, then copies it block by block, flipping the case inside
     * each interval. Intervals are sorted by start and read as 1-based inclusive (start-1 up to
     * max, half-open), and each is clamped to begin no earlier than the previous block's end, so
     * overlaps are not copied twice. Example: "acgtacgt", upper case, intervals 3-5 and 4-7 give
     * "AC" + "gta" + "cg" + "T".
     */
    static CharSequence applyCase(List<SequenceAnnotationInterval> oppositeCaseIntervals,
                                  CharSequence sequence, boolean upperCaseToLowerCase, boolean circular) {
        CharSequence casedSequence = upperCaseToLowerCase ? CharSequenceUtilities.asUpperCase(sequence) : CharSequenceUtilities.asLowerCase(sequence);
        // With no intervals the single-case copy is returned unchanged.
        if(oppositeCaseIntervals == null || oppositeCaseIntervals.isEmpty()) {
            return casedSequence;
        }

        StringBuilder sequenceWithMultipleCases = new StringBuilder();

        SequenceAnnotationInterval[] oppositeCaseIntervalsArray = oppositeCaseIntervals.
                toArray(new SequenceAnnotationInterval[oppositeCaseIntervals.size()]);
        Arrays.sort(oppositeCaseIntervalsArray, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval interval1, SequenceAnnotationInterval interval2) {
                assert interval1.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                assert interval2.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                return interval1.getMinimumIndex() - interval2.getMinimumIndex();
            }
        });

        int startOfTargetBlock = 0;
        int sequenceLength = casedSequence.length();


        for (SequenceAnnotationInterval originalInterval : oppositeCaseIntervalsArray) {
            // Intervals starting outside the sequence are wrapped for circular sequences or
            // skipped for linear ones.
            SequenceAnnotationInterval interval = adjustInterval(circular, sequenceLength, originalInterval);
            if(interval == null) {
                continue;
            }
            // Both ends are clamped to [startOfTargetBlock, length], so an interval running past
            // the end stops at the last character and one already covered yields an empty block.
            int blockStart = clamp(interval.getMinimumIndex()-1, startOfTargetBlock, casedSequence.length());
            int blockEnd = clamp(interval.getMaximumIndex(), startOfTargetBlock, casedSequence.length());

            sequenceWithMultipleCases.append(casedSequence.subSequence(startOfTargetBlock, blockStart));

            CharSequence targetOppositeCaseSequence = casedSequence.subSequence(blockStart, blockEnd);
            sequenceWithMultipleCases.append(upperCaseToLowerCase ? CharSequenceUtilities.asLowerCase(targetOppositeCaseSequence) :
                    CharSequenceUtilities.asUpperCase(targetOppositeCaseSequence));

            startOfTargetBlock = blockEnd;
        }

        // Appends whatever follows the last flipped block.
        if(startOfTargetBlock < sequenceLength) {
            sequenceWithMultipleCases.append(casedSequence.subSequence(startOfTargetBlock, casedSequence.length()));
        }

        return sequenceWithMultipleCases.toString();
    }

    /**
     * Limits value to the closed range from lowerLimit to upperLimit.
     */
    private static int clamp(int value, int lowerLimit, int upperLimit) {
        if(value < lowerLimit) {
            return lowerLimit;
        } else if(value > upperLimit) {
            return upperLimit;
        } else {
            return value;
        }
    }

    /**
     * Wraps an interval lying outside the sequence back into it for circular sequences;
     * returns null for such intervals on linear sequences.
     */
    private static SequenceAnnotationInterval adjustInterval(boolean circularSequence, int sequenceLength, SequenceAnnotationInterval interval) {
        // e.g. on a circular sequence of length 100, an interval starting at -5 is shifted by +100
        // to start at 95; on a linear sequence it is dropped.
        while(interval.getMinimumIndex() < 0) {
            if(circularSequence) {
                interval = interval.offsetBy(sequenceLength);
            } else {
                return null;
            }
        }
        // A start equal to the length is kept; only starts beyond it are shifted, e.g. a start of
        // 150 on length 100 becomes 50.
        while(interval.getMinimumIndex() > sequenceLength) {
            if(circularSequence) {
                interval = interval.offsetBy(-sequenceLength);
            } else {
                return null;
            }
        }
        return interval;
    }
}
