package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.util.Either;
import com.nordedex.plugins.luma.util.Failure;
import com.nordedex.plugins.luma.util.Success;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.MaybeBoolean;

/** Shared geometry for extracting predicted-product regions from annotations. */
public final class RegionGeometry {

    public static final String TYPE_PREFIX = "_type_";
    public static final String NAME_PREFIX = "_name_";

    static final String QUALIFIER_SUBTYPE = "Subtype";
    static final String SUBTYPE_PRODUCT = "product";

    private static final String STOP_CODON_NAME = "_stop_codon";
    /** Fewest bases that can encode a single residue (one codon). */
    private static final int MINIMUM_PRODUCT_RESIDUES = 3;
    /** Starting stop-codon search window when walking past the product. */
    private static final int INITIAL_STOP_CODON_SEARCH_NUM_BASES = 900;

    private RegionGeometry() {}

    /**
     * codon_start is one-based, and -1 means it is unset. Both unset and 1 give offset 0, and 3
     * gives offset 2.
     */
    private static int codonStartOffset(SequenceAnnotation annotation) {
        int codonStart = annotation.getCodonStart(); // one-based
        return (codonStart == -1) ? 0 : codonStart - 1;
    }

    /** A real protein needs at least one residue; shorter products cannot be translated, so report why. */
    private static Either<String, SequenceAnnotationInterval> requireTranslatableProduct(
            SequenceAnnotationInterval productInterval) {
        int productIntervalLength = productInterval.getLength();
        if (productIntervalLength >= MINIMUM_PRODUCT_RESIDUES) {
            return Either.success(productInterval);
        }
        return Either.failure(
                "Predicted product at %d..%d is only %d base%s long, which is shorter than a single codon and cannot be translated".formatted(
                        productInterval.getMinimumIndex(), productInterval.getMaximumIndex(),
                        productIntervalLength, productIntervalLength == 1 ? "" : "s"));
    }

    /**
     * Why an already-resolved product cannot be translated (too short, or an immediate stop codon), or `null` if it is fine.
     *
     * @param annotationName Named inline (e.g. {@code for "gene"}) in the messages, or {@code null} to omit.
     */
    @Nullable
    private static String untranslatableProductReason(StopCodonSearch stopSearch, @Nullable String annotationName) {
        int codingLength = stopSearch.codingLength();
        String subject = annotationName == null ? "" : " for \"%s\"".formatted(annotationName);
        if (codingLength < MINIMUM_PRODUCT_RESIDUES) {
            return ("Predicted product%s is only %d base%s long, which is shorter than a single codon "
                    + "and cannot be translated.").formatted(
                    subject, codingLength, codingLength == 1 ? "" : "s");
        }
        // A stop at offset 0 means the first codon is a stop, which leaves no residues to
        // translate.
        if (stopSearch.stopCodonStart() == 0) {
            return "Predicted product%s has no residues (immediate stop codon).".formatted(subject);
        }
        return null;
    }

    /** A stop codon before the last full codon terminated the protein early. */
    private static boolean isEarlyTermination(int stopCodonStart, int codingLength) {
        // Only a stop that begins before the last full codon counts as early. With 300 coding
        // bases the last codon starts at 297, so a stop at 297 is the normal end, while a stop at
        // 294 or earlier is early termination. A value of -1, meaning no stop was found, is never
        // early.
        return stopCodonStart >= 0 && stopCodonStart < (codingLength / MINIMUM_PRODUCT_RESIDUES - 1) * MINIMUM_PRODUCT_RESIDUES;
    }

    /**
     * Checks a whole-annotation product for emptiness, truncation, inconsistent interval directions, and too-short a reading
     * window after the `codon_start` trim.
     *
     * @return The reason it is untranslatable, or `null` if it is fine.
     */
    @Nullable
    private static String validateWholeAnnotationProduct(SequenceAnnotation annotation, int sequenceLength,
            boolean isCircular) {
        // has intervals; not marked Truncate; within the bounds of a linear sequence
        if (!notTruncatedOrEmpty(annotation, sequenceLength, isCircular)) {
            return "Marked as truncated, has no intervals"
                    + (isCircular ? "" : " or extends beyond the bounds of a linear sequence");
        }

        int codonStartOffset = codonStartOffset(annotation);
        EffectiveSpan effectiveSpan = getEffectiveSpan(annotation, sequenceLength, isCircular);
        // Strand ambiguity is reported before the length check, so an annotation with mixed
        // directions gets its direction reason rather than a length message.
        if (effectiveSpan instanceof InconsistentEffectiveSpan(SequenceAnnotationInterval ignored,
                String inconsistentReason)) {
            return inconsistentReason;
        }

        // The base count is the sum of all interval lengths minus the codon_start offset. It can
        // go negative when the offset is larger than the annotation, so the reported count is
        // clamped to 0 below.
        int codingBases = annotation.getIntervals().stream()
                .mapToInt(SequenceAnnotationInterval::getLength)
                .sum() - codonStartOffset;
        if (codingBases < MINIMUM_PRODUCT_RESIDUES) {
            SequenceAnnotationInterval span = effectiveSpan.interval();
            int reportedBases = Math.max(codingBases, 0);
            return ("Predicted product at %d..%d is only %d base%s long, which is shorter than a single codon "
                    + "and cannot be translated").formatted(span.getMinimumIndex(), span.getMaximumIndex(),
                    reportedBases, reportedBases == 1 ? "" : "s");
        }

        return null;
    }

    private static GeneticCode resolveGeneticCode(
            @Nullable GeneticCode overrideGeneticCode,
            @Nullable GeneticCode defaultGeneticCode) {
        return overrideGeneticCode != null ? overrideGeneticCode
                : defaultGeneticCode != null ? defaultGeneticCode
                        : GeneticCode.UNIVERSAL;
    }

    /**
     * Resolves the region from the first occurrence of the annotation named by `fromSelector` (same selector format as
     * {@link #regionBetweenTwoAnnotations}) through the first in-frame stop codon downstream, walking in the annotation's
     * reading direction.
     *
     * <p>Picks candidates by `fromSelector`, resolves the genetic code, and builds the region.
     */
    static Either<String, AnnotationToStopCodonRegion> regionToStopCodon(
            SequenceDocument sequence,
            @Nullable GeneticCode overrideGeneticCode,
            @Nullable GeneticCode defaultGeneticCode,
            String fromSelector,
            String fromSelectorDescription,
            boolean fromMeasuredFromStart) {

        int sequenceLength = sequence.getSequenceLength();
        boolean isCircular = sequence.isCircular();

        List<AnnotationAndEffectiveSpan> fromCandidates =
                findCandidates(sequence, fromSelector, sequenceLength, isCircular);
        if (fromCandidates.isEmpty()) {
            return Either.failure("No annotations found%s (the \"From\" annotation)".formatted(fromSelectorDescription));
        }

        GeneticCode geneticCode = resolveGeneticCode(overrideGeneticCode, defaultGeneticCode);

        return regionToStopCodon(fromCandidates, sequence, geneticCode, fromMeasuredFromStart,
                sequenceLength, isCircular);
    }

