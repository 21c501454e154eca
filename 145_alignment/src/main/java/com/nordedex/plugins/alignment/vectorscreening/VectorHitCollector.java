/*
 * Gathers BLAST hits for a list of query sequences, one sequence at a time, and turns them into
 * vector-hit and suspect-segment annotations. Each setPropertyFields call starts a new sequence:
 * it stores the annotations built for the previous one and opens a fresh map. The _add calls that
 * follow keep the highest score for each query interval. getResults stores the last sequence and
 * returns one annotation list per stored sequence, in the order the sequences were given.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.MapUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Collects the results of many vector BLASTs.  The highest score for each hit interval will be used.
 *
 */
class VectorHitCollector extends RetrieveCallback {
    /**
     * Stays null until the first setPropertyFields call, so _add fails with a NullPointerException
     * if it runs before one; after that it holds the best score per interval for the sequence in
     * progress.
     */
    private Map<SequenceAnnotationInterval, Integer> bestScores = null;
    private List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
    private final CompositeProgressListener progressListener;
    private final List<? extends SequenceDocument> sequences;
    private final VectorScreeningOptions options;
    private final String runId;

    VectorHitCollector(ProgressListener progressListener, List<? extends SequenceDocument> sequences, VectorScreeningOptions options) {
        // The composite listener has one subtask per sequence, and each subtask is begun in
        // setPropertyFields.
        this.progressListener = new CompositeProgressListener(progressListener, sequences.size());
        this.sequences = sequences;
        this.options = options;
        this.runId = "vector_annotation_" + System.currentTimeMillis();
    }

    @Override
    public void issueWarning(String message, String shortMessage) {
        // Warnings about ambiguous queries are dropped without a dialog.
        if(message.contains("query with ambiguities")) {
            return;
        }
        if(message.contains("too short/ambiguous")) {
            final String toReplace = "BLAST of";
            int index = message.indexOf(toReplace);
            // Everything up to and including "BLAST of" is replaced, so "BLAST of seq1 is too
            // short/ambiguous" becomes "Vector trimming of seq1 is too short/ambiguous".
            message = "Vector trimming of" + message.substring(index+toReplace.length());
        }
        // No dialog appears during tests, so the warning is simply lost there.
        if (!TestGeneious.isRunningTest()) {
            Dialogs.showMessageDialog(message, "Vector Trim");
        }
    }

    protected void _add(PluginDocument document, Map<String, Object> searchCriteria) {
        Integer queryStart = (Integer) document.getFieldValue("queryStart");
        if(queryStart == null) {
            throw new IllegalStateException("Document doesn't have a queryStart field: " + document);
        }
        Integer queryEnd = (Integer) document.getFieldValue("queryEnd");
        if(queryEnd == null) {
            throw new IllegalStateException("Document doesn't have a queryEnd field: " + document);
        }
        // Hits covering the same start and end share one key, whatever vector they came from.
        SequenceAnnotationInterval key = new SequenceAnnotationInterval(queryStart, queryEnd);
        Integer score = (Integer) document.getFieldValue("score");
        if(score == null) {
            throw new IllegalStateException("Document doesn't have a score field: " + document);
        }
        // Only the highest score is kept: scores 30 then 45 for one interval store 45, and a later
        // 20 leaves it at 45.
        if(bestScores.containsKey(key)) {
            score = Math.max(bestScores.get(key), score);
        }
        bestScores.put(key, score);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchCriteria) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void setPropertyFields(List<DocumentField> fields, DocumentField bestMatchField) {
        super.setPropertyFields(fields, bestMatchField);

        // A non-null map means an earlier sequence is finished, so its annotations are stored
        // before the map is replaced.
        if(bestScores != null) {
            results.add(buildAnnotationsForCurrentSequence());
        }
        bestScores = new HashMap<SequenceAnnotationInterval, Integer>();
        // No new subtask is begun once every sequence already has a stored result.
        if(results.size() < sequences.size()) {
            progressListener.beginSubtask();
        }

    }

