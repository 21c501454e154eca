package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies of what a sequence holds besides its residues.
 */
public final class SequenceContentUtilities {
    private SequenceContentUtilities() {
    }

    /**
     * @return copies of the sequence's annotations (including trims of immutable sequences)
     */
    public static List<SequenceAnnotation> getAnnotations(SequenceDocument sequence) {
        List<SequenceAnnotation> copies = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAnnotationsIncludingImmutableSequencesTrims(sequence)) {
            copies.add(new SequenceAnnotation(annotation));
        }
        return copies;
    }

    /**
     * @return copies of the sequence's annotation tracks; empty if it has none
     */
    public static List<SequenceTrack> getTracks(SequenceDocument sequence) {
        List<SequenceTrack> copies = new ArrayList<SequenceTrack>();
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence);
        if (manager != null) {
            for (SequenceTrack track : manager.getTracks()) {
                copies.add(track.createCopy());
            }
        }
        return copies;
    }
}
