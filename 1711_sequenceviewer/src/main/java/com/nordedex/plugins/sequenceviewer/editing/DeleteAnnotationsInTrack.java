/*
 * Deletes every annotation of one type within a track of a given name. If the selected annotation
 * is one about to go (same type name, in a track of that name), it is deselected first. The
 * deletion returns the affected rows, which are marked changed. Then the track list and the rows
 * are refreshed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

public class DeleteAnnotationsInTrack extends EditAction {

    private final String trackName;
    private final AnnotationType annotationType;

    public DeleteAnnotationsInTrack(String trackName, AnnotationType annotationType) {
        this.trackName = trackName;
        this.annotationType = annotationType;
    }


    @Override
    public String toString() {
        return "delete all " + annotationType.name + " annotations in track " + trackName;
    }

    @Override
    public EditAction apply2(SequenceViewerManager context, boolean adjustSelection, boolean silent) {
        SequenceAnnotationWrapper wrapper = context.selection.getSelectedAnnotation();
        // Deselected before deletion so the selection does not keep an annotation that is about to
        // be removed.
        if(wrapper != null && wrapper.getType().equals(annotationType.name)) {
            SequenceViewerAnnotationTrack track = context.annotations.getTrack(wrapper.getTrackKey());
            // A selected annotation with no resolvable track, or in another track, stays selected.
            if(track != null && track.getAnnotationTrack().getName().equals(trackName)) {
                context.selection.deselect(wrapper);
            }
        }

        // Each returned index is a row whose annotations changed.
        for(int index : context.annotations.deleteAnnotationsInTrack(annotationType.name, trackName)) {
            context.rows.annotationsChanged(index);
        }
        context.trackList.tracksChanged();
        context.refreshRows();
        
        return null;
    }

    @Override
    public boolean canCoalesceWith(SequenceViewerManager context) {
        return false;
    }
}