    /**
     * Resolves a region between a "from" position and a "to" position, as selected by `fromSelector`/`toSelector` (an
     * annotation type, `{@value #TYPE_PREFIX}…`, or `{@value #NAME_PREFIX}…`). Whether each position is measured from the
     * start or the end of its annotation comes from the corresponding Boolean.
     *
     * <p>When start → end selects the same annotation for both positions, the whole annotation is used as the product.
     *
     * @param sequence                 The sequence being extracted for products (full sequence; may be circular).
     * @param overrideGeneticCode      Genetic code set by the user to override its annotation, if set.
     * @param fromSelector             Selector for the "From" annotation.
     * @param fromSelectorDescription  Human-readable form of `fromSelector` (e.g. {@code for "gene"}),
     *                                 shown in no-results messages
     * @param fromMeasuredFromStart    Measure from the start of the "From" annotation, else from its end.
     * @param toMeasuredFromStart      Measure from the start of the "To" annotation, else from its end.
     * @return The extraction region, or a descriptive failure (e.g. overlapping positions, conflicting strands, or ambiguous tied occurrences).
     */
    static Either<String, ? extends ExtractedRegion> regionBetweenTwoAnnotations(
            SequenceDocument sequence,
            @Nullable GeneticCode overrideGeneticCode,
            @Nullable GeneticCode defaultGeneticCode,
            String fromSelector,
            String fromSelectorDescription,
            boolean fromMeasuredFromStart,
            String toSelector,
            String toSelectorDescription,
            boolean toMeasuredFromStart) {

        int sequenceLength = sequence.getSequenceLength();
        boolean isCircular = sequence.isCircular();

        List<AnnotationAndEffectiveSpan> fromCandidates =
                findCandidates(sequence, fromSelector, sequenceLength, isCircular);
        if (fromCandidates.isEmpty()) {
            return Either.failure("No annotations found%s (the \"From\" annotation)".formatted(fromSelectorDescription));
        }
        List<AnnotationAndEffectiveSpan> toCandidates =
                findCandidates(sequence, toSelector, sequenceLength, isCircular);
        if (toCandidates.isEmpty()) {
            return Either.failure("No annotations found%s (the \"To\" annotation)".formatted(toSelectorDescription));
        }

        return regionBetweenTwoAnnotations(sequence, overrideGeneticCode, defaultGeneticCode,
                fromCandidates, toCandidates, fromMeasuredFromStart, toMeasuredFromStart,
                sequenceLength, isCircular);
    }

    /** Candidates matching `selector` for annotations complete enough to bound an extraction. */
    private static List<AnnotationAndEffectiveSpan> findCandidates(SequenceDocument sequence, String selector,
            int sequenceLength, boolean isCircular) {
        // Track annotations are included alongside sequence annotations, unlike
        // detectProductAnnotations, which reads sequence annotations only.
        List<SequenceAnnotation> annotations = StreamSupport
                .stream(SequenceUtilities.getSequenceAndTrackAnnotations(sequence).spliterator(), false)
                .filter(LumaUtils::isValidRegionExtractionAnnotation)
                .toList();

        return annotations.stream()
                .filter(annotationSelectorPredicate(selector))
                .filter((SequenceAnnotation annotation) -> notTruncatedOrEmpty(annotation, sequenceLength, isCircular))
                .map((SequenceAnnotation annotation) ->
                        new AnnotationAndEffectiveSpan(annotation, getEffectiveSpan(annotation, sequenceLength, isCircular)))
                .toList();
    }

    private static Either<String, AnnotationToStopCodonRegion> regionToStopCodon(
            List<AnnotationAndEffectiveSpan> fromCandidates,
            SequenceDocument sequence,
            GeneticCode geneticCode,
            boolean fromMeasuredFromStart,
            int sequenceLength,
            boolean isCircular) {

        StrictDirection directionIfUndirected = StrictDirection.FORWARD;
        Either<String, AnnotationAndEffectiveSpan> firstOccurrence =
                getFirstOccurrence(fromCandidates, directionIfUndirected, fromMeasuredFromStart, sequenceLength, isCircular);
        return firstOccurrence.flatMap((AnnotationAndEffectiveSpan annotation) -> {
            // When measured from its start, the whole annotation is read from its codon_start, and
            // the search is allowed to run past its last interval. A missing stop is then reported
            // here, because this mode needs a stop to end the region.
            if (fromMeasuredFromStart) {
                return RegionGeometry
                        .predictedProductFromAnnotation(sequence, annotation.annotation(), geneticCode, true)
                        .flatMap((PredictedProduct product) -> {
                            if (product.productIntervalsWithStopCodon() == null) {
                                return Either.failure("Could not find stop codon following \"%s\"".formatted(
                                        annotation.annotation().getName()));
                            }
                            return Either.success(new AnnotationToStopCodonRegion(annotation.annotation(), product));
                        });
            }

            SequenceAnnotationInterval spanInterval = annotation.effectiveSpan().interval();
            Direction spanDirection = spanInterval.getDirection();
            StrictDirection direction = spanDirection == Direction.none
                    ? directionIfUndirected
                    : StrictDirection.from(spanDirection);
            // to0Based is the first base past the annotation's 3' end in the reading direction.
            // For forward reading, getTo() = 100 gives index 100, which is base 101 in one-based
            // terms. For reverse reading, getTo() = 50 gives index 48, which is base 49.
            int to0Based = spanInterval.getTo() + direction.advance(1) - 1;
            Integer nonFullStopCodon =
                    findNextInFrameStop(sequence.getCharSequence(), to0Based, direction, geneticCode, isCircular);
            if (nonFullStopCodon == null) {
                return Either.failure(
                        "Could not find stop codon following \"%s\"".formatted(annotation.annotation().getName()));
            }
            // A stop found at the very first codon past the annotation leaves nothing to extract
            // between the annotation and the stop.
            if (nonFullStopCodon == to0Based) {
                return Either.failure("Predicted product has no residues (immediate stop codon)");
            }

            // The product ends one base before the stop, and the version that includes the stop
            // ends two bases past the stop's first base. On reverse reading both advances are
            // negative, so these intervals have from > to.
            int indexBeforeStopCodon0Based = nonFullStopCodon + direction.advance(-1);
            SequenceAnnotationInterval extractionInterval =
                    new SequenceAnnotationInterval(to0Based + 1, indexBeforeStopCodon0Based + 1);
            int lastIndexOfStopCodon0Based = nonFullStopCodon + direction.advance(2);
            SequenceAnnotationInterval extractionIntervalWithStopCodon =
                    new SequenceAnnotationInterval(to0Based + 1, lastIndexOfStopCodon0Based + 1);
            // On a circular sequence the walk can run past either end of the coordinate range, so
            // both intervals are brought back into range.
            if (isCircular) {
                extractionInterval = LumaUtils.normalizeAgainstCircularSequence(extractionInterval, sequenceLength);
                extractionIntervalWithStopCodon =
                        LumaUtils.normalizeAgainstCircularSequence(extractionIntervalWithStopCodon, sequenceLength);
            }
            PredictedProduct product = new PredictedProduct(sequence, List.of(extractionInterval),
                    List.of(extractionIntervalWithStopCodon), geneticCode, false, false, true);
            return Either.success(new AnnotationToStopCodonRegion(annotation.annotation(), product));
        });
    }

    /** First full stop codon at or downstream of `startIndex`, stepping by codons; `null` if none exists in-frame. */
    @Nullable
    private static Integer findNextInFrameStop(CharSequence dna, int startIndex, StrictDirection direction,
            GeneticCode code, boolean isCircular) {
        int length = dna.length();
        int codonStep = direction.advance(3);
        // A circular search is capped at about one lap of codons: (length + 2) / 3, for example 34
        // codons for 100 bases. This stops an infinite loop when there is no stop codon. A linear
        // search instead ends when it runs off either end of the sequence.
        int maxCodons = isCircular ? (length + 2) / MINIMUM_PRODUCT_RESIDUES : Integer.MAX_VALUE;
        int fromBase = startIndex;
        for (int codonNumber = 0; codonNumber < maxCodons; codonNumber++, fromBase += codonStep) {
            // Codons are always read in forward coordinates from their lowest base. For reverse
            // reading that base is fromBase - 2, and the triplet is reverse-complemented further
            // down.
            int lowestForwardBase = Math.min(fromBase, fromBase + direction.advance(2));

            String triplet;
            if (isCircular) {
                char[] bases = new char[MINIMUM_PRODUCT_RESIDUES];
                for (int k = 0; k < MINIMUM_PRODUCT_RESIDUES; k++) {
                    // floorMod wraps indices that are negative or past the end, so a codon can
                    // straddle the origin of a circular sequence.
                    bases[k] = dna.charAt(Math.floorMod(lowestForwardBase + k, length));
                }
                triplet = new String(bases);
            } else {
                if (lowestForwardBase < 0 || lowestForwardBase + MINIMUM_PRODUCT_RESIDUES > length) {
                    return null;
                }
                triplet = dna.subSequence(lowestForwardBase, lowestForwardBase + MINIMUM_PRODUCT_RESIDUES).toString();
            }
            if (direction == StrictDirection.REVERSE) {
                triplet = SequenceUtilities.reverseComplementAsDna(triplet).toString();
            }
            // isStopCodonString returns a MaybeBoolean, and only True counts as a stop. Ambiguous
            // results such as codons containing N are treated as non-stops.
            if (code.isStopCodonString(triplet) == jebl.util.MaybeBoolean.True) {
                return fromBase;
            }
        }
        return null;
    }

