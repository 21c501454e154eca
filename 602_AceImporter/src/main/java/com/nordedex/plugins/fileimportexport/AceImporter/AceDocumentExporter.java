/*
 * Exports a single nucleotide alignment as an ACE assembly text file. export first settles the
 * consensus: it uses the first row when that row is named "Consensus", and otherwise computes one
 * from the options. It then gathers the reads, leaving out any reference row, and writes the
 * records in order: the AS header, the CO line, the consensus bases, optional BQ qualities, then
 * AF lines, BS segments and RD/QA records per read. A CompositeProgressListener gives each stage a
 * weighted subtask. Cancellation travels as an IOException carrying CANCELED_MESSAGE, which export
 * catches to delete the partial file and return quietly.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceCalculator;
import com.nordedex.geneious.common.privateapi.BiocodeUtilities;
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
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class AceDocumentExporter extends DocumentFileExporter {
    /**
     * Progress is reported every PROGRESS_STEP positions or reads; inputs shorter than this give
     * zero steps, so those loops make no progress or cancel checks.
     */
    private static final int PROGRESS_STEP = 100000;
    /**
     * Strand codes written in AF records; FORWARD_STRAND also ends the CO line.
     */
    private static final String FORWARD_STRAND = "U";
    private static final String REVERSE_STRAND = "C";
    /**
     * Upper bound applied to each quality value written in the BQ block.
     */
    private static final int MAX_QUALITY = 93;
    /**
     * Marker message that the catch in export compares against to tell a user cancel apart from a
     * real I/O failure.
     */
    private static final String CANCELED_MESSAGE = "Canceled";

    /**
     * Run of consensus columns credited to one read, written as a BS line; end stays -1 until the
     * next segment starts or the walk finishes.
     */
    private static class BaseSegment {
        private int start;
        private int end;
        private String sequenceName;

        public BaseSegment(int start, int end, String sequenceName) {
            this.start = start;
            this.end = end;
            this.sequenceName = sequenceName;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getSequenceName() {
            return sequenceName;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public void setSequenceName(String sequenceName) {
            this.sequenceName = sequenceName;
        }

        @Override
        public String toString() {
            // Produces the BS record text directly, so writeBaseSegments prints the object itself.
            return "BS " + getStart() + " " + getEnd() + " " + getSequenceName();
        }
    }

    public String getFileTypeDescription() {
        return "ACE/PHRAP assembly";
    }

    public String getDefaultExtension() {
        return ".ace";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one nucleotide alignment, so export only ever reads documents[0].
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideAlignments(1,1) };
    }

    @Override
    public Options getOptions() {
        return new AceExporterOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // Returns null when the alignment already carries a consensus row, since nothing needs to
        // be calculated; otherwise returns options holding consensus settings.
        try {
            return !hasConsensusSequence((SequenceAlignmentDocument)documents[0].getDocument()) ? new AceExporterOptions(documents) : null;
        } catch (DocumentOperationException e) {
            // A load failure here is carried forward inside the options and rethrown by export as
            // an IOException.
            return new ExceptionOptions(e);
        }
    }

    /**
     * Holds the exception caught in getOptions so export can report it.
     */
    private static class ExceptionOptions extends Options {
        final DocumentOperationException exception;

        ExceptionOptions(DocumentOperationException exception) {
            this.exception = exception;
        }
    }

    public String getUniqueId() {
        return "aceText";
    }

    public boolean mayDiscardInformation() {
        return true;
    }

    private static boolean hasConsensusSequence(SequenceAlignmentDocument document) {
        // A consensus row is recognised only by the first row's name being exactly "Consensus".
        return document.getSequence(0).getName().equals("Consensus");
    }

    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        if(options instanceof ExceptionOptions) {
            Exception exception = ((ExceptionOptions) options).exception;
            IOException io = new IOException(exception.getMessage());
            // Keeps the original DocumentOperationException as the cause of the IOException.
            io.initCause(exception);
            throw io;
        }

        // The target file is opened before any dialog, so a cancel must delete it in the catch
        // below.
        SafePrintWriter writer = new SafePrintWriter(
                new BufferedWriter(new FileWriter(file)));

        try {
            // Confirmation dialogs are skipped on the server and under tests, so export continues
            // there without asking.
            if(!BiocodeUtilities.isBiocodeServer() && !TestGeneious.isRunningTest()) {
                if(hasSpacesInNames(documents)) {
                    String cont = "Continue";
                    String cancel = "Cancel";
                    Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{cont, cancel},
                            "Ace Exporter - Spaces in Names", null, Dialogs.DialogIcon.QUESTION),
                            "<html><b>Spaces will be replaced with underscores in the names of the data being exported.</b><br><br>" +
                                    "Names containing spaces are not supported by the " + getFileTypeDescription() + ".</html>",
                            "AceFileExporterDocumentContainsSpaces",
                            "Don't show again");

                    // Compares by reference with the cancel string passed in as a dialog option;
                    // cancelling ends in the catch, which deletes the file and returns without
                    // error.
                    if(result == cancel) {
                        throw new IOException(CANCELED_MESSAGE);
                    }
                }
            }


            PluginDocument document = documents[0].getDocumentOrThrow(IOException.class);

            assert(document instanceof SequenceAlignmentDocument);

            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            boolean hasConsensus = hasConsensusSequence(alignment);

            progress.setMessage("Exporting to ace format");

            if(!BiocodeUtilities.isBiocodeServer() && !TestGeneious.isRunningTest()) {
                // An index of -1 means the alignment has no reference row.
                if (alignment.getContigReferenceSequenceIndex() != -1) {
                    String cont = "Continue";
                    String cancel = "Cancel";
                    if(Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{cont, cancel}, "Ace Exporter Doesn't Support Reference", null,
                        Dialogs.DialogIcon.QUESTION),
                        "<html><b>This assembly contains a reference sequence which cannot be correctly stored in the ACE format</b> <br><br>" +
                                "The reference sequence will be excluded from the output file. Export it separately to a different format such as FastA if necessary.</html>",
                        "AceFileExporterDocumentHasReference",
                        "Don't show again") == cancel) {
                        throw new IOException(CANCELED_MESSAGE);
                    }
                }
            }

            // Reads keep alignment order minus the reference row; a consensus row, if any, is
            // still at index 0 here.
            List<SequenceDocument> readsList = new ArrayList<SequenceDocument>();
            for (int i = 0, sequencesSize = alignment.getSequences().size(); i < sequencesSize; i++) {
                if(i != alignment.getContigReferenceSequenceIndex()) {
                    readsList.add(alignment.getSequence(i));
                }
            }
            // Six weights for six stages in order: consensus calculation (0 when a consensus row
            // exists), change counting, consensus bases, qualities plus AF records, base segments,
            // read records.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] { hasConsensus ? 0 : 1.2, 1.2, 1, 1, 1.2, 1 });

            SequenceDocument consensus;
            if (hasConsensus) {
                // The consensus row is index 0 of the alignment, so it is taken out of the reads.
                readsList.remove(0);
                consensus = alignment.getSequence(0);
            } else {
                // This cast only holds because getOptions returned AceExporterOptions whenever no
                // consensus row exists.
                AceExporterOptions consensusOptions = (AceExporterOptions) options;
                try {
                    consensus = ConsensusSequenceCalculator.calculateConsensus(alignment, consensusOptions.getConsensusOptions(), compositeProgress);
                } catch (DocumentOperationException e) {
                    throw new IOException(e.getMessage(),e);
                }
            }
            // A true return from setProgress means the user cancelled.
            if(compositeProgress.setProgress(1)) {
                throw new IOException(CANCELED_MESSAGE);
            }

            compositeProgress.beginNextSubtask();
            SequenceCharSequence consensusSeq = consensus.getCharSequence();

            List<SequenceCharSequence> readsSequences = new ArrayList<SequenceCharSequence>();
            for(SequenceDocument sequence : readsList) {
                readsSequences.add(sequence.getCharSequence());

            }
            // Built from the reads in readsList order, so the indexes it yields can be used
            // directly on readsList.
            EndGapsManager endGapsManager = new EndGapsManager(readsSequences.toArray(new SequenceCharSequence[readsSequences.size()]), 256);
            // Write header
            writer.println("AS 1 " + readsList.size());
            writer.println();

            // The CO line holds the name with spaces as underscores, the padded consensus length,
            // the read count, and the BS segment count from countReadChanges, which runs while
            // this string is built and uses the second subtask.
            writer.println("CO " + document.getName().replaceAll(" ", "_")
                           + " " + consensusSeq.getInternalSequenceLength()
                           + " " + readsList.size()
                           + " " + countReadChanges(consensusSeq,readsList,endGapsManager, compositeProgress)
                           + " " + FORWARD_STRAND);

            compositeProgress.beginNextSubtask();
            writeConsensusBases(writer, consensusSeq, compositeProgress);

            compositeProgress.beginNextSubtask();

            writer.println();
            writer.println();
            // Qualities can only be written when the consensus carries graph data; otherwise no BQ
            // block appears.
            if (consensus instanceof NucleotideGraphSequenceDocument) {
                writer.println("BQ");
                writeQualities(writer, consensus, compositeProgress);

                writer.println();
            }

            // AF records report no progress, so they fall inside the quality subtask.
            writeAssembledFromRecords(writer, consensusSeq, readsList);
            compositeProgress.beginNextSubtask();

            writeBaseSegments(writer, consensusSeq, readsList,endGapsManager, compositeProgress);
            writer.println();

            compositeProgress.beginNextSubtask();

            writeReadRecords(writer, readsList, compositeProgress);

            writer.println();

            // Closed here on success; the catch only runs for an IOException, so both paths close
            // the writer.
            writer.close();


        } catch(IOException e) {
            writer.close();
            // A cancel returns normally, so the caller sees no error and no file remains.
            file.delete();
            if(CANCELED_MESSAGE.equals(e.getMessage())) {
                return;
            }
            throw e;
        }
    }

    /**
     * True when pos is in the leading or trailing end gaps; pos equal to the leading gap count
     * also counts, so with 3 leading and 2 trailing gaps in length 10, columns 0 to 3 and 8 to 9
     * give true.
     */
    private static boolean isInGapRegion(SequenceCharSequence sequence, int pos) {
        return pos <= sequence.getLeadingGapsLength() || pos >= sequence.length() - sequence.getTrailingGapsLength();
    }

    /**
     * True as soon as any read is outside its end gaps at pos; an empty list gives false.
     */
    private static boolean hasBasesAt(List<SequenceDocument> sequences, int pos) {
        for (SequenceDocument sequence : sequences) {
            SequenceCharSequence charSequence = sequence.getCharSequence();
            if (!isInGapRegion(charSequence, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one capped quality value per non-gap consensus column between the end gaps. Each line
     * starts with a space and spans 50 columns. Gap columns still count toward those 50, so a line
     * can hold fewer values.
     */
    private static void writeQualities(SafePrintWriter writer, SequenceDocument consensus, ProgressListener progressListener) throws IOException {
        SequenceCharSequence consensusSequence = consensus.getCharSequence();
        int numProgressSteps = consensusSequence.getInternalSequenceLength() / PROGRESS_STEP;
        NucleotideGraphSequenceDocument graph = (NucleotideGraphSequenceDocument)consensus;
        int baseCount = 0;
        writer.print(' ');
        for (int i = consensusSequence.getLeadingGapsLength(); i < consensusSequence.length() - consensusSequence.getTrailingGapsLength(); i++) {
            if (numProgressSteps > 0) {
                if ((i - consensusSequence.getLeadingGapsLength()) % PROGRESS_STEP == 0) {
                    if (progressListener.setProgress((i - consensusSequence.getLeadingGapsLength()) / PROGRESS_STEP, numProgressSteps)) {
                        throw new IOException(CANCELED_MESSAGE);
                    }
                }
            }
            if (baseCount % 50 == 0 && baseCount > 0) {
                writer.println();
                writer.print(' ');
                // Sets baseCount back to 0, since it is a positive multiple of 50 here.
                baseCount %= 50;
            }
            if (consensusSequence.charAt(i) != '-') {
                int quality = Math.min(MAX_QUALITY, graph.getSequenceQuality(i));
                writer.write(quality + " ");
            }
            baseCount++;
        }
        // The trailing newline closes the last partial line; export adds the blank line after it.
        writer.write("\n");
    }

    /**
     * Writes one AF line per read, using the same export name as the read's BS and RD records so
     * the three can be matched.
     */
    private static void writeAssembledFromRecords(SafePrintWriter writer, SequenceCharSequence consensusSeq, List<SequenceDocument> readsList) throws IOException {
        for (SequenceDocument sequence : readsList) {
            SequenceCharSequence sequenceSeq = sequence.getCharSequence();

            String name = getExportName(sequence);
            String strand = SequenceExtractionUtilities.isReversedSequence(sequence) ? REVERSE_STRAND : FORWARD_STRAND;
            writer.println("AF " + name + " " + strand + " " + getAlignedStart(consensusSeq,sequenceSeq));
        }
    }

    /**
     * Writes the internal characters, without end gaps, 50 per line, turning '-' pads into '*'. No
     * newline follows the last line, so callers add it. Reads pass ProgressListener.EMPTY, which
     * turns off the progress checks.
     */
    private static void writeConsensusBases(SafePrintWriter writer, SequenceCharSequence consensusSeq, ProgressListener progressListener) throws IOException {
        CharSequence consensusChars = consensusSeq.getInternalCharSequence();
        int numProgressSteps = consensusSeq.getInternalSequenceLength() / PROGRESS_STEP;
        int length = consensusChars.length();
        for (int i = 0; i < length; i++) {
            if (numProgressSteps > 0 && progressListener != ProgressListener.EMPTY) {
                if (i % PROGRESS_STEP == 0) {
                    if (progressListener.setProgress(i / PROGRESS_STEP, numProgressSteps)) {
                        throw new IOException(CANCELED_MESSAGE);
                    }
                }
            }
            if (i % 50 == 0 && i != 0) {
                writer.println();
            }
            writer.print(consensusChars.charAt(i) == '-' ? '*' : consensusChars.charAt(i));

        }
    }

    /**
     * Walks the consensus columns between its end gaps and tracks a current read. When no read is
     * current and some read has bases, or the current read is in its end gaps or disagrees with
     * the consensus, it picks the first covering read that agrees. If none agree, the last
     * covering read visited becomes current. Each change of current read counts once. The
     * selection matches writeBaseSegments, so the count equals the number of BS lines written.
     */
    private static int countReadChanges(SequenceCharSequence consensusSeq, List<SequenceDocument> readsList, EndGapsManager endGapsManager, ProgressListener progressListener) throws IOException {
        int numProgressSteps = consensusSeq.getInternalSequenceLength() / PROGRESS_STEP;
        int currentSequenceIndex = -1;
        int numChanges = 0;
        for (int i = consensusSeq.getLeadingGapsLength(); i < consensusSeq.length() - consensusSeq.getTrailingGapsLength(); i++) {
            if (numProgressSteps > 0) {
                if ((i - consensusSeq.getLeadingGapsLength()) % PROGRESS_STEP == 0) {
                    if (progressListener.setProgress((i - consensusSeq.getLeadingGapsLength()) / PROGRESS_STEP, numProgressSteps)) {
                        throw new IOException(CANCELED_MESSAGE);
                    }
                }
            }
            if ((currentSequenceIndex == -1 && hasBasesAt(readsList, i)) || (currentSequenceIndex >= 0 && (isInGapRegion(readsList.get(currentSequenceIndex).getCharSequence(), i) || readsList.get(currentSequenceIndex).getCharSequence().charAt(i) != consensusSeq.charAt(i)))) {
                int oldSequenceIndex = currentSequenceIndex;
                // When no read agrees, the loop leaves the last covering index in place; with no
                // covering reads, the index stays unchanged and nothing is counted.
                for (int sequenceIndex : endGapsManager.getSequencesCoveringIterable(i)) {
                    currentSequenceIndex = sequenceIndex;
                    SequenceCharSequence seq = readsList.get(sequenceIndex).getCharSequence();

                    if (!isInGapRegion(seq, i) && seq.charAt(i) == consensusSeq.charAt(i)) {
                        break;
                    }
                }

                // Example: read A agrees up to column 100 and read B covers from 50 on; A is
                // chosen at the first column and B once A's end gaps start, giving 2.
                if (oldSequenceIndex != currentSequenceIndex) {
                    numChanges++;
                }
            }
        }
        return numChanges;
    }

    /**
     * Writes per read an RD line with the padded length, the bases, two line breaks, and a QA
     * line. Progress depends on read count here, so only very large read sets report it.
     */
    private static void writeReadRecords(SafePrintWriter writer, List<SequenceDocument> readsList, ProgressListener progressListener) throws IOException {
        int numProgressSteps = readsList.size() / PROGRESS_STEP;
        int i = 0;
        for (SequenceDocument read : readsList) {
            if (numProgressSteps > 0 && i % PROGRESS_STEP == 0) {
                if (progressListener.setProgress(i / PROGRESS_STEP, numProgressSteps)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }

            SequenceCharSequence readSequence = read.getCharSequence();
            String name = getExportName(read);
            // The alignment clip range covers the whole read, from 1 to its padded length.
            String padding = "1 " + readSequence.getInternalCharSequence().length();
            int[] trimPoints = getTrimPoints(read);
            writer.println("RD " + name + " " + readSequence.getInternalSequenceLength() + " 0 0");
            writeConsensusBases(writer, readSequence, ProgressListener.EMPTY);

            writer.println();
            writer.println();

            writer.println("QA " + trimPoints[0] + " " + trimPoints[1] +
                " " + padding);
            i++;
        }
    }

    /**
     * Gives the quality clip range as 1-based positions inside the read's padded sequence, found
     * from the first and last columns not covered by "trimmed" annotations.
     */
    private static int[] getTrimPoints(SequenceDocument read) {
        SequenceCharSequence readSequence = read.getCharSequence();
        List<SequenceAnnotation> trimmedAnnotations = SequenceUtilities.getAnnotationsOfType(read, "trimmed", false);

        int trimStart = findTrimBoundary(readSequence, trimmedAnnotations, true);
        int trimEnd = findTrimBoundary(readSequence, trimmedAnnotations, false);

        // Remove the offset from the gaps so that the trim point is correctly shown
        return new int[]{trimStart - readSequence.getLeadingGapsLength() + 1, trimEnd - readSequence.getLeadingGapsLength() + 1};
    }

    /**
     * Scans forward from the first base, or backward from the last, and stops at the first column
     * not covered by any trimmed interval. If every column is covered, the starting boundary is
     * returned.
     */
    private static int findTrimBoundary(SequenceCharSequence readSequence, List<SequenceAnnotation> trimmedAnnotations, boolean startOfSequence) {
        // Index of the read's last base, just before the trailing end gaps.
        int endOfSequence = readSequence.length() - 1 - readSequence.getTrailingGapsLength();
        int startOfSequence1 = readSequence.getLeadingGapsLength();
        int trimBoundary = startOfSequence ? startOfSequence1 : endOfSequence;
        for (int position = trimBoundary;
             startOfSequence ? position <= endOfSequence : position >= startOfSequence1;
             position = startOfSequence ? position + 1 : position-1)
        {
            boolean overlapsWithTrimming = false;
            for (SequenceAnnotation annotation : trimmedAnnotations) {
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    // Shift the interval down by one to compare it with the zero-based position
                    if (interval.offsetBy(-1).contains(position)) {
                        // One covering interval is enough, but the loops still run to the end for
                        // this position.
                        overlapsWithTrimming = true;
                    }
                }
            }

            if (!overlapsWithTrimming) {
                trimBoundary = position;
                break;
            }
        }
        return trimBoundary;
    }

    /**
     * Uses the same read selection as countReadChanges. On each change it closes the previous
     * segment at the column before the change and opens one at the change, both as 1-based
     * consensus positions. Example with no leading gaps: the first segment opens at 1 for read A;
     * a switch to B at i = 100 ends A at 100 and starts B at 101.
     */
    private static void writeBaseSegments(SafePrintWriter writer, SequenceCharSequence consensusSeq, List<SequenceDocument> readsList, EndGapsManager endGapsManager, ProgressListener progressListener) throws IOException {
        int numProgressSteps = consensusSeq.getInternalSequenceLength() / PROGRESS_STEP;
        int currentSequenceIndex = -1;
        BaseSegment ms = null;
        for (int i = consensusSeq.getLeadingGapsLength(); i < consensusSeq.length() - consensusSeq.getTrailingGapsLength(); i++) {
            if (numProgressSteps > 0) {
                if ((i - consensusSeq.getLeadingGapsLength()) % PROGRESS_STEP == 0) {
                    if (progressListener.setProgress((i - consensusSeq.getLeadingGapsLength()) / PROGRESS_STEP, numProgressSteps)) {
                        throw new IOException(CANCELED_MESSAGE);
                    }
                }
            }
            if ((currentSequenceIndex == -1 && hasBasesAt(readsList, i)) || (currentSequenceIndex >= 0 && (isInGapRegion(readsList.get(currentSequenceIndex).getCharSequence(), i) || readsList.get(currentSequenceIndex).getCharSequence().charAt(i) != consensusSeq.charAt(i)))) {
                int oldSequenceIndex = currentSequenceIndex;
                for (int sequenceIndex : endGapsManager.getSequencesCoveringIterable(i)) {
                    currentSequenceIndex = sequenceIndex;
                    SequenceCharSequence seq = readsList.get(sequenceIndex).getCharSequence();

                    if (!isInGapRegion(seq, i) && seq.charAt(i) == consensusSeq.charAt(i)) {
                        break;
                    }
                }

                if (oldSequenceIndex !=  currentSequenceIndex) {
                    // Subtract the leading gaps to get positions within the consensus
                    int startOfNewSegment = i + 1 - consensusSeq.getLeadingGapsLength();
                    if (ms != null) {
                        int endOfOld = i - consensusSeq.getLeadingGapsLength();

                        ms.setEnd(endOfOld);
                        writer.println(ms +"");
                    }
                    else {
                        // Initialize the first base segment
                        startOfNewSegment = 1;
                    }
                    ms = new BaseSegment(startOfNewSegment, -1, getExportName(readsList.get(currentSequenceIndex)));
                }
            }
        }
        // After the walk, the open segment runs to the end of the padded consensus.
        ms.setEnd(consensusSeq.getInternalSequenceLength());
        writer.println(ms +"");
    }

    /**
     * Reversed reads take the reversed-name form before spaces become underscores, keeping each
     * name a single token in the space-separated records.
     */
    private static String getExportName(SequenceDocument sequence) {
        String name = sequence.getName();
        if (SequenceExtractionUtilities.isReversedSequence(sequence)) {
            name = SequenceExtractionUtilities.getReversedSequenceName(name);
        }
        return name.replaceAll(" ", "_");
    }

    /**
     * 1-based consensus position of the read's first base; 5 read leading gaps against 2 consensus
     * leading gaps give 4, and a read starting earlier gives a value of 0 or less.
     */
    private static int getAlignedStart(SequenceCharSequence consensusSeq, SequenceCharSequence sequenceSeq) {
        return 1 + (sequenceSeq.getLeadingGapsLength() - consensusSeq.getLeadingGapsLength());
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private static int getClippedStart(SequenceCharSequence consensusSeq, SequenceCharSequence sequenceSeq) {
        int clipStart = 1 - getAlignedStart(consensusSeq, sequenceSeq);
        return 1 + (clipStart > 0 ? clipStart : 0);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private static int getClippedEnd(SequenceCharSequence consensusSeq, SequenceCharSequence sequenceSeq) {
        int clipEnd = sequenceSeq.getTrailingGapsLength() - consensusSeq.getTrailingGapsLength();
        return sequenceSeq.getInternalSequenceLength() + (clipEnd < 0 ? clipEnd : 0);
    }

    /**
     * Checks every row name, including any consensus and reference rows, and each document name;
     * each document is loaded, and a load failure surfaces as an IOException.
     */
    private boolean hasSpacesInNames(AnnotatedPluginDocument... annotatedDocuments) throws IOException {
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocumentOrThrow(IOException.class);
            assert(document instanceof SequenceAlignmentDocument);
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document;
            for(SequenceDocument sequenceDocument : alignmentDocument.getSequences()) {
                if(sequenceDocument.getName().contains(" ")) {
                    return true;
                }
            }
            if(document.getName().contains(" ")) {
                return true;
            }
        }
        return false;
    }
}
