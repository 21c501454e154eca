/*
 * Writes one nucleotide alignment as an ACE text file. export collects the read rows, leaving out
 * any contig reference row, and takes a consensus either from row 0 when that row is named
 * "Consensus" or from c.a. It then writes the records in a fixed order: AS, CO, the consensus
 * bases, an optional BQ, one AF per read, the BS lines and an RD/QA pair per read.
 * countBaseChanges and writeBaseSegments run the same read-selection walk, so the segment count in
 * CO matches the number of BS lines written. A cancel anywhere is raised as an IOException
 * carrying CANCELED_MESSAGE, and export turns it into deleting the partial file and returning
 * quietly.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.common.consensusSequence.c;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AceDocumentExporter extends DocumentFileExporter {

    /**
     * Progress is reported once per this many positions or reads. Inputs shorter than this give
     * numChunks of 0, so they make no progress calls and get no cancel checks inside the loop.
     */
    private static final int PROGRESS_CHUNK_SIZE = 100000;
    /**
     * Strand flag written in AF records: U for reads that are not reversed, C (below) for reversed
     * reads.
     */
    private static final String UNCOMPLEMENTED_STRAND = "U";
    private static final String COMPLEMENTED_STRAND = "C";

    /**
     * Upper bound for quality values written to the BQ record
     */
    private static final int MAX_QUALITY = 93;

    /**
     * export compares an IOException's message with this text to tell a user cancel apart from a
     * real I/O failure.
     */
    private static final String CANCELED_MESSAGE = "Canceled";

    @Override
    public String getFileTypeDescription() {
        return "ACE (PHRAP) file format";
    }

    @Override
    public String getDefaultExtension() {
        return ".ace";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one nucleotide alignment, which is why export reads only the first
        // document.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAlignments(1, 1)};
    }

    /**
     * Returns no options when row 0 is already a consensus, because nothing needs to be built.
     * Otherwise it returns consensus options. A DocumentOperationException raised here is wrapped
     * in ExceptionOptions so that export can report it later.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        try {
            if (hasConsensusSequence((SequenceAlignmentDocument)documents[0].getDocument())) {
                return null;
            } else {
                return new AceExporterOptions(documents);
            }
        } catch (DocumentOperationException e) {
            return new ExceptionOptions(e);
        }
    }

    /**
     * Options that only carry a failure from getOptions; export checks for this type first and
     * rethrows its exception.
     */
    private static class ExceptionOptions extends Options {
        final DocumentOperationException exception;

        ExceptionOptions(DocumentOperationException exception) {
            this.exception = exception;
        }
    }

    @Override
    public String getUniqueId() {
        return "aceText";
    }

    @Override
    public boolean mayDiscardInformation() {
        return true;
    }

    /**
     * Detection relies only on the name: row 0 must be named exactly "Consensus", and the
     * comparison is case-sensitive.
     */
    private static boolean hasConsensusSequence(SequenceAlignmentDocument doc) {
        return doc.getSequence(0).getName().equals("Consensus");
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {

        if(options instanceof ExceptionOptions) {
            Exception exception = ((ExceptionOptions)options).exception;
            // Rethrown as an IOException with the same message, and the original exception is kept
            // as the cause.
            IOException e = new IOException(exception.getMessage());
            e.initCause(exception);
            throw e;
        }

        // The output file is created and truncated before any prompt appears, so a later Cancel
        // relies on the catch block to delete it.
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        try {
            // The spaces warning appears only when a.c() returns false and no test is running.
            // Choosing Cancel ends the export through the cancel IOException.
            if(!com.nordedex.geneious.common.privateapi.a.c() && !TestGeneious.isRunningTest()) {
                if(hasSpacesInNames(annotatedDocuments)) {
                    final String continueString = "Continue";
                    final String cancelString = "Cancel";

                    String message = "<html><b>Spaces will be replaced with underscores in the names of the data being exported.</b>" +
                            "<br><br>Names containing spaces are not supported by the " + getFileTypeDescription() + ".</html>";
                    String option = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continueString, cancelString}, "Ace Exporter - Spaces in Names", null, Dialogs.DialogIcon.QUESTION),
                            message, "AceFileExporterDocumentContainsSpaces", "Don't show again");
                    if (option == cancelString) {
                        throw new IOException(CANCELED_MESSAGE);
                    }
                }

            }
            PluginDocument document = annotatedDocuments[0].getDocumentOrThrow(IOException.class);
            assert document instanceof SequenceAlignmentDocument;
            SequenceAlignmentDocument sequenceAlignmentDocument =
                    (SequenceAlignmentDocument) document;

            final boolean hasConsensus = hasConsensusSequence(sequenceAlignmentDocument);

            progressListener.setMessage("Exporting to ace format");

            // Shown under the same conditions as the spaces prompt, and only when the alignment
            // has a contig reference (an index other than -1).
            if(!com.nordedex.geneious.common.privateapi.a.c() && !TestGeneious.isRunningTest() && sequenceAlignmentDocument.getContigReferenceSequenceIndex() != -1) {
                final String continueString = "Continue";
                final String cancelString = "Cancel";
                String option = Dialogs.showDialogWithDontShowAgain(
                        new Dialogs.DialogOptions(new String[]{continueString, cancelString}, "Ace Exporter Doesn't Support Reference", null, Dialogs.DialogIcon.QUESTION),
                        "<html><b>This assembly contains a reference sequence which cannot be correctly stored in the ACE format</b> <br><br>" +
                                "The reference sequence will be excluded from the output file. Export it separately to a different format such as FastA if necessary.</html>",
                        "AceFileExporterDocumentHasReference", "Don't show again");
                if (option == cancelString) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }

            // The reference row is skipped, so an index into sequences can differ from the
            // alignment row index. For example, with the reference at row 0 and three rows,
            // sequences holds rows 1 and 2 at indexes 0 and 1.
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            int contigReferenceIndex = sequenceAlignmentDocument.getContigReferenceSequenceIndex();
            int sequenceCount = sequenceAlignmentDocument.getSequences().size();
            for (int i = 0; i < sequenceCount; i++) {
                if(i == contigReferenceIndex) {
                    continue;
                }
                sequences.add(sequenceAlignmentDocument.getSequence(i));
            }

            // There are six subtasks: consensus, base-change count, consensus bases, BQ plus AF,
            // BS segments, and reads. The first subtask weighs 0 when a consensus row already
            // exists, because nothing is computed for it.
            int numTasks = 6;
            double [] weights = new double[numTasks];
            weights[0] = hasConsensus ? 0 : (6.0 / 5);
            weights[1] = 6.0/5; weights[2] = 1;
            weights[3] = 1; weights[4] = 6.0 / 5; weights[5] = 1;

            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, weights);

            SequenceDocument consensusTemp;
            if(hasConsensus) {
                // The existing consensus row becomes the CO sequence and is dropped from the
                // reads, so it gets no AF, BS or RD lines.
                sequences.remove(0);
                consensusTemp = sequenceAlignmentDocument.getSequence(0);
            }
            else {
                // This cast holds because getOptions returns AceExporterOptions whenever there is
                // no consensus row.
                consensusTemp = c.a(sequenceAlignmentDocument, ((AceExporterOptions)options).getConsensusOptions(), compositeProgressListener);
            }

            // Setting the progress to 1 finishes the first subtask; a true result means the user
            // cancelled.
            if(compositeProgressListener.setProgress(1)) {
                throw new IOException(CANCELED_MESSAGE);
            }
            compositeProgressListener.beginNextSubtask();

            SequenceCharSequence consensusSequence = consensusTemp.getCharSequence();

            List<SequenceCharSequence> charSequences = new ArrayList<SequenceCharSequence>();
            for (SequenceDocument sequence : sequences) {
                charSequences.add(sequence.getCharSequence());
            }
            // The arrays are built in the same order as sequences, so the indexes this manager
            // yields can be used directly with sequences.get in both segment walks.
            EndGapsManager endGapsManager = new EndGapsManager(charSequences.toArray(new SequenceCharSequence[charSequences.size()]), 256);
            // AS record: the contig count is always 1, followed by the number of reads written.
            writer.println("AS 1 " + sequences.size());
            writer.println();

            int regions = countBaseChanges(consensusSequence, sequences, endGapsManager, compositeProgressListener);
            // CO record fields: the contig name with spaces turned into underscores, the consensus
            // length without end gaps, the read count, the BS count and the flag U. The segment
            // count must be computed before this line is printed.
            writer.println("CO " + document.getName().replaceAll(" ", "_") + " " + consensusSequence.getInternalSequenceLength() + " " + sequences.size() + " " + regions + " U");
            compositeProgressListener.beginNextSubtask();
            writeConsensus(writer, consensusSequence, compositeProgressListener);
            compositeProgressListener.beginNextSubtask();
            writer.println();
            writer.println();

            // BQ is written only when the consensus carries quality values.
            if(consensusTemp instanceof NucleotideGraphSequenceDocument) {
                writer.println("BQ");
                writeQualities(writer, consensusTemp, compositeProgressListener);
                writer.println();
            }

            writeAssembledFrom(writer, consensusSequence, sequences);
            compositeProgressListener.beginNextSubtask();

            writeBaseSegments(writer, consensusSequence, sequences, endGapsManager, compositeProgressListener);
            writer.println();
            compositeProgressListener.beginNextSubtask();

            writeReads(writer, sequences, compositeProgressListener);
            writer.println();

            // Closing here flushes the buffered output; the error path also closes the writer
            // before deleting the file.
            writer.close();
            
        } catch (IOException e) {
            writer.close();
            file.delete();
            // A cancel returns normally with the file removed. Any other IOException is rethrown
            // after the file has been deleted.
            if(CANCELED_MESSAGE.equals(e.getMessage())) {
                return;
            }
            throw e;
        }
    }


    /**
     * Returns true when i is at or before the leading-gap count, or inside the trailing gaps. For
     * example, with length 10, 2 leading gaps and 3 trailing gaps, it is true for i up to 2 and
     * for i from 7 on.
     */
    private static boolean isInGapRegion(SequenceCharSequence sequence, int i) {
        return i <= sequence.getLeadingGapsLength()
                || i >= (sequence.length() - sequence.getTrailingGapsLength());
    }

    /**
     * Returns true as soon as any read has index outside its gap region, meaning some read covers
     * the position. It returns false for an empty list.
     */
    private static boolean isGapInAnySequence(List<SequenceDocument> sequences, int index) {
        for (SequenceDocument sequence : sequences) {
            if(!isInGapRegion(sequence.getCharSequence(), index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the consensus between its end gaps and writes one quality per non-gap base, capped at
     * MAX_QUALITY, with each row starting with a space. Rows break every 50 positions counted
     * including gaps, so a row holds at most 50 values and can hold fewer.
     */
    private static void writeQualities(PrintWriter writer, SequenceDocument document, ProgressListener progressListener) throws IOException {
        SequenceCharSequence sequence = document.getCharSequence();
        int numChunks = sequence.getInternalSequenceLength() / PROGRESS_CHUNK_SIZE;

        NucleotideGraphSequenceDocument graphSequenceDocument = (NucleotideGraphSequenceDocument) document;
        int numberInRow = 0;
        writer.print(' ');
        for (int i = sequence.getLeadingGapsLength(); i < sequence.length() - sequence.getTrailingGapsLength(); i++) {
            if (numChunks > 0 && (i-sequence.getLeadingGapsLength()) % PROGRESS_CHUNK_SIZE == 0) {
                if (progressListener.setProgress((i-sequence.getLeadingGapsLength()) / PROGRESS_CHUNK_SIZE, numChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            if (numberInRow % 50 == 0 && numberInRow > 0) {
                writer.println();
                writer.print(' ');
                // numberInRow is a multiple of 50 here, so this resets it to 0.
                numberInRow %= 50.;
            }
            if (sequence.charAt(i) != '-') {
                int quality = Math.min(MAX_QUALITY, graphSequenceDocument.getSequenceQuality(i));
                writer.write(quality + " ");
            }
            numberInRow++;
        }
        writer.write("\n");
    }

    /**
     * Writes one AF line per read, in list order: its ACE name, its strand flag and its 1-based
     * start relative to the consensus.
     */
    private static void writeAssembledFrom(PrintWriter writer, SequenceCharSequence sequence, List<SequenceDocument> sequences) {
        for (SequenceDocument sequenceDocument : sequences) {
            SequenceCharSequence reference = sequenceDocument.getCharSequence();
            String type = SequenceExtractionUtilities.isReversedSequence(sequenceDocument) ? COMPLEMENTED_STRAND : UNCOMPLEMENTED_STRAND;
            writer.println("AF " + getAceName(sequenceDocument) + " " + type + " " + getStartOffset(sequence, reference));
        }
    }

    /**
     * Prints the internal characters with '-' written as '*', breaking the line every 50
     * characters, and adds no final newline, so callers add one. Passing ProgressListener.EMPTY
     * skips every progress and cancel check.
     */
    private static void writeConsensus(PrintWriter writer, SequenceCharSequence sequence, ProgressListener progressListener) throws IOException {
        CharSequence chars = sequence.getInternalCharSequence();
        int numChunks = sequence.getInternalSequenceLength()/ PROGRESS_CHUNK_SIZE;
        for (int i = 0, length = chars.length(); i < length; i++) {
            if(numChunks > 0 && progressListener != ProgressListener.EMPTY && (i % PROGRESS_CHUNK_SIZE) == 0) {
                if(progressListener.setProgress(i/ PROGRESS_CHUNK_SIZE, numChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            if(i % 50 == 0 && i != 0) {
                writer.println();
            }
            writer.print(chars.charAt(i) == '-' ? '*' : chars.charAt(i));
        }
    }

    /**
     * Calculates number of changes of reference sequence across a consensus sequence
     *
     * @param sequence sequence to count base changes across
     * @param references a list of references to the consensus
     * @param progressListener for tracking progress
     * @return number of times the bases change base
     */
    private static int countBaseChanges(SequenceCharSequence sequence, List<SequenceDocument> references, EndGapsManager endGapsManager, ProgressListener progressListener) throws IOException {
        // Counts each change of the selected read, including the very first selection, so a contig
        // covered by a single matching read gives 1.
        int segments = 0;
        // A value of -1 means no read has been selected yet.
        int segmentStartSequenceIndex = -1;
        int numChunks = sequence.getInternalSequenceLength() / PROGRESS_CHUNK_SIZE;
        for (int i = sequence.getLeadingGapsLength(), length = sequence.length() - sequence.getTrailingGapsLength(); i < length; i++) {
            if (numChunks > 0 && (i - sequence.getLeadingGapsLength()) % PROGRESS_CHUNK_SIZE == 0) {
                if (progressListener.setProgress((i- sequence.getLeadingGapsLength()) / PROGRESS_CHUNK_SIZE, numChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            if((segmentStartSequenceIndex == -1 && isGapInAnySequence(references, i)) ||  //no reference selected yet and some reference covers this position
                    (segmentStartSequenceIndex >= 0 && isInGapRegion(references.get(segmentStartSequenceIndex).getCharSequence(), i)) || //the selected reference has reached its end gaps
                    (segmentStartSequenceIndex >= 0 && references.get(segmentStartSequenceIndex).getCharSequence().charAt(i) != sequence.charAt(i))) //if reference doesn't match consensus then check other references
            {
                // The search goes through the covering reads in the order
                // getSequencesCoveringIterable yields them and stops at the first one that matches
                // the consensus. If none matches, the selection ends on the last covering read; if
                // nothing covers i, the selection stays unchanged.
                int oldBest = segmentStartSequenceIndex;
                for (int j : endGapsManager.getSequencesCoveringIterable(i)) {
                    segmentStartSequenceIndex = j;
                    SequenceCharSequence ref = references.get(j).getCharSequence();
                    if(!isInGapRegion(ref, i) && ref.charAt(i) == sequence.charAt(i)) {
                        break;
                    }
                }
                // Only a change of read counts; re-picking the same read after a mismatch adds
                // nothing.
                if (oldBest != segmentStartSequenceIndex) {
                    segments++;
                }
            }
        }
        return segments;
    }

    /**
     * Each read gets an RD line (name, padded length and two zero fields), its bases, and a QA
     * line. The QA line holds the 1-based range not covered by "trimmed" annotations, then 1 and
     * the internal length.
     */
    private static void writeReads(PrintWriter writer, List<SequenceDocument> references, ProgressListener progressListener) throws IOException {
        int segments = 0;
        int numChunks = references.size() / PROGRESS_CHUNK_SIZE;
        for (SequenceDocument reference : references) {
            // segments counts reads written here, and numChunks stays 0 unless there are at least
            // 100000 reads.
            if(numChunks > 0 && (segments % PROGRESS_CHUNK_SIZE) == 0) {
                if(progressListener.setProgress(segments/ PROGRESS_CHUNK_SIZE, numChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            SequenceCharSequence charSequence = reference.getCharSequence();
            String seqName = getAceName(reference);
            String leadingTrailingGaps = "1 " + charSequence.getInternalCharSequence().length();
            int[] trimmedRange = getTrimmedRange(reference);
            writer.println("RD " + seqName + " " + charSequence.getInternalSequenceLength() + " 0 0");
            writeConsensus(writer, charSequence, ProgressListener.EMPTY);
            writer.println();
            writer.println();
            writer.println("QA " + trimmedRange[0] + " " + trimmedRange[1] + " "+leadingTrailingGaps);
            segments++;
        }
    }

    /**
     * Converts the 0-based boundaries into 1-based positions counted from the first non-gap
     * column. For example, with 3 leading gaps and a first uncovered index of 7, start is 7-3+1=5.
     */
    private static int[] getTrimmedRange(SequenceDocument reference) {
        SequenceCharSequence charSeq = reference.getCharSequence();
        List<SequenceAnnotation> trimmedAnnotations = SequenceUtilities.getAnnotationsOfType(reference, "trimmed", false);
        int start = findTrimBoundary(charSeq, trimmedAnnotations, true);
        int stop = findTrimBoundary(charSeq, trimmedAnnotations, false);
        return new int[] {start - charSeq.getLeadingGapsLength() + 1, stop - charSeq.getLeadingGapsLength() + 1} ;
    }

    /**
     * Scans inward from one end of the range between the end gaps and returns the first index that
     * no trimmed interval contains. Annotation intervals are shifted down by 1 before the check,
     * to match the 0-based index. If every base is covered, it returns the index where the scan
     * started.
     */
    private static int findTrimBoundary(SequenceCharSequence charSeq, List<SequenceAnnotation> trimmedAnnotations, boolean leading) {
        int lastIndex = charSeq.length() - 1 - charSeq.getTrailingGapsLength();//last index before the trailing gaps
        int trimBoundary0Based = leading ? charSeq.getLeadingGapsLength() : lastIndex;
        //Go through the sequence ignoring leading and trailing gaps (which represent padding)
        for(int i = trimBoundary0Based; leading ? i <= lastIndex : i >= charSeq.getLeadingGapsLength(); i = leading ? i+1 : i-1) {
            boolean covered = false;
            for (SequenceAnnotation trimAnnotation : trimmedAnnotations) {
                for (SequenceAnnotationInterval interval:trimAnnotation.getIntervals()) {
                    if (interval.offsetBy(-1).contains(i)) {//subtract 1 to 0-based indexing
                        covered = true;
                    }
                }
            }

            if(!covered) {
                return i;//first base not covered by a trim annotation
            }
        }
        return trimBoundary0Based;
    }

    /**
     * Repeats the selection walk of countBaseChanges and writes one BS line per selected read. On
     * each switch at column i, the open block ends at i minus the leading gaps and the new one
     * starts one past that. For example, with no leading gaps and a switch at i=10, the earlier
     * block covers 1 to 10 and the new one starts at 11. The first block starts at 1.
     */
    private static void writeBaseSegments(PrintWriter writer, SequenceCharSequence sequence, List<SequenceDocument> sequences, EndGapsManager endGapsManager, ProgressListener progressListener) throws IOException {
        int index = -1;
        BlockSegment block = null;
        int numChunks = sequence.getInternalSequenceLength() / PROGRESS_CHUNK_SIZE;
        for (int i = sequence.getLeadingGapsLength(), length = sequence.length()-sequence.getTrailingGapsLength(); i < length; i++) {
            if (numChunks > 0 && (i-sequence.getLeadingGapsLength()) % PROGRESS_CHUNK_SIZE == 0) {
                if (progressListener.setProgress((i-sequence.getLeadingGapsLength()) / PROGRESS_CHUNK_SIZE, numChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            if((index == -1 && isGapInAnySequence(sequences, i)) ||  //no reference selected yet and some reference covers this position
                    (index >= 0 && isInGapRegion(sequences.get(index).getCharSequence(), i)) || //the selected reference has reached its end gaps
                    (index >= 0 && sequences.get(index).getCharSequence().charAt(i) != sequence.charAt(i))) //if reference doesn't match consensus then check other references
            {
                int oldIndex = index;
                for (int j : endGapsManager.getSequencesCoveringIterable(i)) {
                    index = j;
                    SequenceCharSequence ref = sequences.get(j).getCharSequence();
                    if(!isInGapRegion(ref, i) && ref.charAt(i) == sequence.charAt(i)) {
                        break;
                    }
                }
                if (oldIndex != index) {
                    int outputStart = 1;
                    if (block != null) {
                        block.setEnd(i - sequence.getLeadingGapsLength());
                        writer.println(block + "");
                        outputStart = i + 1 - sequence.getLeadingGapsLength();
                    }
                    block = new BlockSegment(outputStart, -1, getAceName(sequences.get(index)));
                }
            }
        }
        // The block still open is closed at the consensus length without end gaps, so the last BS
        // line reaches the end of the contig.
        block.setEnd(sequence.getInternalSequenceLength());
        writer.println(block + "");
    }

    /**
     * Reversed reads take their name from getReversedSequenceName, and spaces become underscores.
     * AF, BS and RD all use this method, so the same read gets the same name in every record.
     */
    private static String getAceName(SequenceDocument seqDoc) {
        String name = seqDoc.getName();
        if(SequenceExtractionUtilities.isReversedSequence(seqDoc)) {
            name = SequenceExtractionUtilities.getReversedSequenceName(name);
        }
        return name.replaceAll(" ", "_");
    }

    /**
     * 1-based start of the segment in consensus coordinates. For example, 5 leading gaps in the
     * segment and 0 in the consensus give 6.
     */
    private static int getStartOffset(SequenceCharSequence consensus, SequenceCharSequence consensusSegment) {
        return consensusSegment.getLeadingGapsLength() - consensus.getLeadingGapsLength()+1;
    }

    /**
     * Returns 1 plus how many positions the segment starts before the consensus. For example,
     * consensus leading gaps of 5 and segment leading gaps of 2 give an offset of -2, padding of
     * 3, and a result of 4.
     */
    private static int getLeadingPadding(SequenceCharSequence consensus, SequenceCharSequence consensusSegment) {
        int leadingPadding = 1-getStartOffset(consensus, consensusSegment);
        return 1+ (leadingPadding > 0 ? leadingPadding : 0);
    }

    /**
     * The segment length is reduced only when the segment has fewer trailing gaps than the
     * consensus. For example, an internal length of 100 with 2 trailing gaps, against 5 in the
     * consensus, gives 97.
     */
    private static int getEndPosition(SequenceCharSequence consensus, SequenceCharSequence consensusSegment) {
        int endPosition = consensusSegment.getTrailingGapsLength() - consensus.getTrailingGapsLength();
        if(endPosition > 0) {
            endPosition = 0;
        }
        return consensusSegment.getInternalSequenceLength() + endPosition;
    }

    /**
     * @return true if any of the sequences or the contig itself have a space in their name
     */
    private boolean hasSpacesInNames(AnnotatedPluginDocument... documents) throws IOException {
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            PluginDocument document = annotatedDocument.getDocumentOrThrow(IOException.class);
            assert document instanceof SequenceAlignmentDocument;
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            List<? extends SequenceDocument> sequences = alignment.getSequences();
            for (SequenceDocument sequence : sequences) {
                if (sequence.getName().contains(" ")) {
                    return true;
                }
            }
            if (document.getName().contains(" ")) {
                return true;
            }
        }
        return false;
    }



    /**
     * One BS record. Its end stays -1 until writeBaseSegments closes it, and toString gives the
     * finished line.
     */
    private static class BlockSegment
    {

        //The following data are valid for contig base segment lines (BS) :
        //• start position in consensus (int)
        //• end position in consensus (int)
        //• read name (string)

        private int start;
        private int end;
        private String name;

        public BlockSegment(int start, int end, String name)
        {
            this.start = start;
            this.end = end;
            this.name = name;
        }

        public int getStart()
        {
            return start;
        }


        public int getEnd()
        {
            return end;
        }


        public String getName2()
        {
            return name;
        }


        public void setStart(int start)
        {
            this.start = start;
        }


        public void setEnd(int end)
        {
            this.end = end;
        }


        public void setName(String name)
        {
            this.name = name;
        }

        @Override
        public String toString() {
            // Output order is start, end, then read name, separated by single spaces.
            return "BS " + getStart() + " " + getEnd() + " " + getName2();
        }
    }
}
