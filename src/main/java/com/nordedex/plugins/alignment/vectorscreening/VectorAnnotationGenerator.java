/*
 * Adds a Sequence-menu action that screens the selected nucleotide sequences for vector
 * contamination. For each document, VectorDatabase runs blastn against the chosen vector database
 * and returns the best score for each hit interval. classifyHits grades each interval with
 * MatchClassification, and getSequenceAnnotations turns the graded intervals into one annotation
 * per tier, plus one annotation for short stretches of suspect origin that no hit covers. The help
 * text and the selection rules depend on whether the local BLAST top-level service can be found.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * The Vector Screening plugin, compatible with NCBI Vector Screening output.
 */
public class VectorAnnotationGenerator extends SequenceAnnotationGenerator {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions(
                "Find Vectors...",
                null,
                GeneiousActionOptions.MainMenu.Sequence,
                0.3
        );
    }

    @Override
    public String getHelp() {
        if (LocalBlastAccess.getInstance().getLocalBlastTopLevelService() == null) {
            return "You will need to turn on the NCBI plugin (via Tools->Plugins) before you can find vectors.";
        } else {
            return "Select any number of nucleotide sequences to annotate weak, moderate and strong vector hits and segments of suspect origin as NCBI's VecScreen tool does.";
        }
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Without the service, this signature demands at least Integer.MAX_VALUE documents of any
        // type.
        if (LocalBlastAccess.getInstance().getLocalBlastTopLevelService() == null) {
            return new DocumentSelectionSignature[]{
                    new DocumentSelectionSignature(PluginDocument.class, Integer.MAX_VALUE, Integer.MAX_VALUE)
            };
        } else {
            return new DocumentSelectionSignature[]{
                    new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
            };
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents,
                              SelectionRange selectionRange) throws DocumentOperationException {
        return new VectorScreeningOptions();
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(
            AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {

        VectorScreeningOptions options = (VectorScreeningOptions) _options;
        VectorDatabase database = options.getDatabase();
        // Holds one entry per input document, in input order, so list i holds the annotations for
        // documents[i].
        List<List<SequenceAnnotation>> result = new ArrayList<List<SequenceAnnotation>>(documents.length);
        progressListener.setProgress(0);
        for (int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument annotatedDocument = documents[i];
            // The cast relies on the selection signature having admitted only nucleotide
            // sequences.
            NucleotideSequenceDocument document = (NucleotideSequenceDocument) annotatedDocument.getDocumentOrCrash();

            int sequenceLength = document.getSequenceLength();

            Map<SequenceAnnotationInterval, Integer> hitScores;
            try {
                hitScores = database.runLocalBlastn(document.getSequenceString());
            } catch (DatabaseServiceException e) {
                // Only this message text marks a query as too short to search. Such a document
                // gets an empty list so the result still lines up with the inputs, while any other
                // service error aborts the whole run.
                if (e.getMessage().contains("short query sequence")) {
                    // Sequences too short to search yield no annotations
                    result.add(Collections.<SequenceAnnotation>emptyList());
                    continue;
                } else {
                    throw new DocumentOperationException("Error running BLAST: " + e.getMessage(), e);
                }
            }
            Map<SequenceAnnotationInterval, MatchClassification> hitClassifications = classifyHits(hitScores, sequenceLength, options);
            List<SequenceAnnotation> annotations = getSequenceAnnotations(hitClassifications, options, sequenceLength);
            result.add(annotations);
            // Records the fraction of documents done, for example 0.25 after the first of four.
            progressListener.setProgress((i + 1.0) / documents.length);
        }
        return Collections.unmodifiableList(result);
    }

    private static List<SequenceAnnotation> getSequenceAnnotations(
            Map<SequenceAnnotationInterval, MatchClassification> hitClassifications, VectorScreeningOptions options, int sequenceLength) {
        if (hitClassifications.isEmpty()) {
            // With no graded hits there are no tier annotations and no suspect segments.
            return Collections.emptyList();
        }
        // One annotation per tier is created up front, so all hits of a tier collect as intervals
        // of a single annotation.
        Map<MatchClassification, SequenceAnnotation> sequenceAnnotations = new HashMap<MatchClassification, SequenceAnnotation>();
        for (MatchClassification matchClassification : MatchClassification.values()) {
            String name = "Vector (" + matchClassification.name().toLowerCase() + " hit)";
            SequenceAnnotation annotation = new SequenceAnnotation(name, matchClassification.getAnnotationType());
            sequenceAnnotations.put(matchClassification, annotation);
        }
        SequenceAnnotation suspectOriginAnnotation = getSuspectOriginAnnotation();
        int previousHitEndExclusive = 0;
        int segmentOfSuspectOriginMaxLength = options.getSegmentOfSuspectOriginMaxLength();
        for (Map.Entry<SequenceAnnotationInterval, MatchClassification> entry : hitClassifications.entrySet()) {
            SequenceAnnotationInterval interval = entry.getKey();
            MatchClassification matchClassification = entry.getValue();

            int hitBegin = interval.getMinimumIndex() - 1;
            // Gap in residues between this hit's 0-based start and the previous hit's end. A
            // 1-based maximum index has the same value as a 0-based exclusive end.
            int numResiduesBetweenHits = hitBegin - previousHitEndExclusive;
            if (0 < numResiduesBetweenHits && numResiduesBetweenHits < segmentOfSuspectOriginMaxLength) {
                // A gap shorter than the suspect-origin limit is marked in 1-based positions, from
                // just after the previous hit to just before this one. For example, with limit 50,
                // hits 1..20 and 40..60 give hitBegin 39 and a gap of 19, so residues 21..39 are
                // marked. A gap of 0 (adjacent hits) or of 50 or more is not marked.
                suspectOriginAnnotation.addInterval(1 + previousHitEndExclusive, 0 + hitBegin,
                        SequenceAnnotationInterval.Direction.none);
            }
            // Keeps the 1-based maximum index, which is reused as a 0-based exclusive end.
            previousHitEndExclusive = interval.getMaximumIndex() + 1 - 1;
            SequenceAnnotation annotation = sequenceAnnotations.get(matchClassification);
            annotation.addQualifier("annotation group", "vector");
            annotation.addInterval(interval);
        }
        int leftOver = sequenceLength - previousHitEndExclusive;
        // A short tail after the last hit is also suspect. Continuing the example with length 100,
        // leftOver is 40, below 50, so 61..100 is marked. The nonzero check keeps a tail only once
        // some hit end has been recorded.
        if (previousHitEndExclusive != 0 && leftOver > 0 && leftOver < segmentOfSuspectOriginMaxLength) {
            suspectOriginAnnotation.addInterval(previousHitEndExclusive + 1, sequenceLength,
                    SequenceAnnotationInterval.Direction.none);
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        // Output order is the suspect segment first, then Strong, Moderate and Weak in declaration
        // order, leaving out any annotation that got no intervals.
        if (!suspectOriginAnnotation.getIntervals().isEmpty()) {
            result.add(suspectOriginAnnotation);
        }
        for (MatchClassification matchClassification : MatchClassification.values()) {
            SequenceAnnotation annotation = sequenceAnnotations.get(matchClassification);
            if (!annotation.getIntervals().isEmpty()) {
                result.add(annotation);
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static SequenceAnnotation getSuspectOriginAnnotation() {
        return new SequenceAnnotation("Segment of Suspect Origin", "vector_suspect");
    }

    private static Map<SequenceAnnotationInterval, MatchClassification> classifyHits(
            Map<SequenceAnnotationInterval, Integer> hitScores, int sequenceLength, VectorScreeningOptions options) {
        // Hits that score below every tier are left out here rather than stored as null.
        Map<SequenceAnnotationInterval, MatchClassification> result = new HashMap<SequenceAnnotationInterval, MatchClassification>();
        for (Map.Entry<SequenceAnnotationInterval, Integer> entry : hitScores.entrySet()) {
            MatchClassification classification = MatchClassification.forBlastHit(entry.getKey(), entry.getValue(),
                    sequenceLength, options);
            if (classification != null) {
                result.put(entry.getKey(), classification);
            }
        }

        // Reversing the strong-to-weak comparator makes Strong rank highest and Weak lowest in the
        // ordering that mergeScores receives.
        return SequenceAnnotationIntervalUtilities.mergeScores(result, Collections.reverseOrder(MatchClassification.getComparatorStrongToWeak()));
    }
}
