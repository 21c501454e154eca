package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.List;

/**
 * Applies the results of an annotation generator to the viewer's sequences, as one edit.
 */
public class AnnotationGeneratorEdit extends ApplyAnnotationGeneratorResults {

    /**
     * @param resultsAreForGapless whether the results refer to the sequences without gaps
     */
    public AnnotationGeneratorEdit(List<AnnotationGeneratorResult> results, boolean resultsAreForGapless, String generatorUniqueId) {
        super(results, resultsAreForGapless, generatorUniqueId);
    }

    /** Adds the documents the generator made; same as {@link #addGeneratedDocuments}. */
    public static void prepareResult(SequenceViewerManager manager, AnnotationGeneratorResult result, String generatorUniqueId) {
        addGeneratedDocuments(manager, result, generatorUniqueId);
    }

    /** Gives new tracks names unused in the viewer; same as {@link #renameTracksInCollection}. */
    public static void prepareResults(SequenceViewerManager manager, List<AnnotationGeneratorResult> results) {
        renameTracksInCollection(manager, results);
    }

    /** Gives new tracks names unused on the sequence; same as {@link #renameTracksInDocument}. */
    public static void addSequenceTracks(SequenceDocument sequence, List<SequenceTrack> newTracks) {
        renameTracksInDocument(sequence, newTracks);
    }

    /** @return whether the viewer's sequences can take the results; same as {@link #isApplicable}. */
    public boolean canApply(SequenceViewerManager manager) {
        return isApplicable(manager);
    }
}
