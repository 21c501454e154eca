/*
 * Wraps one annotation of a reference sequence document so it can be searched for in another
 * sequence and copied there. The residues under each of the annotation's intervals are exposed as
 * a lazy Guava view. findTransferredAnnotations hands that view to a FeatureSelector together with
 * a SequenceSearcher built over the target sequence. It turns each valid hit into a copy of the
 * annotation placed on the hit's intervals, paired with a score.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AnnotationSource {
    private final List<CharSequence> sequences;
    private final SequenceAnnotation annotation;
    private final String name;
    protected AnnotationSource(final SequenceDocument annotationDocument, SequenceAnnotation annotation) {
        this.annotation = annotation;
        this.name = annotationDocument.getName();
        // Lists.transform returns a lazy view rather than a copy, so each element access
        // re-extracts the interval's residues from the document. The list holds one sequence per
        // interval, in the annotation's interval order.
        this.sequences = Lists.transform(annotation.getIntervals(), new Function<SequenceAnnotationInterval, CharSequence>() {
            public CharSequence apply(SequenceAnnotationInterval interval) {
                return extractSequence(annotationDocument.getCharSequence(), interval);
            }
        });
    }

    String getName() {
        return name;
    }

    Map<SequenceAnnotation, Double> findTransferredAnnotations(SequenceSearcher blaster) throws DocumentOperationException {
        // A LinkedHashMap keeps the transferred annotations in the order the selector returned the
        // hits.
        Map<SequenceAnnotation, Double>  result = new LinkedHashMap<SequenceAnnotation, Double>();
        List<Feature> hits = searchWith(blaster);
        for (Feature hit : hits) {
            if(hit.isValid()) {
                SequenceAnnotation newAnnotation = annotation.copyWithoutIntervals();
                newAnnotation.addIntervals(hit.getIntervals());
                // The count value is scaled down by 100, so a value of 95 is stored as 0.95.
                result.put(newAnnotation, hit.getCounts().getValue().floatValue() / 100.0);
            }
        }
        return result;
    }

    /**
     * Summing the views re-extracts every interval, so the cost grows with the annotation's total
     * span.
     */
    int getLength() {
        int length = 0;
        for (CharSequence sequence : sequences) {
            length += sequence.length();
        }
        return length;
    }

    private static CharSequence extractSequence(CharSequence annotationSequence, SequenceAnnotationInterval interval) {
        // An interval running past the end, as on a circular sequence, is handled by tiling the
        // sequence. For a length of 100 and a maximum index of 150, 150/100+1 gives 2 copies, 200
        // residues in all.
        if(interval.getMaximumIndex() > annotationSequence.length()) {
            annotationSequence = CharSequenceUtilities.repeatedCharSequence(annotationSequence, interval.getMaximumIndex() / annotationSequence.length()+1);
        }
        // Interval indices are 1-based and inclusive, so minimum 5 and maximum 10 become
        // subSequence(4, 10), six residues.
        CharSequence result = annotationSequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        // A right-to-left interval is reverse complemented so the query reads in the annotation's
        // own direction.
        if(interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            result = SequenceUtilities.reverseComplement(result);
        }
        return result;
    }

    private List<Feature> searchWith(SequenceSearcher blaster) throws DocumentOperationException {
        FeatureSelector bestHit = new FeatureSelector();
        return bestHit.select(blaster, sequences);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnnotationSource that = (AnnotationSource) o;

        // Equality and hashCode look only at the extracted sequences, so two sources with
        // different names or annotations but identical residues compare equal.
        if (sequences != null ? !sequences.equals(that.sequences) : that.sequences != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return sequences != null ? sequences.hashCode() : 0;
    }

}
