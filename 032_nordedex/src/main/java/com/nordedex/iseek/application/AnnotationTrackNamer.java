/*
 * Renames the tracks that annotation generator results will add, so their names don't clash with
 * track names already present. Names are gathered lazily into one shared set from the alignment
 * documents given at construction, on the first addDocument or rename call. addDocument merges
 * further documents' names into that same set. addGeneratorResults then walks the results and, for
 * each result that does not merge into existing tracks, replaces every new track's name with one
 * made unique against the set.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects track names to ensure that new track names are unique. Named tracks are collected from the
 * existing documents and from documents added by calling #addDocument(AnnotatedPluginDocument). Generator results
 * can then be given to #addGeneratorResults(List) for it to rename the tracks to ensure they are unique.
 */
public class AnnotationTrackNamer {
    /**
     * Stays null until ensureTrackNamesLoaded runs, so the existing documents are only read when a
     * name is first needed.
     */
    Set<String> trackNames = null;
    private List<AnnotatedPluginDocument> documents;

    public AnnotationTrackNamer(List<AnnotatedPluginDocument> existingDocuments) {
        this.documents = existingDocuments;
    }

    private void ensureTrackNamesLoaded() throws DocumentOperationException {
        if(trackNames == null) {
            trackNames = new HashSet<String>();
            for (AnnotatedPluginDocument document : documents) {
                collectDocumentTrackNames(document);
            }
        }
    }

    private void collectDocumentTrackNames(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Every document passed in must wrap a SequenceAlignmentDocument; otherwise this cast
        // throws ClassCastException.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocument();
        addTrackNames(SequenceTrack.getTrackManager(alignment));
        int contigIndex = alignment.getContigReferenceSequenceIndex();
        // Per-sequence tracks are read only for alignments under 10000 sequences. At 10000 or
        // more, only the contig reference sequence is read, and only when its index is
        // non-negative. For example, a 12000-sequence alignment without a reference contributes
        // just its alignment-level tracks.
        if(alignment.getNumberOfSequences() < 10000) {
            for(SequenceDocument seq : alignment.getSequences()) {
                addTrackNames(SequenceTrack.getTrackManager(seq));
            }
        }
        else if(contigIndex >= 0) {
            addTrackNames(SequenceTrack.getTrackManager(alignment.getSequence(contigIndex)));
        }
    }

    private void addTrackNames(SequenceTrack.Manager trackManager) {
        // A document or sequence without a track manager adds no names.
        if(trackManager == null) {
            return;
        }
        for(SequenceTrack track : trackManager.getTracks()) {
            trackNames.add(track.getName());
        }
    }

    public void  addDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Loading first creates the set and collects the existing documents' names; without it
        // addTrackNames would work on a null set.
        ensureTrackNamesLoaded();
        collectDocumentTrackNames(document);
    }

    private void makeTrackNameUnique(SequenceTrack track) throws DocumentOperationException {
        ensureTrackNamesLoaded();
        track.setName(SequenceTrack.Manager.getUniqueTrackName(trackNames, track.getName()));
    }

    private void addResultTracks(SequenceAnnotationGenerator.AnnotationGeneratorResult result) throws DocumentOperationException {
        for(SequenceTrack track : result.getSequenceTracksToAdd()) {
            // Tracks meant to merge with existing tracks keep their names unchanged.
            if(!result.isMergeTracksWithExistingTracks()) {
                makeTrackNameUnique(track);
            }
        }
    }

    public void addGeneratorResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) throws DocumentOperationException {
        // For results on a single sequence only the one at getResultIndex() is handled
        if(results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence singleResult =
                (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)(Object)results;
            addResultTracks(singleResult.get(singleResult.getResultIndex()));
        }
        else {
            for(SequenceAnnotationGenerator.AnnotationGeneratorResult result : results) {
                addResultTracks(result);
            }
        }

    }
}
