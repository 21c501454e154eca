/*
 * Builds two combo boxes on a shared Options row for choosing the first and last region of a fully
 * annotated span from BiologicsConstants.frameworkCdrOrderWithConstant, checks their order, and
 * searches a sequence's annotations for that span. findRegionPair either hands off to
 * findSingleRegion for the template region, or works per annotation group. For each group it finds
 * the start and end boundaries and requires every named annotation between them to be complete. It
 * then scans each chain's section with scanRegion through one shared FlagPair. Finally it merges
 * the group boundaries into one interval and an orientation, and returns ChainPairResult.EMPTY on
 * the first failed check.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SequenceTranslator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Options for choosing the fully annotated region, and checks of that region
 * on a sequence's annotations.
 */
class ChainAnnotationState {

    /**
     * The selected first region; its value's name is matched against annotation region names in
     * findRegionPair and against the order list in isOrderInverted.
     */
    public final Options.ComboBoxOption<Options.OptionValue> startOption;
    public final Options.ComboBoxOption<Options.OptionValue> endOption;
    /**
     * Kept so setSelection can set both combo values by option name.
     */
    private final Options options;

    public ChainAnnotationState(Options options) {
        this.options = options;
        // The two boxes and the trailing label share one row only because they sit between
        // beginAlignHorizontally and endAlignHorizontally, so these calls must stay paired.
        options.beginAlignHorizontally();
        List<Options.OptionValue> optionValues = defaultOptionValues();
        // The start list drops the last name, so the start can never be the final region; start
        // defaults to the first name and end to the second-to-last, e.g. names [A, B, C, D] give
        // start choices A..C defaulting to A and end choices A..D defaulting to C.
        startOption = options.addComboBoxOption("fullyAnnotatedStart",
                "A fully annotated region is between", optionValues.subList(0, optionValues.size() - 1),
                optionValues.get(0));
        endOption = options.addComboBoxOption("fullyAnnotatedEnd",
                "and", optionValues, optionValues.get(optionValues.size() - 2));
        options.addLabel("inclusive");
        options.endAlignHorizontally();
    }

    /**
     * One option per entry of BiologicsConstants.frameworkCdrOrderWithConstant, using the name as
     * both value and label, so indexOf on the selected name finds its position later.
     */
    private static List<Options.OptionValue> defaultOptionValues() {
        List<Options.OptionValue> values = new ArrayList<>();
        for (String name : BiologicsConstants.frameworkCdrOrderWithConstant) {
            values.add(new Options.OptionValue(name, name));
        }
        return values;
    }

    /**
     * Validates the start/end selection against the chain context.
     * Unless the chain has multiple chains in the same sequence joined by a linker,
     * the end region must not come before the start region.
     */
    public String validate(BiologicsChain chain) {
        // Only a sequence with several chains and a linker skips the order check; a null return
        // means the selection is accepted.
        boolean isMultiDirection = chain.isMultipleChainsInSameSequence() && chain.hasLinker();
        if (!isMultiDirection && isOrderInverted()) {
            return "The options you selected aren't valid. The second fully annotated region (" +
                    endOption.getValue().getName() + ") must not be before the first one (" +
                    startOption.getValue().getName() + ")";
        }
        return null;
    }

    /**
     * Compares the list positions of the two selected names, e.g. start at index 3 and end at
     * index 1 is inverted. A name missing from the list throws IllegalStateException.
     */
    private boolean isOrderInverted() {
        int startIndex = BiologicsConstants.frameworkCdrOrderWithConstant.indexOf(getStartName());
        int endIndex = BiologicsConstants.frameworkCdrOrderWithConstant.indexOf(getEndName());
        if (startIndex < 0 || endIndex < 0)
            throw new IllegalStateException();
        return endIndex < startIndex;
    }

    /**
     * Joins the two selected names with an arrow, e.g. start A and end C give "A -> C".
     */
    public String describe() {
        return startOption.getValue().getName() + " -> " + endOption.getValue().getName();
    }

    /**
     * Sets the start box, then the end box; the pair is not checked against each other here, so
     * validate must be called to catch an inverted order.
     */
    public void setSelection(String startName, String endName) {
        options.setStringValueOrCrash(startOption.getName(), startName);
        options.setStringValueOrCrash(endOption.getName(), endName);
    }

    public String getStartName() {
        return startOption.getValue().getName();
    }

    public String getEndName() {
        return endOption.getValue().getName();
    }

