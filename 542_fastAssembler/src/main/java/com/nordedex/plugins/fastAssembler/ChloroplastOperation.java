/*
 * Builds circular genomes from the contigs of one sequence list. Each contig whose start does not
 * reverse-complement its own end far enough is tried as a central piece. The other contigs are
 * searched for one whose start matches that piece's end and one whose end matches its start,
 * within the overlap bounds from ChloroplastOperationOptions and at similar coverage.
 * assembleChloroplast trims each accepted trio and concatenates it into an annotated circular
 * sequence. The repeat contigs it used are dropped from the candidates so no contig serves twice.
 * At most two documents come back: the built genomes and the contigs left unused.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.BaseComplement;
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
 * This operation joins de novo assembly contigs into circular chloroplast genomes.
 * The approach only uses pairwise join operations.
 */
public class ChloroplastOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Build chloroplast from contigs", getHelp()).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    @Override
    public String getHelp() {
        return "Joins de novo assembly contigs with a single large inverted repeat into a circular genome";
    }

    /**
     * Exactly one sequence list document must be selected, so performOperation can read
     * annotatedDocuments[0] without checking.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(DefaultSequenceListDocument.class, 1, 1)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ChloroplastOperationOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return getGeneralOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options generalOptions) throws DocumentOperationException {
        // The cast holds because getOptions and getGeneralOptions both create
        // ChloroplastOperationOptions.
        ChloroplastOperationOptions options = (ChloroplastOperationOptions) generalOptions;
        List<NucleotideSequenceDocument> contigs1 = ((SequenceListDocument)annotatedDocuments[0].getDocument()).getNucleotideSequences();

        // Accepted overlap lengths span the target plus or minus the tolerance, e.g. target 100
        // and tolerance 10 give 90..110 inclusive.
        int overlapLowerBound = options.getOverlapLength() - options.getOverlapLengthTolerance();
        int overlapUpperBound = options.getOverlapLength() + options.getOverlapLengthTolerance();

        List<NucleotideSequenceDocument> potentialContigs = new ArrayList<NucleotideSequenceDocument>();
        List<Integer> overlaps = new ArrayList<Integer>();
        List<NucleotideSequenceDocument> nonJoinableContigs = new ArrayList<NucleotideSequenceDocument>();
        // A contig whose leading bases equal the reverse complement of its trailing bases for at
        // least the lower bound becomes a repeat candidate, and that length is stored in overlaps.
        // Any other contig is tried as a central piece.
        for(NucleotideSequenceDocument newContig : contigs1) {
            int endOverlap = getEndOverlap(newContig);
            if(endOverlap >= overlapLowerBound) {
                potentialContigs.add(newContig);
                overlaps.add(endOverlap);
            } else {
                nonJoinableContigs.add(newContig);
            }
        }

        List<NucleotideSequenceDocument> joinedContigs = new ArrayList<NucleotideSequenceDocument>();
        List<NucleotideSequenceDocument> newChloroplastSequences = new ArrayList<NucleotideSequenceDocument>();

        // There is one progress subtask per central-piece candidate, and cancellation is checked
        // at the start of each.
        CompositeProgressListener subProgressListener = new CompositeProgressListener(progressListener, nonJoinableContigs.size());
        for(NucleotideSequenceDocument potentialChloroplastLSC : nonJoinableContigs) {
            subProgressListener.beginSubtask();
            if(subProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Contigs shorter than twice the upper bound are skipped as central pieces.
            if(potentialChloroplastLSC.getSequenceLength() < overlapUpperBound * 2) {
                continue;
            }


            int bestIRBLen = -1;
            NucleotideSequenceDocument bestIRB = null;
            int bestIRALen = -1;
            NucleotideSequenceDocument bestIRA = null;
            // The central piece's mean coverage is halved, and each repeat candidate's coverage is
            // compared against that value.
            double inverseContigCoverage = getCoverage(potentialChloroplastLSC) / 2;
            for(int i = 0; i < potentialContigs.size(); i++) {
                NucleotideSequenceDocument potentialInvertedRepeatA = potentialContigs.get(i);
                // findOverlap returns the shortest length, within the bounds, at which this
                // candidate's start equals the central piece's end, or 0 if none fits. The 0 fails
                // the lower-bound test.
                int IRLen = findOverlap(potentialChloroplastLSC, potentialInvertedRepeatA, overlapLowerBound, overlapUpperBound);
                // A match wins only if it is longer than the best so far. It also must not exceed
                // the candidate's own end overlap read from overlaps.get(i). Among equal lengths
                // the first candidate in list order is kept.
                if(IRLen > bestIRBLen && IRLen >= overlapLowerBound && IRLen <= overlaps.get(i)) {
                    if(isCoverageSimilar(options, inverseContigCoverage, potentialInvertedRepeatA)) {
                        bestIRBLen = IRLen;
                        bestIRB = potentialInvertedRepeatA;
                    }
                }
                NucleotideSequenceDocument potentialInvertedRepeatB = potentialContigs.get(i);
                // Here the roles are swapped: the candidate's end must equal the central piece's
                // start.
                IRLen = findOverlap(potentialInvertedRepeatB, potentialChloroplastLSC, overlapLowerBound, overlapUpperBound);
                if(IRLen > bestIRALen && IRLen >= overlapLowerBound && IRLen <= overlaps.get(i)) {
                    if(isCoverageSimilar(options, inverseContigCoverage, potentialInvertedRepeatB)) {
                        bestIRALen = IRLen;
                        bestIRA = potentialInvertedRepeatB;
                    }
                }
            }

            // A genome is built only when both sides matched and were matched by two different
            // contigs.
            if(bestIRA == null || bestIRB == null || bestIRA == bestIRB) {
                continue;
            }

            // Removing the chosen repeat contigs keeps each one from joining any later central
            // piece.
            potentialContigs.remove(bestIRA);
            potentialContigs.remove(bestIRB);

            joinedContigs.add(potentialChloroplastLSC);
            newChloroplastSequences.add(assembleChloroplast(potentialChloroplastLSC, bestIRA, bestIRB, bestIRALen, bestIRBLen, newChloroplastSequences.size()));
        }


        // Unused output is the repeat candidates never chosen plus the central-piece candidates
        // that produced no genome.
        List<NucleotideSequenceDocument> unjoinedContigs = new ArrayList<NucleotideSequenceDocument>();
        unjoinedContigs.addAll(potentialContigs);
        nonJoinableContigs.removeAll(joinedContigs);
        // Contigs that were not used in any chloroplast.
        unjoinedContigs.addAll(nonJoinableContigs);

        List<AnnotatedPluginDocument> ret = new ArrayList<AnnotatedPluginDocument>();
        // A single genome is returned as its own sequence named "Chloroplast", and several are
        // wrapped in one list. The cast is valid because assembleChloroplast builds a
        // DefaultNucleotideSequence.
        if(newChloroplastSequences.size() > 0) {
            if(newChloroplastSequences.size() > 1) {
                DefaultSequenceListDocument newDocument = DefaultSequenceListDocument.forNucleotideSequences(newChloroplastSequences);
                newDocument.setName("Chloroplasts");
                ret.add(DocumentUtilities.createAnnotatedPluginDocument(newDocument));
            } else {
                DefaultNucleotideSequence ncbiSequence = (DefaultNucleotideSequence)newChloroplastSequences.get(0);
                ncbiSequence.setName("Chloroplast");
                ret.add(DocumentUtilities.createAnnotatedPluginDocument(ncbiSequence));
            }
        }
        if(unjoinedContigs.size() > 0) {
            DefaultSequenceListDocument newDocument = DefaultSequenceListDocument.forNucleotideSequences(unjoinedContigs);
            newDocument.setName("Unused Contigs");
            ret.add(DocumentUtilities.createAnnotatedPluginDocument(newDocument));
        }
        return ret;
    }

    private NucleotideSequenceDocument assembleChloroplast(NucleotideSequenceDocument lscNucSeq, NucleotideSequenceDocument irbNucSeq, NucleotideSequenceDocument irasNucSeq, int irbLength, int irasLength, int sequenceCount) {
        //make lsc contig always bigger
        if(irbNucSeq.getSequenceLength() < irasNucSeq.getSequenceLength()){
            NucleotideSequenceDocument _irbNucSeq = irasNucSeq;
            NucleotideSequenceDocument _irasNucSeq = irbNucSeq;
            lscNucSeq = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(lscNucSeq);
            irasNucSeq = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(_irasNucSeq);
            irbNucSeq = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(_irbNucSeq);
            int _irbLength = irasLength;
            irasLength = irbLength;
            irbLength = _irbLength;
        }

        String lscSeq = lscNucSeq.getSequenceString();
        // Each repeat contig loses its matched length from both ends, so each must be at least
        // twice that length or substring throws.
        String irbSeq = irbNucSeq.getSequenceString().substring(irbLength, irbNucSeq.getSequenceString().length() - irbLength);
        String irasSeq = irasNucSeq.getSequenceString().substring(irasLength, irasNucSeq.getSequenceString().length() - irasLength);

        // If the trimmed middle still starts with the reverse complement of its end, its last
        // overlap bases move to the front of lscSeq. Both copies are then cut from the middle.
        int overlap = measureEndOverlap(irbSeq);
        if(overlap > 0) {
            lscSeq = irbSeq.substring(irbSeq.length() - overlap, irbSeq.length()) + lscSeq;
            irbSeq = irbSeq.substring(overlap, irbSeq.length() - overlap);
        }

        // Likewise, the first overlap bases of the other middle are appended to lscSeq before both
        // copies are cut.
        overlap = measureEndOverlap(irasSeq);
        if(overlap > 0) {
            lscSeq = lscSeq + irasSeq.substring(0,overlap);
            irasSeq = irasSeq.substring(overlap, irasSeq.length() - overlap);
        }

        String lscRComp = SequenceUtilities.reverseComplement(lscSeq).toString();

        // The layout is irbSeq, lscSeq, irasSeq, then lscSeq reverse-complemented, so lscSeq
        // appears twice as an inverted pair. Its length is irb + 2*lsc + iras.
        StringBuilder newSequence = new StringBuilder();
        newSequence.append(irbSeq);
        newSequence.append(lscSeq);
        newSequence.append(irasSeq);
        newSequence.append(lscRComp);

        // The first genome gets the plain name, and later ones are numbered from 2, e.g.
        // sequenceCount 1 gives "Chloroplast 2".
        String contigName = "Chloroplast";
        if(sequenceCount > 0) {
            contigName += " " + (sequenceCount + 1);
        }

        DefaultNucleotideSequence seq = new DefaultNucleotideSequence(contigName, newSequence);
        // Intervals are 1-based and inclusive. With irb 100, lsc 50 and iras 30 (total 230), the
        // first copy spans 101..150. The reverse-complement copy is given as 230..181, start above
        // end. The "LSC" region spans 1..100 and the "SSC" region 151..180.
        SequenceAnnotation irb3 = new SequenceAnnotation("Inverted Repeat", "repeat_region", new SequenceAnnotationInterval[]{
                new SequenceAnnotationInterval(irbSeq.length() + 1, irbSeq.length() + 1 + lscSeq.length() - 1)
        });
        SequenceAnnotation irbRComp = new SequenceAnnotation("Inverted Repeat", "repeat_region", new SequenceAnnotationInterval[]{
                new SequenceAnnotationInterval(newSequence.length(), newSequence.length() - lscSeq.length() + 1)
        });
        SequenceAnnotation irbAnnotation = new SequenceAnnotation("LSC", "region", new SequenceAnnotationInterval[]{
                new SequenceAnnotationInterval(1, irbSeq.length(), SequenceAnnotationInterval.Direction.none)
        });
        SequenceAnnotation irasAnnotation = new SequenceAnnotation("SSC", "region", new SequenceAnnotationInterval[]{
                new SequenceAnnotationInterval(irbSeq.length() + lscSeq.length() + 1, irbSeq.length() + lscSeq.length() + irasSeq.length(), SequenceAnnotationInterval.Direction.none)
        });
        // Each annotation carries the mean coverage of the contig its bases came from.
        addCoverageQualifier(irb3, lscNucSeq);
        addCoverageQualifier(irbRComp, lscNucSeq);
        addCoverageQualifier(irbAnnotation, irbNucSeq);
        addCoverageQualifier(irasAnnotation, irasNucSeq);
        seq.addSequenceAnnotation(irb3);
        seq.addSequenceAnnotation(irbRComp);
        seq.addSequenceAnnotation(irbAnnotation);
        seq.addSequenceAnnotation(irasAnnotation);
        // Marked circular because the last base of the reverse-complement copy joins back to the
        // start.
        seq.setCircular(true);
        return seq;
    }

    /**
     * Each coverage must be strictly below the other times 1 + tolerance/100. At 20% and a
     * reference of 50, a candidate must lie between about 41.67 and 60, exclusive. When both are 0
     * the test fails.
     */
    private static boolean isCoverageSimilar(ChloroplastOperationOptions options, double contigCoverage, NucleotideSequenceDocument n) {
        double factor = 1.0 + ((double)options.getCoverageTolerancePercent()) / 100.0;
        double overlappingContigCoverage = getCoverage(n);
        return overlappingContigCoverage < contigCoverage * factor && contigCoverage < overlappingContigCoverage * factor;
    }

    /**
     * Returns the contig's mean coverage field when it is a Double, and 0 otherwise, e.g. when the
     * field is absent.
     */
    private static double getCoverage(NucleotideSequenceDocument potentialChloroplastLSC) {
        Object coverageField = potentialChloroplastLSC.getFieldValue(DocumentField.CONTIG_MEAN_COVERAGE.getCode());
        if(coverageField instanceof Double) {
            return (Double)coverageField;
        } else {
            return 0;
        }
    }

    private static void addCoverageQualifier(SequenceAnnotation annotation, NucleotideSequenceDocument contig) {
        // The value is formatted with one decimal and grouping separators, e.g. 1234.56 becomes
        // "1,234.6".
        annotation.addQualifier("Coverage", String.format("%,1.1f", getCoverage(contig)));
    }

    private int findOverlap(NucleotideSequenceDocument a, NucleotideSequenceDocument b, int lowerBound, int upperBound) {
        for(int i = lowerBound; i <= upperBound; i++) {
            if(overlapsAt(a, b, i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares the last BLenForA characters of a with the first BLenForA of b, ignoring case. With
     * a "GGACT", b "ACTTT" and length 3, "ACT" equals "ACT". Both sequences need at least BLenForA
     * characters, or charAt throws.
     */
    private boolean overlapsAt(NucleotideSequenceDocument a, NucleotideSequenceDocument b, int BLenForA) {
        CharSequence as = a.getCharSequence();
        CharSequence bs = b.getCharSequence();
        for(int i = 0; i < BLenForA; i++) {
            char ac = as.charAt(as.length() - BLenForA + i);
            char bc = bs.charAt(i);
            if(Character.toLowerCase(ac) != Character.toLowerCase(bc)) {
                return false;
            }
        }
        return true;
    }

    private int getEndOverlap(NucleotideSequenceDocument newContig) {
        return measureEndOverlap(newContig.getCharSequence());
    }

    // Number of leading bases that match the reverse complement of the sequence's end
    private int measureEndOverlap(CharSequence newContig) {
        // Compares position i with the complement of position length-1-i, moving inward. It stops
        // at the first mismatch and returns the count so far. A sequence matching all the way
        // returns its full length, and an empty one returns 0.
        for(int i = 0; i < newContig.length(); i++) {
            char ac = newContig.charAt(i);
            char bc = (char)(BaseComplement.complement((byte)newContig.charAt(newContig.length() - 1 - i)));
            if(Character.toLowerCase(ac) != Character.toLowerCase(bc)) {
                return i;
            }
        }
        return newContig.length();
    }
}
