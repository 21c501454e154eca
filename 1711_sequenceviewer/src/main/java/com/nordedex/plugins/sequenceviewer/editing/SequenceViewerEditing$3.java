/*
 * Transformer that strips every annotation of the task's type from a sequence, covering both its
 * own annotations and those in matching annotation tracks. Immutable sequences are only trimmed,
 * and only when the task asks for it. A sequence is copied only when something must be removed;
 * otherwise the same object is returned.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Transformer;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

class SequenceViewerEditing$3  extends Transformer {

    SequenceViewerEditing$3(final SequenceViewerEditing$2 task) {
        this.task = task;
    }

    public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
        // Immutable sequences skip annotation removal entirely; with trimImmutable set, their trim
        // lengths become 0 at both ends.
        if(sequence instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = (ImmutableSequence)sequence;
            if(task.trimImmutable) {
                return immutableSequence.withTrimLengths(0, 0);
            }
            return immutableSequence;
        }
        boolean removedAnnotations = false;
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();

        for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {

            // Types are compared ignoring case here, and every annotation that does not match is
            // kept in order.
            if(task.annotationType.equalsIgnoreCase(annotation.getType())) {
                removedAnnotations = true;
            }
            else {
                newAnnotations.add(annotation);
            }
        }

        boolean removedTrackAnnotations = false;
        // This first pass only detects whether any annotation track on the original holds the
        // type; the change itself is made on the copy.
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
        if(trackManager != null) {
            for(SequenceTrack track : trackManager.getTracks()) {
                if(SequenceViewerAnnotationTrackActions.isAnnotationTrack(track.getName(), task.editing.viewer)
                        && track.getSequenceAnnotationTypeCount(task.annotationType) > 0) {
                    removedTrackAnnotations = true;
                    break;
                }
            }
        }


        if (removedAnnotations || removedTrackAnnotations) {
            // The editable copy receives the filtered annotation list, and its own track manager
            // is then searched again for the same tracks.
            DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(sequence);
            copy.setAnnotations(newAnnotations);
            SequenceTrack.Manager newTrackManager = SequenceTrack.getTrackManager(copy);
            if(newTrackManager != null) {
                for(SequenceTrack track : newTrackManager.getTracks()) {
                    if(SequenceViewerAnnotationTrackActions.isAnnotationTrack(track.getName(), task.editing.viewer)
                            && track.getSequenceAnnotationTypeCount(task.annotationType) > 0) {
                        List<SequenceAnnotation> trackAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                        List<SequenceAnnotation> newTrackAnnotations = new ArrayList<SequenceAnnotation>();
                        for(SequenceAnnotation trackAnnotation : trackAnnotations) {
                            // A track annotation is kept when its type does not exactly equal the
                            // task's type.
                            if(!task.annotationType.equals(trackAnnotation.getType())) {
                                newTrackAnnotations.add(trackAnnotation);
                            }
                        }

                        // A track left with no annotations is removed from the copy; otherwise its
                        // list is replaced.
                        if(newTrackAnnotations.isEmpty()) {
                            newTrackManager.removeTrack(track);
                        }
                        else {
                            track.setAnnotations(newTrackAnnotations);
                        }
                    }
                }
            }

            return copy;
        }


        // With nothing to remove, the original sequence is returned unchanged and no copy is made.
        return sequence;
    }
    final SequenceViewerEditing$2 task;
}
