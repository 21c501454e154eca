/*
 * Writes the single selected nucleotide alignment to an ACE/PHRAP text file as one contig. export
 * does all the work: it rethrows any error wrapped by getOptions and may warn the user about
 * spaces and a reference sequence. It then collects the reads, leaving out the reference and any
 * leading "Consensus" row, gets or computes a consensus, and writes the AS, CO, BQ, AF, BS and
 * RD/QA records in that order. countBreaks and writeBaseSegments run the same read-selection walk,
 * so the segment count in the CO header matches the number of BS lines written later. Cancellation
 * travels as an IOException carrying CANCELED_MESSAGE, and export deletes the partial file and
 * returns quietly when it sees one.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.common.consensusSequence.f;
import com.nordedex.geneious.common.privateapi.p;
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

/**
 * Exports aligned sequences to ACE (PHRAP) file format
 */
public class AceDocumentExporter extends DocumentFileExporter {
    /**
     * Progress is reported, and cancellation checked, once every CHUNK_SIZE columns or reads;
     * inputs shorter than this give zero chunks, so those loops never report progress or check for
     * cancellation.
     */
    private static final int CHUNK_SIZE = 100000;
    /**
     * Strand letters used in the CO header and AF records; reads for which
     * SequenceExtractionUtilities.isReversedSequence is true get REVERSE_STRAND.
     */
    private static final String FORWARD_STRAND = "U";
    private static final String REVERSE_STRAND = "C";
    /**
     * Consensus quality scores above this value are clamped to it before being written in the BQ
     * block.
     */
    private static final int MAX_QUALITY = 93;

    /**
     * Mutable holder for one BS record: a 1-based consensus range and the name of the read chosen
     * for that range. The end is filled in later, once the next change of read is found.
     */
    private static class BaseSegment{
        private int start, end;
        private String name;

        public BaseSegment(int start, int end, String name) {
            this.start = start;
            this.end = end;
            this.name = name;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getName() {
            return name;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Produces the exact text of a BS line, so callers print the object directly.
            return "BS " + getStart() + " " + getEnd() + " " + getName();
        }
    }
    /**
     * Returns the type of document.
     * @return the type of document.
     */
    public String getFileTypeDescription() {
        return "ACE/PHRAP assembly";
    }

    /**
     * Returns the suggested filename extension for exported files, including the leading dot.
     * @return the suggested filename extension.
     */
    public String getDefaultExtension() {
        return ".ace";
    }

    /**
     * Determines what signature of data object this exporter can handle.
     * @return the document signature.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one nucleotide alignment, which is why export only ever reads
        // annotatedDocuments[0].
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAlignments(1,1)};
    }

    public Options getOptions() {
        return new AceExporterOptions();
    }

    /**
     * Returns null when the alignment already has a "Consensus" row, because no consensus options
     * are needed then. If the document cannot be loaded, the exception is stored in an
     * ExceptionOptions so that export can report it.
     */
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) {
        try {
            if(hasConsensusSequence((SequenceAlignmentDocument)annotatedDocuments[0].getDocument())) {
                return null;
            }
            return new AceExporterOptions(annotatedDocuments);
        } catch (DocumentOperationException e) {
            return new ExceptionOptions(e);
        }
    }

    /**
     * Options subclass whose only job is to carry a load failure from getOptions into export.
     */
    private static class ExceptionOptions extends Options {

        final DocumentOperationException exception;

        ExceptionOptions(DocumentOperationException exception) {
            this.exception = exception;
        }
    }

    /**
     * Returns the unique ID for this exporter.
     * @return the unique ID for this exporter.
     */
    public String getUniqueId() {
        return "aceText";
    }

    /**
     * Returns true, as the ACE output keeps only names, bases, qualities, strands, positions and
     * trim ranges.
     */
    public boolean mayDiscardInformation() {
        return true;
    }

    /**
     * Only an exact name match on row 0 counts; a consensus row at any other index, or with a
     * different name, is treated as an ordinary read.
     */
    private static boolean hasConsensusSequence(SequenceAlignmentDocument alignment) {
        return alignment.getSequence(0).getName().equals("Consensus");
    }