    /**
     * Finds the "From"/"To" occurrences, checks their strands agree, and builds the extraction region.
     *
     * <p>When the From and To positions are the start and end of the same annotation, the whole annotation is used.
     * Otherwise the region is translated from the extraction interval, failing if it is too short to translate.
     */
    private static Either<String, ? extends ExtractedRegion> regionBetweenTwoAnnotations(
            SequenceDocument sequence,
            @Nullable GeneticCode overrideGeneticCode,
            @Nullable GeneticCode defaultGeneticCode,
            List<AnnotationAndEffectiveSpan> fromCandidates,
            List<AnnotationAndEffectiveSpan> toCandidates,
            boolean fromMeasuredFromStart,
            boolean toMeasuredFromStart,
            int sequenceLength,
            boolean isCircular) {

        Either<String, RegionCandidate> maybeBestCandidate = findBestRegion(
                fromCandidates, toCandidates,
                fromMeasuredFromStart, toMeasuredFromStart,
                sequenceLength, isCircular);
        if (maybeBestCandidate instanceof Failure(String error)) {
            return Either.failure(error);
        }
        RegionCandidate bestCandidate = (RegionCandidate) ((Success) maybeBestCandidate).result();

        SequenceAnnotation fromAnnotation = bestCandidate.fromAnnotation().annotation();
        SequenceAnnotation toAnnotation = bestCandidate.toAnnotation().annotation();

        // Start-of-From through end-of-To on the same annotation object is handled as the whole
        // annotation. That path uses the annotation's own genetic code and its own intervals, not
        // just the spanned range.
        if (fromMeasuredFromStart && !toMeasuredFromStart && (fromAnnotation == toAnnotation)) {
            return regionFromWholeAnnotation(sequence,
                    fromAnnotation,
                    overrideGeneticCode,
                    defaultGeneticCode);
        }

        GeneticCode geneticCode = resolveGeneticCode(overrideGeneticCode, defaultGeneticCode);

        // Resolve offset for first-codon skip only when the From position carries a reading
        // offset (codon_start > 1); annotation-boundary candidates have no codon_start applied.
        int codonStartOffset = fromMeasuredFromStart
                ? codonStartOffset(bestCandidate.fromAnnotation().annotation()) : 0;
        boolean firstCodonSkipped = fromMeasuredFromStart && codonStartOffset != 0;
        // Name reported when the product cannot be translated
        String nameForWarning = fromMeasuredFromStart ? fromAnnotation.getName() : null;

        // The length check runs before the stop search, so a region shorter than one codon fails
        // with its coordinates rather than reaching findFirstStop.
        return bestCandidate
                .getExtractionInterval(fromMeasuredFromStart, toMeasuredFromStart,
                        isCircular, sequenceLength, codonStartOffset)
                // Do not construct a "product" that is too short to translate
                .flatMap(RegionGeometry::requireTranslatableProduct)
                .flatMap(interval -> predictedProductFromInterval(
                        sequence, interval, geneticCode, firstCodonSkipped, nameForWarning))
                .map(product ->
                        new BetweenTwoAnnotationsRegion(fromAnnotation, toAnnotation, product));
    }

    /** Per-annotation results for each
     * {@code Subtype=product} CDS (`one entry per annotation`) */
    public static List<Either<String, WholeAnnotationRegion>> regionsFromWholeAnnotations(
            SequenceDocument sequence,
            @Nullable
            GeneticCode defaultGeneticCode) {
        List<SequenceAnnotation> cdsAnnotations = detectProductAnnotations(sequence);
        List<Either<String, WholeAnnotationRegion>> resultsForSequence = new ArrayList<>();
        for (SequenceAnnotation cdsAnnotation : cdsAnnotations) {
            // No override, so the annotation's own genetic code takes precedence over the default
            Either<String, WholeAnnotationRegion> maybeRegion =
                    regionFromWholeAnnotation(sequence, cdsAnnotation, null, defaultGeneticCode);
            resultsForSequence.add(maybeRegion);
        }
        return resultsForSequence;
    }

