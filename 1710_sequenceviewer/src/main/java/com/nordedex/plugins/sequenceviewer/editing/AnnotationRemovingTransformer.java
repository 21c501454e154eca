/*
 * Produces a copy of a sequence with every annotation of the owner's chosen type removed, both
 * from the sequence's own annotation list and from visible tracks that hold that type. Immutable
 * sequences skip removal and are returned either as they are or with trim lengths reset to zero,
 * depending on the owner's trimLengths flag. Other documents are scanned first and returned
 * unchanged when nothing would be removed. Otherwise an editable copy is made, and its annotations
 * and tracks are rewritten.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * A trivial Transformer for removing a particular type of annotation
 *
 */
class AnnotationRemovingTransformer extends SequenceDocument.Transformer {

    /**
     * Supplies the annotation type to remove, the trimLengths flag and, through editing.viewer,
     * the viewer used to decide which tracks are visible.
     */
    final SequenceViewerEditing$2 owner;

    AnnotationRemovingTransformer(SequenceViewerEditing$2 owner) {
        super();
        this.owner = owner;
    }

    public SequenceDocument transformSequence(SequenceDocument document) throws DocumentOperationException {
        if (document instanceof ImmutableSequence) {
            ImmutableSequence immutable = (ImmutableSequence)document;
            // When trimLengths is set, both trim lengths become zero; the annotation type plays no
            // part in this branch.
            if (owner.trimLengths) {
                return immutable.withTrimLengths(0, 0);
            } else {
                return immutable;
            }
        }

        boolean removedAnnotation = false;
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : document.getSequenceAnnotations()) {
            // Type matching here ignores case, so a type of "CDS" also drops an annotation typed
            // "cds".
            if (this.owner.annotationType.equalsIgnoreCase(annotation.getType())) {
                removedAnnotation = true;
            } else {
                newAnnotations.add(annotation);
            }
        }
        
        boolean removedTracks = false;
        SequenceTrack.Manager trackMgr = SequenceTrack.getTrackManager(document);
        if (trackMgr != null) {
            for (SequenceTrack track : trackMgr.getTracks()) {
                // Only visible tracks count, and one matching track is enough to require a copy,
                // hence the break.
                if (SequenceViewerAnnotationTrackActions.isTrackVisible(track.getName(), this.owner.editing.viewer) && track.getSequenceAnnotationTypeCount(this.owner.annotationType) > 0) {
                    removedTracks = true;
                    break;
                }
            }
        }

        // Returning the same instance avoids making a copy when nothing would change.
        if (!removedAnnotation && !removedTracks) {
            return document;
        }
        
        // Editable copy of the sequence
        DefaultSequenceDocument result = SequenceUtilities.createSequenceCopyEditable(document);
        
        // Replace the annotations with the remaining ones:
        result.setAnnotations(newAnnotations);
        // The track manager is fetched again from the copy, so track edits land on the result and
        // not on the input document.
        trackMgr = SequenceTrack.getTrackManager(result);
        if (trackMgr != null) {
            for (SequenceTrack track : trackMgr.getTracks()) {
                if (SequenceViewerAnnotationTrackActions.isTrackVisible(track.getName(), this.owner.editing.viewer) && track.getSequenceAnnotationTypeCount(this.owner.annotationType) > 0) {
                    List<SequenceAnnotation> trackAnnotations = new ArrayList<SequenceAnnotation>();
                    for (SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                        // Here the type must match exactly, case included.
                        if (!this.owner.annotationType.equals(annotation.getType())) {
                            trackAnnotations.add(annotation);
                        }
                    }
                    // A track whose annotations were all of the removed type ends up empty and is
                    // dropped rather than kept.
                    if (trackAnnotations.isEmpty()) {
                        // If the track has no annotations left, remove it
                         trackMgr.removeTrack(track);
                    } else {
                        track.setAnnotations(trackAnnotations);
                    }
                }
            }
        }
        return result;
    }
}
