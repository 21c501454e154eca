/*
 * Annotates nucleotide sequences with custom features found by a GeneiousBlast search against a
 * feature database. The constructor extracts usable features from the database documents, adds
 * each feature's residues to a GeneiousBlast instance, and keeps the matching annotations in a
 * parallel list. search runs a query through that instance and turns each hit into a copy of the
 * corresponding feature annotation, placed on the query by toInterval and given alignment
 * qualifiers. An amino acid searcher is only allowed with an empty database. getFeatureTypes
 * reuses the same extraction to list the feature types available.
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

public class FeatureBlastSearcher {
    private GeneiousBlast blast;
    /**
     * One annotation per sequence handed to blast, in the same order; toAnnotation relies on this
     * to find the feature for a hit.
     */
    private List<SequenceAnnotation> features = new ArrayList<SequenceAnnotation>();
    private GeneiousBlast.b blastOptions;
    /**
     * Annotations shorter than this many residues are not used as features.
     */
    private static final int MIN_LENGTH = 10;
    private final boolean aminoAcid;
    /**
     * A feature annotation rebased to start at 1 on its own extracted residues, paired with those
     * residues.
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
       * For each nucleotide sequence in the documents, keeps its visible annotations that have
       * exactly one interval, are at least MIN_LENGTH long and lie within 1..length. A sequence
       * with none of these contributes itself whole as a misc_feature named after the document.
       */
      private static List<AnnotatedSequence> extractFeatures(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<AnnotatedSequence> result = new ArrayList<AnnotatedSequence>();
        for (SequenceDocument sequenceDocument : SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1, sequenceDocument.getSequenceLength());
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
                if (annotation.isInvisible()) {
                    continue;
                }
                // Runs before the length and interval filters, so even a short or multi-interval
                // CDR, FR or gene annotation rejects the whole database.
                checkNotAntibodyFeature(annotation);
                if (annotation.getNumberOfIntervals() == 1 && annotation.getInterval().getLength() >= MIN_LENGTH && interval.contains(annotation.getInterval())) {
                    // not too small, only one interval and within the sequence
                    annotations.add(annotation);
                }
            }
            if (annotations.isEmpty()) {
                annotations.add(new SequenceAnnotation(sequenceDocument.getName(), "misc_feature", new SequenceAnnotationInterval[]{interval}));
            }
            for (SequenceAnnotation annotation : annotations) {
                SequenceAnnotationInterval annotationInterval = annotation.getInterval();
                SequenceDocument extracted = SequenceExtractionUtilities.extract(sequenceDocument, new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{annotationInterval}).setResiduesOnly(true));
                if (extracted == null) {
                    throw new IllegalStateException();
                }
                SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
                // Shifts the interval so its minimum index becomes 1 on the extracted residues,
                // e.g. 101..150 becomes 1..50.
                SequenceAnnotationInterval forward = annotationInterval.offsetBy(-(annotationInterval.getMinimumIndex() - 1));
                // A leftward interval is flipped to its forward form.
                if (forward.getDirection().isDirectedLeft()) {
                    forward = forward.getReverse();
                }
                newAnnotation.setIntervals(Collections.singletonList(forward));
                AnnotatedSequence e = new AnnotatedSequence(newAnnotation, extracted.getSequenceString());
                result.add(e);
            }
        }
        return result;
    }

    private static void checkNotAntibodyFeature(SequenceAnnotation sa) throws DocumentOperationException {
        // The type match ignores case, so "CDR", "Fr" and "Gene" are all rejected.
        if (sa.getType().equalsIgnoreCase("cdr") || sa.getType().equalsIgnoreCase("fr") || sa.getType().equalsIgnoreCase("gene")) {
            throw new DocumentOperationException("The 'additional features' database you selected contains sequences annotated with FR or CDR or GENE annotations."
                    + " These sequences should instead be part of the 'reference database' for germline gene determination. "
                    + "The feature database has a much looser definition of a sequence match, and therefore highly similar sequences like the "
                    + "various gene families will be annotated to the majority of antibody sequences. This will result in confusion with the germline "
                    + "matches determined by Biologics via the reference database. The purpose of the 'additional features' database is to annotate "
                    + "custom features of interest (signal peptides etc).");
        }
    }

    /**
     * @return the distinct feature types in the given feature database, sorted
     */
    public static List<String> getFeatureTypes (List<AnnotatedPluginDocument> featureDB) throws DocumentOperationException {
        // Includes the misc_feature fallback type when some sequence has no qualifying annotation,
        // since it goes through the same extraction.
        return extractFeatures(featureDB).stream().map(feature -> feature.annotation.getType()).distinct().sorted().collect(Collectors.toList());
    }

           /**
            * Throws for amino acid mode only when the database is non-empty, so an empty database
            * still builds a searcher that has no features.
            */
           public FeatureBlastSearcher(boolean aminoAcid, List<AnnotatedPluginDocument> featureDB, int minLength, int maxOverhang) throws DocumentOperationException {
               if (aminoAcid && !featureDB.isEmpty()) {
                  throw new DocumentOperationException("Sorry, additional feature databases are not yet supported on amino acid sequences");
              }
              this.aminoAcid = aminoAcid;
               List<AnnotatedSequence> allFeatures = extractFeatures(featureDB);
                // The sequence count is given up front; nucleotide scoring uses +5 for a match and
                // -4 for a mismatch.
                blast = new GeneiousBlast(com.nordedex.blast.E.a(10), new NucleotideScores(5.0F, -4.0F), allFeatures.size());
                for (AnnotatedSequence feature : allFeatures) {
                    // Sequences and annotations are appended together so their positions stay
                    // aligned with the features list.
                    blast.b(feature.sequence);
                    features.add(feature.annotation);
                }
                blast.a(ProgressListener.EMPTY);

                blastOptions = new GeneiousBlast.b();
                blastOptions.i(true);
                // A non-zero score floor of half minLength (integer division) is set only when
                // overhang is allowed, e.g. minLength 20 with maxOverhang 5 gives 10. With
                // minLength 1, the floor is 0, so maxOverhang is not passed either.
                int minScore = maxOverhang > 0 ? minLength / 2 : 0;
                blastOptions.e(minScore);
                blastOptions.h(minLength);
                blastOptions.d(true);
                if (minScore > 0) {
                    blastOptions.f(maxOverhang);
                }
            }

            /**
             * Returns one annotation per hit in the order the hits come back, or an empty list if
             * there are none.
             */
            public List<SequenceAnnotation> search(String sequence) throws DocumentOperationException {
                List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
                for (GeneiousBlast.c blastHit : blast.b(sequence, blastOptions)) {
                    sequenceAnnotations.add(toAnnotation(blastHit, sequence));
                }
                return sequenceAnnotations;
            }

            private SequenceAnnotation toAnnotation(GeneiousBlast.c blastHit, String hitSequence) {
                // The features list is indexed by a field of the hit; it was filled in the same
                // order the feature sequences were added to blast.
                SequenceAnnotation rawAnnot = features.get(blastHit.a);
                SequenceAnnotationInterval refInterval = rawAnnot.getInterval();

                // The stored feature is left unchanged; only an interval-free copy is positioned
                // on the query.
                SequenceAnnotation newAnnotation = rawAnnot.copyWithoutIntervals();
                newAnnotation.addInterval(toInterval(blastHit, hitSequence.length(), refInterval));
                NextgenBiologicsAnnotatorGeneBlast.GeneBlastHit temporaryHit = new NextgenBiologicsAnnotatorGeneBlast.GeneBlastHit(blastHit, blast, hitSequence, null, false);
                NextgenBiologicsAnnotatorGeneBlast.addBlastQualifiers(temporaryHit, newAnnotation, 1.0, aminoAcid);
                // The element at index 1 goes under the qualifier name built with false as the
                // last argument, and the element at index 0 under the one built with true.
                List<CharSequence> refAlign = blastHit.a(false, hitSequence, blast.f(blastHit.a), true, true);
                String label = newAnnotation.getName();
                String nuc = ColumnLabels.alignmentQualifierName(aminoAcid, label, false);
                String aa = ColumnLabels.alignmentQualifierName(aminoAcid, label, true);
                // store both sides of the alignment as qualifiers
                newAnnotation.addQualifier(nuc, refAlign.get(1).toString());
                newAnnotation.addQualifier(aa, refAlign.get(0).toString());
                return newAnnotation;
            }

            private SequenceAnnotationInterval toInterval(GeneiousBlast.c hit, int hitLength, SequenceAnnotationInterval actual) {
                // When hit.j is set, the reference truncation flags are swapped, because the
                // interval is reverse-complemented below and its ends trade places.
                boolean truncatedLeft = hit.j ? actual.isTruncatedAtMaximumIndex() : actual.isTruncatedAtMinimumIndex();
                boolean truncatedRight = hit.j ? actual.isTruncatedAtMinimumIndex() : actual.isTruncatedAtMaximumIndex();
                boolean overhangsLeft = hit.g > 0 || truncatedLeft;
                // Marks the right end as overhanging when the hit stops short of the value blast.d
                // gives for this feature, or when the reference is truncated on that side.
                boolean overhangsRight = hit.g + hit.g() < blast.d(hit.a) || truncatedRight;
                // Adds 1 to the start offset, e.g. hit.f of 0 with hit.f() of 30 gives the
                // interval 1..30 before any reverse complement.
                SequenceAnnotationInterval result = new SequenceAnnotationInterval(hit.f + 1, hit.f + hit.f(), SequenceAnnotationInterval.Direction.leftToRight, overhangsLeft, overhangsRight);
                if (hit.j) {
                    // The reverse complement is taken against the full query length so the
                    // interval lands on the query's forward coordinates.
                    result = result.getReverseComplement(hitLength);
                }
                return result;
            }
        }
