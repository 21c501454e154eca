/*
 * Builds a nucleotide BLAST index from features taken from user-supplied annotated sequences, and
 * turns hits against a query into annotations placed on that query. extractFeatures keeps visible
 * single-interval features of at least ten bases, or the whole sequence when none qualify. It cuts
 * out their residues and rebases each annotation's interval to start at 1. The constructor adds
 * those residues to the index in the same order as the annotations list, so a hit's subjectIndex
 * finds its source annotation. search maps each hit through toAnnotation and toInterval, which
 * copy the reference annotation, place it in query coordinates and attach alignment qualifiers.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.ProgressListener;

public class FeatureBlastSearch {

    private GeneiousBlast blast;
    /**
     * Runs parallel to the sequences added to blast: entry i is the annotation whose residues were
     * the i-th sequence added, and toAnnotation depends on that order.
     */
    private List<SequenceAnnotation> annotations = new ArrayList<>();
    private GeneiousBlast.SearchOptions blastOptions;
    private static final int MIN_FEATURE_LENGTH = 10;
    private final boolean aminoAcid;

    /**
     * Pairs a feature's rebased annotation with the residues extracted for it, so the annotation's
     * interval refers to positions within sequence.
     */
    public static class AnnotatedSequence {
        public final SequenceAnnotation annotation;
        public final CharSequence sequence;

        public AnnotatedSequence(SequenceAnnotation annotation, CharSequence sequence) {
            this.annotation = annotation;
            this.sequence = sequence;
        }
    }

    /**
     *
     * @param sequences The annotated sequences to take features from
     * @return One annotated sequence per feature to be searched
     */
    private static List<AnnotatedSequence> extractFeatures(List<AnnotatedPluginDocument> sequences) throws DocumentOperationException {
        List<AnnotatedSequence> annotatedSequences = new ArrayList<>();

        // Only nucleotide sequences are taken from the input documents.
        for (SequenceDocument nucSeq : SequenceUtilities.getSequences(sequences, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {

            // Spans the whole sequence, 1-based and inclusive; it serves both to drop features
            // reaching past the sequence ends and as the fallback whole-sequence feature.
            SequenceAnnotationInterval sequenceConstraintInterval = new SequenceAnnotationInterval(1, nucSeq.getSequenceLength());

            List<SequenceAnnotation> features = new ArrayList<>();

            for (SequenceAnnotation annotation : nucSeq.getSequenceAnnotations()) {
                if (annotation.isInvisible()) {
                    continue;
                }
                // This runs before the length and interval checks, so even a short or split
                // annotation of a rejected type aborts the whole extraction.
                rejectReferenceTypes(annotation);

                // Split features are skipped; a single-interval feature is kept only if it has at
                // least MIN_FEATURE_LENGTH bases and lies within the sequence, so a 9-base feature
                // is dropped.
                if (annotation.getNumberOfIntervals() == 1) {
                    if (annotation.getInterval().getLength() >= MIN_FEATURE_LENGTH && sequenceConstraintInterval.contains(annotation.getInterval())) {
                        features.add(annotation);
                    }
                }
            }

            // A sequence with no usable feature is searched as a whole, as a misc_feature named
            // after the sequence.
            if (features.isEmpty()) {
                features.add(new SequenceAnnotation(nucSeq.getName(), "misc_feature", sequenceConstraintInterval));
            }


            for (SequenceAnnotation feature : features) {

                SequenceAnnotationInterval interval = feature.getInterval();

                SequenceDocument extractedSequence = SequenceExtractionUtilities.extract(nucSeq, new SequenceExtractionUtilities.ExtractionOptions(interval).setResiduesOnly(true));
                if (extractedSequence == null) {
                    throw new IllegalStateException();
                }

                SequenceAnnotation annotationCopy = new SequenceAnnotation(feature);
                // Shifts the interval so its minimum index becomes 1, e.g. 120..150 becomes 1..31,
                // matching positions in the extracted residues; a right-to-left result is then
                // turned to run left-to-right.
                SequenceAnnotationInterval newInterval = interval.offsetBy(-(interval.getMinimumIndex() - 1));
                if(newInterval.getDirection().isDirectedLeft()) {
                    newInterval = newInterval.getReverse();
                }
                annotationCopy.setIntervals(Collections.singletonList(newInterval));

                annotatedSequences.add(new AnnotatedSequence(annotationCopy, extractedSequence.getSequenceString()));
            }
        }
        return annotatedSequences;
    }

    private static void rejectReferenceTypes(SequenceAnnotation annotation) throws DocumentOperationException {
        if (annotation.getType().equalsIgnoreCase("cdr") || annotation.getType().equalsIgnoreCase("fr") || annotation.getType().equalsIgnoreCase("gene")) {
            throw new DocumentOperationException("The 'additional features' database you selected contains sequences annotated with FR or CDR or GENE annotations. These sequences should instead be part of the 'reference database' for germline gene determination. The feature database has a much looser definition of a sequence match, and therefore highly similar sequences like the various gene families will be annotated to the majority of antibody sequences. This will result in confusion with the germline matches determined by Biologics via the reference database. The purpose of the 'additional features' database is to annotate custom features of interest (signal peptides etc).");
        }
    }

    /**
     * Returns the distinct feature types in String sort order, including misc_feature for
     * sequences without usable features, and throws whenever extractFeatures does.
     */
    public static List<String> getFeatureTypes(List<AnnotatedPluginDocument> sequences) throws DocumentOperationException {
        return extractFeatures(sequences).stream().map(feature -> (feature.annotation).getType()).distinct().sorted().collect(Collectors.toList());
    }

    public FeatureBlastSearch(boolean aminoAcid, List<AnnotatedPluginDocument> sequences, int numTopMatches, int minimumBases) throws DocumentOperationException {
        // Amino acid mode is rejected only when sequences are given; with an empty list an index
        // with no sequences is built.
        if(aminoAcid && !sequences.isEmpty()) {
            throw new DocumentOperationException("Sorry, additional feature databases are not yet supported on amino acid sequences");
        }
        this.aminoAcid = aminoAcid;
        
        List<AnnotatedSequence> annotatedSequences = extractFeatures(sequences);

        // The index is sized for the number of extracted features and scores nucleotides with the
        // values 5 and -4.
        blast = new GeneiousBlast(com.nordedex.blast.BlastConfig.create(10), new NucleotideScores(5, -4), annotatedSequences.size());
        
        for (AnnotatedSequence annotatedSequence : annotatedSequences) {
            blast.addSequence(annotatedSequence.sequence);
            annotations.add(annotatedSequence.annotation);
        }
        
        // The index is built only after every feature sequence has been added, before any search
        // can run.
        blast.buildIndex(ProgressListener.EMPTY);
        blastOptions = new GeneiousBlast.SearchOptions();
        blastOptions.setAllowOverlappingHits(true);

        // With a positive minimumBases, the extended hit count is half of numTopMatches by integer
        // division (5 gives 2) and the minimum match length is applied. If numTopMatches is 1,
        // half is 0, so minimumBases is then ignored.
        int limitToOneThirdContext = minimumBases > 0 ? (numTopMatches / 2) : 0;
        blastOptions.setExtendedHitCount(limitToOneThirdContext);
        blastOptions.setMaxHits(numTopMatches);
        blastOptions.setSearchBothStrands(true);
        if (limitToOneThirdContext > 0) {
            blastOptions.setMinimumMatchLength(minimumBases);
        }
    }

    /**
     * Gives one annotation per hit, in the order blast returns them; the local list shadows the
     * field of the same name.
     */
    public List<SequenceAnnotation> search(String nucleotideSequence) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<>();
        for (GeneiousBlast.Hit blastMatch : blast.search(nucleotideSequence, blastOptions)) {
            annotations.add(toAnnotation(blastMatch, nucleotideSequence));
        }
        return annotations;
    }

    private SequenceAnnotation toAnnotation(GeneiousBlast.Hit blastMatch, String searchedSequence) {

        // subjectIndex selects the annotation that was added together with the hit's subject
        // sequence.
        SequenceAnnotation referenceAnnotation = annotations.get(blastMatch.subjectIndex);

        SequenceAnnotationInterval referenceFeatureInterval = referenceAnnotation.getInterval();

        // Copying without intervals leaves room for the single interval placed on the query below.
        SequenceAnnotation annotationForThisMatch = referenceAnnotation.copyWithoutIntervals();

        SequenceAnnotationInterval matchInterval = toInterval(blastMatch, searchedSequence.length(), referenceFeatureInterval);
        annotationForThisMatch.addInterval(matchInterval);
        NextgenBiologicsAnnotatorGeneBlast.addSourceQualifiers(new NextgenBiologicsAnnotatorGeneBlast.AlignmentCandidate(blastMatch, blast, searchedSequence, null, false), annotationForThisMatch, 1.0, aminoAcid);
        
        // The aligned query and subject strings; element 1 is stored under the hidden name built
        // with false, element 0 under the one built with true.
        List<? extends CharSequence> matchingBases = blastMatch.getAlignedStrings(false, searchedSequence, blast.getSequence(blastMatch.subjectIndex), true, true);
        String featureName = annotationForThisMatch.getName();
        annotationForThisMatch.addQualifier(GeneVariantAnnotator.buildHiddenQualifierName(aminoAcid, featureName, false), matchingBases.get(1).toString());
        annotationForThisMatch.addQualifier(GeneVariantAnnotator.buildHiddenQualifierName(aminoAcid, featureName, true), matchingBases.get(0).toString());
        return annotationForThisMatch;
    }

	private SequenceAnnotationInterval toInterval(GeneiousBlast.Hit blastMatch, int antibodyLength, SequenceAnnotationInterval feature) {

		// On a reverse-strand hit the subject's ends swap, so truncation at the feature's maximum
		// index counts as truncation on the left.
		boolean truncatedLeft = blastMatch.reverseStrand ? feature.isTruncatedAtMaximumIndex() : feature.isTruncatedAtMinimumIndex();
		boolean truncatedRight = blastMatch.reverseStrand ? feature.isTruncatedAtMinimumIndex() : feature.isTruncatedAtMaximumIndex();

		// A hit is trimmed at start if it begins after the subject's first base, and trimmed at
		// end if it stops before the last. Example: subject length 31, start 0 and match length 28
		// give 0+28<31, so trimmedAtEnd.
		boolean trimmedAtStart = blastMatch.subjectStart > 0 || truncatedLeft;
		boolean trimmedAtEnd = blastMatch.subjectStart + blastMatch.getSubjectMatchLength() < blast.getSequenceLength(blastMatch.subjectIndex) || truncatedRight;

		// Converts the 0-based queryStart into a 1-based inclusive interval: queryStart 9 with
		// length 20 gives 10..29. A reverse-strand hit is then reverse-complemented against the
		// query length.
		SequenceAnnotationInterval result = new SequenceAnnotationInterval(blastMatch.queryStart + 1, (blastMatch.queryStart + blastMatch.getQueryMatchLength()), SequenceAnnotationInterval.Direction.leftToRight, trimmedAtStart, trimmedAtEnd);
		if (blastMatch.reverseStrand) {
			result = result.getReverseComplement(antibodyLength);
		}
		return result;
	}

}
