/*
 * Holds one predicted product computed from a nucleotide sequence and its intervals. The
 * constructor stores the intervals and flags, and then createSequencesInfo uses
 * SequenceExtractionUtilities to extract the nucleotides, with and without the stop codon, and the
 * amino acid translation. It also tests the first codon against the genetic code. Every derived
 * value is fixed at construction and only read back through accessors. Construction throws
 * IllegalStateException when an extraction returns null or when the extracted coding sequence is
 * shorter than one codon.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.MaybeBoolean;

/**
 * Encodes an extracted region and its concurrently translated amino acid sequence.
 */
public class PredictedProduct {

    /** The intervals of the nucleotides from the original sequence that make up the product. */
    private final List<SequenceAnnotationInterval> productIntervals;

    /**
     * Intervals that also cover the stop codon; null when the caller supplied none, which also
     * feeds incorrectStopCodon.
     */
    @Nullable
    private final List<SequenceAnnotationInterval> productIntervalsWithStopCodon;

    /**
     * Same code used both to translate the intervals and to judge whether the first codon is a
     * start codon.
     */
    private final GeneticCode usedGeneticCode;

    /**
     * Stored exactly as the caller passed it; nothing in this class derives or checks it.
     */
    private final boolean earlyTermination;

    /** Whether a stop codon was expected but no intervals including one were given */
    private final boolean incorrectStopCodon;

    /** The sub-sequence specified by the qualifiers, not including its coding stop codon */
    private final SequenceDocument originalNucleotides;

    /**
     * Extracted from productIntervalsWithStopCodon, so it is null exactly when that list is null.
     */
    @Nullable
    private final SequenceDocument originalNucleotidesWithStop;

    /** The amino acid sequence obtained by translating the product intervals with the used genetic code. */
    private final SequenceDocument translation;

    /**
     * Whether translation was expected to begin at the first codon but that codon is not a start codon.
     */
    private final boolean missingStartCodon;

    /**
     * Extracts the nucleotides and the translation of the given intervals from the sequence.
     */
    public PredictedProduct(
            SequenceDocument sequenceDocument,
            List<SequenceAnnotationInterval> productIntervals,
            @Nullable List<SequenceAnnotationInterval> productIntervalsWithStopCodon,
            GeneticCode usedGeneticCode,
            boolean earlyTermination,
            boolean firstCodonSkipped,
            boolean expectStopCodon
    ) {
        this.productIntervals = productIntervals;
        this.productIntervalsWithStopCodon = productIntervalsWithStopCodon;
        this.usedGeneticCode = usedGeneticCode;
        this.earlyTermination = earlyTermination;
        // Example: expectStopCodon true with a null stop list gives true; expectStopCodon false
        // gives false whatever list is passed.
        this.incorrectStopCodon = expectStopCodon && productIntervalsWithStopCodon == null;

        // Extraction runs inside the constructor, so its exceptions reach the caller and no
        // product object is created.
        final PredictedProductSequences sequencesInfo = createSequencesInfo(
                sequenceDocument,
                productIntervals, productIntervalsWithStopCodon, usedGeneticCode,
                firstCodonSkipped
        );

        this.originalNucleotides = sequencesInfo.originalNucleotides;
        this.originalNucleotidesWithStop = sequencesInfo.originalNucleotidesWithStop;
        this.translation = sequencesInfo.translation;
        this.missingStartCodon = sequencesInfo.missingStartCodon;
    }

    public List<SequenceAnnotationInterval> productIntervals() {
        return productIntervals;
    }

    @Nullable
    public List<SequenceAnnotationInterval> productIntervalsWithStopCodon() {
        return productIntervalsWithStopCodon;
    }

    public GeneticCode usedGeneticCode() {
        return usedGeneticCode;
    }

    /**
     * Bundles the four derived values so the static helper can return them together to the
     * constructor.
     */
    private record PredictedProductSequences(
            SequenceDocument translation,
            SequenceDocument originalNucleotides,
            @Nullable SequenceDocument originalNucleotidesWithStop,
            boolean missingStartCodon
    ){}

