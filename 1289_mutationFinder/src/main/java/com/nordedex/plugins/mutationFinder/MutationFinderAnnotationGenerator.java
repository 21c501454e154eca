/*
 * Finds alignment columns where the reads differ from a reference contig, or from each other when
 * there is no reference, and records them as Polymorphism annotations on a new track. createResult
 * walks the columns and applies selection, annotation, coverage and frequency filters. It counts
 * characters, splitting ambiguity codes across states, and applies optional p-value and
 * strand-bias cut-offs, building VariantSite objects that hold VariantCall entries. Neighbouring
 * single-call sites that are linked by the same reads collect in one shared SiteGroup, which has
 * to be flushed whenever a column is not added to it. VariantSite.emitSiteGroup turns a group or
 * site into annotations with change, type, frequency and p-value qualifiers, plus codon and amino
 * acid effects for sites inside CDS annotations.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.W;
import com.nordedex.utilities.aN;
import com.nordedex.utilities.ba;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Registered as an annotation generator. All per-run state lives in the locals of createResult and
 * in the static nested helpers, so an instance holds only the description text.
 */
public class MutationFinderAnnotationGenerator extends SequenceAnnotationGenerator {

    private final String description = "Find variations such as SNPs and INDELs in nucleotide alignments and contigs";

    /**
     * Type name given to every annotation created here, through getAnnotationType and
     * SearchConfig.typeName.
     */
    public static final String POLYMORPHISM = "Polymorphism";

    /**
     * Places the action in the Annotate and Predict main menu at position 0.25, keeps it out of
     * the popup menu and marks it pro-only.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Find Variations/SNPs...",
                description
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.25).setInPopupMenu(false).setProOnly(true);
    }

    /**
     * Builds a strand-bias qualifier name, e.g. 90 gives 'Strand-Bias >90% P-value'.
     * createAnnotations always adds the 50% name and adds a second name only when the chosen
     * percent differs.
     */
    static String strandBiasLabel(int pValuePercent) {
        return "Strand-Bias >" + pValuePercent + "% P-value";
    }

