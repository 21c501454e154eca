/*
 * Removes every annotation of parent.annotationType from a sequence document, both from its own
 * annotations and from the tracks that the viewer includes. Immutable sequences skip that work.
 * They are returned either with their trim lengths set to zero, when parent.trimEnds is set, or
 * unchanged. If nothing of that type is found, the same input object is returned. Otherwise an
 * editable copy is changed, and the input is left as it was.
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

class SequenceViewerEditing$3 extends SequenceDocument.Transformer {
        final SequenceViewerEditing$2 parent;

        SequenceViewerEditing$3(SequenceViewerEditing$2 parent) {
            this.parent = parent;
        }

        @Override
        public SequenceDocument transformSequence(SequenceDocument input) throws DocumentOperationException {
            if(input instanceof ImmutableSequence) {
                ImmutableSequence seq = (ImmutableSequence)input;
                // Immutable sequences keep their annotations here, and only trimEnds changes them.
                return parent.trimEnds ? seq.withTrimLengths(0,0) : seq;
            }
            boolean changed = false;
            List<SequenceAnnotation> annotationsToKeep = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : input.getSequenceAnnotations()) {
                // The annotation type is matched here without regard to case.
                if (parent.annotationType.equalsIgnoreCase(annotation.getType())) {
                    changed = true;
                }
                else {
                    annotationsToKeep.add(annotation);
                }
            }
            boolean tracksChanged = false;
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(input);
            if(trackManager != null) {
                for (SequenceTrack track : trackManager.getTracks()) {
                    // One included track holding the type is enough to require a copy, so the
                    // search stops at the first match.
                    if(SequenceViewerAnnotationTrackActions.isTrackIncluded(track.getName(), parent.this$0.viewer) && track.getSequenceAnnotationTypeCount(parent.annotationType) > 0) {
                        tracksChanged = true;
                        break;
                    }
                }
            }
            if(!changed && !tracksChanged) {
                // Returning the input itself, with no copy, shows the caller that nothing changed.
                return input;
            }
            DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(input);
            // The copy keeps only the annotations that did not match the type.
            copy.setAnnotations(annotationsToKeep);

            SequenceTrack.Manager trackManagerCopy = SequenceTrack.getTrackManager(copy);
            if(trackManagerCopy != null) {
                for (SequenceTrack track : trackManagerCopy.getTracks()) {
                    // The copy's tracks go through the same included-and-contains-type test used
                    // on the input.
                    if(SequenceViewerAnnotationTrackActions.isTrackIncluded(track.getName(), parent.this$0.viewer) && track.getSequenceAnnotationTypeCount(parent.annotationType) > 0) {
                        List<SequenceAnnotation> newTrackAnnotations = new ArrayList<SequenceAnnotation>();
                        for (SequenceAnnotation annotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
                            // Here the type has to match exactly, including case.
                            if(!parent.annotationType.equals(annotation.getType())) {
                                newTrackAnnotations.add(annotation);
                            }
                        }
                        // A track left with no annotations is removed from the copy, not kept
                        // empty.
                        if(newTrackAnnotations.isEmpty()) {
                            trackManagerCopy.removeTrack(track);
                        }
                        else {
                            track.setAnnotations(newTrackAnnotations);
                        }
                    }
                }
            }
            return copy;
        }
    }
