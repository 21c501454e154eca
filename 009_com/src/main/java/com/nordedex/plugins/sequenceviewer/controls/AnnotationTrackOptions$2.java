/*
 * Runs the work that follows a change to an annotation track's show option: it asks whether the
 * track may be shown, records an undoable edit, and applies the change to the parent options. It
 * reads the track id, manager, option and shared isUpdating flag from the AnnotationTrackOptions$1
 * that created it, and enabled is the option's new value.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEdit;

class AnnotationTrackOptions$2 implements  Runnable {
    final boolean enabled;
    final AnnotationTrackOptions$1 parent;

    AnnotationTrackOptions$2(AnnotationTrackOptions$1 parent, boolean enabled){
        this.parent = parent;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        boolean stop=false;
         if(enabled) {
             // Showing can be refused; in that case the option is set back to false.
             stop = !AnnotationTrackSet.prepareToShow(parent.trackId, parent.manager, false, false);
             if(stop) {
                 // isUpdating is turned off around the reset, the same pattern setValueSilently
                 // uses for a programmatic change.
                 parent.isUpdating.set(false);
                 parent.option.setValue(Boolean.valueOf(false));
                 parent.isUpdating.set(true);
             }
         }

         // An edit is recorded only when the change was not undone and the annotation controls are
         // recording.
         if(!stop && parent.manager.controls.annotationControls.isRecordingEdits()) {
             AnnotationEdit e = new AnnotationEdit(parent.trackId, enabled);
             parent.manager.editHistory.addEdit(e);
         }

         // During an active update batch the layout refresh is skipped. Otherwise the parent
         // options, cast to AbstractSequenceViewerOptions, save preferences and refresh.
         if(!parent.manager.controls.annotationControls.updateBatch.isActive()) {
             ((AbstractSequenceViewerOptions)parent.option.getParentOptions()).applyChanges();
         }
     }
}
