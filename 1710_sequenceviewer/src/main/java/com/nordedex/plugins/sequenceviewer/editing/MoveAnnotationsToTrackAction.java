package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.conflicts.ConflictMessage;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class MoveAnnotationsToTrackAction extends EditingAction {
    private final String annotationType;
    private final String trackName;
    /**
     * Collects the moves across all sequences in one apply2 call until the flush at its end.
     */
    private ConflictMessage warning = new ConflictMessage("Can't move annotations", "Annotations couldn't be moved since one or more sequences don't support tracks");


    public MoveAnnotationsToTrackAction(String annotationType, String trackName) {

        this.annotationType = annotationType;
        this.trackName = trackName;
    }

    @Override
    public String toString() {
        return "Move "+annotationType+" annotations to track "+trackName;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean setModified, boolean debug) {
        context.selection.clearSelection();


        if (trackName!=null) {
            // Every track carrying the target name, on any sequence, is updated before annotations
            // are moved into it.
            for (SequenceViewerAnnotationTrack track : SequenceViewerAnnotationTrackActions.findTracksByName(trackName, context)) {
                track.updateTrack(true, ProgressListener.EMPTY, true, null);
            }
        }
        
        Interval range = context.annotations.getAnnotatedInterval();
        // Walks the half-open range of sequence indices that have annotations, from getMin() up to
        // getMaxExclusive()-1.
        for (int index = range.getMin(); index < range.getMaxExclusive(); index++) {
            List<SequenceAnnotation> toAdd = new ArrayList<SequenceAnnotation>();
            
            // With a null trackName, annotations outside tracks stay where they are; only those in
            // visible tracks are collected.
            if (trackName!=null) {
                for (SequenceAnnotationWrapper a : context.annotations.getAnnotations(index, false)) {
                    if (annotationType.equals(a.getType())) {
                        SequenceAnnotation sequenceAnnotation = a.copyAnnotation(true);
                        toAdd.add(sequenceAnnotation);
                        context.annotations.removeAnnotation(a);
                    }
                }
            }
            AnnotationTrackSet trackSet = context.annotations.getTrackSet(index);
            if (trackSet!=null) {
                for (SequenceViewerAnnotationTrack track : trackSet.getAllTracks()) {
                    // Hidden tracks are never scanned, so their annotations of this type stay in
                    // place.
                    if (!track.isVisible())
                        continue;
                    // The target track is skipped so its own annotations aren't moved onto itself.
                    // With a null trackName no track matches here, so every visible track is
                    // scanned.
                    if (track.getTrackSettings().getName().equals(trackName))
                        continue;
                    for (SequenceAnnotationWrapper a : track.getAnnotationWrappers()) {
                        if (annotationType.equals(a.getType())) {
                            SequenceAnnotation sequenceAnnotation = a.copyAnnotation(true);
                            toAdd.add(sequenceAnnotation);
                            context.annotations.removeAnnotation(a);
                        }
                    }
                }
            }

            // A track edit is begun only for sequences that actually had annotations collected.
            if (!toAdd.isEmpty()) {
                context.editing.beginTrackEdit(index);
                warning.addConflict(context, index, trackName, toAdd, !debug);
            }

        }
        warning.flush(context, debug);
        return null;
    }
 }
