/*
 * Turns BLAST results into vector annotations, one list per query sequence, in the order of the
 * sequences list. Each setPropertyFields call opens the result set for the next sequence: it first
 * converts the previous sequence's collected hits into annotations, then starts a fresh score map.
 * _add records the best score for each query interval. getAnnotations converts the last sequence's
 * hits. Because bestScores is null until the first setPropertyFields call, _add depends on that
 * call coming first.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.CollectionUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class VectorHitAnnotator extends RetrieveCallback {
    /**
     * Holds the current sequence's hits keyed by query interval. It is null before the first
     * result set and again once getAnnotations has converted it.
     */
    private Map<SequenceAnnotationInterval, Integer> bestScores = null;
    /**
     * Entry i belongs to sequences.get(i), so the list's size is the index of the sequence now
     * collecting hits.
     */
    private List<List<SequenceAnnotation>> annotationsBySequence = new ArrayList<List<SequenceAnnotation>>();
    private final CompositeProgressListener progressListener;
    private final List<SequenceDocument> sequences;
    private final VectorScreeningOptions options;

    private final String annotationKey;

    VectorHitAnnotator(ProgressListener progressListener, List<SequenceDocument> sequences, VectorScreeningOptions options) {
        // Allots one progress subtask to each query sequence.
        this.progressListener = new CompositeProgressListener(progressListener, sequences.size());
        this.sequences = sequences;
        this.options = options;
        this.annotationKey = "vector_annotation_" + System.currentTimeMillis();
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> pluginDocumentToDatabaseHit) {
        Integer qStart = (Integer)document.getFieldValue("queryStart");
        if(qStart == null) {
            throw new IllegalStateException("Document doesn't have a queryStart field: " + document);
        }
        Integer qEnd = (Integer)document.getFieldValue("queryEnd");
        if(qEnd == null) {
            throw new IllegalStateException("Document doesn't have a queryEnd field: " + document);
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(qStart, qEnd);
        Integer blastScore = (Integer)document.getFieldValue("score");
        if(blastScore == null) {
            throw new IllegalStateException("Document doesn't have a score field: " + document);
        }

        // Repeated hits on the same interval keep only the highest score; for example, scores 40
        // and then 62 on 1–50 leave 62.
        if(bestScores.containsKey(interval)) {
            blastScore = Math.max(bestScores.get(interval), blastScore);
        }

        bestScores.put(interval, blastScore);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> pluginDocumentToDatabaseHit) {
        // Only plain PluginDocument results are accepted, because the query coordinates and score
        // are read from their fields.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPropertyFields(List<DocumentField> resultFields, DocumentField numberOfResults) {
        super.setPropertyFields(resultFields, numberOfResults);
        // Closes out the previous sequence's hits before the map is replaced, so they are not
        // lost.
        if(bestScores != null) {
            annotationsBySequence.add(createSequenceAnnotations());
        }
        bestScores = new HashMap<SequenceAnnotationInterval, Integer>();
        // Starts a progress subtask only while sequences without annotations remain.
        if(annotationsBySequence.size() < sequences.size()) {
            progressListener.beginSubtask();
        }
    }

    List<List<SequenceAnnotation>> getAnnotations() {
        // Converts the last sequence's hits once only: the size guard stops a surplus entry, and
        // clearing bestScores keeps a second call from adding again.
        if(bestScores != null && annotationsBySequence.size() < sequences.size()) {
            annotationsBySequence.add(createSequenceAnnotations());
            bestScores = null;
        }
        // When no result set ever arrived, returns one empty list per sequence, so callers can
        // still index by sequence.
        if(annotationsBySequence.isEmpty()) {
            List<List<SequenceAnnotation>> noAnnotations = new ArrayList<List<SequenceAnnotation>>();
            for(int i = 0; i < sequences.size(); i++) {
                noAnnotations.add(Collections.<SequenceAnnotation>emptyList());
            }
            return noAnnotations;
        }
        else {
            return annotationsBySequence;
        }
    }


    List<SequenceAnnotation> createSequenceAnnotations() {
        // The sequence being converted is the one at the index equal to the number of lists
        // already built.
        int sequenceLength = sequences.get(annotationsBySequence.size()).getSequenceLength();
        Map<SequenceAnnotationInterval, MatchClassification> annotations = classifyHits(bestScores, sequenceLength, options);
        return annotationsWithGaps(annotations, options, sequenceLength);
    }

    // Short unmatched stretches between hits, or after the last hit, are marked as suspect segments.
    private List<SequenceAnnotation> annotationsWithGaps(Map<SequenceAnnotationInterval, MatchClassification> annotations,
                                                         VectorScreeningOptions options, int sequenceLength) {
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceAnnotation> annotationsWithGaps = new ArrayList<SequenceAnnotation>();
        int prevEnd = 0;
        int minAmountForSuspectedAnnotation = options.getMinAmountForSuspectedAnnotation();
        for (Map.Entry<SequenceAnnotationInterval, MatchClassification> entry : annotations.entrySet()) {
            SequenceAnnotationInterval interval = entry.getKey();
            MatchClassification classification = entry.getValue();
            // The start is moved back by one, so gapLength counts the positions between the two
            // hits. For example, prevEnd 100 and a hit starting at 110 give 109 − 100 = 9, flagged
            // as 101–109 if the minimum is 25.
            int currentStart = interval.getMinimumIndex() - 1;
            int gapLength = currentStart - prevEnd;
            // Gaps that are zero, negative or at least the minimum are not flagged. Because
            // prevEnd starts at 0, a short stretch before the first hit is also flagged.
            if(0 < gapLength && gapLength < minAmountForSuspectedAnnotation) {
                annotationsWithGaps.add(createSuspectSegmentAnnotation(prevEnd + 1, currentStart));
            }
            // Entries come in the order of the map from classifyHits, so prevEnd follows that
            // order.
            prevEnd = interval.getMaximumIndex();
            annotationsWithGaps.add(createHitAnnotation(classification, interval));
        }
        int trailingGap = sequenceLength - prevEnd;
        // For example, with length 500 and the last hit ending at 480, the trailing gap is 20;
        // positions 481–500 are flagged if the minimum exceeds 20.
        if(prevEnd != 0 && trailingGap > 0 && trailingGap < minAmountForSuspectedAnnotation) {
            annotationsWithGaps.add(createSuspectSegmentAnnotation(prevEnd + 1, sequenceLength));
        }
        return Collections.unmodifiableList(annotationsWithGaps);
    }

    private static SequenceAnnotation createHitAnnotation(MatchClassification classification, SequenceAnnotationInterval interval) {
        // The label uses the lower-cased enum constant name, and the annotation type comes from
        // the classification.
        return new SequenceAnnotation("Vector (" + classification.name().toLowerCase() + " hit)", classification.getAnnotationType(), interval);
    }

    private static SequenceAnnotation createSuspectSegmentAnnotation(int start, int end) {
        return new SequenceAnnotation("Segment of Suspect Origin", "vector_suspect", new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.none));
    }

    private static Map<SequenceAnnotationInterval, MatchClassification> classifyHits(Map<SequenceAnnotationInterval, Integer> bestScores, int sequenceLength, VectorScreeningOptions options) {
        Map<SequenceAnnotationInterval, MatchClassification> classifications = new HashMap<SequenceAnnotationInterval, MatchClassification>();
        for (Map.Entry<SequenceAnnotationInterval, Integer> entry : bestScores.entrySet()) {
            // A null classification drops the hit entirely.
            MatchClassification classification = MatchClassification.forBlastHit(entry.getKey(), entry.getValue(), sequenceLength, options);
            if(classification != null) {
                classifications.put(entry.getKey(), classification);
            }
        }
        // The result is ordered by classification, using the reverse of getComparatorStrongToWeak.
        return CollectionUtilities.sortByValue(classifications, Collections.reverseOrder(MatchClassification.getComparatorStrongToWeak()));
    }
}