    /** All {@link SequenceAnnotation} objects in `sequence` that are {@code Type=CDS}, {@code Subtype=product} */
    public static List<SequenceAnnotation> detectProductAnnotations(
            SequenceDocument sequence) {
        List<SequenceAnnotation> matches = new ArrayList<>();
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            // Type is matched exactly, but the Subtype qualifier is matched case-insensitively. A
            // missing qualifier never matches.
            if (!"CDS".equals(annotation.getType())) {
                continue;
            }
            if (!SUBTYPE_PRODUCT.equalsIgnoreCase(annotation.getQualifierValue(QUALIFIER_SUBTYPE))) {
                continue;
            }
            matches.add(annotation);
        }
        return matches;
    }

    /**
     * Builds a whole-annotation extraction from a user-selected product {@link SequenceAnnotation}
     *
     * @param source               Full source sequence for the annotation; may be circular.
     * @param annotation           The {@code Type=CDS Subtype=product} annotation to treat as a whole product.
     * @param overrideGeneticCode  Genetic code set by the user to override the annotation's, if set.
     * @param defaultGeneticCode   Default genetic code used when neither an override nor the annotation supplies one, if set.
     * @return The resolved region, or a descriptive failure message naming the annotation.
     */
    public static Either<String, WholeAnnotationRegion> regionFromWholeAnnotation(
            SequenceDocument source, SequenceAnnotation annotation,
            @Nullable GeneticCode overrideGeneticCode,
            @Nullable GeneticCode defaultGeneticCode) {
        int sequenceLength = source.getSequenceLength();
        boolean isCircular = source.isCircular();

        if (RegionGeometry.validateWholeAnnotationProduct(annotation, sequenceLength, isCircular) instanceof String error) {
            return Either.failure("%s: %s".formatted(annotation.getName(), error));
        }

        // Precedence: user override, then the annotation's own genetic code, then the default
        GeneticCode annotationGeneticCode = SequenceExtractionUtilities.getGeneticCode(annotation);
        // This precedence differs from resolveGeneticCode, which skips the annotation's own code.
        // That is why the between-annotations path ignores the annotation's code.
        GeneticCode usedGeneticCode = overrideGeneticCode != null ? overrideGeneticCode
                : annotationGeneticCode != null ? annotationGeneticCode
                : defaultGeneticCode != null ? defaultGeneticCode
                        : GeneticCode.UNIVERSAL;

        return predictedProductFromAnnotation(source, annotation, usedGeneticCode, false)
                .map(product -> new WholeAnnotationRegion(annotation, product));
    }

    /**
     * Whole-annotation product, clipped at the first in-frame stop codon of the annotation's reading window.
     *
     * @param source              Full source sequence for the annotation; may be circular.
     * @param annotation          The annotation to treat as a whole product.
     * @param geneticCode         The genetic code used to find stop codons for this product
     * @param searchPastLastInterval If true and the annotation has no stop codon, scans downstream of its last interval for one
     * @return Region from which the predicted product will be extracted
     */
    private static Either<String, PredictedProduct> predictedProductFromAnnotation(
            SequenceDocument source, SequenceAnnotation annotation,
            GeneticCode geneticCode,
            boolean searchPastLastInterval) {

        int translationFrame = codonStartOffset(annotation);
        boolean firstCodonSkipped = translationFrame != 0;
        // Dropping the codon_start offset bases makes frame 0 of the remaining intervals the first
        // base. findFirstStop requires this.
        List<SequenceAnnotationInterval> trimmedShiftedIntervals =
                dropLeadingPartialCodon(annotation.getIntervals(), translationFrame);
        if (trimmedShiftedIntervals.isEmpty()) {
            return Either.failure(("Predicted product for \"%s\" has no coding bases once its reading-phase "
                    + "(codon_start) offset is applied, ").formatted(annotation.getName())
                    + "so it is shorter than a single codon and cannot be translated.");
        }

        int sequenceLength = source.getSequenceLength();
        boolean isCircular = source.isCircular();

        // Early termination is judged against the trimmed annotation length, not the length of any
        // window extended past the annotation. A stop found downstream therefore never counts as
        // early.
        int trimmedIntervalsLength = trimmedShiftedIntervals.stream().mapToInt(SequenceAnnotationInterval::getLength).sum();
        StopCodonSearch stopSearch = findFirstStop(source, trimmedShiftedIntervals, geneticCode, searchPastLastInterval,
                sequenceLength, isCircular);

        String untranslatableReason = untranslatableProductReason(stopSearch, annotation.getName());
        if (untranslatableReason != null) {
            return Either.failure(untranslatableReason);
        }

        int stopCodonStart = stopSearch.stopCodonStart();
        List<SequenceAnnotationInterval> productIntervals = trimmedShiftedIntervals;
        List<SequenceAnnotationInterval> productIntervalsWithStopCodon = null;

        // When no stop is found (-1), the product keeps all the trimmed intervals, and the version
        // with the stop stays null. Callers in stop-codon mode treat that null as a failure.
        if (stopCodonStart >= 0) {
            productIntervals = clipToReadingLength(stopSearch.scanIntervals(), stopCodonStart);
            // The version with the stop keeps three more bases than the product, which covers the
            // stop codon itself.
            productIntervalsWithStopCodon = clipToReadingLength(stopSearch.scanIntervals(), stopCodonStart + MINIMUM_PRODUCT_RESIDUES);
            // Only normalize if the sequence itself is circular but not otherwise
            if (isCircular) {
                productIntervals = normalizeAll(productIntervals, sequenceLength);
                productIntervalsWithStopCodon = normalizeAll(productIntervalsWithStopCodon, sequenceLength);
            }
        }
        boolean earlyTermination = isEarlyTermination(stopCodonStart, trimmedIntervalsLength);

        return Either.success(new PredictedProduct(source, productIntervals, productIntervalsWithStopCodon, geneticCode,
                earlyTermination, firstCodonSkipped, true));
    }

    /** As {@link #predictedProductFromAnnotation}, but along a resolved interval instead of an annotation. */
    private static Either<String, PredictedProduct> predictedProductFromInterval(
            SequenceDocument sequence, SequenceAnnotationInterval interval, GeneticCode geneticCode,
            boolean firstCodonSkipped, @Nullable String annotationName) {

        int sequenceLength = sequence.getSequenceLength();
        boolean isCircular = sequence.isCircular();

        StopCodonSearch stopSearch = findFirstStop(sequence, List.of(interval), geneticCode, false,
                sequenceLength, isCircular);

        String untranslatableReason = untranslatableProductReason(stopSearch, annotationName);
        if (untranslatableReason != null) {
            return Either.failure(untranslatableReason);
        }

        int stopCodonStart = stopSearch.stopCodonStart();
        List<SequenceAnnotationInterval> productIntervals = List.of(interval);
        List<SequenceAnnotationInterval> productIntervalsWithStopCodon = null;
        if (stopCodonStart >= 0) {
            productIntervals = clipToReadingLength(List.of(interval), stopCodonStart);
            productIntervalsWithStopCodon = clipToReadingLength(List.of(interval), stopCodonStart + MINIMUM_PRODUCT_RESIDUES);
            if (isCircular) {
                productIntervals = normalizeAll(productIntervals, sequenceLength);
                productIntervalsWithStopCodon = normalizeAll(productIntervalsWithStopCodon, sequenceLength);
            }
        }
        boolean earlyTermination = isEarlyTermination(stopCodonStart, stopSearch.codingLength());

        return Either.success(new PredictedProduct(sequence, productIntervals, productIntervalsWithStopCodon, geneticCode,
                earlyTermination, firstCodonSkipped, false));
    }

    /**
     * Result of a stop-codon search over a coding window.
     *
     * <p>`scanIntervals` are the intervals that were searched (possibly extended past the last one), `codingLength` the
     * number of spliced bases searched, and `stopCodonStart` the offset of the first in-frame stop codon, or `-1` if none.
     */
    private record StopCodonSearch(List<SequenceAnnotationInterval> scanIntervals, int codingLength, int stopCodonStart) {}

    /**
     * Splices the coding exons of `source` and finds the first in-frame stop codon. If none is found and
     * `searchPastLastInterval` is set, the last exon is grown downstream (bounded by the sequence, doubling the window
     * each miss) until a stop codon is found or the bound is reached.
     *
     * <p>{@code exons} must already be the post-{@code codon_start}-shift reading window (frame 0 = first base).
     *
     * @param source                 the sequence to search
     * @param exons                  the reading-window intervals to find the first stop using
     * @param geneticCode            the genetic code used to test stops
     * @param searchPastLastInterval scan past the last exon when `true`, otherwise test for stops only within the exons
     * @param sequenceLength         total bases in `source`
     * @param isCircular             whether `source` is circular
     */
    private static StopCodonSearch findFirstStop(SequenceDocument source, List<SequenceAnnotationInterval> exons,
            GeneticCode geneticCode, boolean searchPastLastInterval, int sequenceLength, boolean isCircular) {
        String coding = splicedCoding(source, exons);
        // Only trust the search when the extracted bases match the intervals' total length
        boolean canReportPerExon = exons.stream().mapToInt(SequenceAnnotationInterval::getLength).sum() == coding.length();
        int stopCodonStart = canReportPerExon ? firstInFrameStopCodon(coding, geneticCode) : -1;
        StopCodonSearch stopCodonSearch = new StopCodonSearch(exons, coding.length(), stopCodonStart);

        if (stopCodonStart >= 0 || !searchPastLastInterval || !canReportPerExon) {
            return stopCodonSearch;
        }

        // Scan downstream of the last exon for a stop codon, starting small and growing on a miss
        int annotationCodingLength = exons.stream().mapToInt(SequenceAnnotationInterval::getLength).sum();
        // The downstream budget caps how far the last exon can grow. On a circular sequence it is
        // every base not already in the annotation, so the search never wraps back into the
        // annotation.
        int maxAdditionalBases = maxDownstreamBases(exons.getLast(), annotationCodingLength, sequenceLength,
                isCircular);
        if (maxAdditionalBases <= 0) {
            return stopCodonSearch;
        }
        // The window starts at up to 900 bases and doubles after each miss, up to the budget. With
        // a budget of 5000 the windows are 900, 1800, 3600 and then 5000.
        int window = Math.min(INITIAL_STOP_CODON_SEARCH_NUM_BASES, maxAdditionalBases);
        while (true) {
            List<SequenceAnnotationInterval> extended =
                    extendLastExon(exons, window, sequenceLength, isCircular);
            String extendedCoding = splicedCoding(source, extended);
            // Internal guard
            boolean extendedGuardHeld = extended.stream().mapToInt(SequenceAnnotationInterval::getLength).sum()
                    == extendedCoding.length();
            int extendedStop = extendedGuardHeld ? firstInFrameStopCodon(extendedCoding, geneticCode) : -1;
            if (extendedStop >= 0) {
                return new StopCodonSearch(extended, extendedCoding.length(), extendedStop);
            }           // window exhausted — no stop found; keep the original exons
            // The loop ends once a full-budget window misses. The result then falls back to the
            // unextended exons, so the product does not include the scanned region.
            if (window == maxAdditionalBases) {
                return new StopCodonSearch(exons, coding.length(), -1);
            }
            window = Math.min(window * 2, maxAdditionalBases);
        }
    }

    /** Bases available downstream of `lastExon` on a linear sequence, or outside the annotation on a circular one. */
    private static int maxDownstreamBases(SequenceAnnotationInterval lastExon,
            int annotationCodingLength, int sequenceLength, boolean isCircular) {
        if (isCircular) {
            return sequenceLength - annotationCodingLength;
        }
        // On a linear sequence the room left is measured toward the 3' end. For a reverse exon
        // with minimum index 10, that is 9 bases. For a forward exon ending at 950 on 1000 bases,
        // it is 50.
        return lastExon.getDirection() == Direction.rightToLeft
                ? lastExon.getMinimumIndex() - 1
                : sequenceLength - lastExon.getMaximumIndex();
    }

    /** `exons` with their last interval grown `windowBases` downstream. */
    private static List<SequenceAnnotationInterval> extendLastExon(List<SequenceAnnotationInterval> exons,
            int windowBases, int sequenceLength, boolean isCircular) {
        SequenceAnnotationInterval lastExon = exons.getLast();
        boolean reverse = lastExon.getDirection() == Direction.rightToLeft;
        // The grown end is always the 3' end: the minimum index for a rightToLeft exon and the
        // maximum index otherwise. The 5' boundary stays fixed so the reading frame is kept.
        SequenceAnnotationInterval grown = reverse
                ? new SequenceAnnotationInterval(lastExon.getMinimumIndex() - windowBases, lastExon.getMaximumIndex(),
                lastExon.getDirection())
                : new SequenceAnnotationInterval(lastExon.getMinimumIndex(),
                lastExon.getMaximumIndex() + windowBases, lastExon.getDirection());
        if (isCircular) {
            grown = LumaUtils.normalizeAgainstCircularSequence(grown, sequenceLength);
        }
        List<SequenceAnnotationInterval> extended = new ArrayList<>(exons);
        extended.set(extended.size() - 1, grown);
        return extended;
    }

    /** The concatenated coding bases of `intervals` within `source`, via the shared extraction helper. */
    private static String splicedCoding(SequenceDocument source, List<SequenceAnnotationInterval> intervals) {
        SequenceDocument spliced = SequenceExtractionUtilities.extractIntervals(source,
                new SequenceExtractionUtilities.ExtractionOptions(intervals).setIncludeIntersectingAnnotations(false));
        // A null result is only expected after a cancel, and no progress listener is set here.
        // Failing loudly is better than returning an empty string, which would look like a product
        // too short to translate.
        if (spliced == null) {
            // A null means that the ExtractionOptions' progressListener was canceled, which we are not using here.
            throw new IllegalStateException("ExtractionOptions' progress listener was canceled somehow.");
        }
        return spliced.getSequenceString();
    }

    /** Each interval normalized against a circular sequence of `sequenceLength` bases. */
    private static List<SequenceAnnotationInterval> normalizeAll(List<SequenceAnnotationInterval> intervals, int sequenceLength) {
        List<SequenceAnnotationInterval> normalized = new ArrayList<>(intervals.size());
        for (SequenceAnnotationInterval interval : intervals) {
            normalized.add(LumaUtils.normalizeAgainstCircularSequence(interval, sequenceLength));
        }
        return normalized;
    }

    /** Start offset of the first full in-frame stop codon, or `-1` if there is none. */
    private static int firstInFrameStopCodon(String coding, GeneticCode geneticCode) {
        // Only whole codons from offset 0 are tested. A trailing partial codon of 1 or 2 bases is
        // never checked.
        for (int i = 0; i + MINIMUM_PRODUCT_RESIDUES <= coding.length(); i += MINIMUM_PRODUCT_RESIDUES) {
            if (geneticCode.isStopCodonString(coding.substring(i, i + MINIMUM_PRODUCT_RESIDUES)) == MaybeBoolean.True) {
                return i;
            }
        }
        return -1;
    }

    /** The leading `keep` bases of a reading-order interval list, clipping the interval where the cut falls. */
    private static List<SequenceAnnotationInterval> clipToReadingLength(List<SequenceAnnotationInterval> intervals, int keep) {
        List<SequenceAnnotationInterval> clipped = new ArrayList<>();
        int cumulative = 0;
        for (SequenceAnnotationInterval interval : intervals) {
            int length = interval.getLength();
            // When the cut falls exactly at the end of an interval, that whole interval is kept,
            // and later intervals are dropped. With lengths [5, 10] and keep = 5, only the first
            // interval remains.
            if (cumulative + length >= keep) {
                clipped.add(clipHead(interval, keep - cumulative));
                break;
            }
            clipped.add(interval);
            cumulative += length;
        }
        return clipped;
    }

    /** The first (most 5'-proximal) `remaining` bases of `interval`. */
    private static SequenceAnnotationInterval clipHead(SequenceAnnotationInterval interval, int remaining) {
        if (remaining >= interval.getLength()) {
            return interval;
        }
        // For a rightToLeft interval the 5' end is the maximum index, so the kept bases are
        // counted down from there.
        if (interval.getDirection().isDirectedLeft()) { // rightToLeft
            int max = interval.getMaximumIndex();
            return new SequenceAnnotationInterval(max - remaining + 1, max, interval.getDirection());
        }
        int min = interval.getMinimumIndex();           // not directed left
        return new SequenceAnnotationInterval(min, min + remaining - 1, interval.getDirection());
    }

    /** Drops the leading bases of a 5'-to-3' interval list so the remainder starts at a codon boundary. */
    private static List<SequenceAnnotationInterval> dropLeadingPartialCodon(List<SequenceAnnotationInterval> intervals, int drop) {
        if (drop <= 0) {
            return intervals;
        }
        List<SequenceAnnotationInterval> kept = new ArrayList<>();
        int cumulative = 0;
        for (SequenceAnnotationInterval interval : intervals) {
            int length = interval.getLength();
            // Intervals fully inside the dropped prefix are removed. The interval where the cut
            // falls is trimmed from its 5' end. With lengths [1, 10] and drop = 2, the first
            // interval goes and the second keeps its last 9 bases.
            if (cumulative >= drop) {
                kept.add(interval);
            } else if (cumulative + length > drop) {
                kept.add(clipTail(interval, (cumulative + length) - drop));
            }
            cumulative += length;
        }
        return kept;
    }

    /** The last (most 3'-proximal) `remaining` bases of `interval`. */
    private static SequenceAnnotationInterval clipTail(SequenceAnnotationInterval interval, int remaining) {
        if (remaining >= interval.getLength()) {
            return interval;
        }
        // For a rightToLeft interval the 3' end is the minimum index, so the kept tail is counted
        // up from there.
        if (interval.getDirection().isDirectedLeft()) { // rightToLeft
            int min = interval.getMinimumIndex();
            return new SequenceAnnotationInterval(min, min + remaining - 1, interval.getDirection());
        }
        int max = interval.getMaximumIndex();           // not directed left
        return new SequenceAnnotationInterval(max - remaining + 1, max, interval.getDirection());
    }



    /** An annotation paired with its normalized effective span, keeping the two in lockstep. */
    private record AnnotationAndEffectiveSpan(SequenceAnnotation annotation, EffectiveSpan effectiveSpan) {

        public Direction getDirection() {
            return effectiveSpan().interval().getDirection();
        }
    }

    /**
     * The boundary span an annotation is measured against, and whether it should be trusted.
     *
     * <p>A span is inconsistent when the annotation's intervals have differing directions or a bi-directional interval,
     * leaving its reading direction ambiguous.
     */
    sealed interface EffectiveSpan permits ConsistentEffectiveSpan, InconsistentEffectiveSpan {
        SequenceAnnotationInterval interval();
    }

    /**
     * Trustworthy span, with a single reading direction.
     *
     * @param interval  The directed span measured from.
     * @param direction The strand the span is anchored to.
     */
    record ConsistentEffectiveSpan(SequenceAnnotationInterval interval, Direction direction)
            implements EffectiveSpan {}

    /**
     * Unreliable span: intervals with differing directions or a bi-directional interval.
     *
     * @param inconsistentReason Why the span is unreliable.
     */
    record InconsistentEffectiveSpan(SequenceAnnotationInterval interval, String inconsistentReason)
            implements EffectiveSpan {}

    /**
     * A resolved region candidate: one From-position occurrence paired with one To-position occurrence
     * plus the shared strand the region is read in.
     *
     * @param fromAnnotation an anchor for the From position, chosen by the first-occurrence rule
     * @param toAnnotation   an anchor for the To position, chosen by the last-occurrence rule
     * @param direction      strand ({@link StrictDirection#FORWARD} or {@link StrictDirection#REVERSE}) the region is read in
     */
    private record RegionCandidate(
            AnnotationAndEffectiveSpan fromAnnotation,
            AnnotationAndEffectiveSpan toAnnotation,
            StrictDirection direction)
    {
        /**
         * Builds the extraction interval from the two effective spans and the region's strand.
         *
         * @param fromAnnotationStartElseEnd  Measure from the start of the 'From' annotation, else from its end.
         * @param toAnnotationStartElseEnd    Measure from the start of the 'To' annotation, else from its end.
         * @return The extraction interval, or a failure when a span is {@link InconsistentEffectiveSpan}.
         */
        public Either<String, SequenceAnnotationInterval> getExtractionInterval(boolean fromAnnotationStartElseEnd,
                boolean toAnnotationStartElseEnd, boolean isCircular, int sequenceLength, int codonStartOffset) {
            // An inconsistent span is rejected here by its side, From before To. The
            // InconsistentEffectiveSpan's own reason is not used, so a bothWays interval is also
            // reported as differing directions.
            Optional<String> maybeError = Stream.of(fromAnnotation(), toAnnotation())
                    .map(anno -> anno.effectiveSpan() instanceof InconsistentEffectiveSpan
                            ? (anno == fromAnnotation() ? "From" : "To") + " annotation has multiple intervals with differing directions"
                            : null)
                    .filter(Objects::nonNull)
                    .findFirst();
            if (maybeError.isPresent()) {
                return Either.failure(maybeError.get());
            }
            return RegionGeometry.getExtractionInterval(
                    this.direction(),
                    fromAnnotation().effectiveSpan().interval(),
                    toAnnotation().effectiveSpan().interval(),
                    fromAnnotationStartElseEnd,
                    toAnnotationStartElseEnd,
                    sequenceLength,
                    isCircular,
                    codonStartOffset);
        }
    }

    /** Resolves the effective span of `annotation` from its intervals. */
    static EffectiveSpan getEffectiveSpan(SequenceAnnotation annotation, int sequenceLength, boolean isCircular) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        return getEffectiveSpan(intervals, sequenceLength, isCircular);
    }

    /**
     * The span covered by `intervals`. If all intervals share one direction (and none is bi-directional), the span
     * follows their reading order; otherwise it is their bounding box with no direction, marked inconsistent.
     */
    static EffectiveSpan getEffectiveSpan(List<SequenceAnnotationInterval> intervals, int sequenceLength, boolean isCircular) {
        // An empty list gives direction none and no inconsistency. boundingBox would then throw,
        // so callers filter out empty annotations first.
        Direction direction = intervals.isEmpty() ? Direction.none : intervals.get(0).getDirection();
        String invalidReason = null;
        for (SequenceAnnotationInterval interval : intervals) {
            // Comparing against the first interval's direction catches mixed strands. A list where
            // every interval is bothWays still passes that test, so the bothWays check runs next.
            if (interval.getDirection() != direction) {
                direction = Direction.none;
                invalidReason = "has multiple intervals with differing directions";
                break;
            }
            if (interval.getDirection() == Direction.bothWays) {
                direction = Direction.none;
                invalidReason = "has a bi-directional interval";
                break;
            }
        }
        // A span is only unfolded across the origin when the direction is consistent. An
        // inconsistent span uses a plain bounding box, and it is only used for reporting.
        SequenceAnnotationInterval span = (invalidReason != null)
                ? boundingBox(intervals, direction)
                : spanRespectingReadingOrder(intervals, direction, sequenceLength, isCircular);
        // Bring the span back into the circular sequence's coordinates
        if (isCircular) {
            span = LumaUtils.normalizeAgainstCircularSequence(span, sequenceLength);
        }
        return (invalidReason != null)
                ? new InconsistentEffectiveSpan(span, invalidReason)
                : new ConsistentEffectiveSpan(span, direction);
    }

    /**
     * `direction`-anchored span that tolerates a circular annotation crossing the origin.
     */
    private static SequenceAnnotationInterval spanRespectingReadingOrder(
            List<SequenceAnnotationInterval> intervals, Direction direction, int sequenceLength, boolean isCircular) {
        boolean forward = direction == Direction.leftToRight;
        boolean reverse = direction == Direction.rightToLeft;

        if (isCircular && (forward || reverse)) {
            int readingStart = intervals.getFirst().getFrom();
            int readingEnd = intervals.getLast().getTo();

            // The first interval's 5' start and the last interval's 3' end mark the reading
            // extent. If forward reading ends below its start, the annotation crosses the origin,
            // so the end is moved one lap on. For example, on 100 bases a span 90..10 becomes
            // 90..110.
            if (forward && readingEnd < readingStart) {
                readingEnd += sequenceLength;          // 5'->3' wrap: unfold past the origin
            } else if (reverse && readingEnd > readingStart) {
                readingStart += sequenceLength;         // 3'->5' wrap: unfold past the origin
            }
            return new SequenceAnnotationInterval(Math.min(readingStart, readingEnd),
                    Math.max(readingStart, readingEnd), direction);
        }
        return boundingBox(intervals, direction);
    }

    /**
     * Plain min-of-start / max-of-end hull across `intervals`, anchored to `direction`.
     *
     * <p>This does not account for an annotation wrapping around the origin of a circular sequence.
     */
    private static SequenceAnnotationInterval boundingBox(List<SequenceAnnotationInterval> intervals,
                                                          Direction direction) {
        int min = intervals.stream().mapToInt(SequenceAnnotationInterval::getMinimumIndex).min().orElseThrow();
        int max = intervals.stream().mapToInt(SequenceAnnotationInterval::getMaximumIndex).max().orElseThrow();
        return new SequenceAnnotationInterval(min, max, direction);
    }

    /**
     * The candidate nearest the origin in its direction of travel, measured on each candidate's
     * {@link AnnotationAndEffectiveSpan#effectiveSpan}; ties at different positions are ambiguous.
     */
    private static Either<String, AnnotationAndEffectiveSpan> getFirstOccurrence(List<AnnotationAndEffectiveSpan> candidates,
            StrictDirection directionIfUndirected, boolean measuringFromStart, int sequenceLength, boolean isCircular) {
        return getOccurrence(candidates, true, directionIfUndirected, measuringFromStart, sequenceLength, isCircular);
    }

    private static Either<String, AnnotationAndEffectiveSpan> getLastOccurrence(List<AnnotationAndEffectiveSpan> candidates,
            StrictDirection directionIfUndirected, boolean measuringFromStart, int sequenceLength, boolean isCircular) {
        return getOccurrence(candidates, false, directionIfUndirected, measuringFromStart, sequenceLength, isCircular);
    }

    private static Either<String, AnnotationAndEffectiveSpan> getOccurrence(List<AnnotationAndEffectiveSpan> candidates,
            boolean firstOccurrence,
            StrictDirection directionIfUndirected,
            boolean startOf,
            int sequenceLength,
            boolean isCircular) {
        if (candidates.isEmpty()) {
            throw new IllegalStateException("Candidates can't be empty");
        }
        ArrayList<AnnotationAndEffectiveSpan> leadingCandidates = new ArrayList<>();
        // Distances tie on equality. The "first" mode keeps the smallest distance and the "last"
        // mode keeps the largest.
        BiFunction<Integer, Integer, Boolean> hasBetterDistance = firstOccurrence
                ? (current, next) -> next < current
                : (current, next) -> next > current;
        Integer currentDistance = null;
        for (AnnotationAndEffectiveSpan candidate : candidates) {
            int distanceFromOrigin = originDistanceToSomeIndex(candidate.effectiveSpan().interval(), firstOccurrence,
                    directionIfUndirected, sequenceLength, isCircular);
            if (currentDistance == null || hasBetterDistance.apply(currentDistance, distanceFromOrigin)) {
                leadingCandidates.clear();
                leadingCandidates.add(candidate);
                currentDistance = distanceFromOrigin;
            } else if (distanceFromOrigin == currentDistance) {
                leadingCandidates.add(candidate);
            }
        }

        Function<SequenceAnnotationInterval, Integer> residueIndex = startOf
                ? SequenceAnnotationInterval::getFrom
                : SequenceAnnotationInterval::getTo;

        // Tied candidates that share the same measured position are interchangeable, so the first
        // in list order is returned. Ties at different positions fail as ambiguous.
        if (leadingCandidates.size() > 1) {
            boolean allIndicesSame = leadingCandidates.stream()
                    .map(candidate -> residueIndex.apply(candidate.effectiveSpan().interval()))
                    .distinct().count() <= 1;
            String positionName = firstOccurrence ? "From" : "To";
            String occurrenceName = firstOccurrence ? "first" : "last";
            if (!allIndicesSame) {
                return Either.failure("Multiple %s annotations are equidistant from the origin; the %s occurrence is ambiguous.".formatted(positionName, occurrenceName));
            }
        }
        return Either.success(leadingCandidates.getFirst());
    }

    /**
     * Picks the first "From" occurrence and the last "To" occurrence, and checks that:
     *    *   Neither annotation has intervals with bi-directionality
     *    *   The From and To annotations have the same strand.
     *
     * <p>Occurrences are first looked for reading forward; if either chosen occurrence reads right to left, the other
     * one is looked for again reading in reverse.
     *
     * @see #getFirstOccurrence
     * @see #getLastOccurrence
     */
    private static Either<String, RegionCandidate> findBestRegion(List<AnnotationAndEffectiveSpan> fromCandidates,
                                                                 List<AnnotationAndEffectiveSpan> toCandidates,
                                                                 boolean fromMeasuredFromStart, boolean toMeasuredFromStart,
                                                                 int sequenceLength, boolean isCircular) {
        Function<StrictDirection, Either<String, AnnotationAndEffectiveSpan>> getFirstOccurrence =
                directionIfUndirected -> RegionGeometry.getFirstOccurrence(fromCandidates, directionIfUndirected,
                        fromMeasuredFromStart, sequenceLength, isCircular);
        Function<StrictDirection, Either<String, AnnotationAndEffectiveSpan>> getLastOccurrence =
                directionIfUndirected -> RegionGeometry.getLastOccurrence(toCandidates, directionIfUndirected,
                        toMeasuredFromStart, sequenceLength, isCircular);

        // Look forward first; redo the other occurrence in reverse if one of them reads right to left.
        Either<String, AnnotationAndEffectiveSpan> maybeFirstOccurrence = getFirstOccurrence.apply(StrictDirection.FORWARD);
        Either<String, AnnotationAndEffectiveSpan> maybeLastOccurrence = getLastOccurrence.apply(StrictDirection.FORWARD);
        if (maybeFirstOccurrence instanceof Success(AnnotationAndEffectiveSpan firstOccurrence)
                && maybeLastOccurrence instanceof Success(AnnotationAndEffectiveSpan lastOccurrence)) {
            // Undirected candidates were first placed as if reading forward. Once one side reads
            // rightToLeft, the other side is re-picked with undirected spans measured in reverse,
            // so both use the same axis. If both sides read rightToLeft, only the To side is
            // redone.
            if (firstOccurrence.getDirection() == Direction.rightToLeft) {
                maybeLastOccurrence = getLastOccurrence.apply(StrictDirection.REVERSE);
            } else if (lastOccurrence.getDirection() == Direction.rightToLeft) {
                maybeFirstOccurrence = getFirstOccurrence.apply(StrictDirection.REVERSE);
            }
        }
        Either<String, AnnotationAndEffectiveSpan> finalMaybeLastOccurrence = maybeLastOccurrence;

        // Check the two strands agree
        return maybeFirstOccurrence.flatMap(fromAnnotation -> finalMaybeLastOccurrence.flatMap(toAnnotation -> {
            Either<String, StrictDirection> maybeStrand = getConsistentStrand(fromAnnotation, toAnnotation);
            return maybeStrand.map(direction -> new RegionCandidate(fromAnnotation, toAnnotation, direction));
        }));
    }

    /**
     * From strand alignment
     *
     * @return The annotation strands; else a failure string describing what was wrong with the strands
     */
    private static Either<String, StrictDirection> getConsistentStrand(AnnotationAndEffectiveSpan fromAnnotation,
                                                                       AnnotationAndEffectiveSpan toAnnotation) {
        Direction fromDirection = fromAnnotation.effectiveSpan().interval().getDirection();
        Direction toDirection = toAnnotation.effectiveSpan().interval().getDirection();

        List<Direction> bothAnnotationDirections = List.of(fromDirection, toDirection);

        // Both undirected: read forward
        if (fromDirection == Direction.none && toDirection == Direction.none) {
            return Either.success(StrictDirection.FORWARD);
        } else if (bothAnnotationDirections.contains(Direction.bothWays)) {
            return Either.failure("Annotation had bidirectional interval");
        } else if (bothAnnotationDirections.contains(Direction.none)) {
            // With exactly one side undirected, the strand comes from the directed side. Because
            // bothWays was excluded above, that side must be leftToRight or rightToLeft.
            Optional<Boolean> isForwards = bothAnnotationDirections
                    .stream().filter(dir ->  dir != Direction.none)
                    .map(dir -> dir == Direction.leftToRight)
                    .findFirst();
            if (isForwards.isEmpty()) {
                throw new IllegalStateException("fromDirection: %s, toDirection: %s".formatted(fromDirection, toDirection));
            }
            return Either.success(isForwards.get() ? StrictDirection.FORWARD : StrictDirection.REVERSE);
        } else {
            return fromDirection != toDirection
                    ? Either.failure("From and To annotation intervals were in opposite directions")
                    : Either.success(fromDirection == Direction.leftToRight ? StrictDirection.FORWARD : StrictDirection.REVERSE);
        }
    }

    /** Whether the candidate's {@code from} start sits past its {@code to} start along `leftToRight` — the region crosses the origin. */
    private static boolean regionSpansOrigin(boolean leftToRight,
                                                      SequenceAnnotationInterval fromInterval,
                                                      SequenceAnnotationInterval toInterval,
                                                      boolean isCircular) {
        if (!isCircular) {
            return false;
        }

        Direction direction = leftToRight ? Direction.leftToRight : Direction.rightToLeft;
        int fromStart = fromInterval.withDirection(direction).getFrom();
        int toStart = toInterval.withDirection(direction).getFrom();
        return leftToRight ? toStart < fromStart
                            : (fromStart < toStart);
    }

    /**
     * Distance from `index` to the origin travelling right to left around a circular sequence; 0 at a multiple of
     * `sequenceLength`.
     */
    private static int circularDistanceBackwards(int index, int sequenceLength) {
        // For example, on 100 bases index 95 is 5 from the origin and index 100 is 0. Both values
        // are taken modulo the length.
        return (sequenceLength - Math.floorMod(index, sequenceLength)) % sequenceLength;
    }

    /** The distance, in the direction of travel, from the origin to the first/last residue selected. */
    private static int originDistanceToSomeIndex(SequenceAnnotationInterval interval, boolean firstOccurrence,
                                                 StrictDirection directionIfUndirected, int sequenceLength, boolean isCircular) {
        Direction direction = interval.getDirection();
        Direction effectiveDir = (direction != Direction.none)
                ? direction : directionIfUndirected.toDirection();
        SequenceAnnotationInterval oriented = interval.withDirection(effectiveDir);
        int residueIndex = (firstOccurrence) ? oriented.getFrom() : oriented.getTo();
        boolean forward = effectiveDir != Direction.rightToLeft;
        // Forward distance is the one-based index minus 1. Reverse distance on a linear sequence
        // counts from the right end, so index 1000 of 1000 is 0.
        return (forward)
                ? residueIndex - 1
                : (isCircular ? circularDistanceBackwards(residueIndex, sequenceLength) : sequenceLength - residueIndex);
    }


    private static boolean notTruncatedOrEmpty(SequenceAnnotation annotation, int sequenceLength, boolean isCircular) {
        return annotation.getIntervals().size() > 0 && notTruncatedOrOutsideSequence(annotation, sequenceLength, isCircular);
    }

    private static boolean notTruncatedOrOutsideSequence(SequenceAnnotation annotation, int sequenceLength,
                                                         boolean isCircular) {
        return nonTruncated(annotation) && doesNotBeginOrEndOutsideSequence(annotation, sequenceLength, isCircular);
    }

    private static boolean nonTruncated(SequenceAnnotation annotation) {
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if (interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is this annotation within the linear sequence, or on a circular sequence?
     * @param annotation A valid, non-truncated annotation.
     * @param sequenceLength The length of the sequence that the annotation is being tested against.
     * @param isCircular {@code true} if the sequence is circular (in which case the annotation is never outside the sequence).
     * @return {@code true} if the annotation is within the sequence's 1-based base indexes
     */
    static boolean doesNotBeginOrEndOutsideSequence(SequenceAnnotation annotation, int sequenceLength,
                                                            boolean isCircular) {
        if (isCircular) {
            return true;
        }
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // Indices are one-based, so a linear annotation must lie within 1..sequenceLength.
            // Circular sequences skip this check because positions wrap.
            if (interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequenceLength) {
                return false;
            }
        }
        return true;
    }


    /**
     * Core extraction geometry for the between-two-annotations mode: the directed {@code from}/{@code to} spans plus
     * which end of each to measure from.
     *
     * @param strand          strand the region is read in.
     * @param _fromInterval   the effective span of the 'From' annotation.
     * @param _toInterval     the effective span of the 'To' annotation.
     * @param fromAnnotationStartElseEnd {@code true} to start at the 'From' annotation's start (shifted by {@code codonStartOffset}); {@code false} to start just after its end.
     * @param toAnnotationStartElseEnd  {@code true} to end just before the 'To' annotation's start; {@code false} to end at its end.
     * @param sequenceLength     used on circular sequences to unwrap positions across the origin.
     * @param isCircular         {@code true} if the document is circular.
     * @return The inclusive region in the direction of {@code strand}, or a failure if the positions are out of order.
     */
    private static Either<String, SequenceAnnotationInterval> getExtractionInterval(StrictDirection strand,
                                                                                    SequenceAnnotationInterval _fromInterval,
                                                                                    SequenceAnnotationInterval _toInterval,
                                                                                    boolean fromAnnotationStartElseEnd,
                                                                                    boolean toAnnotationStartElseEnd,
                                                                                    int sequenceLength,
                                                                                    boolean isCircular, int codonStartOffset)
    {
        Direction direction = strand.toDirection();
        SequenceAnnotationInterval fromInterval = _fromInterval.withDirection(direction);
        SequenceAnnotationInterval toInterval = _toInterval.withDirection(direction);

        int fromIntervalStartIndex = fromInterval.getFrom();
        int fromIntervalEndIndex = fromInterval.getTo();
        int toIntervalStartIndex = toInterval.getFrom();
        int toIntervalEndIndex = toInterval.getTo();

        boolean leftToRight = (strand == StrictDirection.FORWARD);
        // The unwrap test uses the raw spans reoriented inside regionSpansOrigin, not the local
        // copies. On a forward circular read with From starting at 90 and To starting at 10 in a
        // 100-base sequence, To is moved to 110 so the region reads 90..110 across the origin.
        if (regionSpansOrigin(leftToRight, _fromInterval, _toInterval, isCircular)) {
            if (leftToRight) {
                // Move the 'To' positions one lap on, past the origin
                toIntervalStartIndex += sequenceLength;
                toIntervalEndIndex += sequenceLength;
            } else {
                fromIntervalStartIndex += sequenceLength;
                fromIntervalEndIndex += sequenceLength;
            }
        }
        // After the unwrap above, From can only start past To when the sequence is linear, so the
        // message names a linear sequence.
        boolean wrapsAround = (leftToRight ? fromIntervalStartIndex > toIntervalStartIndex
                : toIntervalStartIndex > fromIntervalStartIndex);
        if (wrapsAround) {
            return Either.failure("The selected From/To annotations span the origin of the sequence, but the sequence is linear.");
        }

        // Shift an anchored-start From reading window inward along the direction of travel (positive going +; negative going -).
        // codonStartOffset is 0 unless the From position is the annotation's start.
        int step = (leftToRight ? 1 : -1);
        // The codon_start offset moves the From position inward along the direction of travel.
        // With forward reading, a From start of 50 and codon_start 3 (offset 2), the region begins
        // at 52. On reverse reading it begins at 48.
        int fromPos = fromAnnotationStartElseEnd
                ? fromIntervalStartIndex + step * codonStartOffset
                : fromIntervalEndIndex + step;
        // Measuring the To position from its start stops one base before that start, so the To
        // annotation itself is excluded.
        int toPos = toAnnotationStartElseEnd ? toIntervalStartIndex - step : toIntervalEndIndex;

        // the start of extraction is past its end in the direction of travel
        if (leftToRight ? fromPos > toPos : fromPos < toPos) {
            return Either.failure("The selected From/To annotation positions overlap: the start of extraction is past the end in the direction of travel.");
        }

        if (isCircular) {
            // Keep the region shorter than one full lap of the sequence
            while (leftToRight && toPos - fromPos >= sequenceLength) { toPos -= sequenceLength; }
            while (!leftToRight && fromPos - toPos >= sequenceLength) { toPos += sequenceLength; }
        }

        return Either.success(new SequenceAnnotationInterval(Math.min(fromPos, toPos), Math.max(fromPos, toPos), direction));
    }

    /**
     * Builds a predicate for {@code sequenceAnnotation} -- either an annotation type, or a {@value #TYPE_PREFIX} or {@value #NAME_PREFIX}-prefixed attribute.
     *
     * @param selector The annotation specifier for the {@code from} and {@code to} parameters
     *                   to identify which annotations should be used; options are below
     * *   {@value #STOP_CODON_NAME} — uses a stop codon rather than an annotation; rejected here
     * *   {@value #TYPE_PREFIX} followed by an annotation {@code Type} (e.g. {@code TYPE_PREFIX + "CDS"}) — select annotations
     *     with the desired Type
     * *   {@value #NAME_PREFIX} followed by an annotation {@code Name} (e.g. {@code NAME_PREFIX + "gene"}) — select annotations
     *     with the desired Name
     *
     * @return Predicate matching the indicated annotation's name or type.
     */
    private static Predicate<SequenceAnnotation> annotationSelectorPredicate(String selector)  {
        // The stop-codon selector has no annotation to match, so it must be routed to
        // regionToStopCodon rather than here.
        if (selector.equals(STOP_CODON_NAME)) {
            throw new IllegalArgumentException("No annotation predicate for Stop Codon option.");
        } else if (selector.startsWith(NAME_PREFIX)) {
            String name = selector.substring(NAME_PREFIX.length());
            // The name is matched exactly and is case-sensitive. Any selector without the name
            // prefix or the stop-codon value is treated as a type, with the type prefix stripped
            // if present.
            return annotation -> annotation.getName().equals(name);
        }
        // Otherwise select by type, with or without the prefix

        String type = selector.startsWith(TYPE_PREFIX)
                ? selector.substring(TYPE_PREFIX.length())
                : selector;

        return annotation -> annotation.getType().equals(type);
    }

}
