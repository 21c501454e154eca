package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The results of an annotation generator, to be applied to the sequences of a viewer.
 */
public class AnnotationResultsApplier {
    private final List<AnnotationGeneratorResult> results;
    private final boolean perSequence;

    /**
     * @param perSequence whether there is one result per sequence rather than one for all
     */
    public AnnotationResultsApplier(List<AnnotationGeneratorResult> results, boolean perSequence) {
        this.results = new ArrayList<AnnotationGeneratorResult>(results);
        this.perSequence = perSequence;
    }

    public List<AnnotationGeneratorResult> getResults() {
        return results;
    }

    public boolean isPerSequence() {
        return perSequence;
    }

    /** @return whether there is anything to apply */
    public boolean canApply(SequenceViewer viewer) {
        return !results.isEmpty();
    }

    /** Gives new tracks names unused on the sequence. */
    public static void prepareTracks(SequenceDocument sequence, List<SequenceTrack> newTracks) {
        ApplyAnnotationGeneratorResults.renameTracksInDocument(sequence, newTracks);
    }

    /** Gives the new tracks of all results names unused by one another. */
    public static void prepareResults(SequenceViewer viewer, List<AnnotationGeneratorResult> results) {
        Set<String> names = new LinkedHashSet<String>();
        for (AnnotationGeneratorResult result : results) {
            for (SequenceTrack track : result.getSequenceTracksToAdd()) {
                String unique = SequenceTrack.Manager.getUniqueTrackName(names, track.getName());
                track.setName(unique);
                names.add(unique);
            }
        }
    }
}
