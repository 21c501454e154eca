/*
 * Gathers BLAST hits for a batch of query sequences and turns them into one list of vector
 * annotations per sequence. The search calls _add for each hit, which keeps the best score for
 * each query interval. Each setPropertyFields call after the first closes the previous query's
 * scores into annotations and starts a new score map. getResults closes the last query and returns
 * the lists. Results are matched to sequences only by position, so hits must arrive in the same
 * order as the sequences list. BLAST warnings are collected in a set for the caller to show.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;

class BlastHitCollector extends RetrieveCallback {
    /**
     * Maps each query interval to the highest score seen for it. It stays null until the first
     * setPropertyFields call, so an _add before that call throws NullPointerException.
     */
    private Map<SequenceAnnotationInterval, Integer> bestScores = null;
    /**
     * Entry i holds the annotations for sequences.get(i), and its size is the index of the
     * sequence whose hits are being collected now.
     */
    private List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
    private final CompositeProgressListener progressListener;
    private final List<? extends SequenceDocument> sequences;
    private final VectorScreeningOptions options;
    private Set<String> warnings = new HashSet<String>();

    BlastHitCollector(CompositeProgressListener progressListener, List<? extends SequenceDocument> sequences, VectorScreeningOptions options) {
        super(progressListener);
        this.progressListener = progressListener;
        this.sequences = sequences;
        this.options = options;
    }

    public void issueWarning(String warning, String title) {
        // Warnings about ambiguities in the query are dropped entirely.
        if(warning.contains("query with ambiguities")) {
            return;
        }
        if(warning.contains("too short/ambiguous")) {
            // Keeps only the text from the matched phrase onward and drops whatever comes before
            // it.
            warning = warning.substring(warning.indexOf("too short/ambiguous"));
        }
        // Warnings are not recorded while tests run, so no warning dialog is built from them.
        if(!TestGeneious.isRunningTest()) {
            warnings.add(warning);
        }
    }
    
    public Set<String> getWarnings() {
        return warnings;
    }

    protected void _add(final PluginDocument document, Map<String, Object> searchResultProperties) {
        Integer queryStart = (Integer)document.getFieldValue("queryStart");
        if(queryStart == null) {
            throw new IllegalStateException("Document doesn't have a queryStart field: "+document);
        }
        Integer queryEnd = (Integer)document.getFieldValue("queryEnd");
        if(queryEnd == null) {
            throw new IllegalStateException("Document doesn't have a queryEnd field: "+document);
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(queryStart, queryEnd);
        Integer score = (Integer)document.getFieldValue("score");
        if(score == null) {
            throw new IllegalStateException("Document doesn't have a score field: "+document);
        }
        // Repeated hits on the same interval keep the larger score: 40 then 55 stores 55, and 55
        // then 40 also stores 55.
        if(bestScores.containsKey(interval)) {
            score = Math.max(bestScores.get(interval), score);
        }
        bestScores.put(interval, score);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPropertyFields(List<DocumentField> searchResultProperties, DocumentField defaultSortingField) {
        super.setPropertyFields(searchResultProperties, defaultSortingField);
        // The first call has no earlier query to close.
        if(bestScores != null) {
            results.add(buildCurrentAnnotations());
        }
        bestScores = new HashMap<SequenceAnnotationInterval, Integer>();
        // A subtask starts only while sequences remain, matching the subtask count that
        // VectorTrimmer gives the composite listener (queries.size()).
        if(results.size() < sequences.size()) {
            progressListener.beginSubtask();
        }
    }

    List<List<SequenceAnnotation>> getResults() throws DatabaseServiceException {
        // With no hits and no query started, it adds one empty list per sequence so the result
        // count still equals the sequence count.
        if(results.isEmpty() && (bestScores == null || bestScores.isEmpty())) {
            for (int i = 0; i < sequences.size(); i++) {
                results.add(Collections.<SequenceAnnotation>emptyList());
            }
        }
        else {
            // Closes the last query. Setting the map to null stops a repeated getResults call from
            // adding it again.
            if (bestScores != null && results.size() < sequences.size()) {
                results.add(buildCurrentAnnotations());
                bestScores = null;
            }
        }
        return results;
    }

    List<SequenceAnnotation> buildCurrentAnnotations() {
        // Needs results.size() < sequences.size(); otherwise get throws IndexOutOfBoundsException.
        SequenceDocument currentSequence = sequences.get(results.size());
        List<SequenceAnnotation> annotationList;
        int sequenceLength = currentSequence.getSequenceLength();
        Map<SequenceAnnotationInterval, MatchClassification> annotationsOut = classifyHits(bestScores, sequenceLength, options);
        annotationList = createAnnotations(annotationsOut, options, sequenceLength);
        return annotationList;
    }

    private List<SequenceAnnotation> createAnnotations(Map<SequenceAnnotationInterval, MatchClassification> annotations, VectorScreeningOptions options, int sequenceLength) {
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        // lastPosition is the maximum index of the previous hit in the map's iteration order, and
        // 0 before the first hit.
        int lastPosition = 0;
        int minUnknownSize = options.getSuspectOriginIndex();
        for(Map.Entry<SequenceAnnotationInterval, MatchClassification> annotation : annotations.entrySet()) {
            SequenceAnnotationInterval interval = annotation.getKey();
            MatchClassification type = annotation.getValue();
            // intervalLength gives min-1-lastPosition, the bases strictly between two hits. For
            // example, lastPosition 0 and a hit starting at 21 gives 20 bases (1..20). These are
            // marked suspect only if the count is below minUnknownSize, say 50.
            int unmatchedLength = intervalLength(lastPosition, interval.getMinimumIndex()-1);
            if(unmatchedLength > 0 && unmatchedLength < minUnknownSize) {
                annotationList.add(createSuspectSegment(1+lastPosition, interval.getMinimumIndex()-1));
            }
            lastPosition = interval.getMaximumIndex();
            annotationList.add(createHitAnnotation(type, interval));
        }
        // Trailing gap: with length 500 and the last hit ending at 480, bases 481..500 (20) count.
        // lastPosition != 0 means a hit was processed.
        int sequenceEnd = sequenceLength-lastPosition;
        if(lastPosition != 0 && sequenceEnd > 0 && sequenceEnd < minUnknownSize) {
            annotationList.add(createSuspectSegment(lastPosition+1, sequenceLength));
        }
        // Callers get a read-only list.
        return Collections.unmodifiableList(annotationList);
    }

    private static SequenceAnnotation createHitAnnotation(MatchClassification type, SequenceAnnotationInterval interval) {
        return new SequenceAnnotation("Vector (" + type.name().toLowerCase() + " hit)", type.getAnnotationType(), new SequenceAnnotationInterval[]{interval});
    }

    private static SequenceAnnotation createSuspectSegment(int from, int to) {
        return new SequenceAnnotation("Segment of Suspect Origin", "vector_suspect", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.none)});
    }

    private static int intervalLength(int from, int to) {
        // No +1, because callers pass the end before the gap and the last gap base, so the
        // difference is the gap size.
        return to-from;
    }

    /**
     * Classifies each BLAST hit by its best score and drops the hits that get no classification.
     *
     * @return the classified hit intervals, ordered by SequenceAnnotationIntervalUtilities with stronger
     *         classifications taking priority.
     */
    private static Map<SequenceAnnotationInterval, MatchClassification> classifyHits(Map<SequenceAnnotationInterval, Integer> scoresMap, int sequenceLength, VectorScreeningOptions options) {
        Map<SequenceAnnotationInterval, MatchClassification> annotationsMap = new HashMap<SequenceAnnotationInterval, MatchClassification>();
        for(Map.Entry<SequenceAnnotationInterval, Integer> e : scoresMap.entrySet()) {
            // A null classification drops the hit from the annotations.
            MatchClassification classification = MatchClassification.forBlastHit(e.getKey(), e.getValue(), sequenceLength, options);
            if(classification != null) {
                annotationsMap.put(e.getKey(), classification);
            }
        }

        return SequenceAnnotationIntervalUtilities.resolveOverlaps(annotationsMap, Collections.reverseOrder(MatchClassification.getComparatorStrongToWeak()));
    }
}
