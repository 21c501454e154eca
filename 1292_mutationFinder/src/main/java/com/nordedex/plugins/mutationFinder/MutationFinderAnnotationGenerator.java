/*
 * Finds variant positions (SNPs, indels, substitutions and mixtures) in an alignment or contig and
 * returns them as annotations on a new track. findVariants walks the alignment one column at a
 * time. It counts each column's characters and applies the selection, masks, coverage, minimum
 * frequency, optional quality-based p-values and strand bias, and each surviving alternative
 * character becomes a Variant on a Site. Adjacent simple sites supported by the same sequences are
 * collected in a reusable Group and emitted together; any column that breaks the run emits it
 * first. Sites inside CDS annotations pass through per-annotation Column and Candidate objects
 * held in the shared Context, so that changes in the same codon merge before buildAnnotation adds
 * coverage, frequency, p-value, type and protein-effect qualifiers. After the last column, the
 * pending group must be emitted and the remaining CDS columns flushed before the annotations are
 * sorted.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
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
import com.nordedex.utilities.IntArrayBuilder;
import com.nordedex.utilities.IntegerMath;
import com.nordedex.utilities.QualifierNames;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Plugin entry point: the host calls getOptions to build the options and generate to run the scan;
 * the rest of the class is helper state and static logic used by findVariants.
 */
