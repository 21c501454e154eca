/*
 * Aligns custom feature sequences taken from nucleotide documents against a consensus sequence and
 * turns each hit into a new annotation on that consensus. The constructor gathers features through
 * collectFeatures. It passes each feature's residues to a GeneiousBlast instance while appending
 * the feature's annotation to a list in the same order, then builds one options object that every
 * search reuses. findMatches runs a consensus against those features. toAnnotation reads the
 * source annotation at index hit.a, places it with toInterval and adds qualifiers for the
 * alignment.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.F;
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

public class AlignmentSearcher {

    private GeneiousBlast blast;
    /**
     * Kept in the same order as the residues given to blast in the constructor, because
     * toAnnotation reads it at index hit.a; append to it only in that loop.
     */
    private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    private GeneiousBlast.b blastOptions;
    /**
     * Annotations shorter than this many residues are skipped by collectFeatures; the same value
     * is also passed to F.a when blast is created.
     */
    private static final int MIN_FEATURE_LENGTH = 10;
    /**
     * Selects the hidden qualifier names in toAnnotation; when true the constructor refuses a
     * non-empty feature list.
     */
    private final boolean aminoAcid;

    public static class AlignedFeature {
        public final SequenceAnnotation annotation;
        public final CharSequence residues;

        public AlignedFeature(SequenceAnnotation annotation, CharSequence residues) {
            this.annotation = annotation;
            this.residues = residues;
        }
    }

    /**
     * For each nucleotide sequence, keeps visible single-interval annotations at least
     * MIN_FEATURE_LENGTH long that lie within the sequence. When none qualify it uses one
     * whole-sequence misc feature named after the document instead, then extracts each kept
     * feature's residues.
     */
    private static List<AlignedFeature> collectFeatures(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<AlignedFeature> alignedFeatures = new ArrayList<AlignedFeature>();
        for(SequenceDocument document : SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {
            // 1-based and inclusive, e.g. 1..250 for a 250-residue sequence; used both for the
            // containment test and as the fallback feature.
            SequenceAnnotationInterval wholeSequence = new SequenceAnnotationInterval(1, document.getSequenceLength());
            List<SequenceAnnotation> foundAnnotations = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : document.getSequenceAnnotations()) {
                if(annotation.isInvisible()) {
                    continue;
                }
                // Runs before the length and interval filters, so any visible CDR or FR
                // annotation, even a short or multi-interval one, aborts the whole collection.
                rejectReferenceAnnotation(annotation);
                if(annotation.getNumberOfIntervals() == 1 &&
                        annotation.getInterval().getLength() >= MIN_FEATURE_LENGTH &&
                        wholeSequence.contains(annotation.getInterval())) {
                    foundAnnotations.add(annotation);
                }
            }
            if(foundAnnotations.isEmpty()) {
                foundAnnotations.add(new SequenceAnnotation(document.getName(), SequenceAnnotation.TYPE_MISC_FEATURE, new SequenceAnnotationInterval[] { wholeSequence } ));
            }
            for(SequenceAnnotation annotation : foundAnnotations) {
                SequenceAnnotationInterval featureInterval = annotation.getInterval();
                SequenceDocument extractedSequence = SequenceExtractionUtilities.extract(document,
                        new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[] { featureInterval }).setResiduesOnly(true));
                if (extractedSequence == null) {
                    throw new IllegalStateException();
                }
                annotation = new SequenceAnnotation(annotation);
                // Shifts the interval so its minimum index becomes 1, matching the extracted
                // residues; e.g. 101..130 becomes 1..30.
                SequenceAnnotationInterval zeroBasedInterval = featureInterval.offsetBy(-((featureInterval.getMinimumIndex() - 1)));
                if(zeroBasedInterval.getDirection().isDirectedLeft()) {
                    zeroBasedInterval = zeroBasedInterval.getReverse();
                }
                annotation.setIntervals(Collections.singletonList(zeroBasedInterval));
                alignedFeatures.add(new AlignedFeature(annotation, extractedSequence.getSequenceString()));
            }
        }
        return alignedFeatures;
    }

    private static void rejectReferenceAnnotation(SequenceAnnotation annotation) throws DocumentOperationException {
        if(annotation.getType().equalsIgnoreCase("cdr") ||
                annotation.getType().equalsIgnoreCase("fr")) {
            throw new DocumentOperationException("The 'additional features' database you selected contains sequences annotated with FR or CDR annotations. " +
                    "These sequences should instead be part of the 'reference database'. " +
                    "The purpose of the 'additional features' database is to annotate custom features of interest. " +
                    "Every annotation in the 'additional features' database will" +
                    " be aligned to every target sequence, so there should only be one instance of each custom feature annotation in this database " +
                    "to prevent duplicate results appearing.");
        }
    }

    /**
     * Goes through the same collection as the constructor, so it also throws for CDR or FR
     * annotations; each type appears once, sorted, and documents without a qualifying annotation
     * contribute the misc-feature type.
     */
    public static List<String> getFeatureTypes(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        return collectFeatures(documents)
                .stream()
                .map(feature -> feature.annotation.getType())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }
    
    public AlignmentSearcher(boolean aminoAcid, List<AnnotatedPluginDocument> annotatedOptions, int maxResults, int windowSize) throws DocumentOperationException {
        // Checked before any features are collected, so amino acid mode with a non-empty list
        // fails at once.
        if (aminoAcid && !annotatedOptions.isEmpty())
            throw new DocumentOperationException("Sorry, additional feature databases are not yet supported on amino acid sequences");
        this.aminoAcid = aminoAcid;
        List<AlignedFeature> alignedFeatures = collectFeatures(annotatedOptions);
        blast = new GeneiousBlast(F.a(AlignmentSearcher.MIN_FEATURE_LENGTH), new NucleotideScores(5, -4), alignedFeatures.size());
        for (AlignedFeature feature : alignedFeatures) {
            blast.b(feature.residues);
            annotations.add(feature.annotation);
        }
        blast.a(ProgressListener.EMPTY);

        blastOptions = new GeneiousBlast.b();
        blastOptions.i(true);

        // Half of maxResults when windowSize is positive, otherwise 0; e.g. maxResults 10 with
        // windowSize 50 gives 5, but maxResults 1 gives 0 by integer division, so f is then not
        // called.
        int upstreamWindow = windowSize > 0 ? maxResults / 2 : 0;
        blastOptions.e(upstreamWindow);
        blastOptions.h(maxResults);
        blastOptions.d(true);
        if(upstreamWindow > 0) {
            blastOptions.f(windowSize);
        }
    }

    /**
     * Returns one new annotation per hit in hit order, or an empty list when there are no hits;
     * the local list hides the field of the same name.
     */
    public List<SequenceAnnotation> findMatches(String consensus) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        List<GeneiousBlast.c> hits = blast.b(consensus, blastOptions);
        for(GeneiousBlast.c hit : hits) {
            SequenceAnnotation annotation = toAnnotation(hit, consensus);
            annotations.add(annotation);
        }
        return annotations;
    }

    /**
     * Starts from a copy of the source annotation without intervals and adds the interval mapped
     * onto the consensus. It then has ChainAnnotationAligner annotate the hit and stores two
     * strings from hit.a(...) as hidden qualifiers named from the annotation's name.
     */
    private SequenceAnnotation toAnnotation(GeneiousBlast.c hit, String consensus) {
        SequenceAnnotation sourceAnnotation = annotations.get(hit.a);
        SequenceAnnotationInterval sourceInterval = sourceAnnotation.getInterval();
        SequenceAnnotation annotation = sourceAnnotation.copyWithoutIntervals();
        SequenceAnnotationInterval interval = toInterval(hit, consensus.length(), sourceInterval);
        annotation.addInterval(interval);
        ChainAnnotationAligner.annotateHit(new ChainAnnotationAligner.AlignedHit(hit, blast, consensus, false), annotation, 1.0);
        List<CharSequence> hiddenQualifierNameValues = hit.a(false, consensus, blast.f(hit.a), true, true);
        String name = annotation.getName();
        // Element 1 goes under the name built with false and element 0 under the one built with
        // true; swapping them swaps the two qualifiers.
        annotation.addQualifier(VariantTrackBuilder.hiddenQualifierName(aminoAcid, name, false), hiddenQualifierNameValues.get(1).toString());
        annotation.addQualifier(VariantTrackBuilder.hiddenQualifierName(aminoAcid, name, true), hiddenQualifierNameValues.get(0).toString());
        return annotation;
    }

    private SequenceAnnotationInterval toInterval(GeneiousBlast.c hit, int length, SequenceAnnotationInterval sourceInterval) {
        // Truncation flags start from the source interval's, with the minimum and maximum sides
        // swapped when hit.j is set.
        boolean tail5 = hit.j ? sourceInterval.isTruncatedAtMaximumIndex() : sourceInterval.isTruncatedAtMinimumIndex();
        boolean tail3 = hit.j ? sourceInterval.isTruncatedAtMinimumIndex() : sourceInterval.isTruncatedAtMaximumIndex();
        // Also marked truncated when hit.g is positive, or when hit.g + hit.g() is below
        // blast.d(hit.a).
        tail5 = hit.g > 0 || tail5;
        tail3 = hit.g + hit.g() < blast.d(hit.a) || tail3;

        // e.g. hit.f 9 and hit.f() 20 give the interval 10..29, 20 residues long.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(hit.f + 1, hit.f + hit.f(), SequenceAnnotationInterval.Direction.leftToRight, tail5, tail3);

        if(hit.j) {
            interval = interval.getReverseComplement(length);
        }
        return interval;
    }
}