    List<List<SequenceAnnotation>> getResults() throws DatabaseServiceException {
        // When no hits arrived at all, each sequence gets an empty list, so the result still
        // matches the sequence list in size.
        if((results.isEmpty() && (bestScores == null || bestScores.isEmpty()))) {
            for(int i = 0; i < sequences.size(); i++) {
                results.add(Collections.<SequenceAnnotation>emptyList());
            }
            return results;
        }
        // Stores the last sequence, which no later setPropertyFields call will flush. Setting
        // bestScores to null stops a second getResults call from adding it again.
        if(bestScores != null && results.size() < sequences.size()) {
            results.add(buildAnnotationsForCurrentSequence());
            bestScores = null;
        }
        return results;
    }

    List<SequenceAnnotation> buildAnnotationsForCurrentSequence() {
        // The number of lists stored so far is used as the index of the current sequence, so
        // results must be appended in the same order as the sequences.
        int queryLength = sequences.get(results.size()).getSequenceLength();
        Map<SequenceAnnotationInterval, MatchClassification> classification = classifyHits(bestScores, queryLength, options);
        return toAnnotations(classification, options, queryLength);
    }

    private List<SequenceAnnotation> toAnnotations(Map<SequenceAnnotationInterval, MatchClassification> hits, VectorScreeningOptions options, int querySequenceLength) {
        if(hits.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

        // lastMax is the end of the previous hit in the map's iteration order. It starts at 0, so
        // a gap before the first hit is measured from the start of the sequence.
        int lastMax = 0;
        int suspectDistance = options.getSuspectDistance();
        for(Map.Entry<SequenceAnnotationInterval, MatchClassification> next : hits.entrySet()) {
            SequenceAnnotationInterval interval = next.getKey();
            MatchClassification classification = next.getValue();
            int thisMin = interval.getMinimumIndex() - 1;
            int suspectLength = thisMin - lastMax;
            // A gap becomes a suspect segment only when it is non-empty and shorter than the
            // suspect distance. For example, with a distance of 25 and a first hit starting at 11,
            // thisMin is 10 and the gap is 10, so positions 1 to 10 are marked.
            if(0 < suspectLength && suspectLength < suspectDistance) {
                result.add(createSuspectAnnotation(lastMax + 1, thisMin));
            }
            lastMax = interval.getMaximumIndex();

            result.add(createHitAnnotation(classification, interval));
        }

        int finalSuspectLength = querySequenceLength - lastMax;
        // Covers the stretch after the last hit in the same way: a hit ending at 40 on a
        // 50-residue query leaves 10, so positions 41 to 50 are marked if 10 is below the suspect
        // distance.
        if(lastMax != 0 && finalSuspectLength > 0 && finalSuspectLength < suspectDistance) {
            result.add(createSuspectAnnotation(lastMax + 1, querySequenceLength));
        }       

        return Collections.unmodifiableList(result);
    }

    private static SequenceAnnotation createHitAnnotation(MatchClassification classification, SequenceAnnotationInterval interval) {
        // The label comes from the lower-cased classification name, and the annotation type is
        // taken from the classification.
        return new SequenceAnnotation("Vector (" + classification.name().toLowerCase() + " hit)", classification.getAnnotationType(), interval);
    }

    private static SequenceAnnotation createSuspectAnnotation(int lastMax, int thisMin) {
        // Despite their names, the parameters are the first and last positions of the suspect
        // segment. It carries no direction.
        return new SequenceAnnotation("Segment of Suspect Origin", "vector_suspect", new SequenceAnnotationInterval(lastMax, thisMin, SequenceAnnotationInterval.Direction.none));
    }

    private static Map<SequenceAnnotationInterval, MatchClassification> classifyHits(Map<SequenceAnnotationInterval, Integer> hits, int queryLength, VectorScreeningOptions options) {
        Map<SequenceAnnotationInterval, MatchClassification> result = new HashMap<SequenceAnnotationInterval, MatchClassification>();
        for(Map.Entry<SequenceAnnotationInterval, Integer> next : hits.entrySet()) {
            // Hits for which forBlastHit returns null are left out, so they get neither a hit
            // annotation nor any part in the suspect gaps.
            MatchClassification matchClassification = MatchClassification.forBlastHit(next.getKey(), next.getValue(), queryLength, options);
            if(matchClassification != null) {
                result.put(next.getKey(), matchClassification);
            }
        }
        // Weakest classifications come first
        return MapUtilities.sortByValue(result, Collections.reverseOrder(MatchClassification.getComparatorStrongToWeak()));
    }
}