public class MutationFinderAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Shared by getActionOptions as the menu text description and by getHelp, so one edit changes
     * both.
     */
    private final String description = "Find variations such as SNPs and INDELs in nucleotide alignments and contigs";
    /**
     * Annotation type given to the annotations built here, through getType and Context.type.
     */
    public static final String POLYMORPHISM = "Polymorphism";
    /**
     * Qualifier name under which SequenceNames lists the sequences carrying a variant.
     */
    public static final String VARIANT_SEQUENCES = "Variant Sequences";

    /**
     * Places the action in the Annotate and Predict main menu at order 0.25, keeps it out of the
     * popup menu and marks it pro-only.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find Variations/SNPs...", description).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.25). setInPopupMenu(false).setProOnly(true);
    }

    /**
     * Builds the label of a strand-bias p-value qualifier; for example 50 gives "Strand-Bias >50%
     * P-value". buildAnnotation uses it for both the fixed 50% value and the configured
     * percentage.
     */
    static String strandBiasLabel(int minimum) {
        return "Strand-Bias >"+minimum+"% P-value";
    }

    public String getHelp() {
        return description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Only nucleotide alignments are offered, with 2 and Integer.MAX_VALUE passed as the
        // signature's bounds.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE) };
    }

    /**
     * Inspects the first selected alignment to tell MutationFinderOptions which sections apply:
     * sequence type, presence of a reference, CDS annotations on the reference and whether they
     * overlap, contig status, read qualities and multi-mapped reads.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument[] docs, SelectionRange selectionRange) throws DocumentOperationException {
        AnnotatedPluginDocument document = docs[0];
        boolean hasQuality = false;
        int withQualityCount = 0;
        // The quality count comes from a document field; when the field is missing or not an
        // Integer the count stays 0.
        Object value = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
        if(value instanceof Integer) {
            withQualityCount = (Integer) value;
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
        // Sequence type is judged from the first sequence only.
        boolean nucleotides = SequenceUtilities.getSequenceType(alignment.getSequence(0)) == SequenceType.NUCLEOTIDE;
        boolean hasReference = alignment.getContigReferenceSequenceIndex() >= 0;

        boolean hasCDS = false;
        boolean hasCDSOverlap = false;
        int realSequenceCount = alignment.getNumberOfSequences();
        // A reference is excluded from both counts so they describe only the other sequences; 11
        // sequences including a reference give realSequenceCount 10.
        if(hasReference) {
            realSequenceCount--;
            SequenceDocument reference = alignment.getSequence(alignment.getContigReferenceSequenceIndex());
            // Coding options depend only on CDS annotations of the reference; the overlap test
            // runs only when there is at least one.
            List<SequenceAnnotation> annotations = cdsAnnotations(reference);
            if(!annotations.isEmpty()) {
                hasCDS = true;
                hasCDSOverlap = hasOverlapping(annotations);
            }
            if(reference instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument nucleotideGraph = (NucleotideGraphSequenceDocument) reference;
                if(nucleotideGraph.hasSequenceQualities()) {
                    withQualityCount--;
                }
            }
        }

        // True when fewer non-reference sequences carry qualities than exist: with 10 reads of
        // which 10 have qualities it is false, with 9 it is true.
        hasQuality = withQualityCount < realSequenceCount;

        // Defaults to true so that a missing or non-Boolean field leaves multi-mapping options
        // available; only an explicit FALSE switches them off.
        boolean hasMultiMapped = true;
        Object hasMultiLocationsField = document.getFieldValue(DocumentField.HAS_ANY_READS_MAPPED_TO_MULTIPLE_LOCATIONS.getCode());
        if(Boolean.FALSE.equals(hasMultiLocationsField)) {
            hasMultiMapped = false;
        }

        return new MutationFinderOptions(nucleotides, hasReference, hasCDS, hasCDSOverlap, selectionRange, alignment.isContig(), hasQuality, hasMultiMapped);
    }

    /**
     * Pairs one interval with its owning annotation so hasOverlapping can sort intervals by start
     * and still ignore two intervals of the same annotation. Ordering subtracts the minimum
     * indices.
     */
    static private class IntervalEntry implements Comparable {
        SequenceAnnotationInterval interval;
        SequenceAnnotation annotation;

        private IntervalEntry(SequenceAnnotationInterval interval, SequenceAnnotation annotation) {
            this.interval = interval;
            this.annotation = annotation;
        }

        public int compareByStart(IntervalEntry that) {
            return this.interval.getMinimumIndex() - that.interval.getMinimumIndex();
        }

        public int compareTo(Object o) {
            return compareByStart(((IntervalEntry) o));
        }

    }

    /**
     * Flattens every interval of every annotation, sorts by start and compares only neighbours in
     * that order; an intersecting pair from different annotations returns true. Example: A spans
     * 1-10 and B spans 5-20, so after sorting A then B intersect and the result is true. An empty
     * list gives false.
     */
    static boolean hasOverlapping(List<SequenceAnnotation> annotations) {
        List<IntervalEntry> entries = new ArrayList<IntervalEntry>();
        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                entries.add(new IntervalEntry(interval, annotation));
            }
        }
        GeneralUtilities.sort(entries);
        for(int intervalIndex = 1, intervalCount = entries.size(); intervalIndex < intervalCount; intervalIndex++) {
            IntervalEntry a = entries.get(intervalIndex-1);
            IntervalEntry b = entries.get(intervalIndex);
            if(a.annotation != b.annotation && a.interval.intersectsWith(b.interval)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the shared operation check, scans the first document with findVariants and wraps the
     * single result for the host.
     */
    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] docs, SelectionRange iSelectionRange, ProgressListener progress, Options options) throws DocumentOperationException {
        com.nordedex.geneious.common.operations.OperationChecks.check();
        AnnotatedPluginDocument document = docs[0];
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        int sequenceCount = alignment.getNumberOfSequences();
        AnnotationGeneratorResult result = findVariants(document, document.getURN(), alignment, (MutationFinderOptions) options, iSelectionRange, progress);
        // With a reference, the result is tied to the reference's index among sequenceCount
        // sequences. Without one, the size grows by one and the index is sequenceCount, one past
        // the last sequence; 5 sequences and no reference give size 6 and index 5.
        List<AnnotationGeneratorResult> resultList = new AnnotationGeneratorResultsOnSingleSequence(sequenceCount + (referenceIndex < 0 ? 1 : 0), referenceIndex < 0 ? sequenceCount : referenceIndex, result);
        return resultList;
    }

    /**
     * Two p-values from the same test, either of which may be null. For variant p-values, first
     * comes from PValues.pValue and second from PValues.approximatePValue. For strand bias, first
     * is the plain binomial value and second the value at the configured cutoff.
     */
    private static class PValuePair {
        private final BigDecimal first;
        private final BigDecimal second;

        private PValuePair(BigDecimal first, BigDecimal second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Element-wise minimum of two pairs, with nulls ignored by minOf.
         */
        public static PValuePair combine(PValuePair a, PValuePair b) {
            return new PValuePair(minOf(a.first, b.first), minOf(a.second, b.second));
        }

        /**
         * Null-aware minimum: a null side yields the other, so the result is null only when both
         * are null.
         */
        private static BigDecimal minOf(BigDecimal a, BigDecimal b) {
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
     * One alternative character at a site with its counts, frequency, mean quality, p-values,
     * strand balance and the sequence numbers that show it; list sorting uses compareWith.
     */
    private static class Variant implements Comparable {
        char base;
        private final PValuePair pValues;
        private final PValuePair strandPValues;
        /**
         * Sequence numbers of the sequences showing base; copyRemapped replaces this array through
         * setSequenceIndices instead of writing into it.
         */
        private int[] sequenceIndices;
        /**
         * Fraction of supporting reads on the majority strand, at least 0.5 once set by the
         * constructor, or null when unknown.
         */
        private final Double accuracy;
        /**
         * Characters counted at the site, the denominator of frequency.
         */
        private final int total;
        double frequency;
        private final double quality;
        /**
         * Number of sequences showing the base unambiguously; count also includes fractional
         * shares from ambiguity codes, so it can exceed occurrences and need not be whole.
         */
        private int occurrences;
        private double count;

        /**
         * Folds accuracy to the majority side, so 0.3 becomes 0.7, and derives frequency as count
         * over total, so 6 of 20 gives 0.3.
         */
        private Variant(char base, int occurrences, double count, int total, double quality, PValuePair pValues, PValuePair strandPValues, Double accuracy, int[] sequenceIndices) {
            this.base = base;
            this.total = total;
            this.pValues = pValues;
            this.strandPValues = strandPValues;
            this.sequenceIndices = sequenceIndices;
            if(accuracy != null) {
                accuracy = Math.max(accuracy, 1 - accuracy);
            }
            this.accuracy = accuracy;
            this.frequency = count / total;
            this.quality = quality;
            this.occurrences = occurrences;
            this.count = count;
        }

        /**
         * Copy used when sites are duplicated. The sequenceIndices array is shared by reference,
         * but setSequenceIndices replaces the field with a new array, so a later change on one
         * copy leaves the other's indices as they were.
         */
        private Variant(Variant that) {
            this.base = that.base;
            this.quality = that.quality;
            this.pValues = that.pValues;
            this.strandPValues = that.strandPValues;
            this.sequenceIndices = that.sequenceIndices;
            this.occurrences = that.occurrences;
            this.count = that.count;
            this.accuracy = that.accuracy;
            this.total = that.total;
            this.frequency = that.frequency;
        }

        /**
         * Shifts occurrences and count by the change in set size and recomputes frequency with
         * total unchanged; going from 8 to 5 indices with count 8 and total 20 gives count 5 and
         * frequency 0.25.
         */
        private void setSequenceIndices(int[] newIndices) {
            int change = newIndices.length - this.sequenceIndices.length;
            this.sequenceIndices = newIndices;
            occurrences += change;
            count += change;
            frequency = count / total;
        }

        /**
         * Orders by ascending frequency. On equal frequency a gap ranks lowest, and other bases
         * compare by reverse upper-case letter. After emit sorts and reverses a list, variants
         * come out by descending frequency, with ties in alphabetical order and the gap last.
         */
        public int compareWith(Variant that) {
            double diff = this.frequency - that.frequency;
            if(diff < 0) {
                return -1;
            }
            if(diff > 0) {
                return 1;
            }
            char a = Character.toUpperCase(that.base);
            char b = Character.toUpperCase(this.base);
            if(a == b) {
                return 0;
            }
            if(a == '-') {
                return 1;
            }
            if(b == '-') {
                return -1;
            }
            return a - b;
        }

        public int compareTo(Object o) {
            return compareWith(((Variant) o));
        }
    }

    /**
     * Where a site falls inside one CDS annotation: the annotation and its containing interval,
     * plus two offsets from the CDS start, both shifted by the frame offset. position is the
     * 1-based offset counted in alignment columns, and length is the matching count of ungapped
     * reference residues.
     */
    private static class Location {
        final SequenceAnnotation annotation;
        final SequenceAnnotationInterval interval;
        final int position;
        final int length;

        private Location(SequenceAnnotation annotation, SequenceAnnotationInterval interval, int position, int length) {
            this.annotation = annotation;
            this.interval = interval;
            this.position = position;
            this.length = length;
        }

        /**
         * Codon number implied by the residue count: lengths 1 to 3 give 1 and 7 gives 3. canMerge
         * joins only sites whose codons match.
         */
        public int codonCount() {
            return (length - 1) / 3 + 1;
        }
    }

    /**
     * Accumulates slash-separated text for multi-variant qualifiers. appendChar and appendPercent
     * add no separator, so callers call appendSeparator before each item. The separator is skipped
     * while the builder is empty, so "A/G" never starts with a slash.
     */
    private static class SlashJoiner {
        private StringBuilder builder = new StringBuilder();

        public void appendSeparator() {
            if(builder.length()  > 0) {
                builder.append('/');
            }
        }

        public void appendChar(char c) {
            builder.append(c);
        }

        public void appendItem(String s) {
            appendSeparator();
            builder.append(s);
        }

        public void appendPercent(double d) {
            builder.append(formatPercent(d));
        }

        @Override
        public String toString() {
            return builder.toString();
        }

        public boolean hasContent() {
            return builder.length() > 0;
        }

        /**
         * Starts a fresh builder; QualifierSet uses this to replace rather than extend its text.
         */
        public void reset() {
            builder = new StringBuilder();
        }
    }
    /**
     * Tracks the largest BigDecimal passed to track. In fixed mode, valueOr ignores it and returns
     * the caller's value, so each variant reports its own p-value.
     */
    private static class ExtremeTracker {
        boolean fixed;
        BigDecimal extreme;

        private ExtremeTracker(boolean fixedMode) {
            this.fixed = fixedMode;
        }

        public void track(BigDecimal value) {
            extreme = greater(extreme, value);
        }

        public BigDecimal valueOr(BigDecimal defaultValue) {
            return !fixed ? extreme : defaultValue;
        }
        
        /**
         * Null-aware maximum that keeps a on ties: with a null and b 0.01 the result is 0.01, and
         * with a 0.05 and b 0.01 it stays 0.05.
         */
        private static BigDecimal greater(BigDecimal a, BigDecimal b) {
            return b == null || (a != null && b.compareTo(a) <= 0) ? a : b;
        }
    }
    /**
     * Builds up to three qualifier texts for one kind of p-value pair. Outside fixed mode, all
     * pairs are tracked first; each update then clears the text and rewrites the tracked maxima,
     * so the final text holds the largest value across the group. In fixed mode, each update
     * appends that variant's own values, giving one slash-separated entry per variant.
     */
    private static class QualifierSet {
        private ExtremeTracker firstExtremes;
        private ExtremeTracker secondExtremes;
        SlashJoiner firstText = new SlashJoiner();
        SlashJoiner secondText = new SlashJoiner();
        SlashJoiner ratioText = new SlashJoiner();
        private boolean fixedMode;

        private QualifierSet(boolean fixedMode) {
            this.fixedMode = fixedMode;
            this.firstExtremes = new ExtremeTracker(fixedMode);
            this.secondExtremes = new ExtremeTracker(fixedMode);
        }
        
        /**
         * Null pairs, as on filler sites, are skipped.
         */
        public void track(PValuePair pair) {
            if(pair != null) {
                firstExtremes.track(pair.first);
                secondExtremes.track(pair.second);
            }
        }
        
        public void update(BigDecimal firstMax, BigDecimal secondMax) {
            BigDecimal first = this.firstExtremes.valueOr(firstMax);
            BigDecimal second = this.secondExtremes.valueOr(secondMax);

            if(!fixedMode) {
                firstText.reset();
                secondText.reset();
                if (ratioText != null) {
                    ratioText.reset();
                }
            }
            if(first != null) {
                firstText.appendItem(PValues.format(first));
            }
            if(second != null) {
                secondText.appendItem(PValues.format(second));
            }
            if(first != null && second != null && ratioText != null) {
                // Ratio of the larger to the smaller value, rounded to two significant digits;
                // first 0.001 and second 0.004 give 4 whichever way round.
                String ratioString = second.divide(first, MathContext.DECIMAL128).max(first.divide(second, MathContext.DECIMAL128)).round(new MathContext(2, RoundingMode.HALF_UP)).toPlainString();
                ratioText.appendItem(ratioString);
            }
        }
        
        /**
         * Secondary and derived labels may be null to suppress those qualifiers, and each
         * qualifier is added only when its text is non-empty.
         */
        public void addQualifiers(SequenceAnnotation annotation, String primaryLabel, String secondaryLabel, String derivedLabel) {
            if(firstText.hasContent()) {
                annotation.addQualifier(primaryLabel, firstText.toString());
            }
            if(secondaryLabel != null && secondText.hasContent()) {
                annotation.addQualifier(secondaryLabel, secondText.toString());
            }
            if(derivedLabel != null && ratioText.hasContent()) {
                annotation.addQualifier(derivedLabel, ratioText.toString());
            }
        }
    }

    /**
     * Holds pending candidates for one CDS annotation. lastIndex is the highest 0-based alignment
     * index covered by any interval of the annotation; flushIfDone uses it to tell when no later
     * column can still join.
     */
    private static class Column {
        List<Candidate> candidates = new ArrayList<Candidate>();
        private final SequenceAnnotation annotation;
        int lastIndex;

        private Column(SequenceAnnotation annotation) {
            this.annotation = annotation;
            lastIndex = -1;
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if(interval.getMaximumIndex() - 1 > lastIndex) {
                    lastIndex = interval.getMaximumIndex() - 1;
                }
            }
        }

        /**
         * Copies the site with its variants and keeps only the given location, so each candidate
         * site belongs to one CDS.
         */
        private static Site copyWithLocation(Site site, Location location) {
            Site result = new Site(site);
            result.locations.clear();
            result.locations.add(location);
            return result;
        }

        /**
         * Picks the site's location in annotation by identity and throws if the site has none
         * there.
         */
        private static Site copyWithLocationFor(Site site, SequenceAnnotation annotation) {
            for (Location location : site.locations) {
                if(location.annotation == annotation) {
                    return copyWithLocation(site, location);
                }
            }
            throw new IllegalStateException("Can't find properties");
        }

        /**
         * Processes a worklist seeded with one group. addOrMerge may append split-off groups to
         * toAdd, and because the loop rereads toAdd.size() those groups are placed in the same
         * call.
         */
        public void addCandidate(Context context, Location location, Group group, int column, boolean nucleotides) {
            List<Group> toAdd = new ArrayList<Group>();
            toAdd.add(group);
            for(int index = 0; index < toAdd.size(); index++) {
                group = toAdd.get(index);
                addOrMerge(context, location, group, column, nucleotides, toAdd);
            }
        }

        private void addOrMerge(Context context, Location location, Group group, int column, boolean nucleotides, List<Group> toAdd) {
            // stride is the column minus the group size; canMerge compares it with a candidate's
            // last position.
            int merge = column - group.sites.size();
            // The count is taken before the loop, so a candidate split off by canMerge during this
            // pass is not offered the same group again.
            int candidateCount = candidates.size();
            for (int i = 0; i < candidateCount; i++) {
                Candidate candidate = candidates.get(i);
                // The first candidate that accepts the group takes it; by then canMerge may have
                // trimmed both this candidate and the group to the sequences they share.
                if(candidate.canMerge(context, merge, location, group.sites.get(0).variants.get(0), group, toAdd)) {
                    Site site = group.sites.get(0);
                    Variant variant = site.variants.get(0);
                    site = copyWithLocation(site, location);
                    List<Site> previousSites = candidate.group.sites;
                    if(!previousSites.isEmpty()) {
                        // While the last recorded site sits more than one CDS position before the
                        // new location, a filler site is appended for the next position. It is
                        // built from the reference base there and carries the new variant's
                        // sequences. Its column of -1 keeps it out of the quality average in
                        // buildAnnotation.
                        while(previousSites.get(previousSites.size() - 1).locations.get(0).position < location.position - 1) {
                            int position = previousSites.get(previousSites.size() - 1).locations.get(0).position + (location.interval.getDirection().isDirectedLeft() ? -1 : 1);
                            int residueIndex = residueIndex(location.annotation, position);
                            char base = context.referenceSequence.charAt(residueIndex);
                            Location newLocation = new Location(this.annotation, location.interval, position, location.length);
                            Site newGapSite = new Site(Collections.singletonList(newLocation), true, base, site.total, site.total, -1);
                            newGapSite.variants.add(new Variant(base, variant.total, variant.count, variant.total, variant.quality, null, null, null, variant.sequenceIndices));
                            if(newGapSite.locations.size() != 1) {
                                throw new IllegalStateException();
                            }
                            previousSites.add(newGapSite);
                        }
                    }
                    // Every site of the incoming group is appended, each reduced to its location
                    // in this annotation.
                    for (Site groupSite : group.sites) {
                        previousSites.add(copyWithLocationFor(groupSite, location.annotation));
                    }
                    // The candidate's position moves to the latest column and becomes the position
                    // of its eventual annotation.
                    candidate.position = column;
                    // The flag passed as nucleotides is the caller's snpMode, so merging any
                    // non-SNP group marks the whole candidate as not SNP.
                    if(!nucleotides) {
                        candidate.snpMode = false;
                    }
                    return;
                }
            }
            // When no candidate accepts, a new one starts with copies of the group's sites limited
            // to this annotation and takes the passed flag as snpMode.
            Candidate newCandidate = new Candidate(this);
            newCandidate.group = new Group();
            for (Site site : group.sites) {
                newCandidate.group.sites.add(copyWithLocationFor(site, location.annotation));
            }
            newCandidate.position = column;
            newCandidate.snpMode = nucleotides;
            if(newCandidate.group.sites.get(0).locations.size() != 1) {
                throw new IllegalStateException();
            }
            candidates.add(newCandidate);
        }

        /**
         * Flushes every candidate into annotations once the scan is more than five columns past
         * lastIndex, or on the final call with Integer.MAX_VALUE; with lastIndex 100 this happens
         * at column 106. Returns true when nothing is pending, so the caller can drop the column.
         */
        public boolean flushIfDone(Context context, List<SequenceAnnotation> annotations, int currentColumn) {
            if(currentColumn == Integer.MAX_VALUE || lastIndex < currentColumn - 5) {
                for (Candidate candidate : candidates) {
                    annotations.addAll(candidate.toAnnotations(context));
                }
                candidates.clear();
            }
            return candidates.isEmpty();
        }
    }

    /**
     * Requires exactly one element and throws otherwise; copyRemapped uses it to insist that each
     * site holds a single variant.
     */
    public static<T> T onlyElement(List<T> items) {
        if(items.size() != 1) {
            throw new IllegalStateException("list has size "+items.size());
        }
        return items.get(0);
    }

    public static<T> T onlySetElement(Set<T> items) {
        if(items.size() != 1) {
            throw new IllegalStateException("set has size "+items.size());
        }
        return items.iterator().next();
    }

    /**
     * A run of sites inside one CDS annotation waiting to become a single annotation. group holds
     * the sites in CDS order, position is the latest column added, and snpMode is handed to
     * buildAnnotation when the candidate is flushed.
     */
    private static class Candidate {
        Group group = new Group();
        public int position;
        public boolean snpMode = true;
        private final Column owner;

        private Candidate(Column owner) {
            this.owner = owner;
        }

        /**
         * Split-off copy: copyRemapped gives the new candidate the sequences of this group that
         * are not in sequenceIndices and leaves only the rest in the original group, which is
         * therefore modified.
         */
        private Candidate(Candidate from, int[] sequenceIndices) {
            this.owner = from.owner;
            this.position = from.position;
            this.snpMode = from.snpMode;
            this.group = from.group.copyRemapped(sequenceIndices);
        }

        /**
         * Decides whether an incoming group may join this candidate and, for partial overlaps,
         * splits off the sequences that disagree. The new location must belong to the same
         * annotation and the same codon as the last recorded site.
         */
        public boolean canMerge(Context context, int stride, Location newLocation, Variant variant, Group group, List<Group> alternatives) {
            if(newLocation.annotation != owner.annotation) {
                return false;
            }      
            Site previousSite = this.group.sites.get(this.group.sites.size() - 1);
            if(previousSite.locations.size() != 1) {
                throw new IllegalStateException();
            }
            Location previousLocation = previousSite.locations.get(0);
            boolean sameInterval = newLocation.interval == previousLocation.interval;
            // Within the same interval, a candidate whose last column lies beyond stride is
            // refused.
            if(this.position > stride && sameInterval) {
                return false;
            }
            if(previousLocation.codonCount() != newLocation.codonCount()) {
                return false;
            }
            // Sites in different intervals whose lead variants both reach 80% frequency merge
            // without comparing sequence sets.
            double approximateVariantMaxFrequency = 0.8;
            if(!sameInterval && this.group.sites.get(0).variants.get(0).frequency >= approximateVariantMaxFrequency && variant.frequency >= approximateVariantMaxFrequency) {
                return true;
            }
            // The remaining checks compare the sequences showing the previous site's variant with
            // those showing the new one.
            int[] previousAtPosition = previousSite.variants.get(0).sequenceIndices;
            int[] thisAtPosition = variant.sequenceIndices;
            // fewerInCurrent means every current sequence is among the previous ones, and
            // fewerInPrevious means the reverse. Because noMismatchAllowance returns 0, both hold
            // only when the two sets contain the same sequences.
            boolean fewerInCurrent = fewMismatches(previousAtPosition, thisAtPosition);
            boolean fewerInPrevious = fewMismatches(thisAtPosition, previousAtPosition);
            if(fewerInCurrent && fewerInPrevious) {
                return true;
            }

            // A merge needs each side either to be contained in the other or to share some but not
            // all of its sequences with it. Sets with no sequence in common return false here.
            boolean tooManyMismatches = bothSidesDiffer(previousAtPosition, thisAtPosition) || fewerInPrevious;
            boolean tooFewMismatches = bothSidesDiffer(thisAtPosition, previousAtPosition) || fewerInCurrent;
            if(!(tooManyMismatches && tooFewMismatches)) {
                return false;
            }

            // Partial merge
            if(!fewerInCurrent) {
                // Previous sequences absent from the current site form a new candidate, which is
                // kept only if frequent enough; this candidate keeps the shared sequences either
                // way. With previous {1,2,3} and current {2,3,4}, {1} is split off here.
                Candidate newCandidate = new Candidate(this, thisAtPosition);
                if(newCandidate.group.sites.get(0).variants.get(0).frequency >= context.minFrequency) {
                    owner.candidates.add(newCandidate);
                }
            }
            if(!fewerInPrevious) {
                // Likewise, current sequences absent from the previous site form an alternative
                // group for addCandidate to place later. In the same example {4} is queued and the
                // incoming group keeps {2,3}.
                Group newGroup = group.copyRemapped(previousAtPosition);
                if(newGroup.sites.get(0).variants.get(0).frequency >= context.minFrequency) {
                    alternatives.add(newGroup);
                }
            }
            return true;
        }

        /**
         * Builds at most one annotation from the first site's only location; a null from
         * buildAnnotation, meaning the variant was filtered, gives an empty list.
         */
        public Collection<? extends SequenceAnnotation> toAnnotations(Context context) {
            Site site = group.sites.get(0);
            SequenceAnnotation newAnnotation = Site.buildAnnotation(position, context, group, snpMode, site.locations.get(0));
            return newAnnotation != null ? Collections.singletonList(newAnnotation) : Collections.<SequenceAnnotation>emptyList();
        }
        
        /**
         * True when the number of current indices missing from the previous set is within
         * noMismatchAllowance; equal arrays short-cut to true.
         */
        private static boolean fewMismatches(int[] previousAtPosition, int[] thisAtPosition) {
            if(Arrays.equals(previousAtPosition, thisAtPosition)) {
                return true;
            }
            Set<Integer> set = toSet(previousAtPosition);
            int mismatches = 0;
            for (int index : thisAtPosition) {
                if(!set.contains(index)) {
                    mismatches++;
                }
            }
            return mismatches <= noMismatchAllowance(thisAtPosition.length);
        }

        /**
         * True when some previous indices appear in the current set and some do not, with each
         * count above the allowance.
         */
        private static boolean bothSidesDiffer(int[] previousAtPosition, int[] thisAtPosition) {
            Set<Integer> set = toSet(thisAtPosition);
            int matches = 0;
            int mismatches = 0;
            for (int index : previousAtPosition) {
                if(set.contains(index)) {
                    matches++;
                }
                else {
                    mismatches++;
                }
            }
            int allowance = noMismatchAllowance(previousAtPosition.length);
            return matches > allowance && mismatches > allowance;
        }
    }

    /**
     * Mismatch budget for consistentAcrossColumns: none below 5 occurrences, otherwise a tenth
     * plus one, so 5 gives 1 and 23 gives 3.
     */
    private static int allowedMismatches(int total) {
        if(total < 5) {
            return 0;
        }
        return total / 10 + 1;
    }
    /**
     * Returns 0 for any total, which makes the containment tests in Candidate exact.
     */
    private static int noMismatchAllowance(int total) {
        return 0;
    }

    /**
     * Per-run map from CDS annotation to its Column. The LinkedHashMap keeps first-seen order, so
     * the final flush emits columns in the order they were opened.
     */
    private static class ColumnStates {
        Map<SequenceAnnotation, Column> columns = new LinkedHashMap<SequenceAnnotation, Column>();

        /**
         * Forces every column to flush by passing Integer.MAX_VALUE, then forgets them all.
         */
        public void flush(Context context, List<SequenceAnnotation> annotations) {
            for (Column column : columns.values()) {
                column.flushIfDone(context, annotations, Integer.MAX_VALUE);
            }
            columns.clear();
        }
    }

    /**
     * Analysis of one alignment column: its passing variants, the CDS locations containing it, the
     * reference base (0 when absent or suppressed), the count of sequences matching the reference,
     * the characters counted, and the column index (-1 for filler sites).
     */
    private static class Site {
        final List<Variant> variants = new ArrayList<Variant>();
        private final boolean nucleotide;
        private final List<Location> locations;
        final char refBase;
        final int referenceCount;
        final int total;
        final int column;

        public Site(List<Location> locations, boolean nucleotide, char refBase, int referenceCount, int total, int column) {
            this.locations = locations;
            this.nucleotide = nucleotide;
            this.refBase = refBase;
            this.referenceCount = referenceCount;
            this.total = total;
            this.column = column;
        }

        /**
         * Copies the location list and every variant, so later changes to the copy's variants
         * leave the original alone; the Location objects themselves are shared.
         */
        private Site(Site that) {
            this(new ArrayList<Location>(that.locations), that.nucleotide, that.refBase, that.referenceCount, that.total, that.column);
            for (Variant variant : that.variants) {
                variants.add(new Variant(variant));
            }
        }

        /**
         * Copy holding only the given variant, used to send each variant of a site to a CDS column
         * separately.
         */
        private Site(Site that, Variant variant) {
            this(new ArrayList<Location>(that.locations), that.nucleotide, that.refBase, that.referenceCount, that.total, that.column);
            variants.add(variant);
        }

        /**
         * A site outside any CDS becomes an annotation at once. A site in CDS annotations goes to
         * the Column of each annotation, created on first use, with one candidate per variant. A
         * column is flushed, and dropped once nothing is pending.
         */
        public static List<SequenceAnnotation> annotationsFor(int position, Context context, Group group, boolean snpMode) {
            ColumnStates columnStates = context.columnStates;
            Site site = group.sites.get(0);
            List<SequenceAnnotation> annotations = new NullIgnoringList();
            // buildAnnotation may return null for a filtered site, and that value is added to the
            // NullIgnoringList.
            if(site.locations.isEmpty()) {
                annotations.add(buildAnnotation(position, context, group, snpMode, null));
            }
            else {
                for (Location location : site.locations) {
                    Column column = columnStates.columns.get(location.annotation);
                    if(column == null) {
                        column = new Column(location.annotation);
                        columnStates.columns.put(location.annotation, column);
                    }
                    for (Variant variant : site.variants) {
                        Site newSite = new Site(site, variant);
                        Group newGroup = new Group(newSite);
                        // A group of several sites is handed over whole; only a single-site group
                        // is narrowed to one variant.
                        if(group.sites.size() > 1) {
                            newGroup = group;
                        }
                        column.addCandidate(context, location, newGroup, position, snpMode);
                    }
                    if(column.flushIfDone(context, annotations, position)) {
                        columnStates.columns.remove(location.annotation);
                    }
                }
            }
            return annotations;
        }

        /**
         * Turns a group into one annotation, or null when filtered. One site with several variants
         * is reported as slash-separated alternatives; otherwise the sites' bases join into a
         * single change. position is the column after the change, so position - 1 is its last
         * column. mainLocation supplies the CDS position for coding effects.
         */
        private static SequenceAnnotation buildAnnotation(int position, Context context, Group group, boolean snpMode, Location mainLocation) {
            int column = group.sites.get(0).column;

            SlashJoiner bases = new SlashJoiner();
            SlashJoiner references = new SlashJoiner();
            SlashJoiner frequencies = null, accuracies = null;

            // anyMixed marks one site with several variants, reported as slash lists.
            // intervalMixed also needs a non-gap reference and is cleared below if any variant is
            // a gap; it makes the mixture count as a substitution.
            boolean anyMixed = group.sites.size() == 1 && group.sites.get(0).variants.size() > 1;
            boolean intervalMixed = anyMixed && group.sites.get(0).refBase != '-';
            if(anyMixed) {
                frequencies = new SlashJoiner();
                accuracies = new SlashJoiner();
            }

            int minimum = Integer.MAX_VALUE;
            double minimumFrequency = 1.0;
            double maximumFrequency = 0.0;
            double minimumAccuracy = 1.0;
            double maximumAccuracy = 0.0;
            boolean hasReference = group.sites.get(0).refBase != 0;
            // fixedMode lists each variant's own p-values; it needs more than one variant with a
            // reference, or more than two without one.
            boolean fixedMode = group.sites.size() == 1 && group.sites.get(0).variants.size() > (hasReference ? 1 : 2);
            
            QualifierSet primary = new QualifierSet(fixedMode);
            QualifierSet secondary = new QualifierSet(fixedMode);
            // Outside fixed mode, the maxima over all sites and variants are gathered before the
            // per-variant updates below.
            if(!fixedMode) {
                for (Site compoundSite : group.sites) {
                    for (Variant variant : compoundSite.variants) {
                        primary.track(variant.pValues);
                        secondary.track(variant.strandPValues);
                    }
                }
            }

            // Average quality is weighted by occurrences and counts only real columns, so filler
            // sites with column -1 add nothing.
            double qualitySum = 0;
            int qualityTotal = 0;
            SequenceNames outputSequences = new SequenceNames(context);
            for (Site compoundSite : group.sites) {
                if(compoundSite.variants.size() > 1) {
                    if(group.sites.size() != 1 || !compoundSite.locations.isEmpty()) {
                        assert false;
                    }
                }
                if(hasReference) {
                    references.appendChar(compoundSite.refBase);
                }
                // The reported coverage is the smallest site total in the group.
                minimum = Math.min(minimum, compoundSite.total);
                for (Variant variant : compoundSite.variants) {
                    if(compoundSite.column >= 0) {
                        qualitySum += variant.quality * variant.occurrences;
                        qualityTotal += variant.occurrences;
                    }
                    // Every sequence showing any of the group's variants is collected for the
                    // Variant Sequences qualifier.
                    outputSequences.addAll(variant.sequenceIndices);
                    if(anyMixed) {
                        bases.appendSeparator();
                        frequencies.appendSeparator();
                        accuracies.appendSeparator();
                        // A gap among the alternatives means the mixture includes an indel, so it
                        // is no longer treated as a substitution.
                        if(variant.base == '-') {
                            intervalMixed = false;
                        }
                        frequencies.appendPercent(variant.frequency);
                        if(variant.accuracy != null) {
                            accuracies.appendPercent(variant.accuracy);
                        }
                    }
                    // For a mixed site the slash came from appendSeparator above; for a multi-site
                    // group the bases run together, e.g. "AG" for two adjacent sites.
                    bases.appendChar(variant.base);
                    minimumFrequency = Math.min(minimumFrequency, variant.frequency);
                    maximumFrequency = Math.max(maximumFrequency, variant.frequency);
                    if(variant.accuracy != null) {
                        minimumAccuracy = Math.min(minimumAccuracy, variant.accuracy);
                        maximumAccuracy = Math.max(maximumAccuracy, variant.accuracy);
                    }

                    if(variant.pValues != null) {
                        primary.update(variant.pValues.first, variant.pValues.second);
                    }

                    if(variant.strandPValues != null) {
                        secondary.update(variant.strandPValues.first, variant.strandPValues.second);
                    }
                }
            }

            String baseString = bases.toString();
            String referenceString = references.toString();
            // Outside mixtures gaps are stripped, so a two-site deletion of reference "AC" gives
            // variant "" and reference "AC"; a mixture keeps "-" as one of its alternatives.
            String rawVariants = anyMixed ? baseString : withoutGaps(baseString);
            String refString = anyMixed ? referenceString : withoutGaps(referenceString);
            SequenceAnnotation annotation = new SequenceAnnotation(rawVariants, context.type);

            // Intervals span the sites' columns, with consecutive columns merged by addIntervals.
            addIntervals(annotation, group.sites);
            if(hasReference) {
                addIndelQualifier(annotation, refString, rawVariants);
            }

            // A single-character change on both sides, or a mixed site without gaps, counts as a
            // substitution; with requireEffect set, anything else is dropped.
            boolean substitution = intervalMixed || (refString.length() == 1 && rawVariants.length() == 1);
            if(context.requireEffect && !substitution) {
                return null;
            }
            String type = context.nucleotides ? "Nucleotide(s)" : "Amino Acid(s)";
            Site firstCompoundSite = group.sites.get(0);

            if(hasReference) {
                annotation.addQualifier("Reference " + type, refString);
                // Reference frequency is shown only for substitutions with some matching reads; 12
                // of 40 gives "30.0%".
                if(substitution && firstCompoundSite.referenceCount > 0) {
                    annotation.addQualifier("Reference Frequency", formatPercent((double) firstCompoundSite.referenceCount / firstCompoundSite.total));
                }
            }

            annotation.addQualifier(QualifierNames.COVERAGE, "" + minimum);
            annotation.addQualifier("Variant " + type, hasReference ? rawVariants : baseString);
            if(anyMixed) {
                annotation.addQualifier(QualifierNames.VARIANT_FREQUENCY, frequencies.toString());
                annotation.addQualifier(QualifierNames.STRAND_BIAS, accuracies.toString());
            }
            else {
                // For a group, frequency and strand bias show one value, or a "min -> max" range
                // when the sites differ.
                annotation.addQualifier(QualifierNames.VARIANT_FREQUENCY, minimumFrequency == maximumFrequency ? formatPercent(minimumFrequency) : formatPercent(minimumFrequency) + " -> " + formatPercent(maximumFrequency));
                annotation.addQualifier(QualifierNames.STRAND_BIAS, minimumAccuracy == maximumAccuracy ? formatPercent(minimumAccuracy) : formatPercent(minimumAccuracy) + " -> " + formatPercent(maximumAccuracy));
            }
            
            // The frequency filter runs after the descriptive qualifiers but before the p-value,
            // type and coding ones; with no variant at or above minFrequency, there is no
            // annotation.
            if(maximumFrequency < context.minFrequency) {
                return null; // No variant reaches the minimum frequency
            }

            outputSequences.addQualifier(annotation);
            primary.addQualifiers(annotation, QualifierNames.VARIANT_P_VALUE, QualifierNames.VARIANT_P_VALUE_APPROXIMATION, "Variant P-Value approximation accuracy");
            // When the configured percentage is 50 the second label would repeat the first, so
            // null is passed and that qualifier is skipped.
            secondary.addQualifiers(annotation, strandBiasLabel(50), context.strandBiasPercent == 50 ? null : strandBiasLabel(context.strandBiasPercent), null);

            // With a reference, the type comes from comparing reference and variant text, and
            // coding effects are added for sites in a CDS; a false return from addCodingQualifiers
            // filters the annotation.
            if (hasReference) {
                addVariantType(annotation, context, column, position - 1, refString, rawVariants);
                if (mainLocation != null) {
                    // The location's residue count is passed as the CDS position; column is the
                    // first site's column and position - 1 the last column of the change.
                    if (!addCodingQualifiers(annotation, mainLocation.annotation, mainLocation.length, context, column, position - 1, referenceString, rawVariants)) {
                        return null; // Filtered as synonymous or non-synonymous
                    }
                }
            }
            else {
                // Without a reference there is nothing to classify against, so the label comes
                // from snpMode alone.
                String label;
                if (snpMode) {
                    label = context.nucleotides ? "SNP" : "Substitution";
                }
                else {
                    label = "Indel";
                }
                annotation.addQualifier(QualifierNames.VARIANT_TYPE, label);
            }

            // Added only when every sequence has qualities; the weighted mean is rounded to a
            // whole number.
            if(context.includeAverage) {
                int qualityAverage = (int) Math.round(qualitySum / qualityTotal);
                annotation.addQualifier(QualifierNames.AVERAGE_QUALITY, ""+qualityAverage);
            }
            return annotation;
        }

        /**
         * Merges runs of consecutive 0-based columns into 1-based intervals, so columns 4, 5, 6
         * and 9 give 5-7 and 10-10. A run is recognised only while each column is one more than
         * the previous.
         */
        private static void addIntervals(SequenceAnnotation annotation, List<Site> sites) {
            int previous = -1;
            int end = -1;
            for (Site site : sites) {
                int index = site.column;
                if(previous == -1) {
                    previous = index;
                    end = index;
                }
                else if(index == end + 1) {
                    end = index;
                }
                else {
                    annotation.addInterval(previous + 1, end + 1, SequenceAnnotationInterval.Direction.none);
                    previous = index;
                    end = index;

                }
            }
            if(previous >= 0) {
                annotation.addInterval(previous + 1, end + 1, SequenceAnnotationInterval.Direction.none);
            }
        }

        /**
         * Writes the change as an insertion "+GT" when the reference side is empty, as a deletion
         * "-AC" when the variant side is empty, or as "A -> G" otherwise; addVariantType may later
         * overwrite it for tandem repeats.
         */
        private static void addIndelQualifier(SequenceAnnotation annotation, String refString, String rawVariants) {
            if(refString.length() == 0 && rawVariants.length() > 0) {
                annotation.addQualifier(QualifierNames.CHANGE, "+"+rawVariants);
            }
            else if(rawVariants.length() == 0 && refString.length() > 0) {
                annotation.addQualifier(QualifierNames.CHANGE, "-"+refString);
            }
            else {
                annotation.addQualifier(QualifierNames.CHANGE, refString + " -> " + rawVariants);
            }
        }

        /**
         * A simple site has a reference base, exactly one variant and at most one CDS location;
         * only simple sites join a Group or are collapsed.
         */
        public boolean isSimple() {
            if(refBase == 0) {
                return false;
            }
            if(variants.size() != 1) {
                return false;
            }
            if(locations.size() > 1) {
                return false;
            }
            return true;
        }

        /**
         * Looks for a repeating unit by trying divisors of the length from half the length down to
         * 2 and returning the first whose blocks all match, so the largest such unit wins.
         * "ATATAT" gives 2 and "AAAA" gives 2. When none fits, as with "ACG" or any two-character
         * string, the whole length is returned.
         */
        private static int repeatUnit(Context context, String bases) {
            int length = bases.length();
            for(int modulus = length/2; modulus >= 2; modulus--) {
                if(length % modulus == 0) {
                    int sub = length / modulus;
                    boolean ok = true;
                    for(int block = 1; block < sub && ok; block++) {
                        for(int offset = 0; offset < modulus && ok; offset++) {
                            char a = bases.charAt(offset);
                            char b = bases.charAt(offset + modulus * block);
                            if(normalizeBase(context, a) != normalizeBase(context, b)) {
                                ok = false;
                            }
                        }
                    }
                    if(ok) {
                        return modulus;
                    }
                }
            }
            return bases.length();
        }

        /**
         * Upper-cases the base and, for nucleotides, maps U to T, so RNA and DNA spellings compare
         * equal.
         */
        private static char normalizeBase(Context context, char base) {
            base = Character.toUpperCase(base);
            if(context.nucleotides && base == 'U') {
                base = 'T';
            }
            return base;
        }

        /**
         * position is the 1-based CDS position, from which the codon and codon position follow;
         * position 8 gives codon 3, position 2. For nucleotides, the affected codons are rebuilt
         * from the reference with and without the variant and then translated, and the two
         * translations are compared to label the protein effect. Returns false when the synonymous
         * or non-synonymous flag says to drop this kind of change.
         */
        private static boolean addCodingQualifiers(SequenceAnnotation annotation, SequenceAnnotation mainAnnotation, int position, Context context, int first, int last, String referenceBases, String variantBases) {
            if(mainAnnotation == null) {
                return true;
            }
            int codon = (position - 1)/3 + 1;
            int codonOffset = (position - 1) % 3 + 1;
            annotation.addQualifier(QualifierNames.CODON_NUMBER, ""+codon);
            annotation.addQualifier(QualifierNames.CDS_POSITION, ""+position);
            annotation.addQualifier(QualifierNames.CODON_POSITION, "" + codonOffset);
            // Gap-free lengths decide the frame and indel kind below.
            String reference = withoutGaps(referenceBases);
            String variant = withoutGaps(variantBases);
            for (String copiedQualifier : context.copiedQualifiers) {
                copyQualifier(annotation, mainAnnotation, copiedQualifier);
            }
            if(context.nucleotides) {
                List<Integer> intervalIndices = new ArrayList<Integer>();
                // Reference codons; only this call records which CDS intervals the change touches.
                // The second call swaps in the variant bases and skips as many reference columns
                // as the gapped reference text is long.
                String before = sequenceAround(mainAnnotation, context.referenceSequence, first, last, null, -1, intervalIndices);
                String after = sequenceAround(mainAnnotation, context.referenceSequence, first, last, variantBases, referenceBases.length(), new ArrayList<Integer>());
                // A genetic code on the CDS annotation takes precedence over the one from the
                // options.
                GeneticCode code = SequenceExtractionUtilities.getGeneticCode(mainAnnotation);
                if(code == null) {
                    code = context.geneticCode;
                }
                String toProtein = translate(code, before);
                String variantProtein = translate(code, after);
                if(mainAnnotation.getIntervals().size() > 1) {
                    String indexString = StringUtilities.join(",", intervalIndices);
                    annotation.addQualifier(QualifierNames.CDS_INTERVALS, indexString);
                }
                // The frame is kept when the lengths differ by a multiple of three; reference "A"
                // against variant "AAAA" stays in frame.
                boolean sameFrame = variant.length() % 3 == reference.length() % 3;
                // Same frame and same translation is synonymous, reported with an empty amino acid
                // change.
                if(sameFrame && toProtein.equals(variantProtein)) {
                    if(!context.flagSynonymous) {
                        return false;
                    }
                    addCodonChange(annotation, before, after);
                    annotation.addQualifier(QualifierNames.AMINO_ACID_CHANGE, "");
                    annotation.addQualifier(QualifierNames.PROTEIN_EFFECT, "None");
                }
                else {
                    if (!context.flagNonSynonymous) {
                        return false;
                    }
                    // Effects are tested in this order: a stop codon appearing, a stop codon
                    // disappearing, an equal-length substitution, an in-frame insertion or
                    // deletion, and finally a frame shift.
                    if(!toProtein.contains("*") && variantProtein.contains("*")) {
                        annotation.addQualifier(QualifierNames.PROTEIN_EFFECT, "Truncation");
                    }
                    else if(toProtein.contains("*") && !variantProtein.contains("*")) {
                        annotation.addQualifier(QualifierNames.PROTEIN_EFFECT, "Extension");
                    }
                    else if(variant.length() == reference.length()) {
                        addCodonChange(annotation, before, after);
                        annotation.addQualifier(QualifierNames.AMINO_ACID_CHANGE, toProtein + " -> " + variantProtein);
                        annotation.addQualifier(QualifierNames.PROTEIN_EFFECT, "Substitution");
                    }
                    else {
                        if(sameFrame) {
                            addCodonChange(annotation, before, after);
                            annotation.addQualifier(QualifierNames.AMINO_ACID_CHANGE, toProtein + " -> " + variantProtein);
                            annotation.addQualifier(QualifierNames.PROTEIN_EFFECT, variant.length() > reference.length() ? "Insertion" : "Deletion");
                        }
                        else {
                            annotation.addQualifier(QualifierNames.PROTEIN_EFFECT, "Frame Shift");
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Shows codons separated by commas, so "AAGTTC" against "AAGTCC" becomes "AAG,TTC ->
         * AAG,TCC".
         */
        private static void addCodonChange(SequenceAnnotation annotation, String before, String after) {
            annotation.addQualifier(QualifierNames.CODON_CHANGE, groupThrees(before) + " -> " + groupThrees(after));
        }

        /**
         * Classifies the change from gap-free reference and variant text; a mixed variant is split
         * on "/" and its shortest and longest alternatives are compared with the reference length.
         * first and last are the first and last columns, from which tandem repeats are sought in
         * the flanking reference.
         */
        private static void addVariantType(SequenceAnnotation annotation, Context context, int first, int last, String match, String variant) {
            match = withoutGaps(match);
            variant = withoutGaps(variant);
            boolean single = !variant.contains("/");
            int shortest;
            int longest;
            if(single) {
                shortest = variant.length();
                longest = variant.length();
            }
            else {
                shortest = Integer.MAX_VALUE;
                longest = 0;
                for (String item : variant.split("/", -1)) {
                    int length = item.length();
                    if(length < shortest) {
                        shortest = length;
                    }
                    if(length > longest) {
                        longest = length;
                    }
                }
            }
            String type;
            // A reference longer than every alternative is a deletion; when every alternative is
            // empty, the deleted bases are tested as a tandem repeat.
            if(match.length() > longest) {
                type = "Deletion";
                if(longest == 0) {
                    // Example: deleting "CA" flanked by "GCACACA" on the left and "GT" on the
                    // right gives the unit "CA", 6 residues counted on the left and 0 on the
                    // right, so 3 reference repeats remain; the change becomes "(CA)4 -> (CA)3".
                    int repeatUnit = repeatUnit(context, match);
                    int multiplicity = match.length() / repeatUnit;
                    String unit = match.subSequence(0, repeatUnit).toString();
                    int beforeExtra = countRepeatsLeft(context, unit, context.referenceSequence, first);
                    int afterExtra = countRepeatsRight(context, unit, context.referenceSequence, last);
                    int totalReferenceRepeats = (beforeExtra + afterExtra) / repeatUnit;
                    // Only a repeat present more than once in the flanks is reported as tandem.
                    if(totalReferenceRepeats > 1) {
                        // The unit is rotated by the left flank's leftover length so that it
                        // starts in phase with the reference repeat; with whole units on the left
                        // it is unchanged.
                        int start = beforeExtra % repeatUnit;
                        unit = unit.substring(unit.length() - start) + unit.substring(0, unit.length() - start);
                        annotation.setQualifier(QualifierNames.CHANGE, "(" + unit + ")" + (totalReferenceRepeats + multiplicity) + " -> (" + unit + ")" + totalReferenceRepeats);
                        type = "Deletion (tandem repeat)";
                    }
                }
            }
            else if(match.length() < shortest) {
                // A reference shorter than every alternative is an insertion; only a single
                // inserted sequence with an empty reference side is tested for a tandem repeat,
                // with flanks counted the same way.
                type = "Insertion";
                if(match.length() == 0 && single) {
                    int repeatUnit = repeatUnit(context, variant);
                    int multiplicity = variant.length() / repeatUnit;
                    String unit = variant.subSequence(0, repeatUnit).toString();
                    int beforeExtra = countRepeatsLeft(context, unit, context.referenceSequence, first);
                    int afterExtra = countRepeatsRight(context, unit, context.referenceSequence, last);
                    int totalReferenceRepeats = (beforeExtra + afterExtra) / repeatUnit;
                    if(totalReferenceRepeats > 1) {
                        int start = beforeExtra % repeatUnit;
                        unit = unit.substring(unit.length() - start) + unit.substring(0, unit.length() - start);
                        annotation.setQualifier(QualifierNames.CHANGE, "(" + unit + ")" + totalReferenceRepeats + " -> (" + unit + ")" + (totalReferenceRepeats + multiplicity));
                        type = "Insertion (tandem repeat)";
                    }
                }
            }
            else if(match.length() == 1 && context.nucleotides && shortest == 1 && longest == 1) {
                // One reference base against single-base alternatives in nucleotides is a SNP; for
                // a single alternative with known states it is further labelled transition or
                // transversion.
                type = "SNP";
                if(single) {
                    NucleotideState matchState = Nucleotides.getState(match);
                    NucleotideState variantState = Nucleotides.getState(variant);
                    if(matchState != null && variantState != null) {
                        if (Nucleotides.isTransition(matchState, variantState)) {
                            type += " (transition)";
                        }
                        else if (Nucleotides.isTransversion(matchState, variantState)) {
                            type += " (transversion)";
                        }
                    }
                }
            }
            else if(shortest == longest && match.length() == shortest) {
                // Equal lengths that are not a nucleotide SNP, such as several bases or amino
                // acids, give a substitution.
                type = "Substitution";
            }
            else {
                // With one alternative, shortest equals longest, so one of the branches above has
                // already matched and the throw guards that reasoning; mixed alternatives of
                // differing lengths are a mixture.
                if(single) {
                    throw new IllegalStateException("Should be single variant for '"+match+"' and '"+variant+"'");
                }
                type = "Mixture";
            }
            annotation.addQualifier(QualifierNames.VARIANT_TYPE, type);
        }

        /**
         * Counts reference residues that match the unit read backwards and cyclically, starting
         * just left of from and skipping gap columns; it stops at the first mismatch or at the
         * sequence start.
         */
        private static int countRepeatsLeft(Context context, CharSequence unit, SequenceCharSequence referenceSequence, int from) {
            int counter = 0;
            int unitLength = unit.length();
            // Walking left, the first residue is compared with the unit's last character.
            int unitPosition = unitLength - 1;

            for(int index = from - 1; index >= 0; index--) {
                if(referenceSequence.charAt(index) == '-') {
                    continue;
                }
                else if(normalizeBase(context, referenceSequence.charAt(index)) != normalizeBase(context, unit.charAt(unitPosition))) {
                    return counter;
                }
                else {
                    unitPosition = (unitPosition + unitLength - 1) % unitLength;
                    counter++;
                }
            }
            return counter;
        }

        /**
         * Mirror of countRepeatsLeft, moving right from just after from and cycling through the
         * unit from its first character.
         */
        private static int countRepeatsRight(Context context, CharSequence unit, SequenceCharSequence referenceSequence, int from) {
            int counter = 0;
            int unitPosition = 0;
            int unitLength = unit.length();
            for(int index = from + 1; index < referenceSequence.length(); index++) {
                if(referenceSequence.charAt(index) == '-') {
                    continue;
                }
                else if(normalizeBase(context, referenceSequence.charAt(index)) != normalizeBase(context, unit.charAt(unitPosition))) {
                    return counter;
                }
                else {
                    unitPosition = (unitPosition + 1) % unitLength;
                    counter++;
                }
            }
            return counter;
        }

        /**
         * Translates whole codons only, so a 7-base string gives two amino acids and its last base
         * is ignored.
         */
        private static String translate(GeneticCode code, String alignedRange) {
            StringBuilder builder = new StringBuilder();
            for(int codonStart = 0; codonStart < alignedRange.length() - 2; codonStart += 3) {
                String codon = alignedRange.substring(codonStart, codonStart + 3);

                builder.append(code.getTranslation(codon));
            }
            return builder.toString();
        }

        /**
         * Rebuilds the CDS codons covering columns first to last. It walks the intervals in
         * annotation order and reads left-directed intervals from their end, complemented. Bases
         * before the range still advance the codon fill, so the frame stays tied to the CDS start.
         * Only codons completed after the range begins are output, and the walk stops once the
         * range is passed and the codon is full. Example: a forward CDS from column 0 with first =
         * last = 4 yields the codon of columns 3 to 5.
         */
        static String sequenceAround(SequenceAnnotation annotation, SequenceCharSequence referenceSequence, int first, int last, String substitute, int length, List<Integer> intervalIndices) {
            StringBuilder builder = new StringBuilder();

            boolean started = false;
            boolean finished = false;

            char[] codon = new char[3];
            // A negative frame offset makes appendCodonBase drop that many leading bases.
            int fill = frameOffset(annotation);

            // Number of reference columns still to skip after the substitute bases were written in
            // their place.
            int passThrough = 0;

            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            for(int intervalIndex = 0, intervalCount = intervals.size(); intervalIndex < intervalCount; intervalIndex++) {
                SequenceAnnotationInterval interval = intervals.get(intervalIndex);
                // Between-bases intervals hold no residues and are skipped.
                if(interval.isBetweenBases()) {
                    continue;
                }
                boolean listed = false;
                if(interval.getDirection().isDirectedLeft()) {
                    for(int out = interval.getMaximumIndex() - 1; out >= interval.getMinimumIndex() - 1; out--) {
                        // Reading backwards, the range begins at last and ends at first.
                        if(out == last) {
                            started = true;
                        }
                        // Records the 1-based number of each interval the range touches, once per
                        // interval.
                        if(!listed && out >= first && out <= last) {
                            listed = true;
                            intervalIndices.add(intervalIndex+1);
                        }
                        if(passThrough > 0) {
                            passThrough--;
                        }
                        else if(substitute != null && out >= first && out <= last) {
                            // On a left-directed interval the substitute is fed from its end and
                            // complemented, matching the reversed reading of the reference.
                            for (int j = substitute.length() - 1; j >= 0; j--) {
                                char base = substitute.charAt(j);
                                fill = appendCodonBase(codon, fill, COMPLEMENT[base], started, builder);
                            }
                            // The substitute replaces the whole reference range, so the next
                            // length - 1 columns are skipped, and substitute is cleared so it is
                            // written only once.
                            passThrough = length - 1;
                            substitute = null;
                        }
                        else {
                            // Columns outside the reference contribute 'N'.
                            fill = appendCodonBase(codon, fill, out >= 0 && out < referenceSequence.length() ? COMPLEMENT[referenceSequence.charAt(out)] : 'N', started, builder);
                        }
                        if(started) {
                            if(out == first) {
                                finished = true;
                            }
                        }
                        // Stops inside the interval once the range is done and the last codon is
                        // complete.
                        if(finished && fill == 0) {
                            break;
                        }
                    }
                }
                else {
                    for(int out = interval.getMinimumIndex() - 1; out <= interval.getMaximumIndex() - 1; out++) {
                        if(out == first) {
                            started = true;
                        }
                        if(!listed && out >= first && out <= last) {
                            listed = true;
                            intervalIndices.add(intervalIndex+1);
                        }
                        if(passThrough > 0) {
                            passThrough--;
                        }
                        else if(substitute != null && out >= first && out <= last) {
                            // On a forward interval the substitute bases are fed in order.
                            for (int j = 0; j < substitute.length(); j++) {
                                char base = substitute.charAt(j);
                                fill = appendCodonBase(codon, fill, base, started, builder);
                            }
                            passThrough = length - 1;
                            substitute = null;
                        }
                        else {
                            fill = appendCodonBase(codon, fill, out >= 0 && out < referenceSequence.length() ? referenceSequence.charAt(out) : 'N', started, builder);
                        }
                        if(started) {
                            if(out == last) {
                                finished = true;
                            }
                        }
                        if(finished && fill == 0) {
                            break;
                        }
                    }
                }
                // The same test also ends the walk over intervals, so later intervals are not
                // read.
                if(finished && fill == 0) {
                    break;
                }
            }
            return builder.toString();
        }

        /**
         * Inserts a comma before every third character after the first, so "AAGTTC" gives
         * "AAG,TTC".
         */
        private static String groupThrees(String sequence) {
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < sequence.length(); i++) {
                if(i > 0 && i % 3 == 0) {
                    builder.append(",");
                }
                builder.append(sequence.charAt(i));
            }
            return builder.toString();
        }

        /**
         * Adds one base to the codon buffer and returns the new fill. Gaps are ignored, so they
         * never shift the frame. A negative fill counts up toward 0 instead of storing the base.
         * Reaching fill 0 after a stored base means a complete codon, which is appended once the
         * range has started.
         */
        private static int appendCodonBase(char[] codon, int fill, char base, boolean started, StringBuilder builder) {
            if(base != '-') {
                if(fill < 0) {
                    fill++;      // Frame-shifted annotation - ignore padding characters
                }
                else {
                    codon[fill] = Character.toUpperCase(base);
                    fill = (fill + 1) % 3;
                    if(started && fill == 0) {
                        builder.append(codon);
                    }
                }
            }
            return fill;
        }

        /**
         * Copies only a non-empty qualifier, so missing values leave no empty entry.
         */
        private static void copyQualifier(SequenceAnnotation annotation, SequenceAnnotation mainAnnotation, String qualifierName) {
            String qualifierValue = mainAnnotation.getQualifierValue(qualifierName);
            if(qualifierValue != null && qualifierValue.length() > 0) {
                annotation.addQualifier(qualifierName, qualifierValue);
            }
        }

        public static void emitSite(List<SequenceAnnotation> annotations, Site previousSite, Context context, int nextIndex) {
            emit(annotations, new Group(previousSite), context, nextIndex);
        }

        /**
         * Sends a group's sites to annotationsFor and leaves the group empty, so the caller can
         * reuse lastGroup. A lone site first has its variants put in descending frequency order; a
         * multi-site group is never in SNP mode.
         */
        public static void emit(List<SequenceAnnotation> annotations, Group group, Context context, int nextIndex) {
            if(group.sites.isEmpty()) {
                return;
            }
            if (group.sites.size() == 1) {
                Site previousSite = group.sites.get(0);
                Collections.sort(previousSite.variants);
                Collections.reverse(previousSite.variants);
                // Any gap among the variants makes the site an indel rather than a SNP.
                boolean snpMode = true;
                for (Variant variant : previousSite.variants) {
                    if(variant.base == '-') {
                        snpMode = false;
                    }
                }

                // A non-CDS site gives one combined annotation unless split variants is set;
                // otherwise, and for every CDS site, each variant gets its own site and
                // annotation.
                if(previousSite.locations.isEmpty() && !context.splitVariants) {
                    annotations.addAll(annotationsFor(nextIndex, context, new Group(previousSite), snpMode));
                }
                else {
                    for(int i = 0; i < previousSite.variants.size(); i++) {
                        Variant variant = previousSite.variants.get(i);
                        // The per-variant site shares the original's locations list.
                        Site newSite = new Site(previousSite.locations, previousSite.nucleotide, previousSite.refBase, previousSite.referenceCount, previousSite.total, previousSite.column);
                        newSite.variants.add(variant);
                        annotations.addAll(annotationsFor(nextIndex, context, new Group(newSite), snpMode));
                    }
                }
            }
            else {
                annotations.addAll(annotationsFor(nextIndex, context, group, false));
            }
            group.sites.clear();
        }
    }

    /**
     * When variants are identified within a single sequence or sub-sequence (due to gaps in the alignment),
     * we need to list the actual variations found on the same line.
     */
    private static class Group {
        /**
         * Sites of the current run, in column order; Site.emit clears the list after emitting it.
         */
        List<Site> sites = new ArrayList<Site>();

        private Group() {
        }

        private Group(Site site) {
            sites.add(site);
        }

        /**
         * A site joins the run only if it is simple, has the same CDS locations as the run's first
         * site, and the sequences support both this variant and the previous one, checked both
         * ways between this column and the one before. An empty group accepts any simple site.
         */
        public boolean canAdd(Context context, Site site, EndGapsManager endgaps, int currentIndex, boolean nucleotides) {
            if(!site.isSimple()) {
                return false;
            }
            if(sites.isEmpty()) {
                return true;
            }
            if(!sameLocations(site.locations, sites.get(0).locations)) {
                return false;
            }
            Variant variant = site.variants.get(0);
            Variant previousVariant = sites.get(sites.size() - 1).variants.get(0);
            return consistentAcrossColumns(context, endgaps, currentIndex, variant, currentIndex - 1, previousVariant, nucleotides) &&
                    consistentAcrossColumns(context, endgaps, currentIndex - 1, previousVariant, currentIndex, variant, nucleotides);
        }

        /**
         * Same size, and pairwise the same annotation and interval by identity, in order.
         */
        private static boolean sameLocations(List<Location> a, List<Location> b) {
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

        private static boolean sameLocation(Location a, Location b) {
            return a.annotation == b.annotation &&
                    a.interval == b.interval;
        }

        /**
         * Splits each single-variant site by sequence: the returned copy keeps the sequences not
         * in indices, and this group keeps only those in indices, so the call modifies this group.
         * {1,2,3,4} with indices {3,4,5} gives a copy with {1,2} and leaves {3,4}.
         */
        private Group copyRemapped(int[] indices) {
            Group result = new Group();
            for (Site from : sites) {
                Site to = new Site(from);
                Variant fromVariant = onlyElement(from.variants);
                Variant toVariant = onlyElement(to.variants);
                int[] difference = difference(fromVariant.sequenceIndices, indices);
                int[] initialIndices = difference(fromVariant.sequenceIndices, difference);
                toVariant.setSequenceIndices(difference);
                fromVariant.setSequenceIndices(initialIndices);
                result.sites.add(to);
            }
            return result;
        }
    }

    /**
     * Checks that the sequences showing variant at currentIndex mostly also show previousVariant
     * at previousIndex. A sequence at an end gap or trimmed at the previous column counts as
     * agreeing; any other sequence counts as a disagreement. More than allowedMismatches
     * disagreements reject the join, so 20 occurrences allow 3.
     */
    private static boolean consistentAcrossColumns(Context context, EndGapsManager endgaps, int currentIndex, Variant variant, int previousIndex, Variant previousVariant, boolean nucleotides) {
        SequenceGraph.SequencePropertyRetriever retriever = context.retriever;

        // A count that differs from occurrences, as when ambiguity codes added shares, rejects the
        // join outright.
        if(variant.count != variant.occurrences) {
            return false;
        }

        int[] potentialSequencesCoveringArray = endgaps.getPotentialSequencesCoveringArray(currentIndex, retriever.getCircularAlignmentLength());
        int agreements = 0;
        int disagreements = 0;
        int length = retriever.getCircularAlignmentLength();
        for (int sequenceIndex : potentialSequencesCoveringArray) {
            // With restrictMapped, sequences mapped to more than one location are left out.
            if(context.restrictMapped && retriever.getNumberOfMappedLocations(sequenceIndex) > 1) {
                continue;
            }
            int currentSequenceIndex = currentIndex;
            int previousSequenceIndex = previousIndex;
            SequenceCharSequence sequence = endgaps.getSequence(sequenceIndex);
            // In a circular alignment a sequence may hold its bases one alignment length further
            // on; when the index is an end gap but the shifted one is not, the shifted index is
            // read.
            if(length > 0) {
                if(currentIndex + length < sequence.length() && sequence.isEndGap(currentIndex) && !sequence.isEndGap(currentIndex + length)) {
                    currentSequenceIndex = currentIndex + length;
                }
                if(previousIndex + length < sequence.length() && sequence.isEndGap(previousIndex) && !sequence.isEndGap(previousIndex + length)) {
                    previousSequenceIndex = previousIndex + length;
                }
            }
            // Only sequences showing the variant base at the current column are counted.
            if(retriever.isTrimmed(sequenceIndex, currentSequenceIndex) || sequence.isEndGap(currentSequenceIndex) || !sameBase(sequence.charAt(currentSequenceIndex), variant.base, nucleotides)) {
                continue;
            }
            if(sequence.isEndGap(previousSequenceIndex) || sameBase(sequence.charAt(previousSequenceIndex), previousVariant.base, nucleotides) || retriever.isTrimmed(sequenceIndex, previousSequenceIndex)) {
                agreements++;
            }
            else {
                disagreements++;
            }
        }
        // The counted sequences must equal the variant's occurrences; any difference throws.
        if(agreements + disagreements != variant.occurrences) {
            throw new IllegalStateException("agreements="+agreements+" disagreements="+disagreements+" variant1.occurrences="+variant.occurrences+" for "+variant.base+" in column "+currentIndex+" vs "+previousIndex);
        }
        if(disagreements > allowedMismatches(variant.occurrences)) {
            return false;
        }
        return true;
    }


    /**
     * Case-insensitive comparison that also treats U as T for nucleotides.
     */
    private static boolean sameBase(char a, char b, boolean nucleotides) {
        if(a == b) {
            return true;
        }
        a = Character.toLowerCase(a);
        b = Character.toLowerCase(b);
        if(nucleotides) {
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
     * Returns the same string when it has no gap.
     */
    private static String withoutGaps(String variant) {
        if(variant.contains("-")) {
            return SequenceUtilities.removeGaps(variant).toString();
        }
        return variant;
    }

    /**
     * Adds decimals until the value no longer formats like zero, up to 9; 0.25 gives "25.0%" and
     * 0.00004 gives "0.004%".
     */
    private static String formatPercent(double value) {
        int digitsAfterPoint = 1;
        for(;;) {
            String result = formatPercentWithDigits(value, digitsAfterPoint);
            if(digitsAfterPoint > 8 || !result.equals(formatPercentWithDigits(0.0, digitsAfterPoint))) {
                return result;
            }
            digitsAfterPoint++;
        }
    }

    /**
     * Formats a fraction as a percentage with the given number of decimals.
     */
    private static String formatPercentWithDigits(double value, int digitsAfterPoint) {
        return String.format("%1."+digitsAfterPoint+"f%%", value * 100);
    }

    private String getType() {
        return POLYMORPHISM;
    }

    /**
     * Collects the reference's sequence and track annotations whose type matches a listed type,
     * ignoring case; no reference gives an empty list.
     */
    private List<SequenceAnnotation> annotationsOfTypes(SequenceDocument reference, List<String> list) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        Set<String> set = new HashSet<String>();
        for (String item : list) {
            set.add(item.toUpperCase());
        }
        if(reference != null) {
            for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(reference)) {
                if(set.contains(annotation.getType().toUpperCase())) {
                    annotations.add(annotation);
                }
            }
        }
        return annotations;
    }

    /**
     * CDS annotations of the reference, fetched with the extra flag true, for coding options and
     * for restricting to coding regions.
     */
    private List<SequenceAnnotation> cdsAnnotations(SequenceDocument reference) {
        return SequenceUtilities.getAnnotationsOfType(reference, "CDS", true);
    }

    /**
     * Settings and shared state for one findVariants run, passed to every static helper;
     * columnStates holds the pending CDS columns across the whole scan.
     */
    private static class Context {
        String type;
        SequenceCharSequence referenceSequence;
        boolean nucleotides;
        GeneticCode geneticCode;
        boolean requireEffect;
        int strandBiasPercent;
        private boolean flagSynonymous;
        private boolean flagNonSynonymous;
        private boolean splitVariants;
        private final List<String> copiedQualifiers;
        ColumnStates columnStates = new ColumnStates();
        /**
         * Minimum variant frequency, used both to drop annotations and to decide whether split-off
         * candidates are kept.
         */
        private final double minFrequency;
        private final SequenceGraph.SequencePropertyRetriever retriever;
        /**
         * Gap information for the reference, built only when coding analysis is on and a reference
         * exists; locationOf reads it and is reached only when coding analysis found CDS
         * annotations.
         */
        private SequenceGapInformation gapInfo;
        private final boolean restrictMapped;
        private final MutationFinderOptions options;
        private boolean includeAverage;

        private Context(String type, SequenceDocument reference, SequenceCharSequence referenceSequence, boolean nucleotides, MutationFinderOptions options, int strandBiasPercent, double minFrequency, boolean justCoding, SequenceGraph.SequencePropertyRetriever retriever) {
            this.options = options;
            this.geneticCode = options.getGeneticCode();
            this.type = type;
            this.referenceSequence = referenceSequence;
            this.nucleotides = nucleotides;
            this.requireEffect = options.isRequireEffect();
            this.flagSynonymous = options.isFlagSynonymous();
            this.flagNonSynonymous = options.isFlagNonSynonymous();
            this.splitVariants = options.isSplitVariants();
            this.copiedQualifiers = options.getCopiedQualifiers();
            this.strandBiasPercent = strandBiasPercent;
            this.minFrequency = minFrequency;
            this.retriever = retriever;
            this.restrictMapped = options.isRestrictMapped();
            this.gapInfo = justCoding && reference != null ? SequenceGapInformation.forSequenceDocument(reference) : null;
            // Average quality is reported only when every non-reference sequence has qualities.
            this.includeAverage = hasAllQualities(retriever);
        }
    }

    /**
     * Uses the summary counts when available; otherwise each non-reference sequence's graph is
     * checked, and a missing graph or missing qualities give false.
     */
    private static boolean hasAllQualities(SequenceGraph.SequencePropertyRetriever retriever) {
        SequenceListSummary summary = retriever.getSequenceListSummary();
        if(summary != null) {
            return summary.getNumberOfSequencesWithQuality() == summary.getNumberOfSequences();
        }
        else {
            for(int sequenceIndex = 0, count = retriever.getNumberOfSequences(); sequenceIndex < count; sequenceIndex++) {
                if(!retriever.isReferenceSequnece(sequenceIndex)) {
                    ExtendedNucleotideGraph graph = retriever.getNucleotideGraph(sequenceIndex);
                    if(graph == null || !graph.hasSequenceQualities()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }


    /**
     * Scans the columns from start to end once, building sites and passing them through the group
     * and CDS machinery, then sorts the annotations and packages them as a new track. The context
     * created here must serve the whole scan, because its columnStates carry unfinished CDS
     * candidates between columns.
     */
    AnnotationGeneratorResult findVariants(AnnotatedPluginDocument document,
                                           URN urn,
                                           SequenceAlignmentDocument alignment,
                                           MutationFinderOptions options,
                                           SelectionRange iSelectionRange,
                                           ProgressListener progress)
        throws DocumentOperationException {

        // The retriever supplies per-sequence properties such as names, trimming and
        // multi-mapping; endgaps supplies the sequences and which of them may cover a column.
        SequenceGraph.SequencePropertyRetriever retriever = SequenceGraph.SequencePropertyRetriever.forAlignment(alignment);
        EndGapsManager endgaps = retriever.getEndGapsManager();

        boolean calculatePValue = options.isCalculatePValue();

        BigDecimal threshold = options.getMaximumPValue();
        BigDecimal strandBiasThreshold = options.getStrandBiasThreshold();

        // Counts characters per column; selectColumn must succeed before counts and per-sequence
        // values are read.
        CharacterCounts characterCounts = new CharacterCounts(
                endgaps.getSequences(),
                retriever,
                endgaps.getSequenceCount(),
                SequenceUtilities.getSequenceType(alignment.getSequence(0)),
                endgaps.getHashSize(),
                true);

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // Nucleotide mode follows the class of the first sequence.
        boolean nucleotides = alignment.getSequence(0) instanceof NucleotideSequenceDocument;
        // The first sequence's length sets the default end column.
        int size = endgaps.getSequence(0).length();
        int minimumCoverage = options.getMinimumCoverage();
        double minimumVariantFrequency = options.getMinimumVariantFrequency();
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        SequenceDocument reference = referenceIndex >= 0 ? alignment.getSequence(referenceIndex) : null;
        boolean codingOnly = options.isCodingOnly();

        SequenceCharSequence referenceSequence = reference != null ? reference.getCharSequence() : null;
        int strandBiasPercent = options.getStrandBiasPercent();
        boolean justCoding = options.isJustCoding();
        // Context bundles the options and shared state; justCoding decides whether reference gap
        // information is built.
        Context context = new Context(getType(), reference, referenceSequence, nucleotides, options, strandBiasPercent, minimumVariantFrequency, justCoding, retriever);

        boolean hasReference = referenceSequence != null;

        Group lastGroup = new Group();
        int referenceLength = hasReference ? referenceSequence.length() : 0;
        boolean circular = reference != null && reference.isCircular();
        // The CDS lookup is filled only in coding mode; otherwise every site has no locations and
        // bypasses the CDS columns.
        AnnotationIndex cdsAnnotations = new AnnotationIndex(justCoding ? cdsAnnotations(reference) : Collections.<SequenceAnnotation>emptyList(), referenceLength, circular);
        AnnotationMask exclusionAnnotations = new AnnotationMask(annotationsOfTypes(reference, options.getExcludedAnnotationTypes()), referenceLength, circular, 0);
        // The keep mask, with its margin, exists only when that option is on; null means no column
        // is dropped by it.
        AnnotationMask keepAnnotations = options.keepAnnotationsOption.getValue() ? new AnnotationMask(annotationsOfTypes(reference, options.getKeptAnnotationTypes()), referenceLength, circular, options.getKeptAnnotationMargin()) : null;

        boolean restrictCDS = options.isRestrictToCds();
        // Needed only when restricting to CDS without coding mode; in coding mode the site
        // locations already show whether a column is coding.
        AnnotationIndex requiredCDS = restrictCDS && !options.isJustCoding() ? new AnnotationIndex(cdsAnnotations(reference), referenceLength, circular) : null;

        boolean collapseSimple = options.isCollapseSimple();
        boolean calculateTails = options.isCalculateTails();
        boolean calculateDoubleTails = options.isCalculateDoubleTails();
        int estimationIterations = options.getEstimationIterations();
        int estimationStoppingThreshold = options.getEstimationStoppingThreshold();

        List<Interval> selectionIntervals = null;
        int start = 0;
        int end = size;
        // For a selection, the scan runs from the lowest selected start to the highest exclusive
        // end, and columns between selected intervals are skipped below.
        if (iSelectionRange != null && options.isSelectionOnly()) {
            selectionIntervals = iSelectionRange.getResidueIntervals();
            start = Integer.MAX_VALUE;
            end = Integer.MIN_VALUE;
            for (Interval interval : selectionIntervals) {
                start = Math.min(start, interval.getMin());
                end = Math.max(end, interval.getMaxExclusive());
            }
        }
        // Canonical states take indices 0 to stateCount - 1, and index stateCount holds gaps,
        // hence the arrays of size stateCount + 1.
        List<? extends State> states = nucleotides ? Nucleotides.getCanonicalStates() : AminoAcids.getCanonicalStates();
        int stateCount = states.size();

        // Least common multiple of how many canonical states each state stands for, so an
        // ambiguity code's count splits evenly in integers. If states stand for 1, 2, 3 or 4 bases
        // the factor is 12, and one R then adds 6 to each of A and G, half a base each.
        int ambiguousExpansion = 1;
        for (State state : nucleotides ? Nucleotides.getStates() : AminoAcids.getStates()) {
            int bases = state.getCanonicalStates().size();
            ambiguousExpansion =  IntegerMath.leastCommonMultiple(ambiguousExpansion, bases);
        }
        int[] stateCounts = new int[stateCount + 1];
        int[] stateCountsUnambiguous = new int[stateCount + 1];
        int[] accumulatedQualities = new int[stateCount + 1];
        char[] stateBytes = new char[stateCount + 1];
        // Lookup for per-sequence characters: only canonical codes and '-' are valid, and
        // everything else is skipped when gathering qualities and sequence numbers.
        boolean[] invalid = new boolean[128];
        Arrays.fill(invalid, true);
        for(int stateIndex = 0; stateIndex < stateCount; stateIndex++) {
            char base = states.get(stateIndex).getCode().charAt(0);
            stateBytes[stateIndex] = base;
            invalid[base] = false;
        }
        stateBytes[stateCount] = '-';
        invalid['-'] = false;
        int unknownBase = nucleotides ? 'N' : 'X';

        PValueProgress progressMonitor = new PValueProgress(progress);

        // Share of the progress bar per column, subdivided per state when p-values are computed.
        double progressIncrement = 1.0 / (end - start);
        for(int column = start; column < end; column++) {
            // Progress is reported every 256 columns, and a cancel request throws.
            if((column & 255) == 0) {
                double proportion = (double) (column - start) / (end - start);
                if (progress.setProgress(proportion)) {
                    throw new DocumentOperationException.Canceled();
                }
            }

            // Every skip emits the pending group first, so a collapsed run never spans a skipped
            // column.
            if (selectionIntervals != null && !Interval.contains(selectionIntervals, column)) {
                Site.emit(annotations, lastGroup, context, column);
                continue;
            }
            if(exclusionAnnotations.contains(column)) {
                Site.emit(annotations, lastGroup, context, column);
                continue;
            }
            if(keepAnnotations != null && !keepAnnotations.contains(column)) {
                Site.emit(annotations, lastGroup, context, column);
                continue;
            }
            // Empty unless coding mode found CDS annotations at this column.
            List<Location> locations = locationsAt(context, cdsAnnotations, column);
            if (restrictCDS) {
                if(justCoding) {
                    if(locations.isEmpty() && restrictCDS) {
                        Site.emit(annotations, lastGroup, context, column); // Filtered - not in a coding sequence
                        continue;
                    }
                }
                else {
                    if (!requiredCDS.isCovered(column)) {
                        Site.emit(annotations, lastGroup, context, column); // Filtered - not in a coding sequence
                        continue;
                    }
                }
            }

            // When the column is not yet available, counts are computed with look-ahead over the
            // columns sharing the same covering sequences, and the column is then selected again.
            if(!characterCounts.selectColumn(column)) {
                int[] potentialSequencesCoveringArray = endgaps.getPotentialSequencesCoveringArray(column, retriever.getCircularAlignmentLength());
                characterCounts.selectColumnWithLookAhead(
                        column, endgaps.getSamePotentialSequencesUpperBoundExclusive(column),
                        potentialSequencesCoveringArray, null, true,
                        -1, true, estimationStoppingThreshold, estimationIterations, null, retriever.getCircularAlignmentLength(), context.restrictMapped);
                characterCounts.selectColumn(column);
            }
            // Inside the reference's own span, the reference character is removed from the
            // coverage count.
            int totalNoGaps = characterCounts.getNumTotalCharacters();
            // True only with a reference and for columns between its leading and trailing gaps,
            // where the reference contributes a character.
            boolean outsideEndGaps = hasReference && column >= referenceSequence.getLeadingGapsLength() && column < referenceSequence.getTrailingGapsStartIndex();
            if (referenceIndex >= 0 && outsideEndGaps) {
                totalNoGaps--;
            }
            // Columns where all characters agree, or with coverage below the minimum, produce
            // nothing.
            if(characterCounts.isIdentical() || totalNoGaps < minimumCoverage) {
                Site.emit(annotations, lastGroup, context, column); // Filtered - not enough data in column
                continue;
            }

            // 0 stands for no reference base here, in Site.refBase and in buildAnnotation's
            // hasReference.
            char upperReference = hasReference ? Character.toUpperCase(referenceSequence.charAt(column)) : 0;
            // Outside coding-only mode, a reference that is unknown, '?' or inside its own end
            // gaps makes the column unusable; U is read as T first.
            if(!codingOnly) {
                if(hasReference) {
                    if(upperReference == 'U') {
                        upperReference = 'T';
                    }
                    if(upperReference == unknownBase || upperReference == '?' || !outsideEndGaps) {
                        Site.emit(annotations, lastGroup, context, column);
                        continue;
                    }
                }
            }

            // The per-column arrays are reused, so they are reset for each column.
            Arrays.fill(stateCountsUnambiguous, 0);
            Arrays.fill(accumulatedQualities, 0);
            Arrays.fill(stateCounts, 0);

            int numTotalCharacters = 0;
            for(int uniqueCharIndex = 0; uniqueCharIndex < characterCounts.getNumberOfUniqueCharacters(); uniqueCharIndex++) {
                char originalCharOrCode = characterCounts.getCharacter(uniqueCharIndex);
                char base = Character.toUpperCase(originalCharOrCode);

                // Unknown characters count toward neither coverage nor any state.
                if(base == unknownBase || base == '?') {
                    continue;
                }

                // Characters for which Nucleotides.getState finds no state are skipped.
                NucleotideState state = Nucleotides.getState(base);
                if(state == null) {
                    continue;
                }
                int count = characterCounts.getCharacterCount(uniqueCharIndex);
                // The reference's own character is taken out of its matching state inside the
                // reference span.
                if(base == upperReference && outsideEndGaps) {
                    count--;
                }

                numTotalCharacters += count;

                if(state.isGap()) {
                    // Gaps go to the extra slot, in both plain and expanded units, with their
                    // qualities.
                    stateCountsUnambiguous[stateCount] += count;
                    stateCounts[stateCount] += count * ambiguousExpansion;
                    accumulatedQualities[stateCount] += characterCounts.getCharacterQualityTotal(uniqueCharIndex);
                }
                else if(state.isAmbiguous()) {
                    // An ambiguity code adds an equal share to each canonical state it stands for,
                    // but nothing to the unambiguous counts or qualities.
                    Set<? extends State> substringStates = state.getCanonicalStates();
                    int length = substringStates.size();
                    int fractionalCount = (count * ambiguousExpansion) / length;
                    for (State substring : substringStates) {
                        stateCounts[substring.getIndex()] += fractionalCount;
                    }
                }
                else {
                    // Unambiguous characters add their count, the expanded count and their quality
                    // total.
                    stateCountsUnambiguous[state.getIndex()] += count;
                    stateCounts[state.getIndex()] += count * ambiguousExpansion;
                    accumulatedQualities[state.getIndex()] += characterCounts.getCharacterQualityTotal(uniqueCharIndex);
                }
            }

            // Coverage is checked again without unknown characters and without the reference.
            if(numTotalCharacters < minimumCoverage) {
                Site.emit(annotations, lastGroup, context, column); // Filtered as insufficient coverage
                continue;
            }

            // In coding-only mode, or inside the reference's end gaps, the site is treated as
            // having no reference, so every state can become a variant.
            if(codingOnly || !outsideEndGaps) {
                upperReference = 0;
            }
            Site site = new Site(locations, nucleotides, upperReference, characterCounts.getCharacterCount(upperReference) - 1, numTotalCharacters, column);

            // Minimum in expanded units: 40 characters at 0.25 with a factor of 12 need 120.
            int minimumStateCount = (int) Math.ceil(numTotalCharacters * minimumVariantFrequency * ambiguousExpansion);
            // The loop includes the gap slot, so deletions are found like any other state.
            for(int stateIndex = 0; stateIndex <= stateCount; stateIndex++) {
                int state = stateCounts[stateIndex];

                if(state == 0) {
                    continue;
                }
                int unambiguous = stateCountsUnambiguous[stateIndex];
                char base = stateBytes[stateIndex];

                // The reference base itself is never a variant.
                if(base == upperReference) {
                    continue;
                }

                // States below the minimum are skipped before the p-value work.
                if(state < minimumStateCount) {
                    continue;
                }
                PValuePair pValues = null;
                int sequenceIndexCount = characterCounts.getNumTotalCharacters();
                // Collects quality scores of sequences showing the variant separately from all
                // other valid characters; a null pair means the threshold filtered the variant.
                if (calculatePValue) {
                    IntArrayBuilder variantProbabilities = new IntArrayBuilder(numTotalCharacters);
                    IntArrayBuilder referenceProbabilities = new IntArrayBuilder(numTotalCharacters);
                    for(int sequenceIndex = 0; sequenceIndex < sequenceIndexCount; sequenceIndex++) {
                        if(sequenceIndex == referenceIndex && outsideEndGaps) {
                            continue;
                        }

                        char observed = Character.toUpperCase(characterCounts.getCharacterAtIndex(sequenceIndex));

                        if(invalid[observed]) {
                            continue;
                        }
                        int quality = characterCounts.getQualityAtIndex(sequenceIndex);
                        if(observed == base) {
                            variantProbabilities.add(quality);
                        }
                        else {
                            referenceProbabilities.add(quality);
                        }
                    }
                    // Each state gets its own slice of this column's progress share.
                    double currentPosition = ((double) column - start) / (end - start) + progressIncrement * stateIndex / (stateCount + 1);
                    double currentProgress = progressIncrement / (stateCount + 1);
                    pValues = computePValues(threshold, calculateTails, calculateDoubleTails, progressMonitor, variantProbabilities, referenceProbabilities, currentPosition, currentProgress);
                    if(pValues == null) {
                        continue;
                    }
                    double nextPosition = currentPosition + currentProgress;
                }

                // Sequence numbers of every sequence showing the variant, used for grouping,
                // candidate splitting and the Variant Sequences qualifier.
                IntArrayBuilder variantSequences = new IntArrayBuilder(numTotalCharacters);
                for(int sequenceIndex = 0; sequenceIndex < sequenceIndexCount; sequenceIndex++) {
                    if(sequenceIndex == referenceIndex && outsideEndGaps) {
                        continue;
                    }

                    char observed = Character.toUpperCase(characterCounts.getCharacterAtIndex(sequenceIndex));

                    if(invalid[observed]) {
                        continue;
                    }

                    if(observed == base) {
                        variantSequences.add(characterCounts.getSequenceNumberAtIndex(sequenceIndex));
                    }
                }

                // Counts supporting reads by strand; unlike the loops above, it matches only the
                // upper- and lower-case forms of the base.
                int forwards = 0;
                int backwards = 0;
                char upperBase = Character.toUpperCase(base);
                char lowerBase = Character.toLowerCase(base);
                for(int sequenceIndex = 0; sequenceIndex < sequenceIndexCount; sequenceIndex++) {
                    if(sequenceIndex == referenceIndex && outsideEndGaps) {
                        continue;
                    }
                    char observed = characterCounts.getCharacterAtIndex(sequenceIndex);
                    if(observed != lowerBase && observed != upperBase) {
                        continue;
                    }

                    if(characterCounts.isReversedReadAtIndex(sequenceIndex)) {
                        backwards++;
                    }
                    else {
                        forwards++;
                    }
                }

                double strandBiasCutoff = strandBiasPercent / 100.0;

                // Fraction on the forward strand, 0.5 with no reads, in which case there is also
                // no binomial p-value. 18 forward and 2 reverse give 0.9, which the Variant keeps
                // as accuracy 0.9.
                double frequencyForwardStrand = forwards + backwards == 0 ? 0.5 : (double) forwards / (forwards + backwards);
                BigDecimal strandBiasP = forwards + backwards == 0 ? null : PValues.binomialPValue(forwards + backwards, forwards);
                double strandBiasMinorityFrequency = Math.max(frequencyForwardStrand, 1.0 - frequencyForwardStrand);
                // At 50% the plain binomial p-value is used. Otherwise the tail p-value at the
                // cutoff is computed only when the majority strand exceeds the cutoff, and 1 is
                // used when it does not.
                BigDecimal strandBiasAccurate = strandBiasPercent == 50 ? strandBiasP :
                        (strandBiasMinorityFrequency > strandBiasCutoff ? PValues.binomialTailPValue(forwards + backwards, Math.max(forwards, backwards), strandBiasCutoff) : BigDecimal.ONE);
                // A configured threshold above the chosen strand-bias p-value drops the variant.
                if(strandBiasThreshold != null && strandBiasThreshold.compareTo(strandBiasAccurate) > 0) {
                    continue;
                }

                PValuePair strandBiasPValues = new PValuePair(strandBiasP, strandBiasAccurate);
                // Mean quality over unambiguous reads only, matching how qualities were
                // accumulated.
                double quality = ((double) accumulatedQualities[stateIndex]) / unambiguous;
                // count converts the expanded state count back into bases, so ambiguity shares
                // appear as fractions.
                site.variants.add(new Variant(base, unambiguous, (double) state / ambiguousExpansion, numTotalCharacters, quality, pValues, strandBiasPValues, frequencyForwardStrand, variantSequences.toArray()));
            }
            // A site that cannot extend the pending run, including one with no variants, ends the
            // run before this site is handled.
            if(!lastGroup.canAdd(context, site, endgaps, column, nucleotides)) {
                Site.emit(annotations, lastGroup, context, column);
            }
            // With a reference outside coding-only mode one variant is enough; otherwise two
            // variants are needed.
            if(site.variants.size() >= (hasReference && !codingOnly ?  1 : 2)) {
                // Simple sites are held back to collapse with their neighbours; others are emitted
                // now, with position one past this column.
                if (collapseSimple && site.isSimple()) {
                    lastGroup.sites.add(site);
                }
                else {
                    Site.emitSite(annotations, site, context, column + 1);
                }
            }
        }

        // The run still open after the last column, and all CDS columns still pending, are emitted
        // before sorting.
        Site.emit(annotations, lastGroup, context, end);
        context.columnStates.flush(context, annotations);
        // Sorts by the first interval's start, then its end, then by name.
        GeneralUtilities.sort(annotations, new Comparator() {
            public int compare(Object a, Object b) {
                SequenceAnnotation left = (SequenceAnnotation) a;
                SequenceAnnotation right = (SequenceAnnotation) b;
                int check = left.getIntervals().get(0).getMinimumIndex() - right.getIntervals().get(0).getMinimumIndex();
                if(check == 0) {
                    check = left.getIntervals().get(0).getMaximumIndex() - right.getIntervals().get(0).getMaximumIndex();
                }
                if(check == 0 && left.getName().length() > 0 && right.getName().length() > 0) {
                    if(left.getName().length() == 0) {
                        return 1;
                    }
                    if(right.getName().length() == 0) {
                        return -1;
                    }
                    check = left.getName().compareTo(right.getName());
                }
                return check;
            }
        });

        // A non-empty result becomes one track, named from the alignment and reference, that
        // carries the main thresholds and every option value as qualifiers.
        AnnotationGeneratorResult generatorResult = new AnnotationGeneratorResult();
        if(annotations.size() > 0) {
            String trackNameSuffix = SequenceTrack.getSuggestedTrackNameSuffixForAlignmentWithReferenceSequence(document, alignment);
            String trackTitle = "Variants" + trackNameSuffix;
            SequenceTrack track = new SequenceTrack(trackTitle);
            // The track is shown by default on the source document when it has a reference.
            if (urn != null && referenceIndex >= 0) {
                track.setDocumentVisibleByDefaultOn(urn);
            }
            track.addQualifier(new SequenceAnnotationQualifier("Minimum Coverage", "" + options.getMinimumCoverage()));
            track.addQualifier(new SequenceAnnotationQualifier("Minimum Variant Frequency", String.format("%1.2f", options.getMinimumVariantFrequency())));
            if(options.getMaximumPValue() != null) {
                track.addQualifier(new SequenceAnnotationQualifier("Maximum P-value", "10e-" + options.getMaximumPValueExponent()));
            }

            addOptionQualifiers(track, options.getAnalysisOptions());

            track.setAnnotations(annotations);
            generatorResult.addSequenceTrackToAdd(track);
        }
        else {
            for (SequenceAnnotation annotation : annotations) {
                generatorResult.addAnnotationToAdd(annotation);
            }
        }

        return generatorResult;
    }

    /**
     * Computes the PValues.pValue result, the approximatePValue result or both, halving the
     * progress slice when both run. The threshold is compared with the pValue result when present,
     * otherwise with the approximation. Returns null when the p-value exceeds the threshold, so a
     * threshold of 1e-6 drops a p-value of 1e-4.
     */
    private PValuePair computePValues(BigDecimal threshold, boolean calculateTails, boolean calculateDoubleTails, PValueProgress progressMonitor, IntArrayBuilder variantQualities, IntArrayBuilder otherQualities, double currentPosition, double currentProgress) throws DocumentOperationException.Canceled {
        int[] variantNumbers = variantQualities.toArray();
        int[] otherNumbers = otherQualities.toArray();
        BigDecimal valueLtD = null;
        BigDecimal valueGtD = null;
        if(calculateDoubleTails) {
            if(calculateTails) {
                currentProgress /= 2.0;
            }
            progressMonitor.setRange(currentPosition, currentProgress);
            valueLtD = PValues.pValue(variantNumbers, otherNumbers, progressMonitor);
            currentPosition += currentProgress;
        }
        if(calculateTails) {
            progressMonitor.setRange(currentPosition, currentProgress);
            valueGtD = PValues.approximatePValue(variantNumbers, otherNumbers, progressMonitor);
        }
        if(threshold != null) {
            BigDecimal acceptableThreshold = valueLtD != null ? valueLtD : valueGtD;
            if(threshold.compareTo(acceptableThreshold) < 0) {
                return null; // Filtered - p-value does not meet requirement
            }
        }
        return new PValuePair(valueLtD, valueGtD);
    }

    /**
     * Records every option value on the track as a qualifier, recursing into child options. Labels
     * lose surrounding spaces and a trailing colon and fall back to the option name when empty;
     * label-only options and empty values are skipped.
     */
    private void addOptionQualifiers(SequenceTrack track, Options options) {
        for(Options.Option option : options.getOptions()) {
            if(option instanceof Options.LabelOption) {
                continue;
            }
            String label = option.getLabel().trim();
            if(label.endsWith(":")) {
                label = label.substring(0, label.length() - 1);
            }
            label = label.trim();
            if(label.length() == 0) {
                label = option.getName();
            }
            String value = option.getValue().toString();
            if(value.length() == 0) {
                continue;
            }
            track.addQualifier(new SequenceAnnotationQualifier(label, value));
        }
        for (Options childOptions : options.getChildOptions().values()) {
            addOptionQualifiers(track, childOptions);
        }
    }

    /**
     * One Location for each CDS interval containing the column, across all CDS annotations the
     * index reports there.
     */
    private static List<Location> locationsAt(Context context, AnnotationIndex cdsAnnotations, int column) {
        List<SequenceAnnotation> possible = cdsAnnotations.annotationsAt(column);
        List<Location> locations = new ArrayList<Location>();
        for (SequenceAnnotation annotation : possible) {
            List<SequenceAnnotationInterval> intervals = intervalsContaining(annotation, column);
            for (SequenceAnnotationInterval interval : intervals) {
                locations.add(locationOf(context, annotation, interval, column));
            }
        }
        return locations;
    }


    /**
     * Collects the annotation's intervals containing the 0-based index by testing the 1-based
     * index + 1; an annotation reported at a column must contain it, or this throws.
     */
    private static List<SequenceAnnotationInterval> intervalsContaining(SequenceAnnotation annotation, int index) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(interval.contains(index + 1)) {
                result.add(interval);
            }
        }
        if(result.isEmpty()) {
            throw new IllegalArgumentException("Annotation " + annotation + " does not contain " + index);
        }
        return result;
    }

    /**
     * Walks the intervals before the target one, summing their alignment lengths and ungapped
     * residue counts, both starting from the frame offset, then adds the offset inside the target
     * interval, counted from its start or, when directed left, from its end. With frame offset 0,
     * a first interval of 10 columns and 0-based column 12 in a forward second interval starting
     * at 11, position is 10 + 3 = 13.
     */
    private static Location locationOf(Context context, SequenceAnnotation annotation, SequenceAnnotationInterval findInterval, int base) {
        int modulation = frameOffset(annotation);
        int index = modulation;
        int residueIndex = modulation;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(interval == findInterval && interval.contains(base + 1)) {
                int availableInInterval;
                int referenceResidues;
                // From here base is 1-based, matching the interval indices.
                base += 1;
                if(interval.getDirection().isDirectedLeft()) {
                    availableInInterval = index + (interval.getMaximumIndex() - base + 1);
                    referenceResidues = residueIndex + (context.gapInfo.getUngappedIndexOfThisOrNextResidue(interval.getMaximumIndex() - 1) - context.gapInfo.getUngappedIndexOfThisOrPreviousResidue(base - 1) + 1);
                }
                else {
                    availableInInterval = index + (base - interval.getMinimumIndex() + 1);
                    referenceResidues = residueIndex + (context.gapInfo.getUngappedIndexOfThisOrNextResidue(base - 1) - context.gapInfo.getUngappedIndexOfThisOrNextResidue(interval.getMinimumIndex() - 1) + 1);
                }
                return new Location(annotation, interval, availableInInterval, referenceResidues);
            }

            index += interval.getLength();
            residueIndex += context.gapInfo.getUngappedIndexOfThisOrNextResidue(interval.getMaximumIndex() - 1) - context.gapInfo.getUngappedIndexOfThisOrNextResidue(interval.getMinimumIndex() - 1) + 1;
        }
        throw new IllegalArgumentException("Annotation " + annotation + " does not contain " + base);
    }

    /**
     * Inverse of locationOf's position: turns a 1-based CDS position into a 0-based alignment
     * index by walking the intervals after removing the frame offset. Position 13 with a first
     * interval of 10 columns lands 3 into a forward second interval starting at 11, giving index
     * 12. A position past the last interval throws.
     */
    private static int residueIndex(SequenceAnnotation annotation, int position) {
        position -= 1;
        int offset = position - frameOffset(annotation);
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(offset < interval.getLength()) {
                if(interval.getDirection().isDirectedLeft()) {
                    return interval.getMaximumIndex() - offset - 1;
                }
                else {
                    return interval.getMinimumIndex() + offset - 1;
                }
            }
            offset -= interval.getLength();
        }
        throw new IllegalStateException();
    }


    /**
     * Complement table for ASCII characters: a character with a nucleotide state maps to its
     * complement's code, and any other character maps to itself. sequenceAround reads
     * left-directed intervals through it.
     */
    private static final char[] COMPLEMENT = new char[128];
    static {
        for(char b = 0; b < 128; b++) {
            COMPLEMENT[b] = b;
            NucleotideState state = Nucleotides.getState(b);
            if(state != null) {
                COMPLEMENT[b] = Nucleotides.getComplementaryState(state).getCode().charAt(0);
            }
        }
    }

    /**
     * Insertion-ordered set, so difference keeps the order of its first argument.
     */
    private static Set<Integer> toSet(int[] indices) {
        Set<Integer> result = new LinkedHashSet<Integer>();
        for (int index : indices) {
            result.add(index);
        }
        return result;
    }
    /**
     * Indices of the first array that are absent from the second, in first-array order; {1,2,3,4}
     * minus {3,4,5} gives {1,2}.
     */
    private static int[] difference(int[] indices, int[] indices1) {
        Set<Integer> set = toSet(indices);
        set.removeAll(toSet(indices1));
        return toArray(set);
    }

    private static int[] toArray(Set<Integer> set) {
        int[] result = new int[set.size()];
        int resultIndex = 0;
        for (int index : set) {
            result[resultIndex++] = index;
        }
        return result;
    }
    /**
     * Turns codon start 2 into -1, 3 into -2 and anything else into 0; the negative value is how
     * many leading CDS bases are skipped before the first full codon.
     */
    private static int frameOffset(SequenceAnnotation mainAnnotation) {
        int codonStartIndex = codonStartIndex(mainAnnotation);
        if(codonStartIndex == 1) {
            return -1;
        }
        if(codonStartIndex == 2) {
            return -2;
        }
        return 0;
    }

    /**
     * A codon start of -1 gives 0; any other value is reduced by one.
     */
    private static int codonStartIndex(SequenceAnnotation mainAnnotation) {
        int codonStartCode = mainAnnotation.getCodonStart();
        return codonStartCode == -1 ? 0 : codonStartCode - 1;
    }

    /**
     * Collects the sequences behind an annotation's variants when listing variant sequences is
     * enabled; with the option off, every call does nothing.
     */
    private static class SequenceNames {
        private Set<Integer> indices;
        private final Context context;

        private SequenceNames(Context context) {
            this.context = context;
            this.indices = context.options.isListVariantSequences() ? new HashSet<Integer>() : null;
        }

        public void addAll(int[] indices) {
            if(this.indices == null) {
                return;
            }
            for (int index : indices) {
                this.indices.add(index);
            }
        }

        /**
         * Names each collected sequence, drops a trailing " (reversed)" so reversed entries show
         * their plain name, then sorts the names and joins them with commas.
         */
        public void addQualifier(SequenceAnnotation annotation) {
            if(indices == null || indices.isEmpty()) {
                return;
            }
            List<String> actualNames = new ArrayList<String>();

            for (Integer sequenceIndex : indices) {
                String sequenceName = context.retriever.getSequenceName(sequenceIndex);
                if(sequenceName.endsWith(" (reversed)")) {
                    sequenceName = sequenceName.substring(0, sequenceName.length() - " (reversed)".length());
                }
                actualNames.add(sequenceName);
            }
            GeneralUtilities.sort(actualNames);
            annotation.addQualifier(VARIANT_SEQUENCES, StringUtilities.join(", ", actualNames));
        }
    }

}