    /**
     * Result of looking for the fully annotated region; {@link #EMPTY} when none was found.
     */
    public static class ChainPairResult {
        /**
         * Fields are package-visible and final; interval and orientation describe the span found,
         * and the three booleans carry the check results.
         */
        final boolean frameOk;
        final boolean noStopCodon;
        final boolean complete;
        final SequenceAnnotationInterval interval;
        final TwoChainsInSameChainOrientation orientation;

        public ChainPairResult(boolean frameOk, boolean noStopCodon, boolean complete,
                                    SequenceAnnotationInterval interval,
                                    TwoChainsInSameChainOrientation orientation) {
            this.frameOk = frameOk;
            this.noStopCodon = noStopCodon;
            this.complete = complete;
            this.interval = interval;
            this.orientation = orientation;
        }

        /**
         * Shared sentinel for every failed search: all flags false, no interval, SameDirection.
         */
        public static final ChainPairResult EMPTY =
                new ChainPairResult(false, false, false, null, TwoChainsInSameChainOrientation.SameDirection);
    }

    /**
     * Groups annotations by their biologics chain identity.
     */
    private List<List<SequenceAnnotation>> groupByChain(List<SequenceAnnotation> annotations) {
        // LinkedHashMap keeps the groups in the order each chain key is first met. Annotations
        // with no chain key are dropped, so the group count can fall below numChains and
        // findRegionPair then returns EMPTY.
        Map<ChainKey, List<SequenceAnnotation>> grouped = new LinkedHashMap<>();
        for (SequenceAnnotation sa : annotations) {
            ChainKey bc = AnnotationBuilder.getBiologicsChain(sa, true);
            if (bc != null) {
                grouped.computeIfAbsent(bc, k -> new ArrayList<>()).add(sa);
            }
        }
        return new ArrayList<>(grouped.values());
    }

