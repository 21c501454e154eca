/*
 * Holds a source annotation together with the similarity of the region it covers, ordered by
 * decreasing similarity and then by annotation name. Both fields are mutable and both feed equals
 * and hashCode, so neither may change while the object sits in a hash set.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

class ScoredAnnotation implements Comparable<ScoredAnnotation> {
    SequenceAnnotation annotation;
    double similarity;

    ScoredAnnotation(SequenceAnnotation annotation, double similarity) {
        this.annotation = annotation;
        this.similarity = similarity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScoredAnnotation that = (ScoredAnnotation) o;

        if (Double.compare(that.similarity, similarity) != 0) return false;
        if (annotation != null ? !annotation.equals(that.annotation) : that.annotation != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = annotation != null ? annotation.hashCode() : 0;
        temp = similarity != +0.0d ? Double.doubleToLongBits(similarity) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public int compareTo(ScoredAnnotation o) {
        // Reversed subtraction puts the higher similarity first; for example, 0.7 against 0.9
        // gives 0.2 and returns 1.
        double compare = o.similarity - similarity;
        if (compare == 0) {
            // Ties on similarity fall back to annotation names, which must be non-null at this
            // point.
            return annotation.getName().compareTo(o.annotation.getName());
        } else {
            return compare > 0 ? 1 : -1;
        }
    }
}
