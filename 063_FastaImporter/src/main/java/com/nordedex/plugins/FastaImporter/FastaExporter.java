/*
 * Writes the chosen sequence, sequence-list or alignment documents to a FASTA text file, one ">"
 * header line per sequence followed by its residues. export loads each document and, if
 * opposite-case editing is on, gathers that document's "Editing History" intervals through
 * FastaExporterOptions. Single sequences go straight to writeSequence; lists and alignments go
 * through writeSequences, which walks an index into the interval lists in the same
 * nucleotide-then-protein order those lists were built in. writeSequence applies the all-gap skip,
 * end-gap substitution and character case before writing the residues in 80-character chunks. An
 * IOException raised while building options is carried to export inside ExceptionOptions and
 * rethrown there.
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
import com.nordedex.utilities.ExportPreconditions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class FastaExporter extends DocumentFileExporter {
    /**
     * Selections matching any one of these signatures can use this exporter; the alignment
     * signature admits exactly one alignment document.
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
            DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
    };

    public String getFileTypeDescription() {
        return "FASTA";
    }

    public String getDefaultExtension() {
        return ".fasta";
    }

    public String getUniqueId() {
        return "fasta";
    }

    /**
     * Building the options loads the documents' sequences, which can fail with an IOException.
     * Rather than throwing here, the failure is wrapped so that export can rethrow the same
     * exception.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        try {
            return new FastaExporterOptions(annotatedDocuments);
        } catch (IOException e) {
            return new ExceptionOptions(e);
        }
    }

    /**
     * Options with no settings of its own, used only to carry an IOException from getOptions to
     * export.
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

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // This check must come before the cast below, because an ExceptionOptions is not a
        // FastaExporterOptions.
        if(options instanceof ExceptionOptions) {
            throw ((ExceptionOptions)options).exception;
        }
        ExportPreconditions.check();
        FastaExporterOptions fastaExporterOptions = (FastaExporterOptions)options;
        boolean exportInOppositeCase = fastaExporterOptions.isOppositeCaseForEdits();
        progressListener.setMessage("Exporting to FASTA");

        // Each document's share of progress is its nucleotide plus protein sequence count, so a
        // list of 10 sequences gets ten times the share of a single sequence.
        double[] workSizes = new double[documents.length];
        for (int i = 0; i < documents.length; i++) {
            workSizes[i] = SequenceUtilities.getNumberOfSequences(documents[i], SequenceDocument.Alphabet.NUCLEOTIDE) + SequenceUtilities.getNumberOfSequences(documents[i], SequenceDocument.Alphabet.PROTEIN);
        }

        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, workSizes);

        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(file));

            for (int i = 0; i < documents.length; i++) {
                PluginDocument document = documents[i].getDocumentOrThrow(IOException.class);
                compositeProgress.beginSubtask("Document " + document.getName());
                // Intervals are collected for this document alone, so index 0 and the offsets
                // below count from this document's own first sequence. When opposite case is off
                // this stays null and writeSequences passes null for every sequence.
                List<List<SequenceAnnotationInterval>> documentInterval = exportInOppositeCase ? FastaExporterOptions.collectSequenceIntervals(new AnnotatedPluginDocument[]{documents[i]}) : null;
                if(DocumentType.isSequence(document)) {
                    writeSequence(out, (SequenceDocument)document, exportInOppositeCase ? documentInterval.get(0) : null, fastaExporterOptions);
                }
                else if(DocumentType.isAlignment(document)) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
                    // Alignment sequences take interval lists starting at index 0.
                    writeSequences(out, alignment.getSequences(), documentInterval, 0, fastaExporterOptions, compositeProgress);
                } else {
                    SequenceListDocument list = (SequenceListDocument)document;
                    List<? extends SequenceDocument> nucleotides = list.getNucleotideSequences();
                    List<? extends SequenceDocument> aminoAcids = list.getAminoAcidSequences();
                    // Two subtasks, weighted by the nucleotide and amino acid counts. The
                    // nucleotide pass returns the next unused interval index, so the amino acid
                    // sequences continue from there, matching collectSequenceIntervals, which puts
                    // nucleotide lists before protein lists.
                    CompositeProgressListener subCompositeProgressListener = new CompositeProgressListener(compositeProgress, new double[] { nucleotides.size(), aminoAcids.size() });
                    subCompositeProgressListener.beginSubtask();
                    int offset = writeSequences(out, nucleotides, documentInterval, 0, fastaExporterOptions, subCompositeProgressListener);
                    subCompositeProgressListener.beginSubtask();
                    writeSequences(out, aminoAcids, documentInterval, offset, fastaExporterOptions, subCompositeProgressListener);
                }
                out.flush();
            }
        } finally {
            // out stays null if the FileWriter constructor throws; otherwise the writer is closed
            // whether the loop finished or threw.
            GeneralUtilities.attemptClose(out);
        }
    }

    /**
     * Writes each sequence in list order, taking one interval list per sequence from
     * exportInOppositeCase starting at offset. Returns the next unused index, e.g. offset 0 with 3
     * sequences returns 3; with null intervals the offset is returned unchanged.
     */
    private static int writeSequences(PrintWriter out, List<? extends SequenceDocument> sequences, List<List<SequenceAnnotationInterval>> exportInOppositeCase, int offset, FastaExporterOptions options, ProgressListener progressListener) {
        int size = sequences.size();
        for (int i = 0, sequencesSize = size; i < sequencesSize; i++) {
            SequenceDocument sequence = sequences.get(i);
            writeSequence(out, sequence, exportInOppositeCase == null ? null : exportInOppositeCase.get(offset++), options);
            progressListener.setProgress(i / (double) size);
        }
        return offset;
    }

    /**
     * Writes one FASTA record. The header is ">" plus the name with spaces turned into
     * underscores, then a space and the description if there is one: name "my seq" with
     * description "clone A" gives ">my_seq clone A". Nothing at all is written when the end-gap
     * step returns null, which means an all-gap sequence the user chose to remove.
     */
    private static void writeSequence(PrintWriter out, SequenceDocument document, List<SequenceAnnotationInterval> exportedIntervalsInAlternateCase, FastaExporterOptions options) {
        CharSequence sequenceString = applyEndGapOption(document.getCharSequence(), options);
        if (sequenceString == null) {
            return;
        }
        String description = getDescriptionOrEmpty(document);
        out.println(">"+document.getName().replace(' ', '_')+("".equals(description)?"":(" "+description)));
        CharSequence caseString = applyCaseToIntervals(exportedIntervalsInAlternateCase, sequenceString, options.isUpperCaseExport(), document.isCircular());
        // Residues go out in 80-character chunks. With wrapping, each chunk is its own line, so
        // 200 residues give lines of 80, 80 and 40. Without wrapping, the chunks run together and
        // the println below ends the record.
        for(int i = 0; i < caseString.length(); i+=80) {
            if(options.isWrapLines()) {
                out.println(caseString.subSequence(i, Math.min(i+80, sequenceString.length())));
            } else {
                out.print(caseString.subSequence(i, Math.min(i+80, sequenceString.length())));
            }
        }
        if(!options.isWrapLines()) {
            out.println();
        }
    }

    /**
     * A description equal to the name is blanked, like a null one, so the header doesn't repeat
     * the name.
     */
    private static String getDescriptionOrEmpty(SequenceDocument document) {
        String description = document.getDescription();
        if(description == null || description.equals(document.getName())){
            description = "";
        }
        return description;
    }

    /**
     * Returns null only when the remove-all-gaps option is set and the sequence has no internal
     * residues; otherwise the end-gap padding decides the text.
     */
    private static CharSequence applyEndGapOption(SequenceCharSequence sequence, FastaExporterOptions fastaExporterOptions) {
        if(fastaExporterOptions.isRemoveAllGaps() && FastaExporterOptions.isEmptySequence(sequence)) {
            return null;
        }
        return padWithEndGaps(sequence, fastaExporterOptions.getEndGapChar());
    }

    /**
     * A null or "-" end character leaves the sequence as it is. Otherwise the leading and trailing
     * gap runs are rebuilt from gapChar around the internal part, so "--ACGT---" with "N" becomes
     * "NNACGTNNN".
     */
    static CharSequence padWithEndGaps(SequenceCharSequence sequence, String gapChar) {
        if(gapChar == null || "-".equals(gapChar)) { // no change required
            return sequence;
        }

        StringBuilder out = new StringBuilder();
        out.append(CharSequenceUtilities.repeatedCharSequence(gapChar, sequence.getLeadingGapsLength()));
        out.append(sequence.getInternalCharSequence());
        out.append(CharSequenceUtilities.repeatedCharSequence(gapChar, sequence.getTrailingGapsLength()));
        return out;
    }

    /**
     * First converts the whole text to the chosen case; with no intervals that is the result.
     * Otherwise intervals are sorted and walked left to right, copying the text between them and
     * flipping the case inside each one. Interval indexes are 1-based and inclusive, so minimum-1
     * is the zero-based start and maximum is the exclusive end. Example: "acgtacgt" in lower case
     * with interval 3..5 becomes "ac" + "GTA" + "cgt" = "acGTAcgt".
     */
    static CharSequence applyCaseToIntervals(List<SequenceAnnotationInterval> exportedIntervalsInAlternateCase,
                                                     CharSequence caseString, final boolean exportInUpperCase, boolean isCircular) {
        caseString = exportInUpperCase ? CharSequenceUtilities.asUpperCase(caseString) : CharSequenceUtilities.asLowerCase(caseString);

        if(exportedIntervalsInAlternateCase == null || exportedIntervalsInAlternateCase.isEmpty()) {
            return caseString;
        }

        StringBuilder out = new StringBuilder();
        SequenceAnnotationInterval[] intervals = exportedIntervalsInAlternateCase.toArray(new SequenceAnnotationInterval[exportedIntervalsInAlternateCase.size()]);
        // Sorting by minimum index lets one pass with previousEnd handle all intervals; the
        // asserts expect intervals with no direction.
        Arrays.sort(intervals, new Comparator() {
            public int compareByMinimumIndex(SequenceAnnotationInterval a1, SequenceAnnotationInterval a2) {
                assert a1.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                assert a2.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                return a1.getMinimumIndex() - a2.getMinimumIndex();
            }

            public int compare(Object o1, Object o2) {
                return compareByMinimumIndex((SequenceAnnotationInterval)o1, ((SequenceAnnotationInterval)o2));
            }
        });
        int previousEnd = 0;
        int caseStringLength = caseString.length();
        for (SequenceAnnotationInterval interval : intervals) {
            interval = fitIntervalToSequence(isCircular, caseStringLength, interval);
            if(interval == null) {
                continue;
            }

            int intervalStart = interval.getMinimumIndex() - 1;
            int intervalEnd = interval.getMaximumIndex();

            // Clamping both ends to [previousEnd, length] keeps each span in range and never
            // reversed. Where an interval overlaps the one before, only its new part is flipped:
            // on length 10, intervals 2..6 then 4..8 give spans [1,6) and [6,8).
            intervalStart = clamp(intervalStart, previousEnd, caseString.length());
            intervalEnd = clamp(intervalEnd, previousEnd, caseString.length());
            out.append(caseString.subSequence(previousEnd, intervalStart));
            CharSequence alternatingCaseSubsequence = caseString.subSequence(intervalStart, intervalEnd);
            out.append(exportInUpperCase ? CharSequenceUtilities.asLowerCase(alternatingCaseSubsequence) : CharSequenceUtilities.asUpperCase(alternatingCaseSubsequence));
            previousEnd = intervalEnd;
        }
        // Copies the text after the last interval, or all of it if every interval was skipped.
        if(previousEnd < caseStringLength) {
            out.append(caseString.subSequence(previousEnd, caseString.length()));
        }
        return out.toString();
    }

    private static int clamp(int value, int min, int max) {
        if(value < min) {
            return min;
        }
        if(value > max) {
            return max;
        }
        return value;
    }

    /**
     * Shifts an interval by whole sequence lengths until its minimum index lies between 0 and the
     * length, e.g. minimum -30 on a circular sequence of 100 becomes 70. On a linear sequence, an
     * interval starting outside that range gives null and the caller skips it.
     */
    private static SequenceAnnotationInterval fitIntervalToSequence(boolean isCircular, int sequenceLength, SequenceAnnotationInterval interval) {
        // shift the interval by whole sequence lengths until it starts within
        // the sequence; only possible for circular sequences.
        while(interval.getMinimumIndex() < 0) {
            if(isCircular) {
                interval = interval.offsetBy(sequenceLength);
            } else {
                return null;
            }
        }
        while(interval.getMinimumIndex() > sequenceLength) {
            if(isCircular) {
                interval = interval.offsetBy(-sequenceLength);
            } else {
                return null;
            }
        }
        return interval;
    }

}