    /**
     * Finds the region between the selected start and end regions and checks
     * whether it is in frame and free of stop codons.
     */
    public ChainPairResult findRegionPair(List<SequenceAnnotation> annotations, int numChains, boolean nucleotide,
                                                   String sourceSequence, SequenceTranslator translator, boolean isSingleRegion,
                                                   boolean sequential) {
        // Only the template region is checked
        if (isSingleRegion)
            return findSingleRegion(annotations, nucleotide, sourceSequence, translator);

        List<List<SequenceAnnotation>> annotationsByChain;
        int requiredChainsWithCompleteAnnotations;
        // Sequential mode treats all annotations as one group that must contain numChains distinct
        // chain keys; otherwise each group is one chain, and the group count must equal numChains,
        // e.g. numChains 2 with three groups gives EMPTY.
        if (sequential) {
            annotationsByChain = List.of(annotations);
            requiredChainsWithCompleteAnnotations = numChains;  // Every chain must have annotations in the selected region
        } else {
            annotationsByChain = groupByChain(annotations);
            if (annotationsByChain.size() != numChains) {
                return ChainPairResult.EMPTY;
            }
            requiredChainsWithCompleteAnnotations = 1;  // Each group holds a single chain
        }

        // Running extremes across groups; the two direction flags remember which kind of group set
        // each extreme and decide the orientation after the loop.
        int minBoundaryMin = Integer.MAX_VALUE;
        int maxBoundaryMax = Integer.MIN_VALUE;
        boolean minBoundaryLeftDirected = false;
        boolean maxBoundaryLeftDirected = false;
        // One FlagPair serves every group and section, so a problem found anywhere clears the flag
        // for the whole result.
        FlagPair flags = new FlagPair();

        for (List<SequenceAnnotation> chainAnnotations : annotationsByChain) {
            String fullyAnnotatedStart = startOption.getValue().getName();
            String fullyAnnotatedEnd = endOption.getValue().getName();

            int boundaryMin = Integer.MAX_VALUE;
            int boundaryMax = Integer.MIN_VALUE;
            // Annotations with an empty region name take no part in the search.
            List<SequenceAnnotation> namedAnnotations = chainAnnotations.stream()
                    .filter(ann -> !AnnotationBuilder.getRegionName(ann).isEmpty())
                    .collect(Collectors.toList());
            // The whole group's direction comes from its first named annotation; a group with none
            // counts as right directed.
            boolean setIsSingleChainLeftDirected = !namedAnnotations.isEmpty() &&
                    namedAnnotations.get(0).getInterval().getDirection().isDirectedLeft();
            // Sequential mode holds all chains in one group, so a left-directed group there stops
            // the search with an exception.
            if (setIsSingleChainLeftDirected && sequential) {
                throw new UnsupportedOperationException("Chains in opposite directions (which is the only time an annotation should be left directed) with a linker isn't supported");
            }
            // Only complete annotations set a boundary. boundaryMin takes the lowest start of the
            // start region and boundaryMax the highest end of the end region, swapped on a
            // left-directed group; with start regions at 10..40 and 200..230 the outermost, 10,
            // wins.
            for (SequenceAnnotation annotation : namedAnnotations) {
                if (isCompleteAnnotation(annotation)) {
                    String regionName = AnnotationBuilder.getRegionName(annotation);
                    if (regionName.equals(fullyAnnotatedStart)) {
                        if (setIsSingleChainLeftDirected) {
                            // On a left-directed chain the start region is at the higher end
                            boundaryMax = Math.max(boundaryMax, annotation.getInterval().getMaximumIndex());
                        } else {
                            boundaryMin = Math.min(boundaryMin, annotation.getInterval().getMinimumIndex());
                        }
                    }
                    if (regionName.equals(fullyAnnotatedEnd)) {
                        if (setIsSingleChainLeftDirected) {
                            // and the end region at the lower end
                             boundaryMin = Math.min(boundaryMin, annotation.getInterval().getMinimumIndex());
                        } else {
                             boundaryMax = Math.max(boundaryMax, annotation.getInterval().getMaximumIndex());
                        }
                    }
                }
            }

            // Also catches a missing start or end region, because that bound stays at its initial
            // extreme, e.g. boundaryMin at Integer.MAX_VALUE is above any boundaryMax.
            if (boundaryMin > boundaryMax) {
                // No valid region between the start and end annotations
                return ChainPairResult.EMPTY;
            }

            // Every annotation inside [boundaryMin, boundaryMax] must be complete;
            // collect the chains that have annotations inside it.
            Set<String> chainSetsSeen = new HashSet<>();
            // Only single-interval annotations lying wholly inside the bounds are checked; one
            // that crosses a bound is ignored here.
            for (SequenceAnnotation ann : namedAnnotations) {
                if (ann.getNumberOfIntervals() == 1 &&
                        ann.getInterval().getMinimumIndex() >= boundaryMin &&
                        ann.getInterval().getMaximumIndex() <= boundaryMax) {
                    if (!isCompleteAnnotation(ann)) {
                        return ChainPairResult.EMPTY;
                    }
                    // When nucleotide is false, an annotation whose length is not a multiple of
                    // three clears both flags unless its Region qualifier is C-REGION, e.g. length
                    // 100 leaves remainder 1.
                    if (ann.getInterval().getLength() % 3 != 0 && !nucleotide && !ann.getQualifierValue("Region").equals("C-REGION")) {
                        flags.frameOk = false;
                        flags.noStopCodon = false;
                    }
                    // The key joins the Chain Name and Chain qualifiers, so different chains
                    // within one group are counted apart.
                    chainSetsSeen.add(chainKey(ann));
                }
            }
            // E.g. sequential with numChains 2 but a single chain key inside the span returns
            // EMPTY.
            if (chainSetsSeen.size() < requiredChainsWithCompleteAnnotations) {
                return ChainPairResult.EMPTY;
            }

            // Check the span of each chain within the region separately
            for (String chainSet : chainSetsSeen) {
                // Each chain's section runs from the lowest start to the highest end of its
                // annotations inside the span, so sequence lying between two chains' sections is
                // not scanned.
                int chainSectionMin = Integer.MAX_VALUE;
                int chainSectionMax = Integer.MIN_VALUE;
                for (SequenceAnnotation ann : namedAnnotations) {
                    if (ann.getNumberOfIntervals() == 1 &&
                            ann.getInterval().getMinimumIndex() >= boundaryMin &&
                            ann.getInterval().getMaximumIndex() <= boundaryMax &&
                            chainSet.equals(chainKey(ann))) {
                        chainSectionMin = Math.min(chainSectionMin, ann.getInterval().getMinimumIndex());
                        chainSectionMax = Math.max(chainSectionMax, ann.getInterval().getMaximumIndex());
                    }
                }
                // Every section of the group is read in the group's direction, reverse
                // complemented when left directed.
                scanRegion(nucleotide, sourceSequence, translator, flags, chainSectionMin, chainSectionMax, setIsSingleChainLeftDirected);
            }

            // Widens the overall span to include this group, recording the direction of the group
            // that supplied each end.
            if (boundaryMin < minBoundaryMin) {
                minBoundaryMin = boundaryMin;
                minBoundaryLeftDirected = setIsSingleChainLeftDirected;
            }
            if (boundaryMax > maxBoundaryMax) {
                maxBoundaryMax = boundaryMax;
                maxBoundaryLeftDirected = setIsSingleChainLeftDirected;
            }
        }

        SequenceAnnotationInterval tileInterval = new SequenceAnnotationInterval(minBoundaryMin, maxBoundaryMax);
        TwoChainsInSameChainOrientation orientation;
        // A left-directed group at the low end with a right-directed one at the high end gives
        // OutwardFacing, the reverse gives InwardFacing, and no left-directed end gives
        // SameDirection; both ends left directed throws, with the groups in the message.
        if (minBoundaryLeftDirected && !maxBoundaryLeftDirected) {
            orientation = TwoChainsInSameChainOrientation.OutwardFacing;
        } else if (maxBoundaryLeftDirected && !minBoundaryLeftDirected) {
            orientation = TwoChainsInSameChainOrientation.InwardFacing;
        } else {
            if (minBoundaryLeftDirected || maxBoundaryLeftDirected)
                throw new IllegalStateException("Annotations=" + annotationsByChain);
            orientation = TwoChainsInSameChainOrientation.SameDirection;
        }

        return new ChainPairResult(true, flags.frameOk, flags.noStopCodon, tileInterval, orientation);
    }

