/*
 * Builds circular chloroplast sequences from one list of de novo contigs. The length of each
 * contig's matching end region is measured by measureInvertedRepeat. Contigs whose length reaches
 * the lower size bound go into a "big" pool, and the rest into a "little" pool. Each long enough
 * little contig is paired with one big contig whose end overlaps its start and a different big
 * contig whose start overlaps its end, and only where coverage agrees. buildChloroplast then lays
 * out both big contigs, the little contig and its reverse complement as one annotated circular
 * sequence. Joined big contigs leave the pool, and every contig not used is returned in an "Unused
 * Contigs" list.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.D;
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

public class ChloroplastOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Build chloroplast from contigs", getHelp()).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return "Joins de novo assembly contigs with a single large inverted repeat into a circular genome";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(DefaultSequenceListDocument.class, 1, 1) };
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new ChloroplastOperationOptions();
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return getGeneralOptions();
    }

    /**
     * Returns at most two documents: the chloroplasts, either as one sequence or as a list when
     * more than one was built, and the leftover contigs.
     */
    @SuppressWarnings("unchecked")
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        ChloroplastOperationOptions options = (ChloroplastOperationOptions)_options;

        // The selection signature admits exactly one DefaultSequenceListDocument, so docs[0] is
        // the whole input.
        SequenceListDocument sl = (SequenceListDocument)docs[0].getDocument();

        List<NucleotideSequenceDocument> allContigs = sl.getNucleotideSequences();

        // Split contigs by whether their inverted repeat reaches the minimum size
        int minSize = options.getExpectedRepeatLength() - options.getRepeatLengthTolerance();
        // Example: an expected length of 25000 with a tolerance of 500 gives minSize 24500 and
        // maxSize 25500. Overlap lengths are only tried inside that window.
        int maxSize = options.getExpectedRepeatLength() + options.getRepeatLengthTolerance();

        List<NucleotideSequenceDocument> bigContigs = new ArrayList<NucleotideSequenceDocument>();
        // Kept parallel to bigContigs: entry i holds the end-repeat length measured for
        // bigContigs.get(i).
        List<Integer> invertedRepeats = new ArrayList<Integer>();
        List<NucleotideSequenceDocument> littleContigs = new ArrayList<NucleotideSequenceDocument>();
        for(NucleotideSequenceDocument contig : allContigs) {
            int invertedRepeatLength = getInvertedRepeatLength(contig);
            if(invertedRepeatLength >= minSize) {
                bigContigs.add(contig);
                invertedRepeats.add(invertedRepeatLength);
            } else {
                littleContigs.add(contig);
            }
        }

        List<NucleotideSequenceDocument> usedContigs = new ArrayList<NucleotideSequenceDocument>();

        List<DefaultNucleotideSequence> chloroplasts = new ArrayList<DefaultNucleotideSequence>();
        // Has one subtask per little contig, including those skipped below, so progress advances
        // evenly and cancellation is checked once per contig.
        CompositeProgressListener listener = new CompositeProgressListener(progressListener, littleContigs.size());

        for(NucleotideSequenceDocument contig : littleContigs) {
            listener.beginSubtask();
            if(listener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
			// A little contig shorter than twice maxSize is skipped. With maxSize 25500 it needs
			// at least 51000 bases. This keeps every overlap length tried by isOverlapAt inside
			// the little contig at either end.
			if(contig.getSequenceLength() < (maxSize * 2)) {
				continue;
			}
            int bestOverlapLeft = -1;
            int bestOverlapRight = -1;

            NucleotideSequenceDocument bestLeft = null;
            NucleotideSequenceDocument bestRight = null;
            // The little contig's coverage is halved before it is compared with each big contig.
            // When the coverage field is missing, getCoverage gives 0, isCoverageSimilar then
            // fails for every big contig, and the contig is never joined.
            double contigCoverage = getCoverage(contig) / 2;

            for(int i=0; i<bigContigs.size(); i++) {
                NucleotideSequenceDocument bigContig = bigContigs.get(i);

                // Compares the little contig's last bases with the big contig's first bases, so
                // bestLeft ends up as the contig that follows it. findOverlap returns 0 when
                // nothing matches, and the minSize check rejects that whenever minSize is
                // positive.
                int leftOverlap = findOverlap(contig, bigContig, minSize, maxSize);
                // A strict greater-than keeps the earliest big contig on ties. The overlap may not
                // exceed that contig's own end-repeat length.
                if(leftOverlap > bestOverlapLeft && leftOverlap >= minSize && leftOverlap <= invertedRepeats.get(i)) {
                    // If the coverage of the contigs are significantly different we won't join them.
                    if(isCoverageSimilar(options, contigCoverage, bigContig)) {
                        bestOverlapLeft = leftOverlap;
                        bestLeft = bigContig;
                    }
                }
                // The mirror test: the big contig's end against the little contig's start, so
                // bestRight is the contig that precedes it.
                int rightOverlap = findOverlap(bigContig, contig, minSize, maxSize);
                if(rightOverlap > bestOverlapRight && rightOverlap >= minSize && rightOverlap <= invertedRepeats.get(i)) {
                    if(isCoverageSimilar(options, contigCoverage, bigContig)) {
                        bestOverlapRight = rightOverlap;
                        bestRight = bigContig;
                    }
                }
            }

            // Both neighbours are required and must be different contigs. Otherwise this little
            // contig stays unused.
            if(bestLeft == null || bestRight == null || bestLeft == bestRight) {
                continue;
            }

            // The chosen pair is taken out of the pool so a later little contig cannot claim them
            // again.
            bigContigs.remove(bestRight);
            bigContigs.remove(bestLeft);
            usedContigs.add(contig);
            // The preceding contig (bestRight) is passed as buildChloroplast's left, with its
            // overlap. chloroplasts.size() before the add is the zero-based number used for
            // naming.
            DefaultNucleotideSequence chloroplast = buildChloroplast(contig, bestRight, bestLeft, bestOverlapRight, bestOverlapLeft, chloroplasts.size());
            chloroplasts.add(chloroplast);
        }

        // The unused list holds the big contigs still in the pool first, then the little contigs
        // that were not joined.
        List<NucleotideSequenceDocument> unusedContigs = new ArrayList<NucleotideSequenceDocument>();
        unusedContigs.addAll(bigContigs);
        littleContigs.removeAll(usedContigs);
        unusedContigs.addAll(littleContigs);

        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        if(chloroplasts.size() > 0) {
            if(chloroplasts.size() > 1) {
                DefaultSequenceListDocument chloroplastsDocument = DefaultSequenceListDocument.forNucleotideSequences(chloroplasts);
                chloroplastsDocument.setName("Chloroplasts");
                results.add(DocumentUtilities.createAnnotatedPluginDocument(chloroplastsDocument));
            } else {
                DefaultNucleotideSequence chloroplast = chloroplasts.get(0);
                chloroplast.setName("Chloroplast");
                results.add(DocumentUtilities.createAnnotatedPluginDocument(chloroplast));
            }
        }

        if(unusedContigs.size() > 0) {
            DefaultSequenceListDocument unusedContigsDocument = DefaultSequenceListDocument.forNucleotideSequences(unusedContigs);
            unusedContigsDocument.setName("Unused Contigs");
            results.add(DocumentUtilities.createAnnotatedPluginDocument(unusedContigsDocument));
        }

        return results;
    }

    /**
     * The left contig, trimmed, comes first, then singlet, then the trimmed right contig, then the
     * reverse complement of singlet. Annotations mark the two repeat copies and the two regions
     * between them, each with the coverage of its source contig.
     */
    private DefaultNucleotideSequence buildChloroplast(NucleotideSequenceDocument singlet, NucleotideSequenceDocument left, NucleotideSequenceDocument right, int leftOverlap, int rightOverlap, int chloroplastNumber) {
        // Ensure left is not shorter than right
        if(left.getSequenceLength() < right.getSequenceLength()) {
            // When left is shorter, all three pieces are reverse-complemented and left and right
            // swap places, along with their overlaps. This keeps the same circular order while
            // putting the longer contig first.
            NucleotideSequenceDocument newLeft = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(right);
            NucleotideSequenceDocument newRight = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(left);
            singlet = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(singlet);
            left = newLeft;
            right = newRight;
            int temp = leftOverlap;
            leftOverlap = rightOverlap;
            rightOverlap = temp;
        }

        String singletBases = singlet.getSequenceString();
        // The overlap is cut from both ends. Example: a 90000-base left with overlap 25000 keeps
        // indices 25000 to 64999, which is 40000 bases.
        String leftBases = left.getSequenceString().substring(leftOverlap, left.getSequenceString().length() - leftOverlap);
        String rightBases = right.getSequenceString().substring(rightOverlap, right.getSequenceString().length() - rightOverlap);

        // Move any palindromic ends into the inverted repeat
        int leftRepeatLength = measureInvertedRepeat(leftBases);
        // Matching end bases left after trimming are moved into the repeat. Example: with
        // leftRepeatLength 30, the last 30 bases of leftBases are put in front of singletBases,
        // and 30 bases are then cut from each end of leftBases.
        if(leftRepeatLength > 0) {
            singletBases = leftBases.substring(leftBases.length() - leftRepeatLength, leftBases.length()) + singletBases;
            leftBases = leftBases.substring(leftRepeatLength, leftBases.length() - leftRepeatLength);
        }
        int rightRepeatLength = measureInvertedRepeat(rightBases);
        // The right side mirrors this: its first rightRepeatLength bases are appended to
        // singletBases before both ends of rightBases are trimmed.
        if(rightRepeatLength > 0) {
            singletBases = singletBases + rightBases.substring(0, rightRepeatLength);
            rightBases = rightBases.substring(rightRepeatLength, rightBases.length() - rightRepeatLength);
        }

        // Taken after singletBases has grown, so both repeat copies include the moved bases.
        String singletRevComp = SequenceUtilities.reverseComplement(singletBases).toString();

        StringBuilder chloroplastSequence = new StringBuilder();
        chloroplastSequence.append(leftBases);
        chloroplastSequence.append(singletBases);
        chloroplastSequence.append(rightBases);
        chloroplastSequence.append(singletRevComp);

        String name = "Chloroplast";
        if(chloroplastNumber > 0) {
            name += " " + (chloroplastNumber + 1);
        }
        DefaultNucleotideSequence chloroplast = new DefaultNucleotideSequence(name, chloroplastSequence);
        // Intervals are 1-based and inclusive. Example: with lengths L=80000, S=25000 and R=18000
        // the total is 148000. The first repeat spans 80001-105000, LSC spans 1-80000 and SSC
        // spans 105001-123000.
        SequenceAnnotation leftRepeatAnnotation = new SequenceAnnotation("Inverted Repeat", "repeat_region", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(leftBases.length() + 1, leftBases.length() + 1 + singletBases.length() - 1) });
        // Given from end to start (148000 down to 123001 in the example above), so this copy runs
        // backwards over the last singletBases.length() bases.
        SequenceAnnotation rightRepeatAnnotation = new SequenceAnnotation("Inverted Repeat", "repeat_region", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(chloroplastSequence.length(), chloroplastSequence.length() - singletBases.length() + 1) });
        SequenceAnnotation leftAnnotation = new SequenceAnnotation("LSC", "region", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(1, leftBases.length(), SequenceAnnotationInterval.Direction.none)});
        SequenceAnnotation rightAnnotation = new SequenceAnnotation("SSC", "region", new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(leftBases.length() + singletBases.length() + 1, leftBases.length() + singletBases.length() + rightBases.length(), SequenceAnnotationInterval.Direction.none)});

        // Repeat annotations carry the singlet's coverage, and LSC and SSC carry those of left and
        // right. After the swap above, these are the reverse-complemented documents.
        addCoverageQualifier(leftRepeatAnnotation, singlet);
        addCoverageQualifier(rightRepeatAnnotation, singlet);
        addCoverageQualifier(leftAnnotation, left);
        addCoverageQualifier(rightAnnotation, right);

        chloroplast.addSequenceAnnotation(leftRepeatAnnotation);
        chloroplast.addSequenceAnnotation(rightRepeatAnnotation);
        chloroplast.addSequenceAnnotation(leftAnnotation);
        chloroplast.addSequenceAnnotation(rightAnnotation);
        chloroplast.setCircular(true);

        return chloroplast;
    }

    /**
     * Example: a 20 percent limit gives a factor of 1.2. With a halved little-contig coverage of
     * 100, the big contig's coverage must lie strictly between about 83.3 and 120. A value of 0 on
     * both sides never passes, because 0 < 0 is false.
     */
    private static boolean isCoverageSimilar(ChloroplastOperationOptions options, double contigCoverage, NucleotideSequenceDocument bigContig) {
        double maxCoverageDifference = 1.0 + options.getMaxCoverageDifferencePercent() / 100.0;
		double coverage = getCoverage(bigContig);
		return coverage < (contigCoverage * maxCoverageDifference) && contigCoverage < (coverage * maxCoverageDifference);
	}

    private static double getCoverage(NucleotideSequenceDocument contig) {
        // Any value that is not a Double, including a missing field, counts as coverage 0.
        Object meanCoverage = contig.getFieldValue(DocumentField.CONTIG_MEAN_COVERAGE.getCode());
        if(meanCoverage instanceof Double) {
            return (Double)meanCoverage;
        }
		return 0;
    }

	private static void  addCoverageQualifier(SequenceAnnotation a, NucleotideSequenceDocument contig) {
		// Formats the value with grouping separators and one decimal place, so 1234.56 becomes
		// "1,234.6" in a locale that uses commas.
		a.addQualifier("Coverage", String.format("%,1.1f", getCoverage(contig)));
	}
	
    /**
     * Tries lengths upward from minSize and returns the first that matches, so the shortest
     * overlap in the window wins. Returns 0 if none does.
     */
    private int findOverlap(NucleotideSequenceDocument leftContig, NucleotideSequenceDocument rightContig, int minSize, int maxSize) {
        for(int i=minSize; i<=maxSize; i++) {
            if(isOverlapAt(leftContig, rightContig, i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares the last i bases of leftContig with the first i bases of rightContig, ignoring
     * case. Example: for i=3 the bases at left positions length-3, length-2 and length-1 are
     * checked against right positions 0, 1 and 2.
     */
    private boolean isOverlapAt(NucleotideSequenceDocument leftContig, NucleotideSequenceDocument rightContig, int i) {
        CharSequence leftBases = leftContig.getCharSequence();
        CharSequence rightBases = rightContig.getCharSequence();
        for(int j=0; j<i; j++) {
            char leftBase = leftBases.charAt(leftBases.length() - i + j);
            char rightBase = rightBases.charAt(j);
            if(Character.toLowerCase(leftBase) != Character.toLowerCase(rightBase)) {
                return false;
            }
        }
        return true;
    }

    private int getInvertedRepeatLength(NucleotideSequenceDocument contig) {
        CharSequence bases = contig.getCharSequence();
        return measureInvertedRepeat(bases);
    }

    /**
     * Counts how many leading bases equal, ignoring case, the D.a result of the base at the
     * mirrored position from the end. It returns the index of the first mismatch, or the full
     * length when there is none, and 0 for an empty sequence.
     */
    private int measureInvertedRepeat(CharSequence bases) {
        for(int j=0; j<bases.length(); j++) {
            char front = bases.charAt(j);
            char back = (char)D.a((byte)bases.charAt(bases.length() - 1 - j));
            if(Character.toLowerCase(front) != Character.toLowerCase(back)) {
                return j;
            }
        }
        return bases.length();
    }
}
