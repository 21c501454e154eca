/*
 * Turns a list of de novo contigs into circular genomes that share one large inverted repeat.
 * performOperation sorts contigs by how far each one's start reverse-complements its own end:
 * those reaching a k-mer-based bound become candidate single-copy flanks, and the rest become
 * candidate repeats. Each long enough repeat candidate is paired with two distinct flanks whose
 * ends overlap it within a length window and whose coverage is about half its own.
 * buildChloroplast then joins the three into one annotated circular sequence. Paired flanks leave
 * the candidate pool, so each is used at most once, and everything left over is returned as a
 * separate list.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.NucleotideUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 *
 * Document operation to assemble chloroplast from contigs
 */
public class ChloroplastOperation extends DocumentOperation {
    /**
     * Hidden from the main menu but offered to workflows.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Build chloroplast from contigs", getHelp()).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return "Joins de novo assembly contigs with a single large inverted repeat into a circular genome";
    }

    /**
     * Requires exactly one DefaultSequenceListDocument.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(DefaultSequenceListDocument.class, 1, 1)
        };
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new ChloroplastOperationOptions();
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return getGeneralOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        ChloroplastOperationOptions options = (ChloroplastOperationOptions)_options;
        // Only the first selected document is read, and it is cast to a sequence list.
        List<NucleotideSequenceDocument> contigList = ((SequenceListDocument)annotatedDocuments[0].getDocument()).getNucleotideSequences();
        // Overlaps are accepted within the k-mer size plus or minus the tolerance: k-mer 75 with
        // tolerance 5 gives 70 to 80.
        final int lowerEndMatchBound = options.getKmerSize() - options.getKmerSizeTolerance();
        int upperEndMatchBound = options.getKmerSize() + options.getKmerSizeTolerance();
        List<NucleotideSequenceDocument> leftPairContigs = new ArrayList<NucleotideSequenceDocument>();
        // Filled alongside leftPairContigs, with one end-match length for each candidate added.
        List<Integer> leftPairContigsMaximumEndMatchLength = new ArrayList<Integer>();
        // Repeat contigs that were joined into a genome, subtracted from the unused list at the
        // end.
        List<NucleotideSequenceDocument> rightPairContigs = new ArrayList<NucleotideSequenceDocument>();
        List<NucleotideSequenceDocument> internalContigsRaw = new ArrayList<NucleotideSequenceDocument>();

        for(NucleotideSequenceDocument contig : contigList) {
            // A single-copy region's start reverse-complements its end over about k bases, because
            // both of its ends abut the repeat in opposite orientations.
            int length = getEndMatchLength(contig);
            if(length >= lowerEndMatchBound) {
                leftPairContigs.add(contig);
                leftPairContigsMaximumEndMatchLength.add(length);
            }
            else {
                internalContigsRaw.add(contig);
            }
        }

        List<NucleotideSequenceDocument> internalContigs = new ArrayList<NucleotideSequenceDocument>();
        List<NucleotideSequenceDocument> chloroplastContigs = new ArrayList<NucleotideSequenceDocument>();

        // One progress subtask per repeat candidate, with cancellation checked at the start of
        // each.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, internalContigsRaw.size());
        for(NucleotideSequenceDocument internalContig : internalContigsRaw) {
            compositeProgressListener.beginSubtask();
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // A repeat shorter than twice the largest overlap is skipped; with the window 70 to 80
            // that means anything under 160 bases. This also keeps both end comparisons inside the
            // repeat.
            if(internalContig.getSequenceLength() < 2*upperEndMatchBound) {
                continue;
            }
            int bestLeftOverlap = -1;
            int bestRightOverlap = -1;
            NucleotideSequenceDocument bestLeftDoc = null;
            NucleotideSequenceDocument bestRightDoc = null;
            // Halved because the repeat occurs twice in the genome, so its reads pile up at about
            // double the flanks' coverage.
            double contigCoverage = getMeanCoverage(internalContig)/2.0;

            for(int leftIndex = 0; leftIndex < leftPairContigs.size(); leftIndex++) {
                NucleotideSequenceDocument leftContig = leftPairContigs.get(leftIndex);
                // leftOverlap is the repeat's end matching a flank's start, and rightOverlap is a
                // flank's end matching the repeat's start. Each is the shortest matching length in
                // the window, or 0 if none matches.
                int leftOverlap = findOverlapLength(internalContig, leftContig, lowerEndMatchBound, upperEndMatchBound);
                if(leftOverlap > bestLeftOverlap) {
                    // A match counts only if it is inside the window, no longer than that flank's
                    // own end match, and close in coverage. The strict > keeps the earlier flank
                    // on ties.
                    if(leftOverlap >= lowerEndMatchBound && leftOverlap <= leftPairContigsMaximumEndMatchLength.get(leftIndex) && isCoverageSimilar(options, contigCoverage, leftContig)) {
                        bestLeftOverlap = leftOverlap;
                        bestLeftDoc = leftContig;
                    }
                }
                int rightOverlap = findOverlapLength(leftContig, internalContig, lowerEndMatchBound, upperEndMatchBound);
                if(rightOverlap > bestRightOverlap) {
                    if(rightOverlap >= lowerEndMatchBound && rightOverlap <= leftPairContigsMaximumEndMatchLength.get(leftIndex) && isCoverageSimilar(options, contigCoverage, leftContig)) {
                        bestRightOverlap = rightOverlap;
                        bestRightDoc = leftContig;
                    }
                }
            }
            // One flank matching on both sides is rejected, since a genome needs two distinct
            // single-copy regions.
            if(bestLeftDoc != null && bestRightDoc != null && bestLeftDoc != bestRightDoc) {
                // Both chosen flanks leave the pool so later repeats cannot reuse them.
                leftPairContigs.remove(bestRightDoc);
                leftPairContigs.remove(bestLeftDoc);
                rightPairContigs.add(internalContig);
                // bestRightDoc ends where the repeat starts, so it is passed as the left flank;
                // bestLeftDoc follows the repeat and becomes the right flank. The current genome
                // count numbers the result.
                chloroplastContigs.add(buildChloroplast(internalContig, bestRightDoc, bestLeftDoc, bestRightOverlap, bestLeftOverlap, chloroplastContigs.size()));
            }
        }
        List<NucleotideSequenceDocument> unusedContigs = new ArrayList<NucleotideSequenceDocument>();
        unusedContigs.addAll(leftPairContigs);
        // Unused contigs are the remaining flanks plus every repeat candidate not joined,
        // including those skipped for length.
        internalContigsRaw.removeAll(rightPairContigs);
        unusedContigs.addAll(internalContigsRaw);
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // Genomes come first in the results: one sequence named "Chloroplast" or a list named
        // "Chloroplasts", then any unused list. Empty input yields an empty list.
        if(chloroplastContigs.size() > 0) {
            if(chloroplastContigs.size() > 1) {
                DefaultSequenceListDocument contigListOut = DefaultSequenceListDocument.forNucleotideSequences(chloroplastContigs);
                contigListOut.setName("Chloroplasts");
                results.add(DocumentUtilities.createAnnotatedPluginDocument(contigListOut));
            }
            else {
                // buildChloroplast returns a DefaultNucleotideSequence, which this cast expects.
                DefaultNucleotideSequence chloroplast = (DefaultNucleotideSequence)chloroplastContigs.get(0);
                chloroplast.setName("Chloroplast");
                results.add(DocumentUtilities.createAnnotatedPluginDocument(chloroplast));
            }
        }
        if(unusedContigs.size() > 0) {
            DefaultSequenceListDocument contigListOut = DefaultSequenceListDocument.forNucleotideSequences(unusedContigs);
            contigListOut.setName("Unused Contigs");
            results.add(DocumentUtilities.createAnnotatedPluginDocument(contigListOut));
        }
        return results;
    }

    /**
     * Lays out the circle as left flank, repeat, right flank, then the repeat
     * reverse-complemented. leftPairDocument ends where the repeat starts and rightPairDocument
     * starts where it ends.
     */
    private NucleotideSequenceDocument buildChloroplast(NucleotideSequenceDocument internalContig, NucleotideSequenceDocument leftPairDocument, NucleotideSequenceDocument rightPairDocument, int bestRightOverlap, int bestLeftOverlap, int existingChloroplastCount) {
        // When the left flank is shorter, the flanks and their overlaps are swapped and all three
        // sequences are reverse-complemented. The complemented right flank now ends where the
        // complemented repeat starts, so the layout holds and the longer region comes first.
        if(leftPairDocument.getSequenceLength() < rightPairDocument.getSequenceLength()) {
            NucleotideSequenceDocument temp = leftPairDocument;
            leftPairDocument = rightPairDocument;
            rightPairDocument = temp;
            int temp2 = bestLeftOverlap;
            bestLeftOverlap = bestRightOverlap;
            bestRightOverlap = temp2;
            leftPairDocument = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(leftPairDocument);
            rightPairDocument = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(rightPairDocument);
            internalContig = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(internalContig);
        }

        CharSequence seq1 = internalContig.getSequenceString();
        // Each flank loses the given overlap count from both ends: a 90,000-base flank with
        // overlap 75 keeps indices 75 to 89,924.
        CharSequence seq2 = leftPairDocument.getSequenceString().substring(bestLeftOverlap, leftPairDocument.getSequenceString().length() - bestLeftOverlap);
        CharSequence seq3 = rightPairDocument.getSequenceString().substring(bestRightOverlap, rightPairDocument.getSequenceString().length() - bestRightOverlap);

        // Bases that still end-match after trimming belong to the repeat. The flank's last
        // endMatchLeft bases move onto the repeat's start, and the same count is cut from the
        // flank's start, where the reversed repeat copy now supplies them.
        int endMatchLeft = measureEndMatch(seq2);
        if(endMatchLeft > 0) {
            seq1 = seq2.subSequence(seq2.length() - endMatchLeft, seq2.length())+seq1.toString();
            seq2 = seq2.subSequence(endMatchLeft, seq2.length()-endMatchLeft);
        }
        // For the right flank, its first endMatchRight bases are appended to the repeat's end, and
        // the same count is cut from both of its ends.
        int endMatchRight = measureEndMatch(seq3);
        if(endMatchRight > 0) {
            seq1 = seq1.toString()+seq3.subSequence(0, endMatchRight);
            seq3 = seq3.subSequence(endMatchRight, seq3.length()-endMatchRight);
        }

        CharSequence reverseSeq1 = SequenceUtilities.reverseComplement(seq1);
        StringBuilder sb = new StringBuilder();
        sb.append(seq2);
        sb.append(seq1);
        sb.append(seq3);
        sb.append(reverseSeq1);
        String name = "Chloroplast";
        // The first genome is named "Chloroplast"; later ones become "Chloroplast 2", "Chloroplast
        // 3" and so on.
        if(existingChloroplastCount > 0) {
            name += " "+(existingChloroplastCount+1);
        }
        DefaultNucleotideSequence chloroplast = new DefaultNucleotideSequence(name, sb);
        // Positions are 1-based and inclusive. With flank 80,000, repeat 25,000 and flank 18,000,
        // the first repeat copy spans 80,001 to 105,000 and the SSC spans 105,001 to 123,000.
        SequenceAnnotation ir1 = new SequenceAnnotation("Inverted Repeat", "repeat_region", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(seq2.length()+1, seq2.length()+1+seq1.length()-1)});
        // The second copy covers the final repeat-length bases, 123,001 to 148,000 in that
        // example, with its endpoints given last to first.
        SequenceAnnotation ir2 = new SequenceAnnotation("Inverted Repeat", "repeat_region", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(sb.length(), sb.length()-seq1.length()+1)});
        SequenceAnnotation lsc = new SequenceAnnotation("LSC", "region", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(1, seq2.length(), SequenceAnnotationInterval.Direction.none)});
        SequenceAnnotation ssc = new SequenceAnnotation("SSC", "region", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(seq2.length()+seq1.length()+1, seq2.length()+seq1.length()+seq3.length(), SequenceAnnotationInterval.Direction.none)});
        // Both repeat copies carry the repeat contig's full, unhalved coverage.
        addCoverageQualifier(ir1, internalContig);
        addCoverageQualifier(ir2, internalContig);
        addCoverageQualifier(lsc, leftPairDocument);
        addCoverageQualifier(ssc, rightPairDocument);
        chloroplast.addSequenceAnnotation(ir1);
        chloroplast.addSequenceAnnotation(ir2);
        chloroplast.addSequenceAnnotation(lsc);
        chloroplast.addSequenceAnnotation(ssc);
        chloroplast.setCircular(true);
        return chloroplast;
    }

    private static boolean isCoverageSimilar(ChloroplastOperationOptions options, double contigCoverage, NucleotideSequenceDocument leftContig) {
        // With 50 percent tolerance the ratio is 1.5: a repeat at 200 (halved to 100) matches a
        // flank at 120 but not one at 160. Two zero coverages never match, because both
        // comparisons are strict.
        double ratio = 1+(options.getCoverageTolerancePercent()/100.0);
        double leftContigMeanCoverage = getMeanCoverage(leftContig);
        return (leftContigMeanCoverage < contigCoverage*ratio && contigCoverage < leftContigMeanCoverage*ratio);
    }

    private static double getMeanCoverage(NucleotideSequenceDocument leftContig) {
        // A contig without a Double mean-coverage field counts as 0.
        Object fieldValue = leftContig.getFieldValue(DocumentField.CONTIG_MEAN_COVERAGE.getCode());
        if (fieldValue instanceof Double){
            return (Double)fieldValue;
        } else{
            return 0;
        }
    }

    private static void addCoverageQualifier(SequenceAnnotation annotation, NucleotideSequenceDocument contigDoc){
        // Uses grouping separators and one decimal place in the default locale, so 1234.56 becomes
        // "1,234.6".
        annotation.addQualifier("Coverage", String.format("%,1.1f",getMeanCoverage(contigDoc)));
    }

    /**
     * Scans upward from the minimum, so it returns the shortest overlap in the window rather than
     * the longest, or 0 if none matches.
     */
    private int findOverlapLength(NucleotideSequenceDocument rightLocation, NucleotideSequenceDocument query, int minimum, int maximum) {
        for(int length = minimum; length <= maximum; length++) {
            if(hasOverlap(rightLocation, query, length)) {
                return length;
            }
        }
        return 0;
    }

    /**
     * Compares the last length bases of center with the first length bases of query, ignoring
     * case.
     */
    private boolean hasOverlap(NucleotideSequenceDocument center, NucleotideSequenceDocument query, int length) {
        CharSequence centerSeq = center.getCharSequence();
        CharSequence querySeq = query.getCharSequence();
        for(int i = 0; i < length; i++) {
            char character1 = centerSeq.charAt(centerSeq.length() - length + i);
            char character2 = querySeq.charAt(i);
            if(Character.toLowerCase(character1) != Character.toLowerCase(character2)) {
                return false;
            }
        }
        return true;
    }

    private int getEndMatchLength(NucleotideSequenceDocument sequence) {
        return measureEndMatch(sequence.getCharSequence());
    }

    // Length of the prefix that equals the reverse complement of the matching suffix
    private int measureEndMatch(CharSequence charSequence) {
        // For "ACGTTTCGT" the first three bases match the complements of the last three, and the
        // fourth fails, giving 3. A sequence that reverse-complements itself entirely returns its
        // full length rather than half.
        for(int i = 0; i < charSequence.length(); i++) {
            char character0 = charSequence.charAt(i);
            Byte compliment = NucleotideUtilities.complement((byte)charSequence.charAt(charSequence.length() - 1 - i));
            char character1 = (char)compliment.byteValue();
            if(Character.toLowerCase(character0) != Character.toLowerCase(character1)) {
                return i;
            }
        }
        return charSequence.length();
    }
}