    /**
     * Checks {@code sourceSequence[start..end]} (1-based, inclusive), reverse
     * complemented when left directed, for its frame and for stop codons, and
     * clears the flags accordingly.
     */
    private static void scanRegion(boolean nucleotide, String sourceSequence, SequenceTranslator translator,
            FlagPair flags, int start, int end, boolean setIsSingleChainLeftDirected) {
        // Converts 1-based inclusive positions to a substring: start 4 and end 9 take indices
        // 3..8, six characters.
        String sourceBp = sourceSequence.substring(start - 1, end);
        if (setIsSingleChainLeftDirected) {
            sourceBp = SequenceUtilities.reverseComplement(sourceBp).toString();
        }

        // The length test runs only when nucleotide is false, e.g. a 7-character section has
        // remainder 1 and clears both flags.
        if (!nucleotide && sourceBp.length() % 3 != 0) {
            flags.frameOk = false;
            flags.noStopCodon = false;
        }
        // With nucleotide set the text is searched as it is; otherwise it is translated first, and
        // any "*" clears noStopCodon.
        String regionAa = nucleotide ? sourceBp : translator.translate(sourceBp, null, false);
        if (regionAa.contains("*")) {
            flags.noStopCodon = false;
        }
    }

    /**
     * Both flags start true and are only ever cleared, so the first failure holds through all
     * later scans.
     */
    private static class FlagPair {
        boolean frameOk = true;
        boolean noStopCodon = true;
    }

    /**
     * The template region must exist, have one interval and be untruncated at both ends, otherwise
     * EMPTY; its interval is scanned forward, never reverse complemented.
     */
    private ChainPairResult findSingleRegion(List<SequenceAnnotation> annotations, boolean nucleotide,
            String sourceSequence, SequenceTranslator translator) {
        SequenceAnnotation template = AnnotationBuilder.findTemplateRegion(annotations);
        if (template == null || template.getNumberOfIntervals() != 1)
            return ChainPairResult.EMPTY;
        SequenceAnnotationInterval interval = template.getInterval();
        if (interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex())
            return ChainPairResult.EMPTY;

        FlagPair flags = new FlagPair();
        scanRegion(nucleotide, sourceSequence, translator, flags,
                interval.getMinimumIndex(), interval.getMaximumIndex(), false);
        return new ChainPairResult(true, flags.frameOk, flags.noStopCodon, interval,
                TwoChainsInSameChainOrientation.SameDirection);
    }

    /**
     * Joins the Chain Name and Chain qualifiers with a hyphen, e.g. name n and chain c give "n-c".
     */
    private static String chainKey(SequenceAnnotation annotation) {
        String chain = annotation.getQualifierValue("Chain");
        return annotation.getQualifierValue("Chain Name") + "-" + chain;
    }

    /**
     * An annotation is complete when it has a single interval that is not
     * truncated at its end, nor at its start unless it is the constant region.
     */
    private static boolean isCompleteAnnotation(SequenceAnnotation ann) {
        // E.g. a Constant Region cut off at its start still counts, but any region cut off at its
        // end does not.
        String regionName = AnnotationBuilder.getRegionName(ann);
        return ann.getNumberOfIntervals() == 1 && (!ann.getInterval().isTruncatedAtMinimumIndex() || regionName.equals("Constant Region")) && !ann.getInterval().isTruncatedAtMaximumIndex();
    }
}