    public String getHelp() {
        return description;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE)};
    }

    /**
     * @return an instance of {@link com.nordedex.plugins.mutationFinder.MutationFinderOptions}
     */
    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // Only the first selected document is inspected. When the quality count field is absent or
        // not an Integer, no sequences are treated as having qualities.
        AnnotatedPluginDocument alignmentDocument = selectedDocuments[0];
        int numberWithQualities = 0;
        Object field = (alignmentDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT));
        if(field instanceof Integer) {
            numberWithQualities = (Integer) field;
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) alignmentDocument.getDocument();
        SequenceType sequenceType = SequenceUtilities.getSequenceType((SequenceDocument) alignment.getSequence(0));
        // A negative reference index means there is no reference contig. The CDS flags then stay
        // false and every sequence counts as a read.
        boolean hasReferenceContig = alignment.getContigReferenceSequenceIndex() >= 0;
        boolean referenceHasCdsAnnotations = false;
        boolean referenceHasOverlappingCdsAnnotations = false;
        int numberOfReadsExcluddingContigs = alignment.getNumberOfSequences();
        if(hasReferenceContig) {
            numberOfReadsExcluddingContigs--;
            SequenceDocument reference = (SequenceDocument) alignment.getSequence(alignment.getContigReferenceSequenceIndex());
            List<SequenceAnnotation> cdsAnnotations = getCdsAnnotations(reference);
            if(!cdsAnnotations.isEmpty()) {
                referenceHasCdsAnnotations = true;
                referenceHasOverlappingCdsAnnotations = hasOverlappingIntervals(cdsAnnotations);
            }
            if(reference instanceof NucleotideGraphSequenceDocument && ((NucleotideGraphSequenceDocument)reference).hasSequenceQualities()) {
                numberWithQualities--; // The reference is not counted among the reads
            }
        }
        // True when fewer reads carry qualities than there are reads, e.g. 10 reads besides the
        // contig but only 8 with qualities.
        boolean someSequencesLackQualities = numberWithQualities < numberOfReadsExcluddingContigs;

        return new MutationFinderOptions(
                sequenceType == SequenceType.NUCLEOTIDE,
                hasReferenceContig,
                referenceHasCdsAnnotations,
                referenceHasOverlappingCdsAnnotations,
                selectionRange,
                alignment.isContig(),
                someSequencesLackQualities
        );
    }

    /**
     * Pairs an interval with the CDS annotation it came from, so that after sorting by start,
     * intervals of the same annotation can be told apart from those of others.
     */
    private static class IntervalEntry implements Comparable {
        SequenceAnnotationInterval interval;
        SequenceAnnotation annotation;

        private IntervalEntry(SequenceAnnotationInterval interval, SequenceAnnotation annotation) {
            this.interval = interval;
            this.annotation = annotation;
        }

        public int compareByStart(IntervalEntry o) {
            return interval.getMinimumIndex() - o.interval.getMinimumIndex();
        }

        public int compareTo(Object o) {
            return compareByStart((IntervalEntry) o);
        }
    }

    /**
     * Flattens every interval of every CDS annotation, sorts them by minimum index and compares
     * each neighbouring pair. It returns true at the first pair that comes from different
     * annotations and intersects, and returns false for an empty list or a single interval.
     */
    static boolean hasOverlappingIntervals(List<SequenceAnnotation> cdsAnnotations) {
        List<IntervalEntry> intervals = new ArrayList<IntervalEntry>();

        for (SequenceAnnotation cdsAnnotation : cdsAnnotations) {
            for (SequenceAnnotationInterval interval : cdsAnnotation.getIntervals()) {
                intervals.add(new IntervalEntry(interval, cdsAnnotation));
            }
        }
        GeneralUtilities.sort(intervals);
        for(int i=1, size = intervals.size(); i < size; i++) {
            IntervalEntry prev = intervals.get(i-1);
            IntervalEntry next = intervals.get(i);
            // Intersections between intervals of the same annotation are not counted; only
            // intersections across annotations are.
            if(prev.annotation != next.annotation && prev.interval.intersectsWith(next.interval)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans only the first document and places the result on one sequence index. With a reference
     * contig that is the contig's index; without one it is the index just past the last sequence,
     * and the sequence count passed is raised by one to match.
     */
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        AnnotatedPluginDocument alignmentDocument = annotatedDocuments[0];
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) alignmentDocument.getDocument();
        int contigIndex = alignment.getContigReferenceSequenceIndex();
        int numberOfSequences = alignment.getNumberOfSequences();
        AnnotationGeneratorResult result = createResult(alignmentDocument, alignmentDocument.getURN(),
                alignment, (MutationFinderOptions) options,
                selectionRange, progressListener);
        boolean createContigAnnotation = contigIndex < 0;
        int contigNumber = createContigAnnotation ? numberOfSequences : contigIndex;
        return new AnnotationGeneratorResultsOnSingleSequence(numberOfSequences + (createContigAnnotation ? 1 : 0), contigNumber, result);
    }

    /**
     * Two p-values carried together. From calculatePValues they are the exact and the approximate
     * value; for strand bias they are the two-way and the single-way value. Either may be null
     * when it was not computed.
     */
    private static class PValuePair {
        private final BigDecimal first;
        private final BigDecimal second;

        private PValuePair(BigDecimal first, BigDecimal second) {
            this.first = first;
            this.second = second;
        }

        public static PValuePair combine(PValuePair a, PValuePair b) {
            return new PValuePair(minNonNull(a.first, b.first), minNonNull(a.second, b.second));
        }

        /**
         * Null means "not computed", so it is passed over rather than treated as the smaller
         * value.
         */
        private static BigDecimal minNonNull(BigDecimal a, BigDecimal b) {
            if(a == null) {
                return b;
            }
            if(b == null) {
                return a;
            }
            return a.min(b);
        }
    }

    /**
     * One called state (base, amino acid or gap) at a column. occurrences counts reads showing
     * exactly that character, while rawCount also includes shares of ambiguous characters. The two
     * differ whenever ambiguity codes contributed, and isVariantSupported relies on that
     * difference.
     */
    private static class VariantCall implements Comparable {
        char baseChar;
        private final PValuePair exactPValues;
        private final PValuePair approxPValues;
        private final double majorityFrequency;
        double frequency;
        private int occurrences;
        private double rawCount;

        private VariantCall(char baseChar, int occurrences, double weightedCount, int totalCount, PValuePair exactPValues, PValuePair approxPValues, double frequencyOfMajoritySide) {
            this.baseChar = baseChar;
            this.exactPValues = exactPValues;
            this.approxPValues = approxPValues;
            // Folds the forward-strand share onto the larger side: 0.3 and 0.7 both give 0.7.
            this.majorityFrequency = Math.max(frequencyOfMajoritySide, 1-frequencyOfMajoritySide);
            // Frequency among the characters counted at the column, e.g. a weighted count of 3.5
            // out of 20 gives 0.175.
            this.frequency = weightedCount / totalCount;
            this.occurrences = occurrences;
            this.rawCount = weightedCount;
        }

        /**
         * Orders by frequency. Among equal frequencies it ranks a gap lowest and ranks letters in
         * reverse alphabetical order, ignoring case. After the sort-and-reverse in emitSiteGroup
         * this lists the most frequent call first, with ties in alphabetical order and the gap
         * last.
         */
        public int compareByFrequency(VariantCall o) {
            double diff = frequency - o.frequency;
            if (diff < 0) {
                return -1;
            }
            if (diff > 0) {
                return 1;
            }
            char otherBase = Character.toUpperCase(o.baseChar);
            char thisBase = Character.toUpperCase(baseChar);
            if(otherBase == thisBase) {
                return 0;
            }
            if(otherBase == '-') {
                return 1;
            }
            if(thisBase == '-') {
                return -1;
            }
            return otherBase - thisBase;
        }

        public int compareTo(Object o) {
            return compareByFrequency((VariantCall) o);
        }
    }

    /**
     * Records, for one column, which CDS annotation and which of its intervals cover it, and the
     * 1-based position of the column within the spliced CDS as computed by
     * getPositionInAnnotation.
     */
    private static class AnnotationLocation {
        final SequenceAnnotation annotation;
        final SequenceAnnotationInterval interval;
        final int offset;

        private AnnotationLocation(SequenceAnnotation annotation, SequenceAnnotationInterval interval, int offset) {
            this.annotation = annotation;
            this.interval = interval;
            this.offset = offset;
        }
    }

    /**
     * Builds slash-separated text. Only appendString and appendSeparator insert a '/', and only
     * after existing content. appendChar and appendPercent just append, so callers that build one
     * entry from several pieces call appendSeparator once per entry.
     */
    private static class SlashJoiner {
        private StringBuilder result = new StringBuilder();

        public void appendSeparator() {
            if(result.length() > 0) {
                result.append('/');
            }
        }

        public void appendChar(char c) {
            result.append(c);
        }

        public void appendString(String s) {
            appendSeparator();
            result.append(s);
        }

        public void appendPercent(double percent) {
            result.append(formatPercent(percent));
        }

        @Override
        public String toString() {
            return result.toString();
        }

        public boolean hasContent() {
            return result.length() > 0;
        }

        public void reset() {
            result = new StringBuilder();
        }
    }

    /**
     * Holds one p-value for a whole site group. minOf keeps the larger of its non-null arguments,
     * so minValue ends as the largest p-value seen, and it stays null until a non-null value
     * arrives. When fixed is set, resolve ignores the tracked value and returns the one passed in.
     */
    private static class MinPValueTracker {
        boolean fixed;

        BigDecimal minValue;

        private MinPValueTracker(boolean fixed) {
            this.fixed = fixed;
        }

        public void update(BigDecimal newValue) {
            minValue = minOf(minValue, newValue);
        }

        public BigDecimal resolve(BigDecimal valueForFixed) {
            return !fixed ? minValue : valueForFixed;
        }

        private static BigDecimal minOf(BigDecimal a, BigDecimal b) {
            if(b != null) {
                if(a == null || b.compareTo(a) > 0) {
                    a = b;
                }
            }
            return a;
        }
    }

    /**
     * Builds up to three qualifier texts from the p-value pairs of the calls. With singleVariant
     * set, each updateQualifiers call appends that call's own values, giving one slash-separated
     * entry per call. Otherwise each call resets the text and writes only the tracked group value,
     * so a single entry remains.
     */
    private static class QualifierAccumulator {
        SlashJoiner firstQualifier = new SlashJoiner();
        SlashJoiner secondQualifier = new SlashJoiner();
        SlashJoiner ratioQualifier = new SlashJoiner();

        private MinPValueTracker firstTracker;
        private MinPValueTracker secondTracker;

        private boolean singleVariant;

        private QualifierAccumulator(boolean singleVariant) {
            this.singleVariant = singleVariant;
            this.firstTracker = new MinPValueTracker(singleVariant);
            this.secondTracker = new MinPValueTracker(singleVariant);
        }

        public void track(PValuePair pValuePair) {
            if(pValuePair != null) {
                firstTracker.update(pValuePair.first);
                secondTracker.update(pValuePair.second);
            }
        }

        /**
         * For a fixed tracker resolve returns the argument; otherwise it returns the tracked
         * value. In a group every call therefore writes the same value, and the reset below keeps
         * it from repeating.
         */
        public void updateQualifiers(BigDecimal first, BigDecimal second) {
            BigDecimal firstP = firstTracker.resolve(first);
            BigDecimal secondP = secondTracker.resolve(second);

            if(!singleVariant) {
                // The tracked value covers the whole group, so earlier entries are dropped
                firstQualifier.reset();
                secondQualifier.reset();
                if(ratioQualifier != null) {
                    ratioQualifier.reset();
                }
            }
            if(firstP != null) {
                firstQualifier.appendString(BinomialProbabilities.formatProbability(firstP));
            }
            if(secondP != null) {
                secondQualifier.appendString(BinomialProbabilities.formatProbability(secondP));
            }

            // The ratio shown is the larger of second/first and first/second, rounded half-up to
            // two significant digits, so 0.01 and 0.04 give 4 in either order.
            if(firstP != null && secondP != null && ratioQualifier != null) {
                String ratioDisplay;
                {
                    BigDecimal ratio = secondP.divide(firstP, MathContext.DECIMAL128);
                    BigDecimal inverseRatio = firstP.divide(secondP, MathContext.DECIMAL128);
                    ratioDisplay = ratio.max(inverseRatio).round(new MathContext(2, RoundingMode.HALF_UP)).toPlainString();
                }
                ratioQualifier.appendString(ratioDisplay);
            }
        }

        /**
         * A qualifier is added only when its text has content, and a null name leaves that
         * qualifier out.
         */
        public void addQualifiers(SequenceAnnotation annotation, String firstName, String secondName, String ratioName) {
            if(firstQualifier.hasContent()) {
                annotation.addQualifier(firstName, firstQualifier.toString());
            }
            if(secondName != null && secondQualifier.hasContent()) {
                annotation.addQualifier(secondName, secondQualifier.toString());
            }
            if(ratioName != null && ratioQualifier.hasContent()) {
                annotation.addQualifier(ratioName, ratioQualifier.toString());
            }
        }

    }

    /**
     * One alignment column chosen for annotation. It holds the reference base (0 when no reference
     * is used), how many reads show the reference, how many characters were counted, the covering
     * CDS locations and the calls that passed the filters.
     */
    private static class VariantSite {
        final List<VariantCall> variants = new ArrayList<VariantCall>();
        private final boolean nucleotide;
        private final List<AnnotationLocation> annotationLocations;
        final char referenceBase;
        final int referenceCount;
        final int totalCount;

        public VariantSite(List<AnnotationLocation> annotationLocations, boolean nucleotide, char referenceBase, int referenceCount, int totalCount) {
            this.annotationLocations = annotationLocations;
            this.nucleotide = nucleotide;
            this.referenceBase = referenceBase;
            this.referenceCount = referenceCount;
            this.totalCount = totalCount;
        }

        /**
         * Turns the sites of a group into annotations. end is the exclusive 0-based column after
         * the group, so the sites cover columns end-size to end-1, written as the 1-based interval
         * start+1 to start+size. It joins the reference and variant characters, gathers frequency
         * ranges and p-values and classifies the change. A site inside CDS annotations gets one
         * copy per location, with codon qualifiers. The result is an empty list when dropUnchanged
         * rejects the change.
         */
        public static List<SequenceAnnotation> createAnnotations(int end, SearchConfig config, SiteGroup siteGroup, boolean nonGapTypeIfMultiple) {
            int start = end - siteGroup.sites.size();
            SlashJoiner variantsConcat = new SlashJoiner();
            SlashJoiner referenceConcat = new SlashJoiner();

            // A single column with several calls keeps each call separated by '/', gaps included,
            // and lists each frequency. Every other case joins one character per column and shows
            // a frequency range instead.
            boolean isSingleMultipleVariant = siteGroup.sites.size() == 1 && siteGroup.sites.get(0).variants.size() > 1;
            boolean isSingleNonGapMultipleVariant = isSingleMultipleVariant && siteGroup.sites.get(0).referenceBase != '-';
            SlashJoiner frequenciesConcat = isSingleMultipleVariant ? new SlashJoiner() : null;
            SlashJoiner majorityFreqConcat = isSingleMultipleVariant ? new SlashJoiner() : null;
            // Each bound starts at its neutral end so the first call sets it; minCount starts at
            // Integer.MAX_VALUE for the same reason.
            int minCount = Integer.MAX_VALUE;
            double minFreq = 1;
            double maxFreq = 0;
            double minMajorityFreq = 1;
            double maxMajorityFreq = 0;

            {
                // A reference base of 0 means the site was built without a reference, so no
                // reference text and no change qualifier are produced.
                boolean hasReference = siteGroup.sites.get(0).referenceBase != 0;
                // True for one column with more than one call when a reference is used, or more
                // than two calls without one. In that case p-values are listed per call; otherwise
                // the pass below feeds every call into the trackers so that one group value is
                // shown.
                boolean isSingleVariant = siteGroup.sites.size() == 1 && siteGroup.sites.get(0).variants.size() > (hasReference ? 1 : 2);
                QualifierAccumulator exactPValues = new QualifierAccumulator(isSingleVariant);
                QualifierAccumulator approxPValues = new QualifierAccumulator(isSingleVariant);

                if (!isSingleVariant) {
                    for (VariantSite site : siteGroup.sites) {
                        for (VariantCall variant : site.variants) {
                            exactPValues.track(variant.exactPValues);
                            approxPValues.track(variant.approxPValues);
                        }
                    }
                }

                for (VariantSite site : siteGroup.sites) {
                    // Holds because emitSiteGroup splits any column that has CDS locations into
                    // one call per site, and multi-site groups contain only single-call sites.
                    assert site.variants.size() <= 1 || siteGroup.sites.size() == 1 && site.annotationLocations.isEmpty();
                    if (hasReference) {
                        referenceConcat.appendChar(site.referenceBase);
                    }
                    minCount = Math.min(minCount, site.totalCount);
                    for (VariantCall variant : site.variants) {
                        if (isSingleMultipleVariant) {
                            variantsConcat.appendSeparator();
                            frequenciesConcat.appendSeparator();
                            majorityFreqConcat.appendSeparator();

                            // A gap among several calls means the column is not a plain
                            // substitution, so it no longer counts as equivalent to a single
                            // change.
                            if (variant.baseChar == '-') {
                                isSingleNonGapMultipleVariant = false;
                            }
                            frequenciesConcat.appendPercent(variant.frequency);
                            majorityFreqConcat.appendPercent(variant.majorityFrequency);
                        }
                        variantsConcat.appendChar(variant.baseChar);
                        minFreq = Math.min(minFreq, variant.frequency);
                        maxFreq = Math.max(maxFreq, variant.frequency);
                        minMajorityFreq = Math.min(minMajorityFreq, variant.majorityFrequency);
                        maxMajorityFreq = Math.max(maxMajorityFreq, variant.majorityFrequency);

                        if (variant.exactPValues != null) {
                            exactPValues.updateQualifiers(variant.exactPValues.first, variant.exactPValues.second);
                        }
                        if (variant.approxPValues != null) {
                            approxPValues.updateQualifiers(variant.approxPValues.first, variant.approxPValues.second);
                        }
                    }
                }


                String concatenatedResult = variantsConcat.toString();
                String concatenatedReference = referenceConcat.toString();
                // Outside the single-column case, gap characters are dropped. A grouped deletion
                // with reference 'AT' and variant '--' becomes reference 'AT' and result '', which
                // addChangeQualifier writes as '-AT'.
                String result = isSingleMultipleVariant ? concatenatedResult : removeGaps(concatenatedResult);
                String reference = isSingleMultipleVariant ? concatenatedReference : removeGaps(concatenatedReference);

                SequenceAnnotation annotation = new SequenceAnnotation(result, config.typeName);
                annotation.addInterval(start + 1, start + siteGroup.sites.size(), SequenceAnnotationInterval.Direction.none);
                if (hasReference) {
                    addChangeQualifier(annotation, reference, result);
                }

                // Equivalent to a single change when one column holds several non-gap calls, or
                // when both sides are one character long after gap removal, e.g. A -> G. An
                // insertion 'T' against a reference '-' is not, because the reference becomes
                // empty.
                boolean isEquivalentToSingle = isSingleNonGapMultipleVariant || (reference.length() == 1 && result.length() == 1);

                // With dropUnchanged set, anything not equivalent to a single change yields no
                // annotation at all.
                if (config.dropUnchanged && !isEquivalentToSingle) {
                    return Collections.emptyList();
                }

                String nucleotideOrAmino = config.nucleotide ? "Nucleotide(s)" : "Amino Acid(s)";
                VariantSite site = siteGroup.sites.get(0);


                if (hasReference) {
                    annotation.addQualifier("Reference " + nucleotideOrAmino, reference);
                    // Uses referenceCount and totalCount of the first site only. For a single
                    // column, 12 reference reads out of 40 give '30.0%'.
                    if (isEquivalentToSingle && site.referenceCount > 0) {
                        annotation.addQualifier("Reference Frequency", formatPercent(site.referenceCount / (double) site.totalCount));
                    }
                }
                // The value is the smallest characters-counted total over the group's columns.
                annotation.addQualifier(W.n, "" + minCount);

                // With a reference the gap-stripped result is shown; without one the raw
                // concatenation keeps its gaps.
                annotation.addQualifier("Variant " + nucleotideOrAmino, hasReference ? result : concatenatedResult);
                if (isSingleMultipleVariant) {
                    annotation.addQualifier(W.l, frequenciesConcat.toString());
                    annotation.addQualifier(W.m, majorityFreqConcat.toString());
                } else {
                    // A group shows its lowest and highest values as a range such as '12.5% ->
                    // 20.0%', or a single value when they are equal.
                    annotation.addQualifier(W.l, minFreq == maxFreq ? formatPercent(minFreq) : formatPercent(minFreq) + " -> " + formatPercent(maxFreq));
                    annotation.addQualifier(W.m, minMajorityFreq == maxMajorityFreq ? formatPercent(minMajorityFreq) : formatPercent(minMajorityFreq) + " -> " + formatPercent(maxMajorityFreq));
                }

                // The exact and approximate p-values and their ratio come from the pair built by
                // calculatePValues. For the strand-bias pair below, the two-way value goes under
                // the 50% label and the single-way value under the configured percent. That second
                // label is left out at 50, where both values are the same.
                exactPValues.addQualifiers(annotation, W.j, W.k, "Variant P-Value approximation accuracy");

                approxPValues.addQualifiers(annotation, strandBiasLabel(50), config.pValuePercent == 50 ? null : strandBiasLabel(config.pValuePercent), null);

                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

                // With a reference, the change is classified by length and content. A site with
                // CDS locations yields one annotation per location, and addCodonQualifiers may
                // reject a copy whose synonymous or nonsynonymous class is not kept.
                if (hasReference) {
                    // end - 1 is the last covered column (0-based); addVariantType scans forward
                    // from it when looking for tandem repeats.
                    addVariantType(annotation, config, start, end - 1, reference, result);
                    if (site.annotationLocations.isEmpty()) {
                        annotations.add(annotation);
                    } else {
                        for (AnnotationLocation location : site.annotationLocations) {
                            SequenceAnnotation annotationForLocation = new SequenceAnnotation(annotation);
                            if (addCodonQualifiers(annotationForLocation, location.annotation, location.offset, config, start, end - 1, reference, result)) {
                                annotations.add(annotationForLocation);
                            }
                        }
                    }
                } else {
                    String type;
                    // Without a reference the caller decides the type: a lone column with no gap
                    // call is a SNP or substitution, while a column with a gap call, or any
                    // multi-column group, is an indel.
                    if (nonGapTypeIfMultiple) {
                        if (config.nucleotide) {
                            type = "SNP";
                        } else {
                            type = "Substitution";
                        }
                    } else {
                        type = "Indel";
                    }
                    annotation.addQualifier(W.h, type);
                    annotations.add(annotation);
                }

                return annotations;
            }
        }

        /**
         * Writes '+ins' for a pure insertion, '-del' for a pure deletion and 'ref -> result'
         * otherwise; e.g. reference '' and result 'GC' give '+GC'.
         */
        private static void addChangeQualifier(SequenceAnnotation annotation, String reference, String result) {
            if (reference.length() == 0 && result.length() > 0) {
                annotation.addQualifier(W.i, "+" + result);
            } else if (result.length() == 0 && reference.length() > 0) {
                annotation.addQualifier(W.i, "-" + reference);
            } else {
                annotation.addQualifier(W.i, reference + " -> " + result);
            }
        }

        /**
         * Only sites that have a reference and exactly one call are eligible for grouping.
         */
        public boolean hasSingleVariantWithReference() {
            if(referenceBase == 0) {
                return false;
            }
            if(variants.size() != 1) {
                return false;
            }
            return true;
        }

        /**
         * Tries candidate periods from len/2 down to 2 and returns the first, and so the largest,
         * whose prefix repeated reproduces the whole string. 'ATATAT' gives 2 because 3 fails, and
         * 'ATATATAT' gives 4. A period of 1 is never tried, so 'AAA', or a string with no repeat,
         * returns its full length.
         */
        private static int findRepeatPeriod(String s) {
            int len = s.length();
            for(int i=len / 2; i >= 2; i--) {
                if(len % i != 0) {
                    continue;
                }
                int repeats = len / i;
                boolean foundMismatch = false;
                for(int j=1; j < repeats && !foundMismatch; j++) {
                    for(int x=0; x < i && !foundMismatch; x++) {
                        if(s.charAt(x) != s.charAt(x + j * i)) {
                            foundMismatch = true;
                        }
                    }
                }
                if(!foundMismatch) {
                    return i;
                }
            }
            return s.length();
        }

        /**
         * Adds CDS position qualifiers and, for nucleotides, the coding effect of one call inside
         * codingAnnotation. It returns false when the options exclude the call's class (synonymous
         * or not), and the caller then drops that copy; a null codingAnnotation adds nothing and
         * keeps it.
         */
        private static boolean addCodonQualifiers(SequenceAnnotation annotation, SequenceAnnotation codingAnnotation, int offset, SearchConfig config, int variantStart, int variantEnd, String reference, String result) {

            if(codingAnnotation == null) {
                return true;
            }

            // offset is 1-based within the spliced CDS, so offset 7 is codon 3 position 1 and
            // offset 6 is codon 2 position 3.
            int codonIndex = (offset - 1) / 3 + 1;
            int codonOffset = (offset - 1) % 3 + 1;
            annotation.addQualifier(W.c, "" + codonIndex);
            annotation.addQualifier(W.b, "" + offset);
            annotation.addQualifier(W.d, "" + codonOffset);

            String referenceWithoutGaps = removeGaps(reference);
            String resultWithoutGaps = removeGaps(result);

            for (String copiedQualifier : config.copiedQualifiers) {
                copyQualifier(annotation, codingAnnotation, copiedQualifier);
            }

            if(config.nucleotide) {

                ArrayList<Integer> foundIntervals = new ArrayList<Integer>();

                // The codons are extracted twice: once from the reference alone, and once with
                // result spliced over the variant columns. Only the first call records which CDS
                // intervals contain the variant.
                String reference_cds_seq = extractCodingSequence(codingAnnotation, config.referenceSequence, variantStart, variantEnd, null, foundIntervals);
                String result_cds_seq = extractCodingSequence(codingAnnotation, config.referenceSequence, variantStart, variantEnd, result, new ArrayList<Integer>());

                // A genetic code stored on the CDS annotation takes precedence over the one chosen
                // in the options.
                GeneticCode ghc = SequenceExtractionUtilities.getGeneticCode(codingAnnotation);
                if (ghc == null) ghc = config.geneticCode;

                String reference_prot_seq = translate(ghc, reference_cds_seq);
                String result_prot_seq = translate(ghc, result_cds_seq);

                if(codingAnnotation.getIntervals().size() > 1) {
                    annotation.addQualifier(W.e, StringUtilities.join(",", foundIntervals));
                }

                // Compares lengths modulo 3, so 'A' to 'AGGC' (1 vs 4) keeps the frame, while 'A'
                // to '' (1 vs 0) shifts it.
                boolean sameFrame = resultWithoutGaps.length() % 3 == referenceWithoutGaps.length() % 3;


                // Same frame and same protein means synonymous; the amino acid qualifier is then
                // added empty and the effect is None.
                if(sameFrame && reference_prot_seq.equals(result_prot_seq)) {
                    if(!config.keepSynonymous) {
                        return false;
                    }
                    addAminoAcidChange(annotation, reference_cds_seq, result_cds_seq);
                    annotation.addQualifier(W.a, "");
                    annotation.addQualifier(W.f, "None");
                } else {
                    if(!config.keepNonsynonymous) {
                        return false;
                    }
                    // Stop codons are checked first: gaining a '*' is a truncation and losing one
                    // is an extension, whatever the lengths.
                    if(!reference_prot_seq.contains("*") && result_prot_seq.contains("*")) {
                        annotation.addQualifier(W.f, "Truncation");
                    } else if(reference_prot_seq.contains("*") && !result_prot_seq.contains("*")) {
                        annotation.addQualifier(W.f, "Extension");
                    } else  {
                        // Equal lengths give a substitution, the same frame with different lengths
                        // gives an insertion or deletion, and anything else is a frame shift with
                        // no amino acid text.
                        if(resultWithoutGaps.length() == referenceWithoutGaps.length()) {
                            addAminoAcidChange(annotation, reference_cds_seq, result_cds_seq);
                            annotation.addQualifier(W.a, reference_prot_seq + " -> " + result_prot_seq);
                            annotation.addQualifier(W.f, "Substitution");
                        } else if(sameFrame) {
                            addAminoAcidChange(annotation, reference_cds_seq, result_cds_seq);
                            annotation.addQualifier(W.a, reference_prot_seq + " -> " + result_prot_seq);
                            annotation.addQualifier(W.f, resultWithoutGaps.length() > referenceWithoutGaps.length() ? "Insertion" : "Deletion");
                        } else {
                            annotation.addQualifier(W.f, "Frame Shift");
                        }
                    }
                }
            }
            return true;
        }

        private static void addAminoAcidChange(SequenceAnnotation annotation, String reference, String result) {
            annotation.addQualifier(W.g, groupByThree(reference) + " -> " + groupByThree(result));
        }

        /**
         * Classifies the change by comparing the gap-stripped lengths of reference and result:
         * deletion, insertion, SNP (further split into transition or transversion), substitution,
         * or mixture for several '/'-separated calls. Pure insertions and deletions are checked
         * against the reference for tandem repeats, and their change qualifier is rewritten in
         * repeat notation.
         */
        private static void addVariantType(SequenceAnnotation annotation, SearchConfig config, int start, int end, String reference, String result) {
            String referenceWithoutGaps = removeGaps(reference);
            String resultWithoutGaps = removeGaps(result);

            int longest, shortest;
            // A '/' means the result joins several calls from one column, so per-call lengths are
            // gathered; a single call uses its own length for both bounds.
            boolean isSingleVariant = !resultWithoutGaps.contains("/");
            if(isSingleVariant) {
                longest = shortest = resultWithoutGaps.length();
            } else {
                longest = Integer.MAX_VALUE;
                shortest = 0;
                for(String variant : resultWithoutGaps.split("/", -1)) {
                    int length = variant.length();
                    if(length < longest) {
                        longest = length;
                    }
                    if(length > shortest) {
                        shortest = length;
                    }
                }
            }

            String type;
            if(referenceWithoutGaps.length() > shortest) {
                type = "Deletion";
                // Tandem repeats are checked only for a deletion where a call removes everything.
                // The deleted text is reduced to its repeat unit, and the reference is scanned
                // backwards from start and forwards from end for further copies.
                if(shortest == 0) {
                    int period = findRepeatPeriod(referenceWithoutGaps);
                    int repeats = referenceWithoutGaps.length() / period;
                    CharSequence repeat = referenceWithoutGaps.subSequence(0, period);
                    int beforeRepeats = countRepeatsBackward(repeat, config.referenceSequence, start);
                    int afterRepeats = countRepeatsForward(repeat, config.referenceSequence, end);
                    // The matching bases on both sides are turned into whole units. Deleting 'AT'
                    // at columns 5-6 of 'CATATATG' finds 4 matching bases before and none after,
                    // so totalRepeats is 2 and the change becomes '(AT)3 -> (AT)2'.
                    int totalRepeats = (beforeRepeats + afterRepeats)/ period;
                    if(totalRepeats > 1) {
                        // The unit is rotated by the bases left over before it, so the notation
                        // starts with the character at which the repeat run begins in the
                        // reference.
                        int startOffset = beforeRepeats % period;
                        String rotatedRepeat = repeat.subSequence(repeat.length() - startOffset, repeat.length()) + repeat.subSequence(0, repeat.length() - startOffset).toString();
                        annotation.setQualifier(W.i, "("+rotatedRepeat+")"+(totalRepeats + repeats)+" -> ("+rotatedRepeat+")"+(totalRepeats));
                        type = "Deletion (tandem repeat)";
                    }
                }
            } else if(referenceWithoutGaps.length() < longest) {
                type = "Insertion";
                // For insertions, tandem repeats are checked only for a single call inserted where
                // the reference is empty.
                if(referenceWithoutGaps.length() == 0 && isSingleVariant) {
                    int period = findRepeatPeriod(resultWithoutGaps);
                    int repeats = resultWithoutGaps.length() / period;
                    CharSequence repeat = resultWithoutGaps.subSequence(0, period);
                    int beforeRepeats = countRepeatsBackward(repeat, config.referenceSequence, start);
                    int afterRepeats = countRepeatsForward(repeat, config.referenceSequence, end);
                    int totalRepeats = (beforeRepeats + afterRepeats)/ period;
                    if(totalRepeats > 1) {
                        int startOffset = beforeRepeats % period;
                        String rotatedRepeat = repeat.subSequence(repeat.length() - startOffset, repeat.length()) + repeat.subSequence(0, repeat.length() - startOffset).toString();
                        annotation.setQualifier(W.i, "("+rotatedRepeat+")"+(totalRepeats)+" -> ("+rotatedRepeat+")"+(totalRepeats + repeats));
                        type = "Insertion (tandem repeat)";
                    }
                }
            } else if(referenceWithoutGaps.length() == 1 &&
                    config.nucleotide && longest == 1 && shortest == 1) {
                type = "SNP";
                if(isSingleVariant) {
                    NucleotideState a = Nucleotides.getState(referenceWithoutGaps);
                    NucleotideState b = Nucleotides.getState(resultWithoutGaps);
                    if(a != null && b != null) {
                        if (Nucleotides.isTransition(a, b)) {
                            type = "SNP (transition)";
                        } else if (Nucleotides.isTransversion(a, b)) {
                            type = "SNP (transversion)";
                        }
                    }
                }
            } else if(longest == shortest && referenceWithoutGaps.length() == longest) {
                type = "Substitution";
            } else if(!isSingleVariant) {
                type = "Mixture";
            } else {
                throw new IllegalStateException("Should be single variant for '" + reference + "' and '" + result + "'");
            }
            annotation.addQualifier(W.h, type);
        }

        /**
         * Counts how many bases just before start match the repeat read backwards and cyclically,
         * beginning with its last character. It stops at the first mismatch or after index 0.
         */
        private static int countRepeatsBackward(CharSequence repeat, SequenceCharSequence sequence, int start) {
            int repeatCount = 0;
            int repeatLength = repeat.length();
            for(int i=start - 1, j=repeatLength - 1; i >= 0 && sequence.charAt(i) == repeat.charAt(j); i--, j=(j+repeatLength-1) % repeatLength) {
                repeatCount++;
            }
            return repeatCount;
        }

        /**
         * Mirror of the backward scan: counts the bases from start + 1 onwards that match the
         * repeat cyclically from its first character, stopping at the first mismatch or at the
         * sequence end.
         */
        private static int countRepeatsForward(CharSequence repeat, SequenceCharSequence sequence, int start) {
            int repeatCount = 0;
            for(int i=start + 1, j=0, repeatLength = repeat.length(); i < sequence.length() && sequence.charAt(i) == repeat.charAt(j); i++, j=(j+1) % repeatLength) {
                repeatCount++;
            }
            return repeatCount;
        }

        /**
         * Translates whole triplets only; a trailing one or two bases are dropped, so 'ATGAA'
         * translates just 'ATG'.
         */
        private static String translate(GeneticCode ghc, String seq) {
            final StringBuilder bob = new StringBuilder();
            final int seqLength = seq.length();
            for (int i=0; i < seqLength-2; i+=3) {
                bob.append(ghc.getTranslation(seq.substring(i, i+3)));
            }
            return bob.toString();
        }

        /**
         * Walks the CDS intervals in order, each in its reading direction, feeding bases through a
         * three-slot codon buffer so the frame is counted from the first CDS base. Codons are
         * emitted from the one holding the variant's first base onwards. The walk stops once the
         * codon holding its last base is complete, so the result is the run of whole codons
         * overlapping the variant. A non-null variant replaces the reference bases of the variant
         * columns, and foundIntervals receives the 1-based numbers of the intervals that touch the
         * variant.
         */
        static String extractCodingSequence(SequenceAnnotation cdsAnnotation, SequenceCharSequence refSequence, int variantStartIndex, int variantStopIndex, String variant, List<Integer> foundIntervals) {
            StringBuilder sb = new StringBuilder();

            boolean foundStartVariant = false;
            boolean finish = false;

            char[] codon_from_ref = new char[3];  //temp variable to hold codons from the nucleotide sequence
            int codon_index = 0; // codon_index is the index in the codon being recorded

            int codon_start_offset = 0;
            String codon_start_str = cdsAnnotation.getQualifierValue("codon_start");
            if (codon_start_str != null && codon_start_str.length() >0) {
                try {
                    int codon_start = Integer.parseInt(codon_start_str)-1;
                    if (codon_start == 1) codon_start_offset = -1;
                    if (codon_start ==2) codon_start_offset = -2;
                } catch (NumberFormatException e) {}//malformed value - ignore
            }

            List<SequenceAnnotationInterval> intervals = cdsAnnotation.getIntervals();
            int intervalCount = intervals.size();

            for(int currentIntervalIndex = 0; currentIntervalIndex < intervalCount; currentIntervalIndex++) {
                SequenceAnnotationInterval currentInterval = intervals.get(currentIntervalIndex);
                // Between-base intervals hold no residues, so they are skipped.
                if(currentInterval.isBetweenBases()) {
                    continue;
                }
                boolean intervalContainsVariant = false;
                // Left-directed intervals are read from their maximum index down and complemented
                // through COMPLEMENT_TABLE, so the variant's end column is met first and starts
                // collection.
                if(currentInterval.getDirection().isDirectedLeft()) {
                    // Interval indices are 1-based and inclusive; subtracting one gives alignment
                    // columns.
                    for(int i=currentInterval.getMaximumIndex()-1; i>=currentInterval.getMinimumIndex()-1 ; i--){
                        if(i == variantStopIndex) {
                            foundStartVariant = true;
                        }

                        if(!intervalContainsVariant && i>=variantStartIndex && i<=variantStopIndex) {
                            intervalContainsVariant = true;
                            foundIntervals.add(currentIntervalIndex+1);
                        }


                        char currentSymbolFromReference;

                        if(variant!=null && i>=variantStartIndex && i<=variantStopIndex) {
                            // then we insert the variant string instead
                            for(int z=variant.length()-1; z >= 0; z--) {
                                currentSymbolFromReference = COMPLEMENT_TABLE[variant.charAt(z)];
                                codon_index = appendCodonBase(codon_from_ref, codon_index, currentSymbolFromReference, foundStartVariant, sb);
                            }
                            // The whole variant is inserted once, reversed and complemented. The
                            // index then jumps to the variant start, so the decrement resumes just
                            // before it.
                            i = variantStartIndex;
                        } else {
                            // Columns outside the reference sequence are read as 'N'.
                            currentSymbolFromReference = (i >= 0 && i < refSequence.length()) ? COMPLEMENT_TABLE[refSequence.charAt(i)] : 'N';
                            codon_index = appendCodonBase(codon_from_ref, codon_index, currentSymbolFromReference, foundStartVariant, sb);
                        }

                        if(foundStartVariant && i == variantStartIndex) {
                            finish = true;
                        }
                        // Stopping only when the codon buffer is empty means the codon holding the
                        // variant's last base gets completed first.
                        if(finish && codon_index == 0){
                            break;
                        }
                    }
                }
                else{//else in 5 to 3 Frame

                    for(int i=currentInterval.getMinimumIndex()-1; i<=currentInterval.getMaximumIndex()-1 ; i++){
                        if(i == variantStartIndex) {
                            foundStartVariant = true;
                        }

                        if(!intervalContainsVariant && i>=variantStartIndex && i<=variantStopIndex) {
                            intervalContainsVariant = true;
                            foundIntervals.add(currentIntervalIndex+1);
                        }

                        char currentSymbolFromReference;
                        if(variant!=null && i>=variantStartIndex && i<=variantStopIndex) {
                            // then we insert the variant string instead
                            for(int z=0; z < variant.length(); z++) {
                                currentSymbolFromReference = variant.charAt(z);
                                codon_index = appendCodonBase(codon_from_ref, codon_index, currentSymbolFromReference, foundStartVariant, sb);
                            }
                            // Jumps to the variant end; the loop increment then continues after
                            // it.
                            i = variantStopIndex;
                        } else {
                            currentSymbolFromReference = (i >= 0 && i < refSequence.length()) ? refSequence.charAt(i) : 'N';
                            codon_index = appendCodonBase(codon_from_ref, codon_index, currentSymbolFromReference, foundStartVariant, sb);
                        }

                        if(foundStartVariant && i == variantStopIndex) {
                            finish = true;
                        }
                        if(finish && codon_index == 0){
                            break;
                        }
                    }
                }
                // The same stop condition also ends the walk over the remaining intervals.
                if(finish && codon_index == 0) {
                    break;
                }
            }

            return sb.toString();
        }

        /**
         * 'ATGGCC' becomes 'ATG,GCC'; addAminoAcidChange uses this to show codons.
         */
        private static String groupByThree(String string) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < string.length(); i++) {
                if(i > 0 && (i % 3 == 0)) {
                    sb.append(",");
                }
                sb.append(string.charAt(i));
            }
            return sb.toString();
        }

        /**
         * Gap characters are ignored, so spliced-in variants containing '-' keep the frame of the
         * bases around them. A negative index skips the base and counts up toward zero. Otherwise
         * the base is stored uppercase, the index advances modulo 3, and each completed codon is
         * appended once resultFound is set. The returned index must be carried forward by the
         * caller.
         */
        private static int appendCodonBase(char[] buffer, int bufferIndex, char codonBase, boolean resultFound, StringBuilder codonBuilder) {
            if(codonBase != '-'){
                if(bufferIndex < 0) {
                    bufferIndex++;
                } else {
                    buffer[bufferIndex] = Character.toUpperCase(codonBase);
                    bufferIndex = (bufferIndex + 1) % 3;
                    if (resultFound && bufferIndex == 0) {
                        codonBuilder.append(buffer);
                    }
                }

            }
            return bufferIndex;
        }

        /**
         * Copies the named qualifier from the CDS annotation when it has a non-empty value.
         */
        private static void copyQualifier(SequenceAnnotation annotation, SequenceAnnotation cdsAnnotation, String qualifierName) {
            String value = cdsAnnotation.getQualifierValue(qualifierName);
            if(value != null && value.length() > 0) {
                annotation.addQualifier(qualifierName, value);
            }
        }


        /**
         * Wraps one site in a new group; the clear at the end of emitSiteGroup empties only that
         * temporary group.
         */
        public static void emitSingleSite(List<SequenceAnnotation> annotationList, VariantSite site, SearchConfig config, int end) {
            emitSiteGroup(annotationList, new SiteGroup(site), config, end);
        }

        /**
         * Writes a group into annotationList and empties it, so the same SiteGroup can be reused
         * for the next run of columns; end is the exclusive column after the last site. A lone
         * site has its calls sorted most frequent first. It becomes one combined annotation, or
         * one single-call site per call when it lies in a CDS or multiple annotations are allowed.
         * A group of several sites becomes one annotation.
         */
        public static void emitSiteGroup(List<SequenceAnnotation> annotationList, SiteGroup siteGroup, SearchConfig config, int end) {
            if(siteGroup.sites.isEmpty()) {
                return;
            }
            if(siteGroup.sites.size() == 1) {
                VariantSite site = siteGroup.sites.get(0);
                Collections.sort(site.variants);
                Collections.reverse(site.variants);
                // Any gap call makes a lone column an indel when no reference type applies.
                boolean containsGapVariant = false;
                for (VariantCall variant : site.variants) {
                    if (variant.baseChar == '-') {
                        containsGapVariant = true;
                    }
                }

                if (site.annotationLocations.isEmpty() && !config.allowMultiple) {
                    annotationList.addAll(createAnnotations(end, config, new SiteGroup(site), !containsGapVariant));
                } else {
                    // Multiple annotations
                    for (int j = 0; j < site.variants.size(); j++) {
                        VariantCall variant = site.variants.get(j);
                        VariantSite variantSite = new VariantSite(site.annotationLocations, site.nucleotide, site.referenceBase, site.referenceCount, site.totalCount);
                        variantSite.variants.add(variant);
                        annotationList.addAll(createAnnotations(end, config, new SiteGroup(variantSite), !containsGapVariant));
                    }
                }
            } else {
                annotationList.addAll(createAnnotations(end, config, siteGroup, false));
            }
            siteGroup.sites.clear();
        }
    }

    /**
     * A run of neighbouring columns, each with one call against the reference, reported as one
     * multi-character change.
     */
    private static class SiteGroup {
        List<VariantSite> sites = new ArrayList<VariantSite>();

        private SiteGroup() {
        }

        private SiteGroup(VariantSite site) {
            sites.add(site);
        }

        /**
         * A site can join only if it has a reference and exactly one call. A non-empty group also
         * needs identical CDS locations, meaning the same annotation and interval objects in the
         * same order. It also needs the reads to link this column and the previous one in both
         * directions. The caller flushes the group when this returns false.
         */
        public boolean canAddSite(SequenceGraph.SequencePropertyRetriever readProperties,
                                  VariantSite variantSite, EndGapsManager partialSequenceManager,
                                  int columnIndex, boolean nucleotide)
        {
            if(!variantSite.hasSingleVariantWithReference()) {
                return false;
            }
            if(sites.isEmpty()) {
                return true;
            }

            if (!sameAnnotations(variantSite.annotationLocations, sites.get(0).annotationLocations)) {
                return false;
            }
            VariantCall newSite = variantSite.variants.get(0);
            VariantCall lastInGroup = sites.get(sites.size() - 1).variants.get(0);
            // Checked both ways: reads with the new call must show the group's last call in the
            // previous column, and reads with that call must show the new one here. columnIndex -
            // 1 is the last grouped column because every column that is not added flushes the
            // group.
            return isVariantSupported(readProperties, partialSequenceManager, columnIndex, newSite, columnIndex - 1, lastInGroup, nucleotide) &&
                   isVariantSupported(readProperties, partialSequenceManager, columnIndex - 1, lastInGroup, columnIndex, newSite, nucleotide);
        }

        private static boolean sameAnnotations(List<AnnotationLocation> a, List<AnnotationLocation> b) {
            if(a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                if(!sameLocation(a.get(i), b.get(i))) {
                    return false;
                }
            }
            return true;
        }

        private static boolean sameLocation(AnnotationLocation a, AnnotationLocation b) {
            return a.annotation == b.annotation && a.interval == b.interval;
        }
    }

    /**
     * Counts reads showing the call at columnIndex and checks how many also agree with otherBase
     * at column other; reads that are trimmed or end-gapped at other count as agreeing. Up to
     * occurrences/10 + 1 disagreeing reads are tolerated, and none below 5 occurrences: 25
     * occurrences allow 3, while 4 occurrences allow 0.
     */
    private static boolean isVariantSupported(SequenceGraph.SequencePropertyRetriever readProperties,
                                              EndGapsManager partialSequenceManager,
                                              int columnIndex, VariantCall variant, int other, VariantCall otherBase,
                                              boolean nucleotide)
    {
        if(variant.rawCount != variant.occurrences) {
            // Ambiguous characters were counted, so don't group
            return false;
        }

        int[] potentialColumn = partialSequenceManager.getPotentialSequencesCoveringArray(columnIndex);
        int agree = 0;
        int disagree = 0;

        for (int sequenceIndex : potentialColumn) {

            if(!readProperties.isTrimmed(sequenceIndex, columnIndex)) {
                SequenceCharSequence seq = partialSequenceManager.getSequence(sequenceIndex);
                if (!seq.isEndGap(columnIndex)) {

                    if(charsMatch(seq.charAt(columnIndex), variant.baseChar, nucleotide)) {
                        if(seq.isEndGap(other) || charsMatch(seq.charAt(other), otherBase.baseChar, nucleotide) || readProperties.isTrimmed(sequenceIndex, other)) {
                            agree++;
                        } else {
                            // The sequence has a different base in the other column.
                            disagree++;
                        }
                    }
                }
            }
        }
        // The reads classified here must add up to occurrences exactly; otherwise an
        // IllegalStateException reports both counts.
        if(agree + disagree != variant.occurrences) {
            throw new IllegalStateException("agreements=" + agree + " disagreements=" + disagree + " variant1.occurrences=" + variant.occurrences + " for " + variant.baseChar + " in column " + columnIndex + " vs " + other);
        }
        int allowedMismatches = (variant.occurrences / 10) + 1;
        if(variant.occurrences < 5) {
            allowedMismatches = 0;
        }

        return disagree <= allowedMismatches;
    }

    /**
     * Case-insensitive comparison that, for nucleotides, also treats U and T as the same base.
     */
    private static boolean charsMatch(char a, char b, boolean nucleotide) {
        if(a == b) {
            return true;
        }

        a = Character.toLowerCase(a);
        b = Character.toLowerCase(b);
        if(nucleotide) {
            if(a == 'u') {
                a = 't';
            }
            if(b == 'u') {
                b = 't';
            }
        }
        return a == b;
    }

    /**
     * Skips the library call when the text holds no '-'.
     */
    private static String removeGaps(String concatenatedResult) {
        if(concatenatedResult.contains("-")) {
            return SequenceUtilities.removeGaps(concatenatedResult).toString();
        }
        return concatenatedResult;
    }

    /**
     * Turns a fraction into a percent with one decimal: 0.175 gives '17.5%'.
     */
    private static String formatPercent(double percent){
        return String.format("%1.1f%%", percent * 100);
    }

    private String getAnnotationType() {
        return POLYMORPHISM;
    }

    /**
     * Returns the annotations on the document and its tracks whose type matches any entry in
     * typeList, ignoring case; a null document gives an empty list.
     */
    private List<SequenceAnnotation> getAnnotationsOfTypes(SequenceDocument sequenceDocument, List<String> typeList) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        Set<String> upperCaseTypes = new HashSet<String>();
        for(String type : typeList) {
            upperCaseTypes.add(type.toUpperCase());
        }

        if (sequenceDocument != null) {
            List<SequenceAnnotation> allAnnotations = SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument);

            for (SequenceAnnotation annotation : allAnnotations) {
                if (upperCaseTypes.contains(annotation.getType().toUpperCase())) {
                    annotations.add(annotation);
                }
            }
        }
        return annotations;
    }

    private List<SequenceAnnotation> getCdsAnnotations(SequenceDocument sequenceDocument) {
        return SequenceUtilities.getAnnotationsOfType(sequenceDocument, "CDS", true);
    }

    /**
     * Per-run settings passed to the static emission code. They cover the annotation type name and
     * the reference sequence used for repeat and codon extraction. They also cover the residue
     * kind, the fallback genetic code, which change classes to keep and which CDS qualifiers to
     * copy.
     */
    private static class SearchConfig {
        String typeName;
        SequenceCharSequence referenceSequence;
        boolean nucleotide;
        GeneticCode geneticCode;
        boolean dropUnchanged;
        int pValuePercent;
        private boolean keepSynonymous;
        private boolean keepNonsynonymous;
        private boolean allowMultiple;
        private final List<String> copiedQualifiers;

        private SearchConfig(String typeName, SequenceCharSequence referenceSequence, boolean nucleotide, GeneticCode geneticCode, boolean dropUnchanged, boolean keepSynonymous, boolean keepNonsynonymous, boolean allowMultiple, List<String> copiedQualifiers, int pValuePercent) {
            this.geneticCode = geneticCode;
            this.typeName = typeName;
            this.referenceSequence = referenceSequence;
            this.nucleotide = nucleotide;
            this.dropUnchanged = dropUnchanged;
            this.keepSynonymous = keepSynonymous;
            this.keepNonsynonymous = keepNonsynonymous;
            this.allowMultiple = allowMultiple;
            this.copiedQualifiers = copiedQualifiers;
            this.pValuePercent = pValuePercent;
        }
    }

    /**
     * Scans the columns from start to siteCount - 1 once. Each column must pass the selection,
     * exclude/include and coding filters before its characters are counted, and any column that
     * fails or yields no call flushes the pending group. Surviving states become VariantCalls, and
     * the site either extends the group or is emitted at once. After the loop the last group is
     * flushed and all annotations go onto one new track.
     */
    AnnotationGeneratorResult createResult(AnnotatedPluginDocument alignmentDocument, URN alignmentDocumentURN, SequenceAlignmentDocument alignment,
                                           MutationFinderOptions options, SelectionRange selectionRange, ProgressListener progressListener) throws DocumentOperationException {

        final SequenceGraph.SequencePropertyRetriever readProperties = SequenceGraph.SequencePropertyRetriever.forAlignment(alignment);
        EndGapsManager partialSequenceManager = readProperties.getEndGapsManager();

        final boolean computePValue = options.isComputePValue();
        BigDecimal maxPValue = options.getMaximumPValue();
        BigDecimal maxApproxPValue = options.getMaximumStrandBiasPValue();

        // Built once over all sequences and then moved to each column with selectColumn.
        CharacterCounts chars = new CharacterCounts(partialSequenceManager.getSequences(), readProperties,
                partialSequenceManager.getSequenceCount(), SequenceUtilities.getSequenceType((SequenceDocument) alignment.getSequence(0)),
                partialSequenceManager.getHashSize(), true);

        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();

        boolean nucleotide = (alignment.getSequence(0) instanceof NucleotideSequenceDocument);
        // The alignment length is taken from the first sequence held by the end-gaps manager.
        int alignmentLength = partialSequenceManager.getSequence(0).length();

        int minimumCoverage = options.getMinimumCoverage();
        double frequencyTreshold = options.getMinimumVariantFrequency();

        int contigIndex = alignment.getContigReferenceSequenceIndex();
        SequenceDocument contig = contigIndex >= 0 ? (SequenceDocument) alignment.getSequence(contigIndex) : null;

        boolean keepReference = options.isKeepReference();
        final SequenceCharSequence contigSeq = contig != null ? contig.getCharSequence() : null;

        // pValuePercent sets the strand-bias threshold; at 50 the single-way value equals the
        // two-way one.
        int pValuePercent = options.getStrandBiasPercent();
        SearchConfig config = new SearchConfig(getAnnotationType(), contigSeq, nucleotide, options.getGeneticCode(), options.isDropUnchanged(), options.isKeepSynonymous(), options.isKeepNonsynonymous(), options.isAllowMultiple(), options.getCopiedQualifiers(), pValuePercent);

        boolean hasContig = contigSeq != null;

        SiteGroup group = new SiteGroup();

        int contigLength = contigSeq != null ? contigSeq.length() : 0;
        boolean contigCircular = contig != null && contig.isCircular();
        boolean matchCoding = options.isMatchCoding();
        // cdsIndex is empty unless coding matching is on, so coveringAnnotations is then always
        // empty and no codon qualifiers are produced.
        AnnotationIndex cdsIndex = new AnnotationIndex(matchCoding ? getCdsAnnotations(contig): Collections.<SequenceAnnotation>emptyList(), contigLength, contigCircular);
        AnnotationIndex excludeIndex = new AnnotationIndex(getAnnotationsOfTypes(contig, options.getExcludedAnnotationTypes()), contigLength, contigCircular);
        // A null includeIndex means no include filter, whereas excludeIndex is always built.
        AnnotationIndex includeIndex = ((Boolean)options.includeAnnotationTypesOption.getValue()) ? new AnnotationIndex(getAnnotationsOfTypes(contig, options.getIncludedAnnotationTypes()), contigLength, contigCircular) : null;
        boolean coding = options.isCodingOnly();
        // When only coding columns are wanted but CDS matching is off, this separate index
        // supplies the coverage test.
        AnnotationIndex codingFallbackIndex = coding && !options.isMatchCoding() ? new AnnotationIndex(getCdsAnnotations(contig), contigLength, contigCircular) : null;
        boolean groupSites = options.isGroupSites();
        boolean approxPValue = options.isApproximatePValue();
        boolean exactPValue = options.isExactPValue();
        int forceIgnoreBelowQ = options.getIgnoreBelowQuality();

        int siteCount = alignmentLength;
        int start = 0;
        List<Interval> selectionIntervals = null;
        // For a selection, the scan runs from the smallest start to the largest exclusive end of
        // all intervals; columns between intervals are skipped in the loop.
        if(selectionRange != null && options.isSelectionOnly()) {
            selectionIntervals = selectionRange.getResidueIntervals();
            start = Integer.MAX_VALUE;
            siteCount = Integer.MIN_VALUE;
            for (Interval selectionInterval : selectionIntervals) {
                start = Math.min(start, selectionInterval.getMin());
                siteCount = Math.max(siteCount, selectionInterval.getMaxExclusive());
            }
        }

        List<State> canonicalStates = nucleotide ? Nucleotides.getCanonicalStates() : AminoAcids.getCanonicalStates();
        // Counts are scaled by unitForPartialStates so that ambiguous characters can be split evenly across states as ints.
        int stateCount = canonicalStates.size();
        int unitForPartialStates = 1;
        for(State s : nucleotide ? Nucleotides.getStates() : AminoAcids.getStates()) {
            unitForPartialStates = ba.b(unitForPartialStates, s.getCanonicalStates().size());
        }

        // Index stateCount holds gaps in all three arrays. stateCounts counts only unambiguous
        // characters, while scaledCounts also receives shares of ambiguous ones.
        int[] stateCounts = new int[stateCount + 1];
        int[] scaledCounts = new int[stateCount + 1];
        char[] stateCodes = new char[stateCount + 1];
        boolean[] isNotStateLookup;
        {
            // Marks every ASCII character except the canonical state codes and '-' as not a state,
            // for the quality routing below.
            isNotStateLookup = new boolean[128];
            Arrays.fill(isNotStateLookup, true);
            for (int i = 0; i < stateCount; i++) {
                char c = canonicalStates.get(i).getCode().charAt(0);
                stateCodes[i] = c;
                isNotStateLookup[c] = false;
            }
            stateCodes[stateCount] = '-'; // The last slot counts gaps
            isNotStateLookup['-'] = false;
        }
        char referenceChar = 0;
        char unknownBase = nucleotide ? 'N' : 'X';
        // Keep width of a single site between 0 and 1, so divide by (siteCount - start) to get the percent until complete.
        SubProgressListener pValueProgress = new SubProgressListener(progressListener);
        // The share of total progress one column represents, e.g. 0.001 for 1000 columns.
        double percentOfAlignmentPerSite = 1.0 / (siteCount - start);
        for(int i=start; i< siteCount; i++) {
            // Progress is reported every 256 columns, and a cancel request ends the run with
            // DocumentOperationException.Canceled.
            if(i % 256 == 0) {
                if (progressListener.setProgress((i - start) / (double) (siteCount - start))) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            // Every skipped column flushes the group first, so a group never spans a break in the
            // columns.
            if(selectionIntervals != null && !Interval.contains(selectionIntervals, i)) {
                VariantSite.emitSiteGroup(annotationList, group, config, i);
                continue;
            }
            if(excludeIndex.covers(i)) {
                VariantSite.emitSiteGroup(annotationList, group, config, i);
                continue;
            }
            if(includeIndex != null && !includeIndex.covers(i)) {
                VariantSite.emitSiteGroup(annotationList, group, config, i);
                continue;
            }


            List<AnnotationLocation> coveringAnnotations = getCoveringAnnotations(cdsIndex, i);

            // With coding-only set, columns outside any CDS are skipped, using cdsIndex when CDS
            // matching is on and the fallback index otherwise.
            if(coding) {
                if(matchCoding) {
                    if(coveringAnnotations.isEmpty() && coding) {
                        VariantSite.emitSiteGroup(annotationList, group, config, i);
                        continue;
                    }
                } else if(!codingFallbackIndex.covers(i)) {
                    VariantSite.emitSiteGroup(annotationList, group, config, i);
                    continue;
                }
            }

            // If selectColumn fails, the counts are first prepared with selectColumnWithLookAhead,
            // passing the ignore-below quality, and the selection is retried.
            if(!chars.selectColumn(i)) {
                int[] potentialSequenceIndices = partialSequenceManager.getPotentialSequencesCoveringArray(i);
                chars.selectColumnWithLookAhead(i, partialSequenceManager.getSamePotentialSequencesUpperBoundExclusive(i), potentialSequenceIndices, null, true, -1, true, forceIgnoreBelowQ, null);
                chars.selectColumn(i);
            }
            int totalCount = chars.getNumTotalCharacters();
            // The contig counts as a sequence only between its leading and trailing gaps, so it is
            // subtracted from the total only there.
            final boolean inContig = hasContig && i >= contigSeq.getLeadingGapsLength() && i < contigSeq.getTrailingGapsStartIndex();
            if(contigIndex >= 0 && inContig) {
                totalCount--;
            }
            // Columns where every character is identical, or with too few characters, produce
            // nothing.
            if(chars.isIdentical() || totalCount < minimumCoverage) {
                VariantSite.emitSiteGroup(annotationList, group, config, i);
                continue;
            }
            // A referenceChar of 0 stands for "no reference" throughout. U is read as T so it
            // matches the T state code.
            referenceChar = hasContig ? Character.toUpperCase(contigSeq.charAt(i)) : 0;
            if(!keepReference && hasContig) {
                if (referenceChar == 'U') {
                    referenceChar = 'T';
                }
                if (referenceChar == unknownBase || referenceChar == '?' || !inContig) {
                    // Don't call any variants if the position is missing in the contig, or we have a reference base and the contig has an unknown
                    VariantSite.emitSiteGroup(annotationList, group, config, i);
                    continue;
                }
            }

            Arrays.fill(stateCounts, 0);
            Arrays.fill(scaledCounts, 0);

            int charactersCounted = 0; // As opposed to totalCount, this is counted the same way as in the loop and excludes the contig
            for(int j=0; j < chars.getNumberOfUniqueCharacters(); j++) {
                char base = Character.toUpperCase(chars.getCharacter(j));
                // Unknown residues are left out of every count.
                if(base == unknownBase || base == '?') {
                    continue;
                }
                NucleotideState state = Nucleotides.getState(base);
                if(state != null) {
                    int charCount = chars.getCharacterCount(j);
                    // The contig's own base is among these characters, so one is removed when it
                    // matches the reference inside the contig.
                    if(base == referenceChar && inContig) {
                        charCount--;
                    }
                    charactersCounted += charCount;
                    if(state.isGap()) {
                        stateCounts[stateCount] += charCount;
                        scaledCounts[stateCount] += charCount * unitForPartialStates;
                    } else if(state.isAmbiguous()) {
                        Set<State> states = state.getCanonicalStates();
                        int countPerState = charCount * unitForPartialStates / states.size();
                        for (State gapState : states) {
                            scaledCounts[gapState.getIndex()] += countPerState;
                        }
                    } else {
                        final int stateIndex = state.getIndex();
                        stateCounts[stateIndex] += charCount;
                        scaledCounts[stateIndex] += charCount * unitForPartialStates;
                    }
                }
            }
            // charactersCounted includes gaps and ambiguous characters but excludes unknown ones
            // and the contig, so this second coverage check can fail where the first passed.
            if(charactersCounted < minimumCoverage) {
                VariantSite.emitSiteGroup(annotationList, group, config, i);
                continue;
            }
            // With keepReference set, or outside the contig, no state is excluded as the
            // reference, so even the reference base can be called.
            if(keepReference || !inContig) {
                referenceChar = 0;
            }
            // referenceCount subtracts one for the contig's own character.
            VariantSite site = new VariantSite(coveringAnnotations, nucleotide, referenceChar, chars.getCharacterCount(referenceChar) - 1, charactersCounted);

            // The frequency cut-off in scaled units: 40 characters at a threshold of 0.05 need a
            // scaled count of at least 2 × unitForPartialStates, i.e. two whole reads.
            int minimumCount = (int)Math.ceil(charactersCounted * frequencyTreshold * unitForPartialStates);

            // c == stateCount is the gap slot, so gaps can be called like any other state.
            for(int c=0; c <= stateCount; c++) {
                int weightedCount = scaledCounts[c];
                if(weightedCount == 0) {
                    continue;
                }
                int unweightedCount = stateCounts[c];
                final char stateUpper = stateCodes[c];
                if(stateUpper == referenceChar) {
                    continue;
                }
                if(weightedCount < minimumCount) {
                    continue;
                }

                PValuePair pValuePair = null;
                int numTotalCharacters = chars.getNumTotalCharacters();
                // Qualities of reads showing this state go to baseQuals, and those of reads
                // showing any other state or a gap go to otherQuals. Characters outside the lookup
                // are skipped, as is the contig inside its range.
                if(computePValue) {
                    aN baseQuals = new aN(charactersCounted);
                    aN otherQuals = new aN(charactersCounted);
                    for(int z=0; z < numTotalCharacters; z++) {
                        if(z == contigIndex && inContig) {
                            continue;
                        }
                        char charAt = Character.toUpperCase(chars.getCharacterAtIndex(z));
                        if(isNotStateLookup[charAt]) {
                            continue;
                        }
                        int quality = chars.getQualityAtIndex(z);
                        if(charAt == stateUpper) {
                            baseQuals.b(quality);
                        } else {
                            otherQuals.b(quality);
                        }
                    }
                    // Each state of the column gets its own slice of progress. With 1000 columns
                    // from 0 and five slots, state 2 at column 10 starts at 0.01 + 0.001 × 2/5 =
                    // 0.0104, with a span of 0.0002.
                    double myEnd = ((double)i-start) / (siteCount - start) + (percentOfAlignmentPerSite * c / (stateCount + 1));
                    double span = percentOfAlignmentPerSite / (stateCount + 1);
                    pValuePair = calculatePValues(maxPValue, approxPValue, exactPValue, pValueProgress, baseQuals, otherQuals, myEnd, span);
                    // A null pair means the p-value cut-off rejected this state.
                    if(pValuePair == null) {
                        continue;
                    }
                }
                double allele0 = 0, allele1 = 0;
                final char upperCase = Character.toUpperCase(stateUpper);
                final char lowerCase = Character.toLowerCase(stateUpper);
                // Counts reads carrying exactly this character, in either case, by strand;
                // ambiguous characters are not counted here.
                for (int z=0; z < numTotalCharacters; z++) {
                    if(z == contigIndex && inContig) {
                        continue;
                    }
                    char charAt = chars.getCharacterAtIndex(z);
                    if (charAt == lowerCase || charAt == upperCase) {
                        if(chars.isReversedReadAtIndex(z)) {
                            allele1++;
                        } else {
                            allele0++;
                        }
                    }
                }
                double pValueThreshold = pValuePercent / 100.0;
                // The forward-strand share, or 0.5 when no read matched exactly, in which case
                // twoWayPValue is null.
                double frequencyOfMajoritySide = (allele0 + allele1 == 0 ? 0.5 : (allele0 / (allele0 + allele1)));
                BigDecimal twoWayPValue = (allele0 + allele1 == 0) ? null : BinomialProbabilities.halfBinomialPValue((int)(allele0 + allele1), (int)allele0);
                BigDecimal singleWayPValue;
                double frequencyOfMajority = Math.max(frequencyOfMajoritySide, 1-frequencyOfMajoritySide);
                // At 50% the single-way value is the two-way one. Otherwise it is computed against
                // the threshold only when the larger strand share exceeds it, and is 1 when it
                // does not.
                singleWayPValue = pValuePercent == 50 ? twoWayPValue : (frequencyOfMajority > pValueThreshold ? BinomialProbabilities.binomialPValue((int)(allele0 + allele1), Math.max((int)allele0, (int)allele1), pValueThreshold) : BigDecimal.ONE);
                // The call is kept when no strand-bias cut-off is set or the single-way p-value is
                // at least the cut-off; a cut-off of 0.01 drops a call whose value is 0.001.
                if(maxApproxPValue == null || maxApproxPValue.compareTo(singleWayPValue) <= 0) {
                    PValuePair approxPValues = new PValuePair(twoWayPValue, singleWayPValue);
                    // rawCount is the scaled count divided back into read units, so ambiguous
                    // shares show up as fractions.
                    site.variants.add(new VariantCall(stateUpper, unweightedCount, (double)weightedCount / unitForPartialStates, charactersCounted, pValuePair, approxPValues, frequencyOfMajoritySide));
                }
            }
            // The group is flushed before this site is handled, so a site that cannot extend the
            // group ends it; a site that can leaves the group as it is.
            if(!group.canAddSite(readProperties, site, partialSequenceManager, i, nucleotide)) {
                VariantSite.emitSiteGroup(annotationList, group, config, i);
            }
            // With a reference in use, one non-reference call is a variation; without one, at
            // least two states must pass, since a lone state is just the consensus.
            if(site.variants.size() < (hasContig && !keepReference ? 1 : 2)){
                continue;
            }
            // Grouped sites wait until a later column flushes them; other sites are emitted now
            // with end i + 1, just after this column.
            if(groupSites && site.hasSingleVariantWithReference()) {
                group.sites.add(site);
            } else {
                VariantSite.emitSingleSite(annotationList, site, config, i + 1);
            }
        }
        // Flushes any group that runs up to the last scanned column.
        VariantSite.emitSiteGroup(annotationList, group, config, siteCount);

        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        // All annotations go onto one new track. The track is visible by default on the alignment
        // when a reference contig exists, and it records the main settings and every option value
        // as qualifiers.
        if(annotationList.size() > 0) {
            String trackName = getTrackName(alignmentDocument, alignment, contigIndex, contig);

            SequenceTrack seqTrack = new SequenceTrack(trackName);

            if (alignmentDocumentURN != null && contigIndex >= 0) {
                seqTrack.setDocumentVisibleByDefaultOn(alignmentDocumentURN);
            }
            seqTrack.addQualifier(new SequenceAnnotationQualifier("Minimum Coverage",   "" + options.getMinimumCoverage()));
            seqTrack.addQualifier(new SequenceAnnotationQualifier("Minimum Variant Frequency",   String.format("%1.2f", options.getMinimumVariantFrequency())));
            if(options.getMaximumPValue() != null) {
                seqTrack.addQualifier(new SequenceAnnotationQualifier("Maximum P-value", "10e-" + options.getMaximumPValueExponent()));
            }

            addOptionQualifiers(seqTrack, options.getQualifierOptions());
            seqTrack.setAnnotations(annotationList);
            result.addSequenceTrackToAdd(seqTrack);
        } else {
            for(SequenceAnnotation annotation : annotationList) {
                result.addAnnotationToAdd(annotation);
            }
        }

        return result;
    }

    /**
     * Names the track 'Variations' and, when there is a contig, adds a sample name. If the contig
     * and alignment share a name and the document sits in a writable folder, the folder name up to
     * ' assembled to' is used, e.g. 'Sample1 assembled to Ref' gives 'Variations: Sample1'.
     * Otherwise the alignment name is used up to ' assembl' (ignoring case), or in full.
     */
    private String getTrackName(AnnotatedPluginDocument alignmentDocument, SequenceAlignmentDocument alignment, int contigIndex, SequenceDocument contig) {
        String trackName = "Variations";
        if (contigIndex >= 0) {
            String alignmentName = alignment.getName();
            if (contig.getName().equals(alignmentName) && alignmentDocument != null) {
                DatabaseService database = alignmentDocument.getDatabase();
                if(database instanceof WritableDatabaseService) {
                    String folderName = ((WritableDatabaseService) database).getFolderName();
                    int index = folderName.indexOf(" assembled to");
                    if(index > 0) {
                        String name = folderName.substring(0, index);
                        return trackName + ": " + name;
                    }
                }
            }
            int index = alignmentName.toLowerCase().indexOf(" assembl");
            if (index > 0) {
                trackName += ": " + alignmentName.subSequence(0, index);
            } else {
                trackName += ": " + alignmentName;
            }
        }
        return trackName;
    }

    /**
     * Computes the exact and/or approximate p-value for one state from the two quality lists,
     * giving each its share of the progress slice. The cut-off is tested against the exact value
     * when one was computed, otherwise against the approximate one. A value above maxPValue
     * returns null, and the state is dropped.
     */
    private PValuePair calculatePValues(BigDecimal maxPValue, boolean approxPValue, boolean exactPValue, SubProgressListener progressListener, aN qualsForCalledBase, aN qualsForOtherBases, double myEnd, double span) throws DocumentOperationException.Canceled {
        int[] x = qualsForCalledBase.a();
        int[] y = qualsForOtherBases.a();
        BigDecimal exactPValueCalculated = null;
        BigDecimal approxPValueCalculated = null;
        if(exactPValue) {
            if(approxPValue) {
                span /= 2; // One for exact, one for approx, if we are doing both split the span across both
            }
            // Otherwise give the whole span to the only p-value we must calculate
            progressListener.setRange(myEnd, span);
            exactPValueCalculated = BinomialProbabilities.calculateExactProbability(x, y, progressListener);
            myEnd += span;
        }
        if (approxPValue) {
            progressListener.setRange(myEnd, span);
            approxPValueCalculated = BinomialProbabilities.calculateProbability(x, y, progressListener);
        }
        if(maxPValue != null && maxPValue.compareTo(exactPValueCalculated == null ? approxPValueCalculated : exactPValueCalculated) < 0) {
            // Do not add this variant if we have a cutoff specified, and the
            // variant p-value is higher than that cutoff
            return null;
        }
        return new PValuePair(exactPValueCalculated, approxPValueCalculated);
    }

    /**
     * Records every option value as a track qualifier, walking child option sets recursively.
     * Labels lose surrounding spaces and a trailing ':' and fall back to the option name when
     * empty. Plain label options and options with empty values are skipped.
     */
    private void addOptionQualifiers(SequenceTrack track, Options options) {
        List<Options.Option<?, ?>> ops = (List) options.getOptions();

        for (Options.Option<?, ?> op : ops) {
            if (op instanceof Options.LabelOption) continue;

            String qualifier = op.getLabel().trim();
            if (qualifier.endsWith(":")) {
                qualifier = qualifier.substring(0, qualifier.length()-1);
            }
            qualifier = qualifier.trim();
            if (qualifier.length() == 0) qualifier = op.getName();

            String value = op.getValue().toString();
            if (value.length() == 0) continue;

            track.addQualifier(new SequenceAnnotationQualifier(qualifier, value));
        }

        Collection<Options> children = (Collection<Options>) options.getChildOptions().values();

        for (Options child : children) {
            addOptionQualifiers(track, child);
        }
    }


    /**
     * For column i, returns one AnnotationLocation per CDS annotation covering it, with the
     * covering interval and the 1-based position in the spliced CDS.
     */
    private static List<AnnotationLocation> getCoveringAnnotations(AnnotationIndex cdsIndex, int i) {
        List<SequenceAnnotation> annotations = cdsIndex.getAnnotationsAt(i);
        List<AnnotationLocation> locations = new ArrayList<AnnotationLocation>();
        for (SequenceAnnotation annotation : annotations) {
            SequenceAnnotationInterval interval = getIntervalAt(annotation, i);
            int offset = getPositionInAnnotation(annotation, i);
            locations.add(new AnnotationLocation(annotation, interval, offset));
        }
        return locations;
    }

    /**
     * Interval indices are 1-based, so column i is tested as i + 1; an annotation that does not
     * contain the column raises IllegalArgumentException.
     */
    private static SequenceAnnotationInterval getIntervalAt(SequenceAnnotation annotation, int i) {
        if(annotation == null) {
            return null;
        }
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(interval.contains(i + 1)) {
                return interval;
            }
        }
        throw new IllegalArgumentException("Annotation " + annotation + " does not contain " + i);
    }

    /**
     * Adds the full lengths of the intervals listed before the covering one, then the distance
     * into that interval counted in its own direction. With forward intervals 1..10 and 21..30,
     * column 22 is position 10 + (23 - 21 + 1) = 13. In a left-directed interval 1..9, column 0 is
     * position 9.
     */
    private static int getPositionInAnnotation(SequenceAnnotation annotation, int i) {
        if(annotation == null) {
            return -1;
        }
        int position = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(interval.contains(i + 1)) {
                i++;
                if (interval.getDirection().isDirectedLeft()) {
                    position += interval.getMaximumIndex() - i + 1;
                } else {
                    position += i - interval.getMinimumIndex() + 1;
                }
                return position;
            }
            position += interval.getLength();
        }
        throw new IllegalArgumentException("Annotation " + annotation + " does not contain " + i);
    }

    /**
     * Maps each ASCII code that is a nucleotide state code to its complement and every other code
     * to itself; used when reading left-directed CDS intervals.
     */
    private final static char[] COMPLEMENT_TABLE = new char[128];

    static {
        // initialise complement table for getting reverse complements
        for (char c = 0; c < 128; c++) {
            COMPLEMENT_TABLE[c] = c;
            NucleotideState state = Nucleotides.getState(c);
            if (state != null) {
                COMPLEMENT_TABLE[c] = Nucleotides.getComplementaryState(state).getCode().charAt(0);
            }
        }
    }

}
