package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Exports one or more sequence documents, or a single alignment, as FASTA entries of a header line
 * and one line of residues each.
 */
public class FastaExporter extends DocumentFileExporter {
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE),
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
    };

    /**
     * @return "fasta", the id other parts of the program look this exporter up by
     */
    @Override
    public String getUniqueId() {
        return "fasta";
    }

    public String getFileTypeDescription() {
        return "FASTA";
    }

    public String getDefaultExtension() {
        return ".fasta";
    }

    public Options getOptions(AnnotatedPluginDocument[] annotatedDocument) {
        return new FastaExporterOptions(this.getClass(), annotatedDocument);
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    /**
     * Documents are written in the order given, one entry per sequence; a document that cannot be
     * loaded aborts the export with an IOException.
     */
    @SuppressWarnings({"unchecked"})
    public void export(File file, AnnotatedPluginDocument[] exportDocuments, ProgressListener progressListener, Options opts) throws IOException {
        Utils.assertIsNotDispatchThread();
        FastaExporterOptions options = (FastaExporterOptions)opts;
        boolean isVerbose = options.editsInDifferentCase();
        progressListener.setMessage("Exporting to FASTA");
        // The writer is closed only when the loop finishes, so an exception part-way leaves it
        // open.
        PrintWriter out = new PrintWriter(new FileWriter(file));
        for(int i = 0; i < exportDocuments.length; i++) {
            PluginDocument doc = exportDocuments[i].getDocumentOrNull();
            if (doc instanceof SequenceAlignmentDocument) {
                List<SequenceDocument> sequences = ((SequenceAlignmentDocument)doc).getSequences();
                int sequenceIndex = 0;
                for (SequenceDocument sequenceDocument : sequences) {
                    // The edit interval lists are stored flat, one per sequence, so the counter
                    // must advance for every sequence here in the same order they were extracted.
                    writeSequence(out, sequenceDocument, isVerbose ? options.editIntervals.get(sequenceIndex++) : null, options);
                }
            }
            else if (doc instanceof SequenceDocument) {
                // Indexing by document position matches the interval list only when no alignment
                // precedes this document, because an alignment adds one list per member sequence.
                writeSequence(out, (SequenceDocument)doc, isVerbose ? options.editIntervals.get(i) : null, options);
            }
            else if (doc instanceof com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument) { writeSequenceList(out, (com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument) doc, options); }
            else if (doc == null) {
                throw new IOException("Could not load document: " + exportDocuments[i].getName() + ".\nPlease try again.");
            }

            out.flush();
            // Progress reaches i/n after document i, so the last document reports slightly below 1
            // until the final update.
            progressListener.setProgress(((double)i) / exportDocuments.length);
        }
        out.close();
        progressListener.setProgress(1.0);
    }

    /**
     * Writes a FASTA entry for each sequence of a sequence list: the nucleotide sequences, then the protein ones.
     */
    private static void writeSequenceList(PrintWriter out, com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument list, FastaExporterOptions options) {
        for (SequenceDocument sequence : list.getNucleotideSequences()) {
            writeSequence(out, sequence, null, options);
        }
        for (SequenceDocument sequence : list.getAminoAcidSequences()) {
            writeSequence(out, sequence, null, options);
        }
    }

    /**
     * Writes a FASTA entry to the given PrintWriter
     *
     * @param out      The PrintWriter to write to
     * @param doc      The Sequence to write
     * @param intervals The intervals to write in the opposite case (or null for none)
     */
    private static void writeSequence(PrintWriter out, SequenceDocument doc, List<SequenceAnnotationInterval> intervals, FastaExporterOptions options) {
        // A null result means the sequence is dropped as all gaps, so no header is written either.
        String sequenceString = applyGapAndEndPolicy(doc.getSequenceString(), options);
        if(sequenceString == null) {
            return;
        }
        // Spaces in the name become underscores because FASTA readers take the name to end at the
        // first space; a missing description still leaves a trailing space.
        out.println(">" + doc.getName().replace(' ', '_') + " " + getDescriptionForHeader(doc) );
        out.println(applyCaseToEditRegions(intervals, sequenceString, options.exportInUppercase()));
    }

    private static String getDescriptionForHeader(SequenceDocument doc) {
        String description = doc.getDescription();
        // A description equal to the name is dropped so the header does not repeat it.
        if(description == null || description.equals(doc.getName())) {
            return "";
        }
        return description;
    }

    private static String applyGapAndEndPolicy(String sequenceString, FastaExporterOptions options) {
        // Removal applies only when the alignment option was offered; otherwise all-gap sequences
        // are still written.
        if(FastaExporterOptions.madeEntirelyOfGaps(sequenceString) && options.removeAllGapSequences()) {   //This is a sequence made of 100% gaps that should be removed
            return null;
        }
        return options.exportMissingEndsAsNs() ? replaceMissingEndsWithNs(sequenceString) : sequenceString;
    }

    /**
     * Replaces leading and trailing '-' runs with 'N' while keeping internal gaps, for example
     * "--AC-G--" becomes "NNAC-GNN". An empty string stays empty and an all-gap string becomes all
     * Ns.
     */
    static String replaceMissingEndsWithNs(String sequenceString) {
        StringBuilder newString = new StringBuilder();
        int length = sequenceString.length();
        int start = 0;
        boolean foundResidueAtStart = false;
        while (start < length && !foundResidueAtStart) {
            if (sequenceString.charAt(start) == '-') { //missing start
                start++;
                newString.append("N");
            }
            else {
                foundResidueAtStart = true;
            }
        }

        // Every character was a gap and has already been turned into an N, so the end scan is
        // skipped.
        if(!foundResidueAtStart) {
            return newString.toString();
        }

        int end = length - 1;
        boolean foundResidueAtEnd = false;
        while(end >= 0 && !foundResidueAtEnd) {
            if(sequenceString.charAt(end) == '-') {
                end--;
            }
            else {
                foundResidueAtEnd = true;
            }
        }
        // Turns the index of the last residue into the exclusive end for substring.
        end++;

        newString.append(sequenceString.substring(start, end));

        while(end < length) {
            newString.append("N");
            end++;
        }
        return newString.toString();
    }

    /**
     * Changes the case of a sequence so that regions captured by certain sequence annotation intervals are opposite case to the rest of the sequence
     *
     * @param intervals The sequence annotation intervals denoting regions whose case should be oposite to the rest of the sequence.  All other regions will be output in the chosen case.
     * @param sequenceString The sequence to change the case of
     * @param upperCase the case to export the sequence in
     * @return The sequence in upperCase/lowerCase changed so that regions denoted by intervals are in the opposite case
     */
    static String applyCaseToEditRegions(List<SequenceAnnotationInterval> intervals, String sequenceString, boolean upperCase ) {
        // Case is applied to the whole sequence first, so only interval regions need flipping
        // afterwards.
        sequenceString = upperCase ? sequenceString.toUpperCase() : sequenceString.toLowerCase();
        if(intervals == null || intervals.isEmpty()) {
            return sequenceString;
        }

        StringBuilder newString = new StringBuilder();


        // Intervals must be in ascending order so each region starts at or after lastEnd;
        // overlapping intervals would make substring fail.
        SequenceAnnotationInterval[] sortedIntervals = intervals.toArray(new SequenceAnnotationInterval[0]);
        Arrays.sort(sortedIntervals, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                assert o1.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                assert o2.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                // Subtraction is used as the comparison; indices are sequence positions, so the
                // difference cannot overflow.
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        });
        int lastEnd = 0;
        for (SequenceAnnotationInterval interval : sortedIntervals) {
            // Interval indices are one-based and inclusive; for example 3..5 covers characters at
            // zero-based indices 2 to 4.
            int intervalStart = interval.getMinimumIndex() - 1;
            int intervalEnd = interval.getMaximumIndex() - 1;
            newString.append(sequenceString.substring(lastEnd, intervalStart));
            String region = sequenceString.substring(intervalStart, intervalEnd + 1);
            newString.append(upperCase ? region.toLowerCase() : region.toUpperCase());
            lastEnd = intervalEnd + 1;
        }
        // Copies the remaining characters after the last interval in the base case.
        if(lastEnd < sequenceString.length()) {
            newString.append(sequenceString.substring(lastEnd));
        }
        return newString.toString();
    }
}