    /**
     * Export the specified data.
     * @param fileToCreate the file to create
     * @param annotatedDocuments the documents to export
     * @param ph      a progress listener that has its progress set from 0 to 1.
     * @throws java.io.IOException if the data could not be exported for any reason.
     */
    public void export(File fileToCreate, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener ph, Options options) throws IOException {
        // Turns the stored DocumentOperationException back into an IOException with the original
        // as its cause, before any file is opened.
        if(options instanceof ExceptionOptions) {
            DocumentOperationException e = ((ExceptionOptions)options).exception;
            IOException exception = new IOException(e.getMessage());
            exception.initCause(e);
            throw exception;
        }

        // The file is created here, before the dialogs run, so any failure or cancel after this
        // point goes through the catch block that deletes it.
        SafePrintWriter out = new SafePrintWriter(new BufferedWriter(new FileWriter(fileToCreate)));
        try {
            // The warning is skipped when p.k() returns true, when running under TestGeneious, or
            // when no name contains a space. Choosing Cancel aborts with CANCELED_MESSAGE.
            if(!p.k() && !TestGeneious.isRunningTest() && containsSpacesInNames(annotatedDocuments)) {
                String continueButton = "Continue";
                String cancel = "Cancel";
                Object spacesWarning = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continueButton, cancel}, "Ace Exporter - Spaces in Names", null, Dialogs.DialogIcon.QUESTION),
                        "<html><b>Spaces will be replaced with underscores in the names of the data being exported.</b><br><br>Names containing spaces are not supported by the " + getFileTypeDescription() + ".</html>",
                        "AceFileExporterDocumentContainsSpaces", "Don't show again");
                // Compares by identity against the very String instance passed in as the Cancel
                // option.
                if(spacesWarning == cancel) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }

            PluginDocument document = annotatedDocuments[0].getDocumentOrThrow(IOException.class);
            assert document instanceof SequenceAlignmentDocument;

            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            boolean hasConsensus = hasConsensusSequence(alignment);

            ph.setMessage("Exporting to ace format");
            // A reference index of -1 means the alignment has no reference, so no warning is
            // shown.
            if (!p.k() && !TestGeneious.isRunningTest()) {
                int referenceIndex = alignment.getContigReferenceSequenceIndex();
                if (referenceIndex != -1) {
                    String continueButton = "Continue";
                    String cancel = "Cancel";
                    Object spacesWarning = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continueButton, cancel}, "Ace Exporter Doesn't Support Reference", null, Dialogs.DialogIcon.QUESTION),
                            "<html><b>This assembly contains a reference sequence which cannot be correctly stored in the ACE format</b> " +
                            "<br><br>The reference sequence will be excluded from the output file. Export it separately to a different format such as FastA if necessary.</html>",
                            "AceFileExporterDocumentHasReference", "Don't show again");
                    if(spacesWarning == cancel){
                        throw new IOException(CANCELED_MESSAGE);
                    }
                }
            }

            // Copies every row except the one at the contig reference index. With index -1 nothing
            // is skipped, because the counter starts at 0.
            ArrayList<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
            int i = 0;
            for (SequenceDocument sequence : alignment.getSequences()) {
                if (i == alignment.getContigReferenceSequenceIndex()) {
                    i++;
                    continue;
                }

                sequenceDocuments.add(sequence);
                i++;
            }

            // Six weighted subtasks: consensus calculation (weight 0 when a consensus row already
            // exists), countBreaks, writeConsensus, qualities plus AF lines, writeBaseSegments and
            // writeReads. The beginNextSubtask calls below must follow this order.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(ph, new double[]{hasConsensus ? 0 : 1.2, 1.2, 1, 1, 1.2, 1});

            SequenceDocument consensus;
            // Without a consensus row, one is computed by f.a from the consensus options; this
            // cast relies on getOptions having returned an AceExporterOptions.
            if (!hasConsensus) {
                AceExporterOptions aceExporterOptions = (AceExporterOptions) options;
                try {
                    consensus = f.a(alignment, aceExporterOptions.getConsensusOptions(), compositeProgressListener);
                } catch (DocumentOperationException e) {
                    throw new IOException(e.getMessage(), e);
                }
            } else {
                // The consensus row is taken out of the reads so that it is not also written as an
                // AF/RD entry.
                sequenceDocuments.remove(0);
                consensus = alignment.getSequence(0);
            }

            // Finishes the first subtask. A true result means the user cancelled.
            if(compositeProgressListener.setProgress(1.0)) {
                throw new IOException(CANCELED_MESSAGE);
            }
            compositeProgressListener.beginNextSubtask();

            SequenceCharSequence consensusSequence = consensus.getCharSequence();
            List<SequenceCharSequence> alignmentList = new ArrayList<SequenceCharSequence>();
            for (SequenceDocument sequence : sequenceDocuments) {
                alignmentList.add(sequence.getCharSequence());
            }
            // Gives the selection walks in countBreaks and writeBaseSegments an index of which
            // reads cover each column. Its indices line up with sequenceDocuments because both
            // lists are built in the same order.
            EndGapsManager endGapsManager  = new EndGapsManager(alignmentList.toArray(new SequenceCharSequence[alignmentList.size()]), 256);

            // The AS header declares one contig and the total number of reads.
            out.println("AS 1 " + sequenceDocuments.size());
            out.println();
            // CO header: contig name with spaces turned into underscores, consensus length, read
            // count, number of base segments and strand. countBreaks runs inside this call, during
            // the second progress subtask.
            out.println("CO " + document.getName().replaceAll(" ","_") + " " + consensusSequence.getInternalSequenceLength() + " " + sequenceDocuments.size() + " " + countBreaks(consensusSequence, sequenceDocuments, endGapsManager, compositeProgressListener) + " " + FORWARD_STRAND);
            compositeProgressListener.beginNextSubtask();
            writeConsensus(out, consensusSequence, compositeProgressListener);
            compositeProgressListener.beginNextSubtask();
            out.println();
            out.println();
            // A BQ block is written only when the consensus carries quality data; a computed or
            // plain consensus without it skips this block.
            if (consensus instanceof NucleotideGraphSequenceDocument) {
                out.println("BQ");
                writeQualities(out, consensus, compositeProgressListener);
                out.println();
            }
            // AF lines share the fourth subtask with the qualities and do not report progress
            // themselves.
            writeAssembledFrom(out, consensusSequence, sequenceDocuments);
            compositeProgressListener.beginNextSubtask();
            writeBaseSegments(out, consensusSequence, sequenceDocuments, endGapsManager, compositeProgressListener );
            out.println();
            compositeProgressListener.beginNextSubtask();
            writeReads(out, sequenceDocuments, compositeProgressListener);
            out.println();
            // Closing here flushes the buffered output on success; the catch block closes again on
            // failure before the file is deleted.
            out.close();
        } catch(IOException e) {
            out.close();
            //noinspection ResultOfMethodCallIgnored
            fileToCreate.delete();
            // A cancel is not an error to the caller: the partial file is already gone and the
            // method just returns. Any other IOException is rethrown.
            if(CANCELED_MESSAGE.equals(e.getMessage())) {
                return;
            }
            throw e;
        }
    }

    /**
     * Whether the given alignment index lies at or beyond the ungapped region of the sequence.
     */
    private static boolean isInEndGap(SequenceCharSequence sequenceCharSequence, int index) {
        // True for columns at or before the leading-gap length, or at or after the position where
        // trailing gaps begin. For length 10 with 2 leading and 3 trailing gaps, indices 0–2 and
        // 7–9 count as end gap.
        int bases = index;
        return bases <= sequenceCharSequence.getLeadingGapsLength() || bases >= sequenceCharSequence.length() - sequenceCharSequence.getTrailingGapsLength();
    }

    /**
     * Whether any of the reads is outside its end gaps at the given alignment index.
     */
    private static boolean hasEndGapAt(List<SequenceDocument> sequenceDocuments, int index) {
        // Despite its name, returns true as soon as any read is outside its end gaps at this
        // column, so the selection walk starts only where some read covers the consensus.
        for (SequenceDocument readSequence : sequenceDocuments) {
            if(!isInEndGap(readSequence.getCharSequence(), index)) {
                return true;
            }
        }
        return false;
    }

    private static void writeQualities(SafePrintWriter out, SequenceDocument consensus, ProgressListener pl) throws IOException {
        SequenceCharSequence consensusSequence = consensus.getCharSequence();
        // Chunks are counted from the internal length, while the loop runs over the columns
        // between the consensus end gaps.
        int numberOfChunks = consensusSequence.getInternalSequenceLength() / CHUNK_SIZE;
        NucleotideGraphSequenceDocument nucleotideConsensus = (NucleotideGraphSequenceDocument) consensus;
        int count = 0;
        // Each quality line starts with a space, here and after every line break below.
        out.print(' ');
        for (int i = consensusSequence.getLeadingGapsLength(); i < consensusSequence.length() - consensusSequence.getTrailingGapsLength(); i++) {
            if(numberOfChunks > 0 && (i - consensusSequence.getLeadingGapsLength()) % CHUNK_SIZE == 0) {
                if(pl.setProgress((i - consensusSequence.getLeadingGapsLength()) / CHUNK_SIZE, numberOfChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }

            // count advances for every column, gaps included, so a line break comes after every 50
            // columns. A line can therefore hold fewer than 50 scores when the consensus has pads.
            if (count % 50 == 0 && count > 0) {
                out.println();
                out.print(' ');
                count %= 50;
            }
            // Pad columns get no score, so BQ holds one value per unpadded consensus base.
            if (consensusSequence.charAt(i) != '-') {
                // Quality is looked up by alignment column i and capped at MAX_QUALITY.
                int score = Math.min(MAX_QUALITY, nucleotideConsensus.getSequenceQuality(i));
                out.write(score + " ");
            }

            count++;
        }
        out.write("\n");
    }

    private static void writeAssembledFrom(SafePrintWriter out, SequenceCharSequence consensus, List<SequenceDocument> sequenceDocuments) throws IOException {
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            SequenceCharSequence reference = sequenceDocument.getCharSequence();
            String readName = getReadName(sequenceDocument);
            String strand = SequenceExtractionUtilities.isReversedSequence(sequenceDocument) ? REVERSE_STRAND : FORWARD_STRAND;
            // Gives the read's 1-based start relative to the consensus. A read with 5 leading gaps
            // against a consensus with 2 gives 1 + (5 − 2) = 4; a read that begins before the
            // consensus gives 0 or less.
            int start = getAlignedStart(consensus, reference);
            out.println("AF " + readName + " " + strand + " " + start);
        }
    }

    private static void writeConsensus(SafePrintWriter out, SequenceCharSequence sequence, ProgressListener pl) throws IOException {
        CharSequence consensus = sequence.getInternalCharSequence();
        // Shared by the consensus and by each read. writeReads passes ProgressListener.EMPTY, so
        // progress checks are skipped for reads.
        int numberOfChunks = sequence.getInternalSequenceLength() / CHUNK_SIZE;
        int length = consensus.length();
        for (int i = 0; i < length; i++) {
            if(numberOfChunks > 0 && pl != ProgressListener.EMPTY && i % CHUNK_SIZE == 0) {
                if(pl.setProgress(i / CHUNK_SIZE, numberOfChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            // Bases wrap every 50 characters, with no line break before the first one.
            if (i % 50 == 0 && i != 0) {
                out.println();
            }
            // Alignment gaps are written as '*', the ACE pad character.
            out.print((consensus.charAt(i) == '-' ? '*' : consensus.charAt(i)));
        }
    }

    private static int countBreaks(SequenceCharSequence consensus, List<SequenceDocument> sequenceDocuments, EndGapsManager endGapsManager, ProgressListener pl) throws IOException {
        int breaks = 0;
        // Index of the read currently chosen to stand for the consensus; -1 means no read has been
        // chosen yet.
        int active = -1;
        int numberOfChunks = consensus.getInternalSequenceLength() / CHUNK_SIZE;
        for (int i = consensus.getLeadingGapsLength(); i < consensus.length() - consensus.getTrailingGapsLength(); i++) {
            if(numberOfChunks > 0 && (i - consensus.getLeadingGapsLength()) % CHUNK_SIZE == 0) {
                if(pl.setProgress((i - consensus.getLeadingGapsLength()) / CHUNK_SIZE, numberOfChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            // A new read is looked for when none is chosen yet and some read covers this column,
            // or when the chosen read enters its end gap or differs from the consensus here.
            if((active == -1 && hasEndGapAt(sequenceDocuments, i)) || (active >= 0 && isInEndGap(sequenceDocuments.get(active).getCharSequence(), i)) ||
                    (active >= 0 && sequenceDocuments.get(active).getCharSequence().charAt(i) != consensus.charAt(i))) {
                int temp = active;
                // Moves through the reads covering this column and stops at the first one outside
                // its end gap whose base matches the consensus. If none matches, active ends on
                // the last read visited; if no read covers the column, active stays as it was.
                for (int j : endGapsManager.getSequencesCoveringIterable(i)) {
                    active = j;
                    SequenceCharSequence readSeq = sequenceDocuments.get(j).getCharSequence();
                    if(!isInEndGap(readSeq, i) && readSeq.charAt(i) == consensus.charAt(i)) {
                        break;
                    }
                }
                // Each change of the chosen read counts as one break; writeBaseSegments starts a
                // new BS record on exactly the same condition.
                if(temp != active) {
                    breaks++;
                }
            }
        }
        return breaks;
    }

    private static void writeReads(SafePrintWriter out, List<SequenceDocument> sequenceDocuments, ProgressListener pl) throws IOException {
        // Progress here is counted in reads rather than columns, so it is checked only once there
        // are at least CHUNK_SIZE reads.
        int numberOfChunks = sequenceDocuments.size() / CHUNK_SIZE;
        int count = 0;
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            if(numberOfChunks > 0 && count % CHUNK_SIZE == 0) {
                if(pl.setProgress(count / CHUNK_SIZE, numberOfChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            SequenceCharSequence reference = sequenceDocument.getCharSequence();
            String readName = getReadName(sequenceDocument);
            // The last two QA fields always run from 1 to the length of the read's internal char
            // sequence.
            String qaRange = 1 + " " + reference.getInternalCharSequence().length();
            // The first two QA fields are the untrimmed range, taken from "trimmed" annotations.
            int [] alignmentStartEnd = getTrimmedRange(sequenceDocument);
            // RD header: read name, padded length, and zero counts for both of the ACE RD count
            // fields.
            out.println("RD " + readName + " " + reference.getInternalSequenceLength() + " " + 0 + " " + 0);
            // Read bases use the same 50-per-line, '-'-to-'*' layout as the consensus.
            writeConsensus(out, reference, ProgressListener.EMPTY);
            out.println();
            out.println();
            out.println("QA " + alignmentStartEnd[0] + " " + alignmentStartEnd[1] + " " + qaRange);
            count++;
        }
    }

    private static int[] getTrimmedRange(SequenceDocument sequenceDocument) {
        SequenceCharSequence reference = sequenceDocument.getCharSequence();
        // Only annotations of type "trimmed" count, passed with false as the third argument.
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "trimmed", false);
        int start = findTrimBoundary(reference, annotations, true);
        int end = findTrimBoundary(reference, annotations, false);
        // Converts alignment columns into 1-based positions inside the read. With 3 leading gaps
        // and boundaries at columns 6 and 20, the QA range is 4 to 18.
        return new int[]{start - reference.getLeadingGapsLength() + 1, end - reference.getLeadingGapsLength() + 1};
    }

    private static int findTrimBoundary(SequenceCharSequence reference, List<SequenceAnnotation> annotations, boolean fivePrime) {
        // Index of the read's last column before its trailing gaps.
        int trailingGaps = reference.length() - 1 - reference.getTrailingGapsLength();
        int start = fivePrime ? reference.getLeadingGapsLength() : trailingGaps;
        int end = fivePrime ? trailingGaps : reference.getLeadingGapsLength();
        int increment = fivePrime ? 1 : -1;
        // The 5' pass walks forward from the first base and the 3' pass walks backward from the
        // last base; each stops at the first column that no trimmed interval covers.
        for (int i = start; fivePrime ? i <= end : i >= end; i = fivePrime ? i + increment : i + increment) {
            boolean valid = false;
            for (SequenceAnnotation annotation : annotations) {
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    // Each interval is shifted down by one before being tested against the 0-based
                    // column index.
                    interval = interval.offsetBy(-1);
                    if(interval.contains(i)) {
                        valid = true;
                    }
                }
            }
            // The first column not covered by any interval is the trim boundary.
            if(!valid) {
                return i;
            }
        }
        // If every column is covered, the walk's starting column is returned, so the range ends up
        // spanning the whole read.
        return start;
    }

    private static void writeBaseSegments(SafePrintWriter out, SequenceCharSequence consensusSequence, List<SequenceDocument> sequenceDocuments, EndGapsManager endGapsManager, ProgressListener pl) throws IOException {
        // Same selection state as countBreaks; the read picked at each change becomes the name on
        // the next BS record.
        int active = -1;
        BaseSegment baseSegment = null;
        int numberOfChunks = consensusSequence.getInternalSequenceLength() / CHUNK_SIZE;
        for (int i = consensusSequence.getLeadingGapsLength(); i < consensusSequence.length() - consensusSequence.getTrailingGapsLength(); i++) {
            if(numberOfChunks > 0 && (i - consensusSequence.getLeadingGapsLength()) % CHUNK_SIZE == 0) {
                if(pl.setProgress((i - consensusSequence.getLeadingGapsLength()) / CHUNK_SIZE, numberOfChunks)) {
                    throw new IOException(CANCELED_MESSAGE);
                }
            }
            if((active == -1 && hasEndGapAt(sequenceDocuments, i)) || (active >= 0 && isInEndGap(sequenceDocuments.get(active).getCharSequence(), i)) ||
                    (active >= 0 && sequenceDocuments.get(active).getCharSequence().charAt(i) != consensusSequence.charAt(i))) {
                int temp = active;
                for (int j : endGapsManager.getSequencesCoveringIterable(i)) {
                    active = j;
                    SequenceCharSequence readSeq = sequenceDocuments.get(j).getCharSequence();
                    if(!isInEndGap(readSeq, i) && readSeq.charAt(i) == consensusSequence.charAt(i)) {
                        break;
                    }
                }
                if(temp != active) {
                    // The first segment always starts at consensus position 1.
                    int startBase = 1;
                    if(baseSegment != null) {
                        // Closes the previous segment at the column just before i, in 1-based
                        // consensus positions. With 2 leading gaps and a change at i = 12, the old
                        // segment ends at 10 and the new one starts at 11.
                        baseSegment.setEnd(i - consensusSequence.getLeadingGapsLength());
                        out.println(baseSegment + "");
                        startBase = i + 1 - consensusSequence.getLeadingGapsLength();
                    }
                    // The end is left at -1 here and is set when the next change happens, or after
                    // the loop ends.
                    baseSegment = new BaseSegment(startBase, -1, getReadName(sequenceDocuments.get(active)));
                }
            }
        }
        // The last segment always runs to the end of the consensus.
        baseSegment.setEnd(consensusSequence.getInternalSequenceLength());
        out.println(baseSegment + "");
    }

    private static String getReadName(SequenceDocument sequenceDocument) {
        String readName = sequenceDocument.getName();
        // Reversed reads are renamed through getReversedSequenceName before spaces are replaced.
        if(SequenceExtractionUtilities.isReversedSequence(sequenceDocument)) {
            readName = SequenceExtractionUtilities.getReversedSequenceName(readName);
        }
        // AF, BS and RD records all get their names here, which keeps a read's name identical
        // across those records.
        return readName.replaceAll(" ", "_");
    }

    private static int getAlignedStart(SequenceCharSequence consensus, SequenceCharSequence reference) {
        // Works only from end-gap lengths, so internal gaps never shift the start.
        return 1 + (reference.getLeadingGapsLength() - consensus.getLeadingGapsLength());
    }

    private static int getLeadingPadding(SequenceCharSequence consensus, SequenceCharSequence reference) {
        int leadingPad = 1 - getAlignedStart(consensus, reference);
        return 1 + (leadingPad > 0 ? leadingPad : 0);
    }

    private static int getAlignedEnd(SequenceCharSequence consensus, SequenceCharSequence reference) {
        int trailingPad = reference.getTrailingGapsLength() - consensus.getTrailingGapsLength();
        return  reference.getInternalSequenceLength() + (trailingPad < 0 ? trailingPad : 0);
    }

    private static final String CANCELED_MESSAGE = "Canceled";

    /**
     * Checks the name of every row, the reference included, and each alignment's own name, because
     * both end up in the output.
     */
    private boolean containsSpacesInNames(AnnotatedPluginDocument... annotatedDocuments) throws IOException {
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocumentOrThrow(IOException.class);
            assert document instanceof SequenceAlignmentDocument;

            SequenceAlignmentDocument consensus = (SequenceAlignmentDocument) document;
            for (SequenceDocument sequence : consensus.getSequences()) {
                if(sequence.getName().contains(" ")) {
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
