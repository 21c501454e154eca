/*
 * Finds vector contamination in nucleotide sequences by running a local BLAST search against the
 * chosen VectorDatabase. For each sequence, the BLAST hit scores are classified through
 * MatchClassification.forBlastHit, unclassified hits are dropped, and the remaining hits are
 * merged by classification order. The surviving hits become one annotation per classification, and
 * short stretches without hits before, between or after the hits become a separate
 * segment-of-suspect-origin annotation. The help text and selection signature change when the NCBI
 * plugin's local BLAST service is absent. VectorTrimmer calls getOptions and the list-based
 * generateAnnotations directly.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Annotates weak, moderate and strong vector hits and segments of suspect origin
 * in a similar way to NCBI's VecScreen, using a local BLAST against a vector database.
 */
public class VectorAnnotationGenerator extends SequenceAnnotationGenerator{

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions("Find Vectors...", null, GeneiousActionOptions.MainMenu.Sequence, 0.3);
    }

    @Override
    public String getHelp() {
        // Local BLAST comes from the NCBI plugin, so without it the help tells the user to turn
        // that plugin on.
        if(LocalBlastAccess.getInstance().getLocalBlastTopLevelService() == null) {
            return "You will need to turn on the NCBI plugin (via Tools->Plugins) before you can find vectors.";
        } else {
            return "Select any number of nucleotide sequences to annotate weak, moderate and strong vector hits and " +
                    "segments of suspect origin as NCBI's VecScreen tool does.";
        }
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        if(LocalBlastAccess.getInstance().getLocalBlastTopLevelService() == null) {
            // Asks for Integer.MAX_VALUE documents as both minimum and maximum, so no ordinary
            // selection matches while BLAST is unavailable.
            return new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(
                            PluginDocument.class, Integer.MAX_VALUE, Integer.MAX_VALUE
                    )
            };
        } else {
            // With BLAST available, any selection of one or more nucleotide sequences qualifies.
            return new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(
                            NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE
                    )
            };
        }
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // Returns fresh defaults regardless of documents or range; VectorTrimmer passes nulls for
        // both and then adjusts the result.
        return new VectorScreeningOptions();
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // Sequence extraction reports to an empty listener; the caller's progressListener tracks
        // only the per-sequence BLAST runs in the overload.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        return generateAnnotations(sequences, selectionRange, progressListener, _options);
    }



    public List<List<SequenceAnnotation>> generateAnnotations(List<SequenceDocument> documents, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // The cast requires options from getOptions; documents are likewise cast to
        // NucleotideSequenceDocument, so any other sequence type throws ClassCastException.
        VectorScreeningOptions options = (VectorScreeningOptions) _options;
        VectorDatabase database = options.getDatabase();
        // Holds one entry per input document, in input order, so callers can index results by
        // document position.
        List<List<SequenceAnnotation>> result = new ArrayList<List<SequenceAnnotation>>(documents.size());
        progressListener.setProgress(0.0);
        for (int i = 0; i < documents.size(); i++) {
            NucleotideSequenceDocument document = (NucleotideSequenceDocument) documents.get(i);
            int sequenceLength = document.getSequenceLength();
            Map<SequenceAnnotationInterval, Integer> hitScores;
            try {
                hitScores = database.runLocalBlastn(document.getSequenceString());
            } catch (DatabaseServiceException e) {
                // A query that BLAST rejects as too short gets an empty annotation list instead of
                // failing the whole run; any other database error aborts with a
                // DocumentOperationException.
                if (e.getMessage().contains("short query sequence")) {
                    result.add(Collections.<SequenceAnnotation>emptyList());
                    continue;
                }
                throw new DocumentOperationException("Error running BLAST: " + e.getMessage(), e);
            }

            Map<SequenceAnnotationInterval, MatchClassification> hitClassifications = classifyHits(hitScores, sequenceLength, options);
            List<SequenceAnnotation> annotations = getSequenceAnnotations(hitClassifications, options, sequenceLength);
            result.add(annotations);
            // Progress is the fraction of documents done, for example 0.5 after the second of
            // four.
            progressListener.setProgress((i + 1.0) / (double) documents.size());
        }
        return Collections.unmodifiableList(result);
    }

    private static List<SequenceAnnotation> getSequenceAnnotations(Map<SequenceAnnotationInterval, MatchClassification> hitClassifications, VectorScreeningOptions options, int sequenceLength) {
        // No classified hits means no annotations at all, not even suspect-origin ones.
        if(hitClassifications.isEmpty()) {
            return Collections.emptyList();
        }

        Map<MatchClassification, SequenceAnnotation> sequenceAnnotations = new HashMap<MatchClassification, SequenceAnnotation>();
        // One annotation per classification collects all hits of that class, with a name such as
        // "Vector (strong hit)".
        for(MatchClassification matchClassification : MatchClassification.values()) {
            String name = "Vector (" + matchClassification.name().toLowerCase() + " hit)";
            SequenceAnnotation annotation = new SequenceAnnotation(name, matchClassification.getAnnotationType());
            sequenceAnnotations.put(matchClassification, annotation);
        }
        SequenceAnnotation suspectOriginAnnotation = getSuspectOriginAnnotation();

        // Holds the previous hit's last residue in 1-based terms, which equals its 0-based
        // exclusive end; starting at 0 lets a short stretch before the first hit count as well.
        int previousHitEndExclusive = 0;
        int segmentOfSuspectOriginMaxLength = options.getSegmentOfSuspectOriginMaxLength();
        // Gap detection assumes the entries arrive in order of position along the sequence.
        for (Map.Entry<SequenceAnnotationInterval, MatchClassification> entry : hitClassifications.entrySet()) {
            SequenceAnnotationInterval interval = entry.getKey();
            MatchClassification matchClassification = entry.getValue();

            int hitBegin = interval.getMinimumIndex() - 1;
            // If the previous hit ends at residue 50 and this one starts at 60, hitBegin is 59 and
            // the gap is 9 residues.
            int numResiduesBetweenHits = hitBegin - previousHitEndExclusive;
            // A short enough gap before this hit is a segment of suspect origin
            if (0 < numResiduesBetweenHits && numResiduesBetweenHits < segmentOfSuspectOriginMaxLength) {
                // Converts back to 1-based inclusive bounds, so that gap becomes residues 51 to
                // 59, added only when it is shorter than the maximum.
                suspectOriginAnnotation.addInterval(1 + previousHitEndExclusive, 0 + hitBegin, SequenceAnnotationInterval.Direction.none);
            }
            // Equals the hit's maximum index, so a later hit that overlaps this one gives a gap of
            // zero or less, which the check above skips.
            previousHitEndExclusive = interval.getMaximumIndex() + 1 - 1;

            SequenceAnnotation annotation = sequenceAnnotations.get(matchClassification);
            annotation.addQualifier("annotation group", "vector");
            annotation.addInterval(interval);

        }

        // The stretch after the last hit: length 100 with the last hit ending at 95 leaves 5
        // residues, annotated as 96 to 100 when under the maximum.
        int leftOver = sequenceLength - previousHitEndExclusive;
        if (previousHitEndExclusive != 0 && leftOver > 0 && leftOver < segmentOfSuspectOriginMaxLength) {
            suspectOriginAnnotation.addInterval(previousHitEndExclusive + 1, sequenceLength, SequenceAnnotationInterval.Direction.none);
        }

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        // The suspect-origin annotation comes first, followed by the non-empty classification
        // annotations in MatchClassification declaration order.
        if(!suspectOriginAnnotation.getIntervals().isEmpty()) {
            result.add(suspectOriginAnnotation);
        }
        for(MatchClassification matchClassification : MatchClassification.values()) {
            SequenceAnnotation annotation = sequenceAnnotations.get(matchClassification);
            if(!annotation.getIntervals().isEmpty()) {
                result.add(annotation);
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static SequenceAnnotation getSuspectOriginAnnotation() {
        return new SequenceAnnotation("Segment of Suspect Origin", "vector_suspect");
    }

    private static Map<SequenceAnnotationInterval, MatchClassification> classifyHits(Map<SequenceAnnotationInterval, Integer> hitScores, int sequenceLength, VectorScreeningOptions options) {
        Map<SequenceAnnotationInterval, MatchClassification> result = new HashMap<SequenceAnnotationInterval, MatchClassification>();
        for(Map.Entry<SequenceAnnotationInterval, Integer> entry : hitScores.entrySet()) {
            // forBlastHit returns null for hits that meet no classification, and those hits are
            // dropped.
            MatchClassification classification = MatchClassification.forBlastHit(entry.getKey(), entry.getValue(), sequenceLength, options);
            if(classification != null) {
                result.put(entry.getKey(), classification);
            }
        }
        // Overlapping classified hits are combined by mergeScores, using the reverse of the
        // strong-to-weak ordering.
        return SequenceAnnotationIntervalUtilities.mergeScores(result, Collections.reverseOrder(MatchClassification.getComparatorStrongToWeak()));
    }
}