    private static PredictedProductSequences createSequencesInfo(
            SequenceDocument sequence,
            List<SequenceAnnotationInterval> intervals,
            List<SequenceAnnotationInterval> intervalsWithStop,
            GeneticCode geneticCode,
            boolean firstCodonSkipped
    ) {
        // When the first codon was skipped, this is false, which makes missingStartCodon false and
        // is passed into the translation settings.
        final boolean beginsAtCodingStart = !firstCodonSkipped;

        SequenceDocument originalNucleotidesWithStop = null;

        // The stop-codon variant is extracted only when its intervals exist; otherwise the local
        // stays null and so does the field.
        if (intervalsWithStop != null) {
            // Annotations intersecting the intervals are carried into the extracted document, and
            // the same setting is used for all three extractions.
            final SequenceExtractionUtilities.ExtractionOptions extractionOptions =
                    new SequenceExtractionUtilities.ExtractionOptions(intervalsWithStop)
                    .setIncludeIntersectingAnnotations(true);
            originalNucleotidesWithStop = SequenceExtractionUtilities.extractIntervals(
                    sequence,
                    extractionOptions
            );
            // A null result is treated as cancellation and turned into an exception instead of a
            // null field.
            if (originalNucleotidesWithStop == null) {
                throw new IllegalStateException("Didn't expect extractIntervals to return null (indicating cancellation)");
            }
        }

        final SequenceExtractionUtilities.ExtractionOptions extractionOptions =
                new SequenceExtractionUtilities.ExtractionOptions(intervals)
                .setIncludeIntersectingAnnotations(true);
        SequenceDocument originalNucleotides = SequenceExtractionUtilities.extractIntervals(
            sequence,
            extractionOptions
        );

        if (originalNucleotides == null) {
            throw new IllegalStateException("Didn't expect extractIntervals to return null (indicating cancellation)");
        }

        // The length check and the start codon test both use the nucleotides without the stop
        // codon.
        final CharSequence codingSequence = originalNucleotides.getCharSequence();
        final int codingSequenceLength = codingSequence.length();

        // Example: intervals covering 2 bases throw with "(2)"; at least 3 are needed so
        // subSequence(0, 3) below cannot fail.
        if (codingSequenceLength < 3) {
            throw new IllegalStateException(
                    "A product's intervals yielded a product less than a codon in length (%s)"
                        .formatted(codingSequenceLength)
            );
        }

        // The translation is built from the same intervals as originalNucleotides, not from the
        // stop-extended ones, starting at offset 0.
        final SequenceExtractionUtilities.ExtractionOptions translationOptions =
            new SequenceExtractionUtilities.ExtractionOptions(intervals)
                .setTranslation(
                    geneticCode,
                    0,
                    beginsAtCodingStart,
                    true
                )
                .setIncludeIntersectingAnnotations(true);
        final SequenceDocument translation = SequenceExtractionUtilities.extractIntervals(sequence, translationOptions);
        if (translation == null) {
            throw new IllegalStateException("Didn't expect extractIntervals to return null (indicating cancellation)");
        }

        // Only MaybeBoolean.True counts as a start codon, so an uncertain answer also sets the
        // flag; when the first codon was skipped the flag is always false.
        final boolean missingStartCodon = beginsAtCodingStart &&
                geneticCode.isStartCodonString(codingSequence.subSequence(0, 3).toString()) != MaybeBoolean.True;

        return new PredictedProductSequences(
                translation,
                originalNucleotides,
                originalNucleotidesWithStop,
                missingStartCodon
        );
    }

    public boolean earlyTermination() {
        return earlyTermination;
    }

    /**
     * True only when a stop codon was expected and no stop-extended intervals were supplied.
     */
    public boolean incorrectStopCodon() {
        return incorrectStopCodon;
    }

    public SequenceDocument originalNucleotides() {
        return originalNucleotides;
    }

    @Nullable
    public SequenceDocument originalNucleotidesWithStop() {
        return originalNucleotidesWithStop;
    }

    public SequenceDocument translation() {
        return translation;
    }

    /**
     * Computed once from the first three extracted bases at construction.
     */
    public boolean missingStartCodon() {
        return missingStartCodon;
    }
}
