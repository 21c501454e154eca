package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks on annotations made when converting them to other formats such as GenBank.
 */
public class AnnotationConverter {

    private AnnotationConverter() {
    }

    /**
     * @return copies of the annotations without those the user can't see (whose type starts with
     * {@link SequenceAnnotationQualifier#HIDDEN_PREFIX}) and without hidden qualifiers
     */
    public static Collection<SequenceAnnotation> getWithAnnotationsAndQualifiersInvisibleToTheUserRemoved(Collection<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> visible = new ArrayList<SequenceAnnotation>(annotations.size());
        for (SequenceAnnotation annotation : annotations) {
            if (annotation.getType().startsWith(SequenceAnnotationQualifier.HIDDEN_PREFIX)) {
                continue;
            }
            SequenceAnnotation copy = new SequenceAnnotation(annotation);
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.getName().startsWith(SequenceAnnotationQualifier.HIDDEN_PREFIX)) {
                    copy.removeQualifier(qualifier);
                }
            }
            visible.add(copy);
        }
        return visible;
    }

    /**
     * @return true if the annotation is a coding sequence (CDS)
     */
    public static boolean hasCodingType(SequenceAnnotation annotation) {
        return SequenceAnnotation.TYPE_CDS.equalsIgnoreCase(annotation.getType());
    }

    /**
     * @return true if the annotation has intervals, all of them within the sequence (on a circular
     * sequence an interval may also run past the end, across the origin), covering at least one codon
     */
    public static boolean hasValidCodingRegion(SequenceAnnotation annotation, int sequenceLength, boolean circular) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if (intervals.isEmpty()) {
            return false;
        }
        int length = 0;
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getMinimumIndex() < 1 || (!circular && interval.getMaximumIndex() > sequenceLength)) {
                return false;
            }
            length += interval.getLength();
        }
        return length >= 3;
    }

    /**
     * Checks whether the documents' annotations can be exported as they are ("strictly"), i.e.
     * they survive a GenBank export and import unchanged.
     *
     * @param hasTruncatedTranslatable set to true if a coding annotation of the documents is truncated
     * @throws IllegalArgumentException if a document can't be loaded (e.g. for lack of memory)
     */
    public static boolean areAnnotationsStrict(AnnotatedPluginDocument[] documents, AtomicBoolean hasTruncatedTranslatable) {
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocumentOrThrow(IllegalArgumentException.class);
            for (SequenceDocument sequence : sequencesOf(pluginDocument)) {
                for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                    if (hasCodingType(annotation) && isTruncated(annotation)) {
                        hasTruncatedTranslatable.set(true);
                    }
                }
            }
        }
        return com.nordedex.plugins.ncbi.importexport.AnnotationConverter.canExportWithoutLoss(documents);
    }

    private static boolean isTruncated(SequenceAnnotation annotation) {
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if (interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                return true;
            }
        }
        return false;
    }

    private static List<? extends SequenceDocument> sequencesOf(PluginDocument document) {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        if (document instanceof SequenceDocument) {
            sequences.add((SequenceDocument) document);
        } else if (document instanceof SequenceAlignmentDocument) {
            sequences.addAll(((SequenceAlignmentDocument) document).getSequences());
        } else if (document instanceof SequenceListDocument) {
            sequences.addAll(((SequenceListDocument) document).getNucleotideSequences());
            sequences.addAll(((SequenceListDocument) document).getAminoAcidSequences());
        }
        return sequences;
    }
}
