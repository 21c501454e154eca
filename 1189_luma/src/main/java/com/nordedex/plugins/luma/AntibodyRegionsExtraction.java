/*
 * Finds the antibody region annotations on a sequence and turns them into AntibodyDocumentRegion
 * records. getValidRegion picks the single region annotation that may be used for sending sequence
 * variants: it checks each candidate's material-ID qualifier, whole-sequence coverage and type,
 * and reports why candidates fail. buildAntibodyRegions filters annotations by name and type, and
 * optionally by material ID, then hands each match to buildAntibodyRegion. That method extracts
 * the annotated residues, reads the chain qualifiers, and resolves the genetic code and
 * translation. Region supplies the recognised names and the allowed types that every check uses.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.luma.models.PartsConversion;
import com.nordedex.plugins.luma.util.Either;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import jebl.evolution.sequences.GeneticCode;

public class AntibodyRegionsExtraction {

    /**
     * Every recognition string of every Region, flattened in enum order. These are the same
     * strings that isNamedAntibodyRegionAnnotation matches annotation names against.
     */
    public static final List<String> EXTRACTABLE_REGIONS =
            Stream.of(Region.values())
            .flatMap(region -> region.getAnnotationRecognitionStrings().stream())
            .toList();

    /**
     * Checks run in order for each named annotation, and the first failing check records one error
     * and skips the rest. Two or more valid annotations give a failure. Exactly one gives success,
     * and any errors from other annotations are dropped. With none valid, the collected errors are
     * listed one per line; if no named annotation was found at all, a not-yet-submitted message is
     * returned instead.
     */
    public static Either<String, SequenceAnnotation> getValidRegion(SequenceDocument sequenceDocument) {
        List<SequenceAnnotation> annotations = sequenceDocument.getSequenceAnnotations();
        List<SequenceAnnotation> matching = annotations.stream().filter(AntibodyRegionsExtraction::isNamedAntibodyRegionAnnotation).toList();
        List<SequenceAnnotation> valid = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        for (SequenceAnnotation annotation : matching) {
            if (!isAnnotationWithLumaMaterialID(annotation)) {
                errors.add("The region annotation %s is not linked to a region in Luma and cannot be modified.".formatted(annotation.getName()));
                continue;
            }

            if (!isSingleIntervalCoveringSequence(annotation, sequenceDocument)) {
                errors.add("The region annotation %s does not cover the sequence. A Construct may have been selected or %s may have been incorrectly modified.".formatted(annotation.getName(), sequenceDocument.getName()));
                continue;
            }

            if (!isValidType(annotation)) {
                errors.add("The region annotation %s is not the correct type for its antibody region. Valid types are: %s".formatted(annotation.getName(), String.join(", ", getTypesForName(annotation.getName()))));
                continue;
            }

            valid.add(annotation);
        }

        if (valid.size() > 1) {
            return Either.failure("%s has more than one submitted Region annotation. Send Sequence Variants expects exactly one Region per sequence.".formatted(sequenceDocument.getName()));
        } else if (valid.size() == 1) {
            return Either.success(valid.getFirst());
        }

        if (errors.size() > 0) {
            return Either.failure("Region annotations were detected on sequence %s, but these were invalid for the following reasons: ".formatted(sequenceDocument.getName()) + "\n" + String.join("\n", errors));
        } else {
            return Either.failure("It looks like the sequence %s hasn't been submitted to Registration yet, as no antibody region annotations were found.".formatted(sequenceDocument.getName()));
        }

    }

    /**
     * @return a list of antibody regions for this sequence
     */
    public static List<AntibodyDocumentRegion> buildAntibodyRegions(SequenceDocument sequenceDocument, GeneticCode defaultGeneticCode, boolean filterByPrimaryAnnotationOnly) throws DocumentOperationException {
        // Unlike getValidRegion, this does not require whole-sequence coverage. A construct with
        // several regions therefore yields one record per matching annotation, in annotation
        // order.
        List<SequenceAnnotation> sequenceAnnotations = sequenceDocument.getSequenceAnnotations();
        // When filterByPrimaryAnnotationOnly is true, only annotations carrying the hidden
        // material-ID qualifier are kept. Otherwise any correctly named and typed region
        // annotation qualifies.
        Predicate<SequenceAnnotation> filter = filterByPrimaryAnnotationOnly
                ? (annotation -> isAnnotationWithLumaMaterialID(annotation) && isNamedAntibodyRegionAnnotation(annotation) && isValidType(annotation))
                : (annotation -> isNamedAntibodyRegionAnnotation(annotation) && isValidType(annotation));

        List<SequenceAnnotation> matching = sequenceAnnotations.stream().filter(filter).toList();

        List<AntibodyDocumentRegion> regions = new ArrayList<>();
        for (SequenceAnnotation annotation : matching) {
            regions.add(buildAntibodyRegion(sequenceDocument, annotation, defaultGeneticCode));
        }

        return regions;
    }

    /**
     * Extraction comes first because both the alphabet and the translation depend on the class of
     * the extracted document.
     */
    public static AntibodyDocumentRegion buildAntibodyRegion(SequenceDocument sequenceDocument, SequenceAnnotation annotation, GeneticCode defaultGeneticCode) throws DocumentOperationException {
        SequenceDocument extracted = extractFromOriginal(sequenceDocument, annotation);
        // The chain type prefers the "Chain" qualifier, then the hidden chain qualifier, then
        // "Unknown". An empty qualifier value counts as missing.
        String chainType = tryGetQualifierValue("Chain", annotation).or(() -> tryGetQualifierValue(".hidden_biologicsChain", annotation)).orElse("Unknown");
        // A genetic code stored on the annotation overrides the caller's default.
        GeneticCode code = Optional.ofNullable(SequenceExtractionUtilities.getGeneticCode(annotation)).orElse(defaultGeneticCode);

        String maybeMaterialId = annotation.getQualifierValue(".hidden_lumaPrimaryRegion");
        // An empty qualifier means the region has no material ID, which is stored as null.
        String materialId = maybeMaterialId.isEmpty() ? null : maybeMaterialId;

        // The region name drops a trailing "-REGION", so "ABC-REGION" becomes "ABC" while
        // "ABC-REGION-X" is unchanged. The chain name falls back to the chain type, and project
        // and target IDs are left null. For a nucleotide extract, the translation is rebuilt from
        // the original document and annotation using the resolved code; a protein extract serves
        // as its own translation.
        return new AntibodyDocumentRegion(
                annotation,
                extracted,
                annotation.getName().replaceFirst("-REGION$", ""),
                chainType,
                tryGetQualifierValue("Chain Name", annotation).orElse(chainType),
                ((extracted instanceof NucleotideSequenceDocument) ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN),
                null,
                null,
                code,
                ((extracted instanceof NucleotideSequenceDocument) ? PartsConversion.extractPartsSequence(sequenceDocument, annotation, true, code) : extracted),
                materialId
        );
    }

    /**
     * Copies only the annotation's intervals into a new document. Intersecting annotations are not
     * carried over, so the extract holds just the region's residues.
     */
    private static SequenceDocument extractFromOriginal(SequenceDocument document, SequenceAnnotation annotation) {
        SequenceExtractionUtilities.ExtractionOptions extractOptions = new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
        extractOptions.setIncludeIntersectingAnnotations(false);
        return SequenceExtractionUtilities.extractIntervals(document, extractOptions);
    }

    /**
     * Treats an empty qualifier value as absent, so callers can chain fallbacks with or().
     */
    private static Optional<String> tryGetQualifierValue(String name, SequenceAnnotation sequenceAnnotation) {
        String value = sequenceAnnotation.getQualifierValue(name);
        if (value.isEmpty()) {
            return Optional.empty();
        }
        else {
            return Optional.of(value);
        }
    }

    /**
     * Used only to build the error message. An unrecognised name gives an empty list.
     */
    private static Collection<String> getTypesForName(String name) {
        Optional<Region> region = Region.forName(name);
        if (region.isEmpty()) {
            return Collections.emptyList();
        }
        return region.get().getValidTypes();
    }

    private static boolean isNamedAntibodyRegionAnnotation(SequenceAnnotation annotation) {
        return Stream.of(Region.values())
                .anyMatch(v -> v.getAnnotationRecognitionStrings().contains(annotation.getName()));
    }

    /**
     * The name must resolve to a Region, and the annotation's type must be one of that region's
     * allowed types.
     */
    private static boolean isValidType(SequenceAnnotation sequenceAnnotation) {
        Optional<Region> region = Region.forName(sequenceAnnotation.getName());
        return region.isPresent() && region.get().getValidTypes().contains(sequenceAnnotation.getType());
    }


    /**
     * A non-empty hidden primary-region qualifier marks the region as already linked to a
     * material. buildAntibodyRegion uses its value as parentMaterialId.
     */
    private static boolean isAnnotationWithLumaMaterialID(SequenceAnnotation annotation) {
        return !annotation.getQualifierValue(".hidden_lumaPrimaryRegion").isEmpty();
    }

    /**
     * Indices are one-based and inclusive. For a 300-residue sequence, only a single interval
     * 1..300 of length 300 passes; 2..300 or a split interval fails. The separate length check
     * also rejects an interval whose reported length differs from its span.
     */
    private static boolean isSingleIntervalCoveringSequence(SequenceAnnotation annotation, SequenceDocument sequenceDocument) {
        if (annotation.getIntervals().size() != 1) {
            return false;
        } else {
            return annotation.getInterval().getMinimumIndex() == 1
                    && annotation.getInterval().getMaximumIndex() == sequenceDocument.getSequenceLength()
                    && annotation.getInterval().getLength() == sequenceDocument.getSequenceLength();
        }
    }

    /**
     * Holds the result of buildAntibodyRegion: the source annotation, the extracted sequence,
     * naming and chain details, the extract's alphabet, the genetic code, the translation, and the
     * material ID, which is null when the annotation had none.
     */
    public record AntibodyDocumentRegion(
            SequenceAnnotation extractedAnnotation,
            SequenceDocument extractedDocument,
            String regionName,
            String chainType,
            String chainName,
            SequenceDocument.Alphabet sequenceType,
            String projectId,
            String targetId,
            GeneticCode geneticCode,
            SequenceDocument translation,
            String parentMaterialId
    ) {
    }
}
