/*
 * Finds open reading frames in nucleotide sequences and returns one list of ORF annotations per
 * input document, in document order. generateAnnotations first builds a Range for each document. A
 * document outside the selection, or one whose bounds collapse, gets an invalid Range. Progress is
 * weighted by each range's length, and findOrfs runs on every valid range. findOrfs scans the
 * forward strand and then the reverse complement through scanStrand, sharing one annotation list
 * and continuing the ORF numbering. Circular sequences without a selection are searched over a
 * doubled span so ORFs can cross the origin. When no document yields an ORF, the call fails with
 * an explanatory message instead of returning empty lists.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.utilities.Mutable;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Annotation generator for finding ORFs.
 */
public class ORFAnnotationGenerator extends SequenceAnnotationGenerator {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find ORFs", "Find open reading frames", null, GeneiousActionOptions.Category.None,
                GeneiousActionOptions.MenuLocation.Tools,
                true, false, null, true);
    }

    @Override
    public String getHelp() {
        return null;
    }

    /**
     * Accepts one or more nucleotide sequence documents, with no upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new ORFOptions(documents, selectionRange);
    }

    public List generateAnnotations(AnnotatedPluginDocument[] documents, SelectionRange selectionRange,
                                    ProgressListener progressListener, Options options) throws DocumentOperationException {
        final ORFOptions orfOptions = (ORFOptions) options;
        // When the user picks the entire sequences, the selection is dropped so every document is
        // scanned whole.
        if (!orfOptions.isSelectedRegion())
            selectionRange = null;
        final int minimumSize = orfOptions.getMinimumSize();
        final boolean includeInteriors = orfOptions.getIncludeInteriors();
        final GeneticCode geneticCode = orfOptions.getGeneticCode();
        List<Range> ranges = new ArrayList<Range>();
        Mutable maxLength = new Mutable(0);
        List results = new ArrayList();

        int totalOrfs = 0;
        int totalRanges = 0;
        for (int i = 0; i < documents.length; i++) {

            boolean isCircular = false;
            SequenceDocument seq = (SequenceDocument) documents[i].getDocument();
            // Any non-null value in the isCircular field is what marks the sequence circular here.
            if (seq.getFieldValue("isCircular") != null) isCircular = true;
            // Documents outside the selected sequence span still get an invalid Range, so ranges
            // keeps one entry per document index.
            if (selectionRange != null && (i < selectionRange.getFirstSelectedSequence() || i > selectionRange.getLastSelectedSequence())) {
                ranges.add(new Range(false, 0, 0));
                continue;
            }
            int start = 0;
            final int length = seq.getSequenceString().length();
            int end = length - 1;
            if (selectionRange != null) {
                start = selectionRange.getFirstSelectedResidue();
                end = selectionRange.getLastSelectedResidue();
            } else if (isCircular) {
                // Scanning runs over the sequence twice, for example to end 19 when length is 10,
                // so ORFs crossing the origin are found.
                end = length * 2 - 1;
            }
            if (start < 0) start = 0;
            if (end < 0) end = 0;
            // Only linear bounds are clamped into 0..length-1, while circular ends may pass
            // length. An empty sequence gives end -1, clamped to 0, and start -1, so the check
            // below marks it invalid.
            if (!isCircular && start >= length) start = length - 1;
            if (!isCircular && end >= length) end = length - 1;
            if (start < 0 || end < start) {
                ranges.add(new Range(false, 0, 0));
                continue;
            }
            ranges.add(new Range(true, start, end));
            totalRanges++;
        }

        double[] weights = new double[totalRanges];
        int index = 0;
        for (Range range : ranges) {
            if (!range.valid) continue;
            // Each valid range weighs its residue count, so range 5..14 weighs 10.
            weights[index++] = (range.end - range.start + 1);
        }
        // With no valid ranges, the composite listener still gets one weight.
        if (weights.length == 0) weights = new double[]{1};
        CompositeProgressListener
                compositeProgressListener = new CompositeProgressListener(progressListener, weights);

        for (int i = 0; i < ranges.size(); i++) {
            Range range = ranges.get(i);
            if (!range.valid) {
                results.add(new ArrayList());
            } else {
                // beginSubtask is called only for valid ranges, matching the order in which their
                // weights were added.
                compositeProgressListener.beginSubtask();
                final List orfs = findOrfs((SequenceDocument)documents[i].getDocument(), geneticCode, minimumSize, maxLength, includeInteriors, range.start, range.end, compositeProgressListener);
                totalOrfs += orfs.size();
                results.add(orfs);
            }
        }
        // Finding nothing across all documents is an error, not an empty result, and the message
        // is picked by whether max is above zero.
        if (totalOrfs == 0) {
            int max = (Integer) maxLength.a();
            String message;
            if (max > 0) {
                message = "No open reading frames of at least length "+minimumSize+" were found. The maximum length found was "+max+".";
            } else {
                message = "No open reading frames were found, even of length less than "+minimumSize+".";
            }
            throw new DocumentOperationException(message);
        }
        return results;
    }

    public static List findOrfs(SequenceDocument doc, GeneticCode geneticCode, int minimumSize, Mutable maxLength, boolean includeInteriors, int searchStart, int searchEnd, ProgressListener progressListener) throws DocumentOperationException {
        // Uppercasing lets the "ATG" search and codon lookup match lowercase input.
        String sequence = doc.getSequenceString().toUpperCase();
        int length = sequence.length();
        String reverseComplement = Utils.reverseComplement(sequence).toUpperCase();
        ArrayList annotations = new ArrayList();
        int forwardCount = scanStrand(annotations, sequence, geneticCode, false, minimumSize, 0, maxLength, includeInteriors, searchStart, searchEnd, progressListener, 0.0);
        // Forward index p maps to length-1-p on the reverse complement, so length 10 with search
        // 2..5 scans 4..7. A circular doubled span 0..2L-1 becomes -L..L-1, which scanStrand
        // shifts back. forwardCount keeps the reverse ORF names numbering on after the forward
        // ones, and offsets 0.0 and 0.5 give each strand half the progress.
        scanStrand(annotations, reverseComplement, geneticCode, true, minimumSize, forwardCount, maxLength, includeInteriors, length - 1 - searchEnd, length - 1 - searchStart, progressListener, 0.5);
        return annotations;
    }

    /**
     * Tries each ATG in the scanned text, extends it codon by codon to the first in-frame stop,
     * and appends an annotation when the ORF reaches minimumSize. Returns how many ORFs on this
     * strand reached that size.
     */
    private static int scanStrand(List annotations, String sequence, GeneticCode geneticCode, boolean reverse, int minimumSize, int startNumber, Mutable maxLength, boolean includeInteriors, int searchStart, int searchEnd, ProgressListener progressListener, double progressOffset) throws DocumentOperationException {
        int count = 0;
        // end of the last ORF found in each reading frame, used to skip interior ORFs
        int[] endOfLast = new int[]{-1, -1, -1};
        // A negative start only comes from a mirrored doubled span. With length 10, -10..9 becomes
        // 0..19.
        if (searchStart < 0) {
            searchStart = sequence.length() + searchStart;
            searchEnd = sequence.length() + searchEnd;
        }
        // If searchEnd passes the end, the text is the sequence plus its first searchEnd-length+1
        // bases, so 19 with length 10 gives the sequence twice. Otherwise the text stops at
        // searchEnd, so a stop codon beyond it is never seen.
        String forScanedSequence = searchEnd >= sequence.length() ? sequence + sequence.substring(0, searchEnd - sequence.length() + 1): sequence.substring(0, searchEnd + 1);
        int atgPos = forScanedSequence.indexOf("ATG", searchStart);
        while (atgPos >= 0) {
            boolean validStart = false;
            int end = atgPos;
            // The frame is atgPos % 3, counted from position 0 of the text. With includeInteriors
            // off, an ATG at or before the end of the last ORF in its frame is skipped. With it
            // on, endOfLast stays -1 and every ATG is tried.
            if (atgPos > endOfLast[atgPos % 3]) {
                // The bound keeps substring(i, i + 3) inside the text, and an ATG with no stop
                // before the end yields nothing.
                for (int i=atgPos+3; i < forScanedSequence.length() - 2; i += 3) {
                    final CodonState codonState = Codons.getState(forScanedSequence.substring(i, i + 3));
                    if (codonState != null && geneticCode.isStopCodon(codonState)) {
                        validStart = true;
                        // end is the last base of the stop codon, so ATG at 0 with a stop at 6
                        // gives end 8 and length 9.
                        end = i + 2;
                        break;
                    }
                }
            }
            if (validStart) {
                if (!includeInteriors) endOfLast[atgPos % 3] = end;
                int contigLength = end - atgPos + 1;
                if (contigLength > (Integer) maxLength.a()) {
                    maxLength.a(contigLength);
                }
                if (contigLength >= minimumSize) {
                    count++;
                    int frame = atgPos % 3;
                    final String name = "ORF " + (count + startNumber) + " (frame " + frame + ")";
                    SequenceAnnotation annotation = new SequenceAnnotation(name, "ORF");
                    annotation.addQualifier("Genetic code", geneticCode.toString());
                    annotation.addQualifier("Reading frame", frame + "");
                    int intervalStart, intervalEnd;
                    if (reverse) {
                        // Reverse positions are mapped back to 1-based forward coordinates, so the
                        // interval runs from high to low. For length 10, atgPos 2 and end 8 give 8
                        // to 2. Positions past length in a doubled span use 2*length instead.
                        if (end > sequence.length()) {
                            intervalStart = sequence.length() * 2 - atgPos;
                            intervalEnd = sequence.length() * 2 - end;
                        } else {
                            intervalStart = sequence.length() - atgPos;
                            intervalEnd = sequence.length() - end;
                        }
                    } else {
                        // Forward positions become 1-based, and an ATG in the second copy is
                        // shifted back by length. For length 10, atgPos 12 and end 20 give 3 to
                        // 11.
                        if (atgPos + 1 > sequence.length()) {
                            intervalStart = atgPos + 1 - sequence.length();
                            intervalEnd = end + 1 - sequence.length();
                        } else {
                            intervalStart = atgPos + 1;
                            intervalEnd = end + 1;
                        }
                    }
                    annotation.addInterval(intervalStart, intervalEnd);
                    annotation.addQualifier("created by", "ORF Finder");

                    // The first interval of each existing annotation, from either strand, is
                    // compared directly and shifted by length. An ORF found in both copies of a
                    // doubled sequence is then added only once.
                    boolean duplicateFound = false;
                    for (Object amino : annotations) {
                        SequenceAnnotation anAnnotat = (SequenceAnnotation) amino;
                        if ((intervalStart == anAnnotat.getIntervals().get(0).getFrom() ||
                                intervalStart == anAnnotat.getIntervals().get(0).getFrom() + sequence.length()) &&
                                (intervalEnd == anAnnotat.getIntervals().get(0).getTo() ||
                                        intervalEnd == anAnnotat.getIntervals().get(0).getTo() + sequence.length())
                                ) {
                            duplicateFound = true;
                        }
                    }
                    if (!duplicateFound) {
                        annotations.add(annotation);
                    }

                    // Progress is the strand offset plus half the fraction of the span passed, so
                    // halfway through the reverse strand gives 0.75. A true result from
                    // setProgress is treated as cancel.
                    if (progressListener.setProgress(progressOffset + (atgPos - searchStart) / (double) (searchEnd - searchStart) / 2)) {
                        throw new DocumentOperationException("cancelled");
                    }
                }
            }
            // The search resumes at atgPos + 1, so overlapping ATGs in all three frames are tried.
            atgPos = forScanedSequence.indexOf("ATG", atgPos + 1);
        }
        return count;
    }


    /**
     * Inclusive residue span to search in one document. When valid is false, the document is
     * skipped and gets an empty result list.
     */
    private static class Range {

        boolean valid;
        int start;
        int end;

        Range(boolean valid, int start, int end) {
            this.valid = valid;
            this.start = start;
            this.end = end;
        }
    }

}
